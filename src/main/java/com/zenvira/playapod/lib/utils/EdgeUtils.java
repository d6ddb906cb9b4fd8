/*
 * Helpers for edge-to-edge layout on Android: they let an activity draw behind the system bars,
 * choose light or dark bar icons and the app-wide night mode, and keep views clear of system bars,
 * display cutouts and, for padding, the keyboard. The margin and padding helpers register a
 * window-insets listener that recomputes on every insets dispatch, and a later call on the same
 * view replaces the earlier listener. Sides are picked with the bit flags in Sides. The methods of
 * EdgeUtils itself catch exceptions and log them rather than throw.
 */
package com.zenvira.playapod.lib.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.zenvira.playapod.lib.Log;

public class EdgeUtils {
    /**
     * Appearance choices; the methods below treat any value other than DARK as light.
     */
    public static class Style {
        public static final int DARK = 0;
        public static final int LIGHT = 1;
    }

    /**
     * Single-bit flags that are ORed to pick which edges a helper adjusts; for example
     * ALL_BUT_BOTTOM is 0x7, and has(0x7, BOTTOM) tests 0x7 & 0x8 = 0, so it is false.
     */
    public static class Sides {
        public static final int LEFT   = (1 << 0); // 0x1
        public static final int TOP    = (1 << 1); // 0x2
        public static final int RIGHT  = (1 << 2); // 0x4
        public static final int BOTTOM = (1 << 3); // 0x8
        public static final int ALL    = LEFT | TOP | RIGHT | BOTTOM;
        public static final int ALL_BUT_BOTTOM = LEFT | TOP | RIGHT;
        public static final int ALL_BUT_TOP    = LEFT | RIGHT | BOTTOM;
        public static final int ALL_SIDES      = LEFT | RIGHT;
        public static final int ALL_BUT_SIDES  = TOP | BOTTOM;

        public static boolean has(int flags, int side) {
            return (flags & side) != 0;
        }
    }

    public static final String TAG = "ViewUtils";

    /**
     * Uses DARK, so the bar icons are drawn light.
     */
    public static void enableEdgeToEdge(ComponentActivity activity) {
        enableEdgeToEdge(activity, Style.DARK);
    }

    /**
     * setAppearanceLight...(true) asks for dark icons on a light bar, so DARK passes false to get
     * light icons and every other style passes true; the navigation bar gets the same choice.
     */
    public static void setStatusBarStyle(ComponentActivity activity, int style) {
        try {
            Window window = activity.getWindow();
            WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
            boolean isDarkStyle = style == Style.DARK; // Adjust text colors for light status bar
            insetsController.setAppearanceLightStatusBars(!isDarkStyle);
            insetsController.setAppearanceLightNavigationBars(!isDarkStyle);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set status bar style: "+ e.getMessage());
        }
    }

    /**
     * EdgeToEdge.enable picks the bar icon contrast on its own, so the explicit style is applied
     * after it in order to win.
     */
    public static void enableEdgeToEdge(ComponentActivity activity, int style) {
        try {
            EdgeToEdge.enable(activity);
            setStatusBarStyle(activity, style);
        } catch (Exception e) {
            Log.e(TAG, "Failed to enable edge-to-edge layout: "+ e.getMessage());
        }
    }

    /**
     * Sets the AppCompat default night mode for the whole process; DARK forces night mode on and
     * any other value forces it off, so the system setting is never followed.
     */
    public static void setDeviceTheme(int style) {
        int targetMode = (style == Style.DARK ? 
            AppCompatDelegate.MODE_NIGHT_YES : 
            AppCompatDelegate.MODE_NIGHT_NO);
        try {
            AppCompatDelegate.setDefaultNightMode(targetMode);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set device theme: "+ e.getMessage());
        }
    }

    /**
     * Margins on the chosen sides with no extra or minimum, and the insets are consumed.
     */
    public static void setSafeMargin(View target, int side) {
        setSafeMargin(target, side, true, Insets.NONE, Insets.NONE);
    }

    public static void setSafeMargin(View target, int side, Insets extraMargins, Insets minimumMargins) {
        setSafeMargin(target, side, true, extraMargins, minimumMargins);
    }

    /**
     * Padding only, and the insets are not consumed, so children still receive them.
     */
    public static void setSafePadding(View target, int side) {
        setSafePadding(target, side, false, 0, Insets.NONE);
    }

    public static void setSafePadding(View target, int side, boolean adjustHeight) {
        setSafePadding(target, side, adjustHeight, 0);
    }

