/*
 * Shows a seek bar preference whose summary displays the current integer position, optionally
 * formatted, beneath the description and tinted with the theme accent. The summary is rebuilt at
 * each bind.
 */
package com.zenvira.playapod.view.settings.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.SeekBarPreference;
import androidx.preference.PreferenceViewHolder;

public class ThemedSeekBarPreference extends SeekBarPreference {

    /**
     * Optional. When null, the plain number is shown.
     */
    private PreferenceHelper.PreferenceValueFormatter _valueFormatter;

    public ThemedSeekBarPreference(Context context) {
        super(context);
    }

    public ThemedSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ThemedSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ThemedSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView summaryView = (TextView) holder.findViewById(android.R.id.summary);
        if (summaryView != null) {

            String currentValue;
            if (_valueFormatter != null) {
                // The int value is boxed to Integer, so PreferenceHelper's formatters take their
                // numeric branch. For example, the playback-rate formatter turns 125 into "1.25x".
                currentValue = _valueFormatter.formatValue(getValue());
            } else {
                // Without a formatter, a position of 30 shows as "30".
                currentValue = String.valueOf(getValue());
            }
            // Only a formatter can produce null here.
            if (currentValue == null) {
                currentValue = "";
            }
            CharSequence summary = getSummary();
            if (summary == null) {
                summary = "";
            }

            // Containment is plain substring matching. For example, value "5" is found inside a
            // description reading "Skip 15 seconds", so nothing is appended.
            if (!summary.toString().contains(currentValue)) {
                summary = PreferenceHelper.setSummaryValue(summary, currentValue);
            }

            // Applied after the merge, so the value text is present in the summary the helper
            // colours.
            summary = PreferenceHelper.applyValueAccent(getContext(), summary, currentValue);
            summaryView.setText(summary);
        }
    }

    public void setValueFormatter(PreferenceHelper.PreferenceValueFormatter formatter) {
        _valueFormatter = formatter;
    }

}
