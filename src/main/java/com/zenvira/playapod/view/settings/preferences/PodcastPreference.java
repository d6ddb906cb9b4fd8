/*
 * Shows a plain preference whose summary is computed at each bind by an optional formatter, which
 * is how the subscription rows show their override lists. The formatter's text is merged below any
 * static summary and forced visible.
 */
package com.zenvira.playapod.view.settings.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class PodcastPreference extends Preference {

    /**
     * When null, only the static summary is shown.
     */
    private PreferenceHelper.PreferenceValueFormatter _valueFormatter;

    public PodcastPreference(Context context) {
        super(context);
    }

    public PodcastPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PodcastPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PodcastPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView summaryView = (TextView) holder.findViewById(android.R.id.summary);
        if (summaryView != null) {

            // This row has no stored value, so the formatter is passed an empty string and
            // computes its text from what it captured.
            String currentValue = _valueFormatter != null ? _valueFormatter.formatValue("") : "";
            if (currentValue == null) {
                currentValue = "";
            }
            CharSequence summary = getSummary();
            if (summary == null) {
                summary = "";
            }

            // An empty value is contained in any summary, so in that case the summary is left as
            // it is.
            if (!summary.toString().contains(currentValue)) {
                summary = PreferenceHelper.setSummaryValue(summary, currentValue);
            }

            summaryView.setText(summary);
            // Forced visible even when the resulting text is empty. Unlike the themed preferences,
            // no accent colour is applied.
            summaryView.setVisibility(View.VISIBLE);
        }

    }

    public void setValueFormatter(PreferenceHelper.PreferenceValueFormatter formatter) {
        _valueFormatter = formatter;
    }

}