    /**
     * The listener works from the system-bar and cutout insets, without the keyboard. A chosen
     * side gets max(minimum, inset + extra); for example a top inset of 63, extra 8 and minimum 16
     * give max(16, 71) = 71. A side that is not chosen is set to its minimum, which overwrites any
     * margin from the layout. Views whose layout params carry no margins are left alone, but the
     * insets are still consumed or passed on.
     */
    public static void setSafeMargin(View target, int side, boolean consume, Insets extraMargin, Insets minimumMargin) {
        try {
            ViewCompat.setOnApplyWindowInsetsListener(target, (view, windowInsets) -> {

                // Retrieve system insets (status bar, navigation bar, display cutout)
                Insets systemInsets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

                // Adjust the view's margins to avoid the system insets
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                    marginParams.leftMargin = (Sides.has(side, Sides.LEFT) ? Math.max(minimumMargin.left, systemInsets.left + extraMargin.left) :  minimumMargin.left);
                    marginParams.topMargin = (Sides.has(side, Sides.TOP) ? Math.max(minimumMargin.top, systemInsets.top + extraMargin.top) :  minimumMargin.top);
                    marginParams.rightMargin = (Sides.has(side, Sides.RIGHT) ?  Math.max(minimumMargin.right, systemInsets.right + extraMargin.right) :  minimumMargin.right);
                    marginParams.bottomMargin = (Sides.has(side, Sides.BOTTOM) ? Math.max(minimumMargin.bottom, systemInsets.bottom + extraMargin.bottom) :  minimumMargin.bottom);
                    view.setLayoutParams(marginParams);
                    view.setLayoutParams(marginParams);
                }
                // CONSUMED stops these insets from reaching the view's children; returning the
                // originals lets the children apply their own.
                return (consume ? WindowInsetsCompat.CONSUMED : windowInsets);
            });
        } catch (Exception e) {
            // Only the registration is guarded here; an exception inside the listener happens
            // later, during dispatch, and this block does not catch it.
            Log.e(TAG, "Failed to set edge margins: "+ e.getMessage());
        }
    }

    /**
     * Passes additionalHeight only when adjustHeight is true, and never consumes the insets.
     */
    public static void setSafePadding(View target, int side, boolean adjustHeight, int additionalHeight) {
        setSafePadding(target, side, false, adjustHeight ? additionalHeight : 0, Insets.NONE);
    }

    /**
     * A chosen side's padding is replaced with inset + extra instead of being added to the current
     * padding, so repeated dispatches do not pile up; sides that are not chosen keep their
     * padding. Including the IME type lets the bottom grow to cover the open keyboard, because the
     * combined insets take the larger value on each side.
     */
    public static void setSafePadding(View target, int side, boolean consume, int additionalHeight, Insets extraPadding) {
        try {
            ViewCompat.setOnApplyWindowInsetsListener(target, (view, windowInsets) -> {

                // Retrieve system insets (status bar, navigation bar, and IME insets)
                Insets systemInsets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() |
                    WindowInsetsCompat.Type.displayCutout() |
                    WindowInsetsCompat.Type.ime() // Add IME insets for keyboard
                );

                // Adjust the view's padding based on the specified edges
                view.setPadding(
                    ((side & Sides.LEFT) != 0   ? systemInsets.left + extraPadding.left : view.getPaddingLeft()),  // Left padding
                    ((side & Sides.TOP) != 0    ? systemInsets.top + extraPadding.top : view.getPaddingTop()),    // Top padding
                    ((side & Sides.RIGHT) != 0  ? systemInsets.right + extraPadding.right : view.getPaddingRight()), // Right padding
                    ((side & Sides.BOTTOM) != 0 ? systemInsets.bottom + extraPadding.bottom : view.getPaddingBottom())  // Bottom padding
                );

                // Grow the height by the bottom inset when a base height is given
                if (additionalHeight > 0) {
                    // The height becomes base + bottom inset + extra bottom, for example 56 + 48 +
                    // 0 = 104; it follows the keyboard too, because the bottom inset includes the
                    // IME.
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    params.height = additionalHeight + systemInsets.bottom + extraPadding.bottom;
                    view.setLayoutParams(params);
                }

                return (consume ? WindowInsetsCompat.CONSUMED : windowInsets);
            });
        } catch (Exception e) {
            Log.e(TAG, "Failed to set edge padding: "+ e.getMessage());
        }
    }

    /**
     * Sets padding once from insets the caller supplies, with no listener, so it does not update
     * when insets change; sides that are not chosen keep their padding.
     */
    public static void applyInsets(View target, int side, Insets insets) {
        try {
            // Adjust the view's padding based on the specified edges
            target.setPadding(
                ((side & Sides.LEFT) != 0   ? insets.left   :   target.getPaddingLeft()),   // Left padding
                ((side & Sides.TOP) != 0    ? insets.top    :   target.getPaddingTop()),    // Top padding
                ((side & Sides.RIGHT) != 0  ? insets.right  :   target.getPaddingRight()),  // Right padding
                ((side & Sides.BOTTOM) != 0 ? insets.bottom :   target.getPaddingBottom())  // Bottom padding
            );
        } catch (Exception e) {
            Log.e(TAG, "Failed to apply insets: "+ e.getMessage());
        }
    }
}
