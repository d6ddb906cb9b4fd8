/*
 * Chooses light or dark colors, drawables and styles from the "night_mode" setting and applies
 * them to views. Every choice calls isNightModeEnabled, so a changed setting affects only later
 * calls, and views already styled keep their look. The plain wrappers getColor, getColorList and
 * getDrawable return 0 or null for a null context. The setup methods ignore a null view.
 */
package com.zenvira.playapod.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.view.LoadingView;
import com.zenvira.playapod.model.PodcastSettings;
import com.zenvira.playapod.view.ProgressView;

public class ThemeUtils {
	public static final String TAG = "ThemeUtils";

	public static Drawable getBadgeDrawable(final Context context) {
		return getDrawable(context, getBadgeDrawableId(context));
	}

	public static int getBadgeButtonDrawableId(final Context context) {
		return isNightModeEnabled(context) ? R.drawable.bg_dark_theme_articlebar_button : R.drawable.bg_articlebar_button;
	}

	public static Drawable getBadgeButtonDrawable(final Context context) {
		return getDrawable(context, getBadgeButtonDrawableId(context));
	}

	public static int getBadgeDrawableId(final Context context) {
		return isNightModeEnabled(context) ? R.drawable.bg_badge_dark : R.drawable.bg_badge;
	}

	/**
	 * A null context yields 0, which as a color int is fully transparent.
	 */
	public static int getColor(final Context context, int resId) {
		return context == null ? 0 : ContextCompat.getColor(context, resId);
	}

	public static int getColorAccent(final Context context) {
		return context == null ? 0 : ContextCompat.getColor(context, isNightModeEnabled(context) ? R.color.dark_theme_accent : R.color.colorAccent);
	}

	/**
	 * Reads a single color attribute into a TypedArray and recycles it before returning. It yields
	 * 0 when the attribute does not resolve to a color.
	 */
	public static int getColorAttribute(final Context context, int attr){
		if (context == null) {
			return 0;
		}

		final TypedValue resolvedAttr = new TypedValue();
		final int[] textSizeAttr = new int[] { attr };
		final TypedArray colorAttrs = context.obtainStyledAttributes(resolvedAttr.data, textSizeAttr);
		final int colorValue = colorAttrs.getColor(0, 0);
		colorAttrs.recycle();
		return colorValue;
	}

	public static ColorStateList getColorList(final Context context, int resId) {
		return context == null ? null : ContextCompat.getColorStateList(context, resId);
	}

	public static Drawable getDrawable(final Context context, int resId) {
		return context == null ? null : ContextCompat.getDrawable(context, resId);
	}
	
	public static int getImageBackgroundColor(final Context context) {
		return context == null ? 0 : ContextCompat.getColor(context, isNightModeEnabled(context) ? R.color.dark_theme_image_background : R.color.light_theme_image_background);
	}

	public static Drawable getNavHeaderBackgroundDrawable(final Context context) {
		return getDrawable(context, getNavHeaderBackgroundId(context));
	}

	public static int getNavHeaderBackgroundId(final Context context) {
		return isNightModeEnabled(context) ? R.drawable.bg_navigation_header_dark : R.drawable.bg_navigation_header;
	}

	/**
	 * Wraps the plain string so the shared span logic below can color the first match.
	 */
	public static Spannable getSpannableWithSubStringTextColor(final String string, final String subString, final int color) {
		final Spannable spanString = new SpannableString(string);
		return setSubStringTextColor(spanString, subString, color);
	}

	public static int getTextColorPrimary(final Context context) {
		return getColor(context, isNightModeEnabled(context) ? R.color.dark_theme_text_primary : R.color.text_primary);
	}

	public static int getTextColorSecondary(final Context context) {
		return getColor(context, isNightModeEnabled(context) ? R.color.dark_theme_text_secondary : R.color.text_secondary);
	}

	public static int getThemeId(final Context context) {
		return isNightModeEnabled(context) ? R.style.AppTheme_Dark : R.style.AppTheme;
	}

	public static int getTranslucentStatusThemeId(final Context context) {
		return isNightModeEnabled(context) ? R.style.AppTheme_Translucent_Dark_Status : R.style.AppTheme_Translucent_Status;
	}

	/**
	 * Reads the setting on every call without caching it, so each lookup reflects the current
	 * value.
	 */
	public static boolean isNightModeEnabled(Context context) {
		final PodcastSettings settings = PodcastSettings.sharedInstance(context);
		return settings.getBool("night_mode");
	}

