/*
 * Extends the platform list preference so that, when its row is bound, the summary text has the
 * label of the chosen entry highlighted by PrefSummaryHelper in the context's highlight colour.
 * The constructors only forward to the superclass, and all the custom work is in onBindView.
 */
package com.zenvira.playapod.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zenvira.playapod.PrefSummaryHelper;

public class ThemedListPreference extends ListPreference
{

    public ThemedListPreference(Context context) {
        super(context);
    }

    public ThemedListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(21)
    public ThemedListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public ThemedListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);

        // The summary view may be missing from the row layout; the superclass binding is then left
        // as it is.
        TextView summaryLabel = (TextView) view.findViewById(android.R.id.summary);
        if (summaryLabel != null)
        {
            CharSequence selectedLabel = getEntry();
            CharSequence summaryText = getSummary();
            // Highlighting is skipped when no entry is chosen or the summary is empty, which keeps
            // the text the superclass set.
            if (selectedLabel != null && selectedLabel.length() > 0 && summaryText != null && summaryText.length() > 0)
            {
                String searchVal = selectedLabel.toString();
                String summary = summaryText.toString();

                summaryLabel.setText(PrefSummaryHelper.highlight(summary, searchVal, PrefSummaryHelper.getHighlightColor(getContext())));
            }
        }
    }
}
