// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: no server; topic subscriptions are
// kept in memory and logged (tag FirebaseMessaging).
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

    private static FirebaseMessaging sInstance;

    private final Set<String> _topics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    /**
     * Throws IllegalArgumentException for a name the service would refuse, as the real one does.
     */
    public synchronized Task<Void> subscribeToTopic(String topic) {
        String name = topicName(topic);
        _topics.add(name);
        Log.i(TAG, "Subscribed to topic " + name + "; topics: " + _topics);
        // The task is already successful when returned, unlike Firebase's, which completes only
        // after the server confirms the subscription.
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        String name = topicName(topic);
        _topics.remove(name);
        Log.i(TAG, "Unsubscribed from topic " + name + "; topics: " + _topics);
        return Tasks.forResult(null);
    }

    private static String topicName(String topic) {
        String name = (topic != null && topic.startsWith("/topics/")) ? topic.substring("/topics/".length()) : topic;
        if (name == null || !TOPIC_NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic + " does not match the allowed format [a-zA-Z0-9-_.~%]{1,900}.");
        }
        return name;
    }
}
