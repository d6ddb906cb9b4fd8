package com.zenvira.playapod.lib.view;

import android.content.Context;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that shrinks its text size until the text fits its height, down to a minimum size.
 */
public class AutoResizeTextView extends AppCompatTextView
{
    public static final String TAG = "AutoResizeTextView";

    // the size last set through setTextSize, in pixels; the text is resized down from this
    private float _textSize;
    // in pixels
    private float _minTextSize;
    private boolean _needsResize = false;

    public AutoResizeTextView(Context context)
    {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        _textSize = getTextSize();
        _minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
    }

    /**
     * The smallest size the text is shrunk to, in scaled pixels like setTextSize(float).
     */
    public void setMinTextSize(float minTextSize)
    {
        _minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, minTextSize, getResources().getDisplayMetrics());
        _needsResize = true;
        requestLayout();
    }

    /**
     * Puts back the size last set through setTextSize, undoing any shrinking.
     */
    public void resetTextSize()
    {
        if (_textSize > 0)
        {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, _textSize);
        }
        _needsResize = true;
    }

    @Override
    public void setTextSize(int unit, float size)
    {
        super.setTextSize(unit, size);
        _textSize = getTextSize();
        _needsResize = true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        _needsResize = true;
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh)
        {
            _needsResize = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        if (changed || _needsResize)
        {
            resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                    bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    private void resizeText(int width, int height)
    {
        CharSequence text = getText();
        if (text == null || text.length() == 0 || width <= 0 || height <= 0 || _textSize <= 0)
        {
            return;
        }
        _needsResize = false;

        // step down one pixel at a time from the set size until the text fits or the minimum is reached
        TextPaint paint = new TextPaint(getPaint());
        float size = _textSize;
        while (true)
        {
            paint.setTextSize(size);
            StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                    .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                    .setIncludePad(getIncludeFontPadding())
                    .build();
            if (layout.getHeight() <= height || size <= _minTextSize)
            {
                break;
            }
            size = Math.max(_minTextSize, size - 1);
        }

        if (size != getTextSize())
        {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
