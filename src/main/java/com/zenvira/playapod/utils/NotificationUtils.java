/*
 * Sets up the app's three notification channels on Android 8.0 and newer, reduces its ability to
 * post notifications to one status code, and uses that code to decide whether to prompt the user
 * to turn notifications on. getNotificationStatus checks the runtime permission first, then the
 * push channel's importance, then the app-wide switch. Both prompt methods call it first and stop
 * when it reports enabled. On Android 8.0 and newer the push channel must be registered before the
 * status is read, because that channel's importance is read without a null check. Prompt choices
 * are stored in the default PreferenceStore, keyed either by the prompt's message text or by a
 * fixed launch key.
 */
package com.zenvira.playapod.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.settings.PreferenceStore;

public class NotificationUtils {

    public static final String TAG = "NotificationUtils";

    /**
     * Values returned by getNotificationStatus; every blocked state is below
     * NOTIFICATION_STATUS_ENABLED, so callers such as askUserToEnableOnce can test with >= instead
     * of listing each state.
     */
    public static final int NOTIFICATION_STATUS_PERMISSION   = -2;      // We need notification permission (DO NOT DISPLAY NOTIFICATIONS)
    public static final int NOTIFICATION_STATUS_SETTINGS     = -1;      // We have notification permission but user disabled in settings (DO NOT DISPLAY NOTIFICATIONS)
    public static final int NOTIFICATION_STATUS_UNKNOWN      =  0;      //  Should not display notifications (some error occurred)
    public static final int NOTIFICATION_STATUS_ENABLED      =  1;      //  We can display notifications

    /**
     * Channel ids; the system keys the user's per-channel settings on these strings, so a new id
     * becomes a separate channel with default settings.
     */
    public static final String PUSH_CHANNEL         = "playapod_push";
    public static final String MEDIA_CHANNEL        = "playapod_media";
    public static final String APP_CHANNEL          = "playapod_app";

    /**
     * Notification ids; isNotificationVisible matches active notifications against values like
     * these by id alone.
     */
    public static final int REFRESH_NOTIFICATION_ID     = 0x01;
    public static final int DOWNLOAD_NOTIFICATION_ID    = 0x02;
    public static final int MEDIA_NOTIFICATION_ID       = 0x03;
    public static final int FIREBASE_NOTIFICATION_ID    = 0x04;

    /**
     * Registers a quiet channel: low importance, no badge, no lights, no sound, private on the
     * lock screen. It returns without doing anything for a null context, below Android 8.0 where
     * channels don't exist, or when no NotificationManager is available.
     */
    public static void createMediaChannel(Context context) {
        if(context == null) {
            return;
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(manager == null) {
            return;
        }

        String channelName = context.getString(R.string.material_media_channel_name);
        String channelDesc  = context.getString(R.string.material_media_channel_desc);
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel channel = new NotificationChannel(MEDIA_CHANNEL, channelName, importance);
        channel.setDescription(channelDesc);
        channel.setShowBadge(false);
        channel.enableLights(false);
        // A null sound makes posts on this channel silent whatever their own settings.
        channel.setSound(null, null);
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);

        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        manager.createNotificationChannel(channel);
    }

    /**
     * Same setup as the media channel, except that enableLights is never called, so the light
     * setting stays at the channel default.
     */
    public static void createAppChannel(Context context) {
        if(context == null) {
            return;
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(manager == null) {
            return;
        }

        String channelName = context.getString(R.string.material_app_channel_name);
        String channelDesc  = context.getString(R.string.material_app_channel_desc);
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel channel = new NotificationChannel(APP_CHANNEL, channelName, importance);
        channel.setDescription(channelDesc);
        channel.setShowBadge(false);
        channel.setSound(null, null);
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);

        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        manager.createNotificationChannel(channel);
    }

    /**
     * Registers the channel that getNotificationStatus inspects, at default importance with a
     * badge and a blue light, so it must run before that check on Android 8.0 and newer.
     */
    public static void createPushChannel(Context context) {
        if(context == null) {
            return;
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(manager == null) {
            return;
        }

        String channelName = context.getString(R.string.material_push_channel_name);
        String channelDesc  = context.getString(R.string.material_push_channel_desc);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel channel = new NotificationChannel(PUSH_CHANNEL, channelName, importance);
        channel.setDescription(channelDesc);
        channel.setShowBadge(true);
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);

        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        manager.createNotificationChannel(channel);

        // Deletes any channel registered under this id; this runs on every call, after the push
        // channel is registered.
        manager.deleteNotificationChannel("playapod_default");
    }

