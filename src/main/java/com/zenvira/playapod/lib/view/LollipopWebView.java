/*
 * Wraps the platform WebView, passing each constructor's arguments straight to the matching
 * WebView constructor after running the context through getFixedContext.
 */
package com.zenvira.playapod.lib.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LollipopWebView extends WebView {
    public static final String TAG = "LollipopWebView";

    /**
     * Returns the given context unchanged, so every constructor hands the caller's own context to
     * WebView.
     */
    private static Context getFixedContext(Context context) {
        return context;
    }

    public LollipopWebView(Context context) {
        super(getFixedContext(context));
    }

    public LollipopWebView(Context context, AttributeSet attrs) {
        super(getFixedContext(context), attrs);
    }

    public LollipopWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(getFixedContext(context), attrs, defStyleAttr);
    }

    /**
     * The four-argument view constructor exists only from API level 21, which this annotation
     * records for lint.
     */
    @TargetApi(21)
    public LollipopWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(getFixedContext(context), attrs, defStyleAttr, defStyleRes);
    }

    public LollipopWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(getFixedContext(context), attrs, defStyleAttr, privateBrowsing);
    }
}
