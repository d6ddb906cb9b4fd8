// Stand-in for Firebase Remote Config's FirebaseRemoteConfigValue: where a parameter's value came from.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    int getSource();
}
