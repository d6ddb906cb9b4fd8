/*
 * Shows video playback full screen. It gives its StyledPlayerView to the shared PodcastPlayer,
 * turns off the built-in controller, and runs in immersive mode while started. Any single tap, or
 * a fast downward fling, finishes it with a slide-down animation. Keeping the screen on follows
 * playback: onResume turns it on when playing, playing broadcasts turn it on, and onPause plus
 * stopped or ended broadcasts turn it off. The broadcast listener is added in onStart and removed
 * in onStop, so state changes are tracked only between those calls.
 */
package com.zenvira.playapod.view.nowplaying;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.view.GestureDetectorCompat;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.zenvira.playapod.PodcastApp;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.model.PodcastPlayer;
import com.zenvira.playapod.model.PodcastSettings;
import com.zenvira.playapod.view.shared.PodcastActivity;

public class NowPlayingFullscreenActivity extends PodcastActivity {

    public static final String TAG = "NowPlayingFullscreenActivity";

    public static final int REQUEST_CODE = 1000;

    private GestureDetectorCompat gestures;

    /**
     * Only NOTIFY_PLAYBACK_CHANGED is handled. Any state other than stopped, ended or playing
     * leaves the keep-screen-on flag as it is.
     */
    private PodcastPlayer.PlayerBroadcastListener playerReceiver = new PodcastPlayer.PlayerBroadcastListener() {
        @Override
        public void onReceivePlayerCallback(Context context, Intent intent) {

            String action = intent.getAction();
            if (null != action && action.equalsIgnoreCase("NOTIFY_PLAYBACK_CHANGED")) {

                // Find the playback state from message if there is one
                int playbackState = intent.getIntExtra(PodcastPlayer.EXTRA_PLAYBACK_STATE, PodcastPlayer.PLAYBACK_STATE_STOPPED);

                // Without a state, or if the player stopped, remove the flag to keep the device on
                if (playbackState == PodcastPlayer.PLAYBACK_STATE_STOPPED || playbackState == PodcastPlayer.PLAYBACK_STATE_ENDED) {
                    Log.d(TAG, "Removing keepScreenOnFlag since the player has stopped.");
                    setKeepScreenOn(false);
                }
                // Else if the player is playing, add a flag to keep the device on
                else if (playbackState == PodcastPlayer.PLAYBACK_STATE_PLAYING) {
                    Log.d(TAG, "Adding keepScreenOnFlag since the player is playing.");
                    setKeepScreenOn(true);
                }

            }

        }
    };

    /**
     * Turning the flag on respects the "screen_lock" setting: when that setting is true, the
     * screen is not kept on even during playback. Turning it off is unconditional.
     */
    private void setKeepScreenOn(boolean flag) {
        if (flag) {
            PodcastSettings settings = PodcastSettings.sharedInstance(PodcastApp.getAppContext());
            Utils.setKeepScreenOn(this, !settings.getBool("screen_lock"));
        } else {
            Utils.setKeepScreenOn(this, false);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Replaces the exit animation so the screen slides down as it closes.
        overridePendingTransition(R.anim.stay, R.anim.slide_down);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nowplayingfullscreen);

        StyledPlayerView playerView = findViewById(R.id.playerView);
        // The buffering indicator is always shown, and the built-in controls are disabled and
        // never auto-show.
        playerView.setShowBuffering(StyledPlayerView.SHOW_BUFFERING_ALWAYS);
        playerView.setControllerAutoShow(false);
        playerView.setUseController(false);

        // Setup the gesture detector
        gestures = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e_start, MotionEvent e_end, float v_x, float v_y) {
                // A positive y velocity is downward. For example, 3500 px/s closes the screen,
                // while 1200 falls through to the default handler.
                if (v_y >= 3000) {
                    finish();
                    return true;
                }

                return super.onFling(e_start, e_end, v_x, v_y);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                finish();
                return true;
            }
        });

        // Attach the player view
        PodcastPlayer player = PodcastPlayer.sharedInstance(PodcastApp.getAppContext());
        // Hands this view to the shared player so that video renders here.
        player.setVideoView(playerView);
    }

    @Override
    public void onPause() {
        super.onPause();

        PodcastPlayer.sharedInstance(this);

        // Always clears the flag when leaving the foreground. onResume sets it again only if the
        // player is still playing.
        setKeepScreenOn(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Keep the screen on while the player is playing
        PodcastPlayer player = PodcastPlayer.sharedInstance(this);
        if (player.isPlaying()) {
            setKeepScreenOn(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Enable immersive mode
        Utils.setImmersiveMode(this, true);

        // Listen for player broadcasts
        PodcastPlayer player = PodcastPlayer.sharedInstance(this);
        player.addPlayerCallbackListener(playerReceiver);

        // Uses the same stay and slide-down pair that finish uses.
        overridePendingTransition(R.anim.stay, R.anim.slide_down);
    }

    @Override
    public void onStop() {

        // Remove immersive mode
        Utils.setImmersiveMode(this, false);

        // Stop listening for player broadcasts
        PodcastPlayer player = PodcastPlayer.sharedInstance(this);
        // Removes the listener before super.onStop, matching the registration in onStart.
        player.removePlayerCallbackListener(playerReceiver);

        super.onStop();
    }

    /**
     * Touches reach the gesture detector first, and only the ones it does not consume go to the
     * default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (null != gestures) {
            if (gestures.onTouchEvent(event)) {
                return true;
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Immersive mode is applied again each time the window regains focus.
        if (hasFocus) {
            Utils.setImmersiveMode(this, true);
        }
    }
}
