package com.zenvira.playapod.lib.media;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.media.session.MediaButtonReceiver;

import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.PodcastRemoteControlReceiver;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.PendingIntentCompat;
import com.zenvira.playapod.lib.Utils;

/**
 * Forwards actions carrying the package prefix to the media service. Everything else falls through
 * to MediaButtonReceiver.
 */
public class SimpleRemoteControlReceiver extends MediaButtonReceiver {
    public static final String TAG = "SimpleRemoteControlReceiver";

    // Use this method to build a pending intent for the PodcastRemoteControlReceiver and corresponding action.
    public static PendingIntent buildActionIntent(Context context, int code, String action){
        return buildActionIntent(context, PodcastRemoteControlReceiver.class, code, action);
    }

    public static boolean handleIntent(Context context, Intent intent, boolean isFromWidget){
        if (context == null || intent == null){
            return false;
        }

        String action = intent.getAction();
        if (action == null){
            return false;
        }

        // Only handle actions prefixed with our package name, unless remote events are ignored
        // and the intent does not come from the widget.
        String packageName = context.getPackageName();
        boolean ignoreRemoteControl = SimpleAudioSession.sharedInstance(context).isIgnoringRemoteEvents();
        Log.d(TAG,"Received remote control intent: "+action+" (ignoring: "+ignoreRemoteControl+" widget: "+isFromWidget+")");
        // The widget may still send commands while remote events are ignored.
        if (ignoreRemoteControl && !isFromWidget) {
            return false;
        }
        // The prefix has no dot here, while buildActionIntent always adds one.
        if (!action.startsWith(packageName)){
            return false;
        }

        // This is our intent, so attempt to send it as an action...
        if (!SimpleServiceUtils.sendAction(context,action, true)){
            startActivity(context);
        }
        return true;
    }

    private static void startActivity(Context context){
        if (context == null){
            return;
        }

        try {
            Log.d(TAG, "Starting activity as service is not available.");
            // Open the now playing screen if an episode is playing, otherwise open the app.
            PodcastManager podcastManager = PodcastManager.getInstance(context);
            if (podcastManager.hasPlayingEpisode()){
                Utils.buildNowPlayingBackStack(context, podcastManager.getPlay()).startActivities();
            } else {
                Intent intent = Utils.buildAppContentIntent(context);
                context.startActivity(intent);
            }
        } catch (Exception e){
            Log.e(TAG, "Failed to start activity from widget: "+e.getMessage());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent){
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(context);
        // The ignore check happens here too, so the widget exception in handleIntent never applies
        // to broadcasts received here.
        if (session.isIgnoringRemoteEvents()){
            // Do not handle remote control commands while they are disabled.
            Log.d(TAG,"Ignoring Remote Control Event. Controls are disabled.");
        } else if (!handleIntent(context, intent, false)){
            // Intents handleIntent declines, such as media button events, go to
            // MediaButtonReceiver.
            super.onReceive(context, intent);
        }
    }

    public static PendingIntent buildActionIntent(Context context, Class receiverClass, int code, String action){
        // Build a intent and attach it to a broadcast intent of the RemoteControlReceiver class.
        if (context == null || receiverClass == null || action == null || action.length() == 0){
            return null;
        }

        Intent receiverIntent = null;
        String packageName = context.getPackageName();

        // Send Action
        receiverIntent = new Intent(packageName + '.' + action);
        // Explicit component, so only receiverClass gets the broadcast.
        receiverIntent.setComponent(new ComponentName(context, receiverClass));

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntentCompat.getBroadcast(context, code, receiverIntent, flags);
    }
}
