/*
 * Extends the platform preference category so that each bound header shows its title in upper
 * case, at the size given by the font_size_normal dimension resource. The constructors only
 * forward to the superclass.
 */
package com.zenvira.playapod.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.zenvira.playapod.R;

public class ThemedPreferenceCategory extends PreferenceCategory
{
    public ThemedPreferenceCategory(Context context) {
        super(context);
    }

    public ThemedPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemedPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public ThemedPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);

        // Update category header
        TextView titleLabel = (TextView) view.findViewById(android.R.id.title);
        if (titleLabel != null) {
            // getDimension returns a pixel value already scaled for the display, so it is applied
            // with COMPLEX_UNIT_PX; any other unit would scale it a second time.
            float fontSize = getContext().getResources().getDimension(R.dimen.font_size_normal);
            titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            titleLabel.setAllCaps(true);
        }
    }
}