    /**
     * Checks run from most to least specific. Example: on Android 13 without POST_NOTIFICATIONS
     * the result is -2 even if the channel is on. With the permission granted but the push channel
     * set to none, it is -1 even though the app switch is on. Otherwise the app-wide switch gives
     * 1 or -1. UNKNOWN is returned only for a null context.
     */
    public static int getNotificationStatus(Context context) {
        if(context == null) {
            return NOTIFICATION_STATUS_UNKNOWN;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if(!PermissionUtils.hasPermission(context, Manifest.permission.POST_NOTIFICATIONS)) {
                return NOTIFICATION_STATUS_PERMISSION;
            }
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // Relies on createPushChannel having run, because the returned channel is used
                // directly.
                NotificationChannel pushChannel = manager.getNotificationChannel(PUSH_CHANNEL);

                final int imp = pushChannel.getImportance();
                if(imp == NotificationManager.IMPORTANCE_NONE) {
                    return NOTIFICATION_STATUS_SETTINGS;
                }
            }
        }

        // NotificationManagerCompat reads the app-wide switch on every API level, so this check
        // covers versions without channels too.
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if(manager.areNotificationsEnabled()) {
            return NOTIFICATION_STATUS_ENABLED;
        }

        return NOTIFICATION_STATUS_SETTINGS;
    }

    /**
     * Returns true only when the dialog is shown. It returns false when notifications already
     * work, when the message resource is empty, or when the user chose to ignore this message, in
     * which case a snackbar is shown instead. Context is expected to be an Activity: the ignore
     * path casts it, and the dialog needs a window.
     */
    public static boolean askUserToEnableNotifications(final Context context, View anchor, int titleId, int stringId) {
        if(context == null) {
            return false;
        }

        //If you fail this check, instruct the user to enable notifications
        final int status = getNotificationStatus(context);
        if(status == NOTIFICATION_STATUS_ENABLED) {
            Log.d(TAG, "User is already receiving notifications.");
            return false;
        }

        // The message text is both the dialog body and the PreferenceStore key for the ignore
        // flag. Two prompts with identical text share one flag, and a different translation of the
        // same string is a different key.
        String notifyMessage = context.getString(stringId);
        if(notifyMessage == null || notifyMessage.length() == 0) {
            Log.d(TAG, "Ignoring notification prompt. Invalid string id: " + stringId);
            return false;
        }

        // An empty title falls back to the app name instead of aborting the prompt.
        String title = context.getString(titleId);
        if(title == null || title.length() == 0) {
            title = context.getString(R.string.app_name);
        }

        final PreferenceStore store = PreferenceStore.defaultStore(context);

        //Only ask user if they did not explicitly request they want to ignore this message
        if(store.getBool(notifyMessage, false)) {
            Log.d(TAG, "User wants to ignore message with key: " + notifyMessage);
            PermissionUtils.showRationaleSnack((Activity)context, anchor, context.getString(R.string.ignore_notification));
            return false;
        }

        Log.d(TAG, "Prompting user to enable notifications with message: " + notifyMessage);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(notifyMessage);
        // Not cancelable, so the dialog closes only through one of its three buttons.
        builder.setCancelable(false);
        // status was captured before the dialog opened, so the branch reflects the state at prompt
        // time. A missing runtime permission is requested directly. requestNotificationPermission
        // returns false when context is not an AppCompatActivity or the permission is already
        // present, and then the app's notification settings open instead.
        builder.setPositiveButton(R.string.option_launch, (dialog, which) -> {

            Log.d(TAG, "Launching app notification settings page.");

            if(status == NOTIFICATION_STATUS_PERMISSION) {
                if(!PermissionUtils.requestNotificationPermission(context, null)) {
                    //Last chance - launch the app settings
                    Utils.showAppNotificationSettings(context);
                }
            } else {
                Utils.showAppNotificationSettings(context);
            }
        });
        // Stores the ignore flag, so later calls with the same message show only the snackbar.
        // "Not now" stores nothing, so the prompt can come back.
        builder.setNeutralButton(R.string.option_ignore, (dialog, which) -> {

            Log.d(TAG, "User wants to ignore future notification prompts for message: "+notifyMessage);

            store.putBool(notifyMessage, true);
        });
        builder.setNegativeButton(R.string.option_not_now, null);
        AlertDialog dlg = builder.create();
        dlg.show();

        return true;
    }

    /**
     * Makes at most one attempt per install to get notifications enabled. The flag is written
     * before the request, so the attempt is used up even when requestNotificationPermission does
     * nothing. For example, with the permission granted but the app switch off the status is -1,
     * the request returns false, and later calls still stop at the flag.
     */
    public static void askUserToEnableOnce(Context context) {
        int status = getNotificationStatus(context);
        if(status >= NOTIFICATION_STATUS_ENABLED) {
            return;
        }

        //Only ask the user to enable once
        final PreferenceStore store = PreferenceStore.defaultStore(context);
        if(store.getBool("app_launch_notification_prompted", false)) {
            return;
        }

        store.putBool("app_launch_notification_prompted", true);
        PermissionUtils.requestNotificationPermission(context, null);
    }

    /**
     * Scans this app's active notifications for the given id. Tags and channels are ignored, so
     * any active notification with that id counts.
     */
    public static boolean isNotificationVisible(Context context, int id) {

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null) {
            return false;
        }

        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
        for (int i = 0; i < notifications.length; i++) {

            StatusBarNotification notification = notifications[i];

            if(notification.getId() == id) {
                return true;
            }
        }

        return false;
    }

}
