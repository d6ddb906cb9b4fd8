// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push message built from the extras
// bundle FCM delivers. Keys as in FCM: "from" is the sender; "gcm.n.e" = "1" marks a notification
// message, with "gcm.n.title", "gcm.n.body" and "gcm.n.sound2" (or "gcm.n.sound"); every key that
// does not start with "google." or "gcm." (and is not "from", "message_type" or
// "collapse_key") is data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    public static class Notification {
        private final String _title;
        private final String _body;
        private final String _sound;

        Notification(Bundle bundle) {
            _title = bundle.getString("gcm.n.title");
            _body = bundle.getString("gcm.n.body");
            String sound = bundle.getString("gcm.n.sound2");
            _sound = sound != null ? sound : bundle.getString("gcm.n.sound");
        }

        public String getTitle() {
            return _title;
        }

        public String getBody() {
            return _body;
        }

        public String getSound() {
            return _sound;
        }
    }

    private final Bundle _bundle;

    public RemoteMessage(Bundle bundle) {
        _bundle = new Bundle(bundle);
    }

    public String getFrom() {
        return _bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : _bundle.keySet()) {
            Object value = _bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /**
     * null for a data-only message.
     */
    public Notification getNotification() {
        return "1".equals(_bundle.getString("gcm.n.e")) ? new Notification(_bundle) : null;
    }
}
