package com.zenvira.playapod;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaButtonReceiver;

import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;

public class RemoteControlReceiver extends MediaButtonReceiver {

    /**
     * Builds a broadcast aimed explicitly at this receiver. The action gets the package name and a
     * dot as prefix, so onReceive sends it down the custom branch. For example,
     * "ACTION_NEXT_FORCE" becomes "com.zenvira.playapod.ACTION_NEXT_FORCE". It returns null for a
     * null context or a null or empty action. FLAG_UPDATE_CURRENT reuses an existing PendingIntent
     * with the same request code and action.
     */
    public static PendingIntent createActionPendingIntent(Context context, int requestCode, String action) {
        PendingIntent result = null;
        if (context != null && action != null && action.length() != 0) {
            String packageName = context.getPackageName() + ".";
            Intent i = new Intent(packageName + action);
            i.setComponent(new ComponentName(context, RemoteControlReceiver.class));
            result = PendingIntent.getBroadcast(context, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        PlaybackManager mgr = PlaybackManager.getInstance(context);
        // All intents, media buttons included, are dropped while playback is inactive.
        if (!mgr.isActive()) {
            return;
        }

        Log.d("RemoteControlReceiver", "Received remote control intent: " + action);
        // Custom actions carry the package name as prefix; anything else is a media button event
        if (action.startsWith(context.getPackageName())) {
            if (action.contains("ACTION_PREVIOUS_FORCE")) {
                mgr.skipToPrevious(true);
            } else if (action.contains("ACTION_NEXT_FORCE")) {
                mgr.skipToNext(true);
            } else if (!ActionHandler.handleAction(context, action, true)) {
                launchAppActivity(context);
            }
        } else {
            super.onReceive(context, intent);
        }
    }


    private void launchAppActivity(Context context) {
        if (context != null) {
            // Failures to start activities are only logged, never rethrown.
            try {
                Log.d("RemoteControlReceiver", "Starting activity as service is not available.");
                PlaybackManager mgr = PlaybackManager.getInstance(context);
                if (mgr.isActive()) {
                    Utils.buildNowPlayingBackStack(context, mgr.getNowPlayingItem()).startActivities();
                } else {
                    context.startActivity(Utils.buildAppContentIntent(context));
                }
            } catch (Exception e) {
                Log.e("RemoteControlReceiver", "Failed to start activity from widget: " + e.getMessage());
            }
        }
    }
}
