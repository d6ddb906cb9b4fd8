/*
 * Receives Firebase Cloud Messaging pushes and turns each one that carries both a notification
 * payload and data into a local system notification. onMessageReceived merges the notification's
 * title, body and sound with the data entries into a Bundle. processNotification attaches that
 * Bundle to the launcher intent, refreshes the show named by a uid entry if the podcast manager
 * has it, and posts the notification.
 */
package com.zenvira.playapod.lib.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.PendingIntentCompat;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.utils.NotificationUtils;

import java.util.Map;

public class FirebaseNotificationReceiver extends FirebaseMessagingService {

    public static final String TAG = "FirebaseNotificationReceiver";

    /**
     * Both title and body must be non-empty; otherwise it returns before the show refresh too.
     */
    private void processNotification(String title, String body, Bundle data) {
        if (title == null || title.length() == 0) {
            return;
        }
        if (body == null || body.length() == 0) {
            return;
        }

        Intent notificationIntent = Utils.getLauncherIntent(this);
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the launcher activity at the
        // top of the stack instead of stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (data != null) {
            notificationIntent.putExtras(data);

            if (data.containsKey("uid")) {
                // Read back from the intent after putExtras and trimmed, so a uid padded with
                // whitespace still matches a known show.
                String uid = notificationIntent.getStringExtra("uid");
                if (uid != null) {
                    uid = uid.trim();
                }

                PodcastManager manager = PodcastManager.getInstance(this);
                if (uid != null && uid.length() > 0 && manager.hasShow(uid)) {
                    Log.d(TAG, "Refreshing feed from notification.");
                    manager.fetchShow(manager.getShow(uid), false);
                }
            }
        }

        // With the fixed request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused
        // and its extras are replaced by those of the newest push.
        PendingIntent pendingIntent = PendingIntentCompat.getActivity(this, 0 /* Request code */, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // "playapod_push" is the channel id. On Android 8.0 and later the notification is shown
        // only if a channel with that id exists.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "playapod_push")
                .setSmallIcon(R.drawable.ic_playapod_stat)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The fixed id means each new push replaces the notification that is still showing
            // instead of adding another.
            notificationManager.notify(NotificationUtils.FIREBASE_NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "Received message from: " + message.getFrom());

        Map<String, String> data = message.getData();
        RemoteMessage.Notification bridgeNotification = message.getNotification();

        // Messages without a notification payload are dropped here, so data-only pushes produce no
        // notification and no feed refresh.
        if (data != null && bridgeNotification != null) {
            Bundle bundle = new Bundle();
            bundle.putString("title", bridgeNotification.getTitle());
            bundle.putString("body", bridgeNotification.getBody());
            bundle.putString("sound", bridgeNotification.getSound());

            // Data entries go in after title, body and sound, so a data key named "title"
            // overwrites that extra in the Bundle. The shown title still comes from the
            // notification payload.
            for (String key : data.keySet()) {
                bundle.putString(key, data.get(key));
            }

            RemoteMessage.Notification notification = message.getNotification();
            processNotification(notification.getTitle(), notification.getBody(), bundle);
        }
    }

    @Override
    public void onNewToken(String newToken) {
        // The new token is only passed to the superclass; nothing here stores or sends it.
        super.onNewToken(newToken);
    }

}
