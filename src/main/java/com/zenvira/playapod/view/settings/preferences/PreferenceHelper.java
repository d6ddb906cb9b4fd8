/*
 * Holds static helpers that turn raw preference values into display text and merge that text into
 * a preference summary. Each formatter is a lambda that formats Integer values and falls back to
 * String.valueOf for anything else. setSummaryValue keeps the first paragraph of a summary and
 * puts the value beneath it. applyValueAccent colours the value inside the summary with the theme
 * accent.
 */
package com.zenvira.playapod.view.settings.preferences;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

import com.zenvira.playapod.utils.ThemeUtils;

import java.util.Locale;

public class PreferenceHelper {

    /**
     * Receives the raw value as an Object. Callers pass whatever their getValue returns, so String
     * values take the String.valueOf fallback.
     */
    public interface PreferenceValueFormatter {
        String formatValue(Object value);
    }

    public static PreferenceValueFormatter getPauseRewindFormatter() {
        return (value) -> {
            if (value instanceof Integer) {
                // Converts milliseconds to seconds. For example, 1500 gives "1.50", then "1.5",
                // then "1.5 seconds". 1000 gives "1.00", then "1.", then "1 second".
                float seconds = (float) (int) value / 1000.0f;
                String baseValue = String.format(Locale.US, "%.2f", seconds);

                // Trailing zeros are trimmed, then a dangling dot. "%.2f" with Locale.US puts a
                // dot before the decimals, so zeros left of the dot stay: "10.00" becomes "10" and
                // "0.00" becomes "0".
                while (baseValue.length() > 0 && baseValue.charAt(baseValue.length() - 1) == '0') {
                    baseValue = baseValue.substring(0, baseValue.length() - 1);
                }

                if (baseValue.length() > 0 && baseValue.charAt(baseValue.length() - 1) == '.') {
                    baseValue = baseValue.substring(0, baseValue.length() - 1);
                }

                // Compares the exact float, so only 1000 milliseconds is singular.
                String plural = seconds == 1f? " second" : " seconds";
                return baseValue + plural;
            }
            return String.valueOf(value);
        };
    }

    public static PreferenceValueFormatter getPlaybackRateFormatter() {
        return (value) -> {
            if (value instanceof Integer) {
                // Converts a percentage to a multiplier. 150 gives "1.5x" and 100 gives "1x".
                float rate = (float) (int) value / 100.0f;
                String baseValue = String.format(Locale.US, "%.2f", rate);

                while (baseValue.length() > 0 && baseValue.charAt(baseValue.length() - 1) == '0') {
                    baseValue = baseValue.substring(0, baseValue.length() - 1);
                }

                if (baseValue.length() > 0 && baseValue.charAt(baseValue.length() - 1) == '.') {
                    baseValue = baseValue.substring(0, baseValue.length() - 1);
                }
                return baseValue + "x";
            }
            return String.valueOf(value);
        };
    }

    public static PreferenceValueFormatter getSleepTimerFormatter() {
        return (value) -> {
            if (value instanceof Integer) {
                // Splits minutes into hours and minutes. 90 gives "1 Hour 30 Minutes" and 120
                // gives "2 Hours". Zero or negative input matches neither branch and yields an
                // empty string.
                int totalMinutes = (int) value;
                int hours = totalMinutes / 60;
                int minutes = totalMinutes % 60;

                String finalText = "";
                if (hours >= 1) {
                    String hourString = hours == 1 ? "Hour" : "Hours";
                    finalText = String.format(Locale.US, "%d %s", hours, hourString);
                }

                if (minutes >= 1) {
                    if (finalText.length() > 0) {
                        finalText += " ";
                    }
                    String minuteString = minutes == 1 ? "Minute" : "Minutes";
                    finalText += String.format(Locale.US, "%d %s", minutes, minuteString);
                }

                return finalText;
            }
            return String.valueOf(value);
        };
    }

    /**
     * Returns an empty spannable rather than null when either argument is null.
     */
    public static Spannable applyValueAccent(Context context, CharSequence summary, CharSequence value) {
        if (summary != null && value != null) {
            int accentColor = ThemeUtils.getColorAccent(context);
            return ThemeUtils.getSpannableWithSubStringTextColor(summary.toString(), value.toString(), accentColor);
        }

        return new SpannableString("");

    }

    /**
     * Replaces the value part of a summary. For example, "Skip ahead\n\n30 seconds" with "45
     * seconds" gives "Skip ahead\n\n45 seconds". An empty base gives "\n45", which re-parses to an
     * empty base, so repeated calls replace the value instead of stacking it. A null or empty
     * value keeps only the first paragraph.
     */
    public static CharSequence setSummaryValue(CharSequence summary, CharSequence value) {
        if (summary == null) {
            summary = "";
        }

        String baseText = summary.toString();
        if (baseText.contains("\n\n")) {
            String[] split = baseText.split("\n\n");
            // A summary of only line breaks splits into an empty array, hence the length check.
            baseText = split.length > 0 ? split[0] : "";
        } else if (baseText.contains("\n")) {
            String[] split = baseText.split("\n");
            baseText = split.length > 0 ? split[0] : "";
        }

        if (value != null && value.length() != 0) {
            if (baseText.length() > 0) {
                baseText = String.format("%s\n\n%s", baseText, value);
            } else {
                baseText = String.format("\n%s", value);
            }
        }

        return baseText;
    }

}
