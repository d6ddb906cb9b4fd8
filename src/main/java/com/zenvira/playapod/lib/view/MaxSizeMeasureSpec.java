/*
 * Caps measure specs at a maximum width and height. withAttrs reads the two limits from a view's
 * XML attributes, and fromWidthSpec and fromHeightSpec lower an oversize spec to its limit while
 * keeping its mode. A limit of zero or less means no cap.
 */
package com.zenvira.playapod.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import app.attrs.StyleableIds;

public class MaxSizeMeasureSpec extends View.MeasureSpec {

    private int _maxWidth = 0;
    private int _maxHeight = 0;

    protected MaxSizeMeasureSpec(int maxWidth, int maxHeight) {
        _maxWidth = maxWidth;
        _maxHeight = maxHeight;
    }

    public int fromWidthSpec(int widthSpec) {
        int specSize = getSize(widthSpec);
        // Example: with a limit of 300 px, an AT_MOST 500 spec becomes AT_MOST 300, while AT_MOST
        // 200 or an UNSPECIFIED spec of size 0 comes back unchanged.
        if(_maxWidth > 0 && specSize > _maxWidth) {
            int mode = getMode(widthSpec);
            return makeMeasureSpec(_maxWidth, mode);
        }
        return widthSpec;
    }

    public int fromHeightSpec(int heightSpec) {
        int specSize = getSize(heightSpec);
        if(_maxHeight > 0 && specSize > _maxHeight) {
            int mode = getMode(heightSpec);
            return makeMeasureSpec(_maxHeight, mode);
        }
        return heightSpec;
    }

    public static int[] attrs() {
        return StyleableIds.attrIdSet116;
    }

    public static int widthAttr() {
        return 1;
    }

    public static int heightAttr() {
        return 0;
    }

    public static MaxSizeMeasureSpec withAttrs(Context context, AttributeSet attrs) {
        int maxWidth = 0;
        int maxHeight = 0;
        // Without attrs both limits stay 0, meaning no cap; an attribute missing from the XML
        // defaults to Integer.MAX_VALUE, which no spec size exceeds, so that side is uncapped too.
        if(attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, attrs());
            maxWidth = typedArray.getDimensionPixelSize(widthAttr(), Integer.MAX_VALUE);
            maxHeight = typedArray.getDimensionPixelSize(heightAttr(), Integer.MAX_VALUE);
            typedArray.recycle();
        }
        return withMaxSize(maxWidth, maxHeight);
    }

    public static MaxSizeMeasureSpec withMaxSize(int maxWidth, int maxHeight) {
        return new MaxSizeMeasureSpec(maxWidth, maxHeight);
    }


}
