/*
 * A ScrollView that caps its own measured size with a MaxSizeMeasureSpec read from its XML
 * attributes, so it grows with its content only up to the configured maximum width or height and
 * scrolls beyond that.
 */
package com.zenvira.playapod.lib.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MaxSizeScrollView extends ScrollView {

    private MaxSizeMeasureSpec _maxSpec;

    public MaxSizeScrollView(Context context) {
        super(context);
        init(context, null);
    }

    public MaxSizeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MaxSizeScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(21)
    public MaxSizeScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context,attrs);
    }

    /**
     * With null attrs, as from the one-argument constructor, no limit applies.
     */
    private void init(Context context, AttributeSet attrs) {
        _maxSpec = MaxSizeMeasureSpec.withAttrs(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are capped before ScrollView measures, so under an AT_MOST or EXACTLY parent
        // spec its size stays within the limit even when the content is larger.
        if (_maxSpec != null) {
            widthMeasureSpec = _maxSpec.fromWidthSpec(widthMeasureSpec);
            heightMeasureSpec = _maxSpec.fromHeightSpec(heightMeasureSpec);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
