/*
 * Shows a plain preference that holds a string value in memory and displays it in its summary,
 * optionally formatted, merged beneath the description and tinted with the theme accent. setValue
 * requests a rebind through notifyChanged only when the value actually changes. This class does
 * not persist the value.
 */
package com.zenvira.playapod.view.settings.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class ThemedValuePreference extends Preference {

    private PreferenceHelper.PreferenceValueFormatter _valueFormatter;
    /**
     * Never null. It starts empty and setValue maps null to "", so the equals call in setValue
     * always has a receiver.
     */
    private String _value = "";

    public ThemedValuePreference(Context context) {
        super(context);
    }

    public ThemedValuePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ThemedValuePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ThemedValuePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public String getValue() {
        return _value;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView summaryView = (TextView) holder.findViewById(android.R.id.summary);
        if (summaryView != null) {

            String currentValue;
            if (_valueFormatter != null) {
                // The value is a String, so PreferenceHelper's Integer formatters take their
                // String.valueOf branch and show it unchanged.
                currentValue = _valueFormatter.formatValue(getValue());
            } else {
                currentValue = String.valueOf(getValue());
            }
            if (currentValue == null) {
                currentValue = "";
            }
            CharSequence summary = getSummary();
            if (summary == null) {
                summary = "";
            }

            // An empty value is contained in any summary, so it leaves the summary untouched.
            if (!summary.toString().contains(currentValue)) {
                summary = PreferenceHelper.setSummaryValue(summary, currentValue);
            }

            // Applied after the merge, so the value text is present in the summary the helper
            // colours.
            summary = PreferenceHelper.applyValueAccent(getContext(), summary, currentValue);
            summaryView.setText(summary);
        }
    }

    public void setValue(String value) {
        if (value == null) {
            value = "";
        }
        // Null and "" count as equal here, so setting null while the value is "" does nothing.
        if (!_value.equals(value)) {
            _value = value;
            // Asks the preference library to rebind, which rebuilds the summary with the new
            // value.
            notifyChanged();
        }
    }

    public void setValueFormatter(PreferenceHelper.PreferenceValueFormatter formatter) {
        _valueFormatter = formatter;
    }
}
