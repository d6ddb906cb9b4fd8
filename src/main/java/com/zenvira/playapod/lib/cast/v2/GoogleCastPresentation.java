/*
 * Draws the playing item's artwork, title and description on the cast display and dims the screen
 * after a minute with no new item. setPlayItem may run before onCreate; the item is then kept and
 * drawn once onCreate builds the layout. Each new item, and creation itself, fades the dim view
 * out and restarts a 60-second timer on the main looper. When the timer fires, the dim view fades
 * in. onStop cancels any pending timer.
 */
package com.zenvira.playapod.lib.cast.v2;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.cast.CastPresentation;
import com.zenvira.playapod.ImageLoader;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.model.PlayItem;

public class GoogleCastPresentation extends CastPresentation {
    /**
     * Multiplied by 1000 in startSleepTimer, giving a 60000 ms delay.
     */
    private static final int AUTO_SLEEP_TIME = 60;  // Seconds before the dimmer view fades in
    public static final String TAG = "WhiteNoisePresentation";

    /**
     * Stays false until the layout is set, so refreshView does not look up views that do not exist
     * yet.
     */
    private boolean mViewCreated = false;
    private Handler mSleepHandler;
    private PlayItem mPlayItem;

    public GoogleCastPresentation(Context context, Display display, int theme) {
        super(context, display, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Has to come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.cast_presentation);

        Window window = getWindow();
        if (window != null) {
            // FLAG_LAYOUT_NO_LIMITS lets the window extend beyond the normal screen bounds,
            // filling the whole cast display.
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        mViewCreated = true;

        refreshView();
        resetFade();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Make sure the timer is off so we don't leak memory.
        stopSleepTimer();
    }

    private void refreshView() {
        // Both a valid item and a built layout are required; otherwise the labels and image keep
        // their current content.
        if (mPlayItem != null && mPlayItem.isValid() && mViewCreated) {
            final Context context = getContext();

            TextView titleLabel = (TextView) findViewById(R.id.titleLabel);
            TextView descriptionLabel = (TextView) findViewById(R.id.descriptionLabel);
            SimpleDraweeView imageView = (SimpleDraweeView) findViewById(R.id.imageView);

            ImageLoader.load(ImageLoader.buildRequest(context, mPlayItem), imageView);

            CharSequence title = mPlayItem.metadata.getTitle("");
            CharSequence summary = mPlayItem.metadata.getDescription();

            titleLabel.setText(title);
            descriptionLabel.setText(summary);

        }
    }

    /**
     * Resetting the fade first means every new item appears undimmed with a full 60 seconds before
     * dimming again.
     */
    public void setPlayItem(PlayItem item) {
        mPlayItem = item;
        resetFade();
        refreshView();
    }

    public PlayItem getPlayItem() {
        return mPlayItem;
    }

    private void resetFade() {
        fadeOutDimView();
        startSleepTimer();
    }

    private void fadeInDimView() {
        final View dimView = findViewById(R.id.dimView);

        if (dimView != null) {
            Log.d(TAG, "Fading in dimmer view.");
            // The view is made visible at the start so the 1000 ms fade from its current alpha up
            // to 1.0 can be seen.
            dimView.animate().alpha(1.0f).setDuration(1000).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    dimView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }

    private void fadeOutDimView() {
        final View dimView = findViewById(R.id.dimView);

        if (dimView != null) {
            Log.d(TAG, "Fading out dimmer view.");
            dimView.animate().alpha(0.0f).setDuration(1000).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hiding only once the fade ends keeps the 1000 ms fade-out visible; a
                    // cancelled fade leaves the view shown at partial alpha.
                    dimView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }

    public void startSleepTimer() {
        // Cancelling first keeps only one pending dim callback, however often the timer is
        // restarted.
        stopSleepTimer();
        Log.d(TAG, "Starting sleep timer.");

        mSleepHandler = new Handler(Looper.getMainLooper());
        mSleepHandler.postDelayed(mSleepRunnable, AUTO_SLEEP_TIME * 1000);
    }

    public void stopSleepTimer() {
        if (mSleepHandler != null) {
            Log.d(TAG, "Stopping sleep timer.");
            mSleepHandler.removeCallbacks(mSleepRunnable);
            mSleepHandler = null;
        }
    }

    private final Runnable mSleepRunnable = new Runnable() {
        @Override
        public void run() {
            fadeInDimView();
            // Dropping the handler after the dim marks the timer as stopped until the next
            // resetFade.
            stopSleepTimer();
        }
    };

}
