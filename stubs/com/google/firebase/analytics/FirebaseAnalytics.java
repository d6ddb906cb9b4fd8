// Stand-in for Google Analytics for Firebase's FirebaseAnalytics: no server; events and screens
// are only logged (tag FirebaseAnalytics).
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics sInstance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    /**
     * Only writes a log line, while the real class queues the event for upload to Analytics.
     */
    public void logEvent(String name, Bundle params) {
        Log.v(TAG, "Event " + name + (params != null ? " " + params : ""));
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.v(TAG, "Screen " + screenName + " [" + screenClassOverride + "]");
    }
}
