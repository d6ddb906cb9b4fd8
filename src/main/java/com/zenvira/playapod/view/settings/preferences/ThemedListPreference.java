/*
 * Shows a list preference whose summary displays the selected entry value, optionally formatted,
 * beneath the description and tinted with the theme accent. The summary is rebuilt at each bind.
 */
package com.zenvira.playapod.view.settings.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

public class ThemedListPreference extends ListPreference {

    /**
     * Optional. When null, the raw stored value is shown.
     */
    private PreferenceHelper.PreferenceValueFormatter _valueFormatter;

    public ThemedListPreference(Context context) {
        super(context);
    }

    public ThemedListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ThemedListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ThemedListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView summaryView = (TextView) holder.findViewById(android.R.id.summary);
        if (summaryView != null) {

            String currentValue;
            if (_valueFormatter != null) {
                // getValue returns the stored entry value as a String. PreferenceHelper's Integer
                // formatters therefore take their String.valueOf branch and show it unchanged.
                currentValue = _valueFormatter.formatValue(getValue());
            } else {
                currentValue = getValue();
            }
            if (currentValue == null) {
                currentValue = "";
            }
            CharSequence summary = getSummary();
            if (summary == null) {
                summary = "";
            }

            // When the description already contains the value text, nothing is appended. For
            // example, value "1" inside "Plays 1 episode" is left in place.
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
