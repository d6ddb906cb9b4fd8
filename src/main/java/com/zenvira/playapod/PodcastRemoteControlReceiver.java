/*
 * Filters remote control broadcasts before they reach the base receiver, dropping them when the
 * action is missing, no episode is loaded or the current play is busy. Prefixed forced previous or
 * next actions change episode directly, and everything else goes to SimpleRemoteControlReceiver.
 */
package com.zenvira.playapod;

import android.content.Context;
import android.content.Intent;

import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.media.SimpleRemoteControlReceiver;
import com.zenvira.playapod.model.PodcastPlay;

public class PodcastRemoteControlReceiver extends SimpleRemoteControlReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            String action = intent.getAction();
            if (action == null) {
                Log.d("PodcastRemoteControlReceiver", "Ignoring remote control action: no action provided.");
                return;
            }

            PodcastManager manager = PodcastManager.getInstance(context);
            if (!manager.hasPlayingEpisode()) {
                Log.d("PodcastRemoteControlReceiver", "Ignoring remote control action: no podcast loaded.");
                return;
            }

            PodcastPlay play = manager.getPlay();
            if (play.busy) {
                Log.d("PodcastRemoteControlReceiver", "Ignoring remote control action: podcast is busy.");
                return;
            }

            // Forced skip actions carry the package name prefix.
            if (action.startsWith(context.getPackageName())) {
                // Forced skips pass true to the manager, while the session skips pass the player's
                // playing state. A prefixed action matching neither name, such as ACTION_DELETE,
                // falls through to the base receiver.
                if (action.contains("ACTION_PREVIOUS_FORCE")) {
                    manager.playPrevious(true);
                    return;
                } else if (action.contains("ACTION_NEXT_FORCE")) {
                    manager.playNext(true);
                    return;
                }
            }

            super.onReceive(context, intent);
        }
    }
}
