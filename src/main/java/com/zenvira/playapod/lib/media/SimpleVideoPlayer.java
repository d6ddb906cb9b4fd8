/*
 * Extends SimpleAudioPlayer2 so its inherited mPlayer is shown in a StyledPlayerView. The view is
 * bound after a successful prepare(), or at once in setPlayerView when the player is already
 * initialized.
 */
package com.zenvira.playapod.lib.media;

import android.content.Context;

import com.google.android.exoplayer2.ui.StyledPlayerView;

public class SimpleVideoPlayer extends SimpleAudioPlayer2 {
    public static String TAG = "SimpleVideoPlayer";

    private StyledPlayerView playerView;


    private SimpleVideoPlayer(Context context, String userAgent) {
        super(context, userAgent);
    }

    public static SimpleVideoPlayer newPlayer(Context context, String userAgent) {
        return new SimpleVideoPlayer(context, userAgent);
    }

    @Override
    public synchronized boolean prepare(String mediaUriStr, int preloadSizeInBytes) {
        boolean ready = super.prepare(mediaUriStr, preloadSizeInBytes);
        if (ready && playerView != null) {
            playerView.setPlayer(mPlayer);
        }
        return ready;
    }

    public void setPlayerView(StyledPlayerView playerView) {
        // The old view is detached before being replaced, so only the newest view holds the
        // player.
        if (this.playerView != null) {
            this.playerView.setPlayer(null);
        }

        this.playerView = playerView;

        // Before initialization, binding waits for a later successful prepare().
        if (isInitialized()) {

            if (this.playerView != null) {
                this.playerView.setPlayer(mPlayer);
            }
        }
    }
}
