package com.zenvira.playapod.lib;

import android.graphics.Color;

import java.util.Locale;

/**
 * Conversions between colour ints and hex text such as "#404040".
 */
public final class ColorUtils {

    public static final String TAG = "ColorUtils";

    private ColorUtils() {
    }

    public static int hexToColor(String hex) {
        return hexToColor(hex, Color.TRANSPARENT);
    }

    /** Reads "#RRGGBB" or "#AARRGGBB" (the '#' may be left out); defaultColor on an empty or bad value. */
    public static int hexToColor(String hex, int defaultColor) {
        if (hex == null || hex.trim().length() == 0) {
            return defaultColor;
        }
        hex = hex.trim();
        if (hex.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
            hex = "#" + hex;
        }
        try {
            return Color.parseColor(hex);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid color: " + hex);
            return defaultColor;
        }
    }

    /** "#RRGGBB" for use in CSS; alpha is dropped. */
    public static String colorToHex(int color) {
        return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }
}
