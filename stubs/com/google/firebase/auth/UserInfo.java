// Stand-in for Firebase Auth's UserInfo: one identity provider entry of a user.
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();
}
