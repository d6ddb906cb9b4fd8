package com.zenvira.playapod.lib.view;

import android.content.Context;
import androidx.appcompat.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.zenvira.playapod.lib.Log;

/**
 * Automatically sets the max lines of a TextView based on the height of a line.
 * This is useful if the TextView is restricted to a certain number of lines based on the size of the view.
 */
public class AutoMaxLinesTextView extends AppCompatTextView
{
    public static final String TAG = "AutoMaxLinesTextView";

    public AutoMaxLinesTextView(Context context)
    {
        super(context);
    }

    public AutoMaxLinesTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AutoMaxLinesTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // Recompute only when the bounds changed, so layout passes at the same size do not reset
        // the text each time.
        if (changed)
        {
            // Set the max lines based on the current size and the line height
            try {
                // Calculate the max lines
                int maxLines = 0;
                int lineHeight = getLineHeight();
                // A zero line height would divide by zero, so in that case the max lines are left
                // as they were.
                if (lineHeight > 0) {
                    int padding = getPaddingTop() + getPaddingBottom();
                    // Integer division drops a partial line. For example, a height of 200 with
                    // padding of 20 and a line height of 30 gives 6 lines.
                    maxLines = (getHeight() - padding) / lineHeight;

                    // Set the new max lines
                    setMaxLines(maxLines);

                    // Reapply the current ellipsize state
                    TextUtils.TruncateAt ellipsize = getEllipsize();
                    // Ellipsize and text are set again so the existing content is truncated
                    // against the new line count.
                    if (ellipsize != null) {
                        setEllipsize(ellipsize);
                    }

                    // Reset text
                    CharSequence text = getText();
                    if (text != null) {
                        setText(text);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to calculate max lines: " + e.getMessage());
            }
        }
    }
}