	/**
	 * Only the first occurrence is colored, so "a b a" with "a" colors characters 0 to 1. The span
	 * is exclusive at both ends, so text inserted at its edges stays uncolored. The same Spannable
	 * is changed in place and returned, including when nothing matches.
	 */
	public static Spannable setSubStringTextColor(final Spannable spanString, final String subString, final int  color) {
		if (spanString == null || subString == null || subString.length() == 0) {
			return spanString;
		}

		try {
			final String orginalString = spanString.toString();
			final int startPos = orginalString.indexOf(subString);

			if (subString.length() > 0 && startPos >= 0) {
				final int endPos = startPos + subString.length();
				spanString.setSpan(new ForegroundColorSpan(color), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to set substring text color: " + e.getMessage());
		}

		return spanString;
	}

	public static void setupBadgeProgressBar(final ProgressBar bar) {
		setupBadgeProgressBar(bar, false);
	}

	/**
	 * The background tint and ripple both switch between the accent and ripple color pairs by
	 * theme.
	 */
	public static void setupFab(final FloatingActionButton fab) {
		if (fab == null) {
			return;
		}

		Context context = fab.getContext();
		int backgroundColor;
		int rippleColor;
		boolean night = isNightModeEnabled(context);
		if (night) {
			backgroundColor = getColor(context, R.color.dark_theme_accent);
			rippleColor = getColor(context, R.color.dark_theme_ripple);
		} else {
			backgroundColor = getColor(context, R.color.colorAccent);
			rippleColor = getColor(context, R.color.ripple);
		}

		fab.setBackgroundTintList(ColorStateList.valueOf(backgroundColor));
		fab.setRippleColor(rippleColor);
	}

	public static void setupLoadingView(final LoadingView loadingView) {
		if (loadingView == null) {
			return;
		}

		// A loading view's spinner gets the standard, non-inverse badge background.
		setupBadgeProgressBar((ProgressBar)loadingView.findViewById(R.id.indeterminate_progress));
	}

	/**
	 * The four colors go to setColors in ProgressView's order. The stroked style uses light gray
	 * with black or white by theme. The unstroked style swaps those theme roles and adds the
	 * accent and a fixed opaque highlight.
	 */
	public static void setupProgressView(final ProgressView progressView, boolean stroked) {
		if (progressView == null) {
			return;
		}

		final Context context = progressView.getContext();
		boolean nightMode = isNightModeEnabled(context);

		if (stroked) {
			int mainColor = nightMode ? Color.WHITE : Color.BLACK;
			int bgColor = nightMode ? getColor(context, R.color.dark_theme_ripple) : Color.WHITE;
			progressView.setColors(Color.LTGRAY, mainColor, bgColor, bgColor);
		} else {
			int mainColor = nightMode ? getColor(context, R.color.dark_theme_ripple) : Color.WHITE;
			int bgColor = nightMode ? Color.WHITE : Color.BLACK;
			int midColor = getColor(context, R.color.accent);
			int highlightColor = Color.argb(0xff, 0x73, 0xff, 0xff);
			progressView.setColors(mainColor, bgColor, midColor, highlightColor);
		}
	}

	public static void setupRefreshLayout(final SwipeRefreshLayout refreshLayout) {
		if (refreshLayout == null) {
			return;
		}

		final Context context = refreshLayout.getContext();
		// The spinner's circle takes the theme's surface color, while its arrows stay white in
		// both themes.
		int themeBackgroundColor = getColorAttribute(context, R.attr.colorSurfaceContainer);
		refreshLayout.setColorSchemeColors(Color.WHITE, Color.WHITE, Color.WHITE);
		refreshLayout.setProgressBackgroundColorSchemeColor(themeBackgroundColor);
	}

	/**
	 * inverse selects the alternate badge pair, the light badge at night and the inverse badge by
	 * day, instead of the usual dark or plain badge.
	 */
	public static void setupBadgeProgressBar(final ProgressBar bar, boolean inverse) {
		if (bar == null) {
			return;
		}

		final Context context = bar.getContext();
		boolean night = isNightModeEnabled(context);
		int drawableRes = 0;
		if (inverse) {
			drawableRes = night ? R.drawable.bg_badge_light : R.drawable.bg_badge_inverse;
		} else {
			drawableRes = night ? R.drawable.bg_badge_dark : R.drawable.bg_badge;
		}

		bar.setBackgroundResource(drawableRes);
	}
}
