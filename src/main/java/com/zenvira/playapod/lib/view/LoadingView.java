/*
 * Overlay with a message and a progress indicator that appears after a chosen delay and disappears
 * at once. show posts one pending reveal on the main looper, replacing any earlier one, and hide
 * cancels it, so a hide that comes before the delay ends keeps the view from ever appearing; for
 * example, show(500, true) followed by hide() 200 ms later shows nothing.
 */
package com.zenvira.playapod.lib.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvira.playapod.R;

public class LoadingView extends RelativeLayout {

    public final static String TAG = "LoadingView";

    private TextView mLoadingTextView;
    private ProgressBar mLoadingIndicator;

    /**
     * Bound to the main looper, so the delayed reveal touches the views on the UI thread.
     */
    private Handler _delayHandler;
    private Runnable _delayRunnable;

    public LoadingView(Context context) {
        super(context);
        initLoadingView(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLoadingView(context, attrs);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLoadingView(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr, int resId) {
        super(context, attrs, defStyleAttr, resId);
        initLoadingView(context, attrs);
    }

    /**
     * Starts hidden with the indicator gone; if the inflated layout lacks textViewLoading or
     * progressLoading, the matching text or indicator calls do nothing.
     */
    private void initLoadingView(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.loading_view, this);

        mLoadingTextView = findViewById(R.id.textViewLoading);
        mLoadingIndicator = findViewById(R.id.progressLoading);

        _delayHandler = new Handler(Looper.getMainLooper());

        hide();
        stopAnimating();
    }

    private void startAnimating() {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(VISIBLE);
        }
    }

    private void stopAnimating() {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(GONE);
        }
    }

    public void hide() {
        _delayHandler.removeCallbacks(_delayRunnable);
        setVisibility(GONE);
        stopAnimating();
    }

    public void setText(String text) {
        if (mLoadingTextView != null) {
            mLoadingTextView.setText(text);
        }
    }

    /**
     * Even a delay of 0 is posted rather than run inline, so visibility changes only after the
     * current UI work finishes. When animated is false, only the text is shown and the indicator
     * stays gone.
     */
    public void show(long delay, final boolean animated) {

        _delayHandler.removeCallbacks(_delayRunnable);

        _delayRunnable = () -> {
            setVisibility(VISIBLE);
            if (animated) {
                startAnimating();
            } else {
                stopAnimating();
            }
        };

        _delayHandler.postDelayed(_delayRunnable, delay);
    }

}
