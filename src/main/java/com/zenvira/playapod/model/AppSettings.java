/*
 * Holds app-wide preferences in a PreferenceStore shared through one lazily created instance. It
 * defines the key names callers use and adds a run-once helper backed by a stored string set.
 */
package com.zenvira.playapod.model;

import android.content.Context;

import com.zenvira.playapod.lib.settings.PreferenceStore;

public class AppSettings extends PreferenceStore {

    public static final String TAG = "AppSettings";

    public static final String KEY_FEATURE_HASH = "feature_hash";
    public static final String KEY_FEATURE_SHOW = "feature_show";
    public static final String KEY_NOW_PLAYING_EPISODE = "now_playing_episode_uid";
    public static final String KEY_NOW_PLAYING_SHOW = "now_playing_show_uid";
    public static final String KEY_ASKED_DOWNLOAD_OVER_CELLULAR = "asked_download_over_cellular";

    public static final String KEY_BACKGROUND_RESTRICTION_IGNORE = "background_restriction_ignore";
    public static final String KEY_BACKGROUND_RESTRICTION_REMINDER = "background_restriction_reminder";

    private static AppSettings gAppSettings;

    public static synchronized AppSettings sharedInstance(Context context) {
        if (gAppSettings == null) {
            gAppSettings = new AppSettings(context);
        }

        return gAppSettings;
    }

    private AppSettings(Context context) {
        super(context);

    }

    /**
     * Returns true only the first time an id is seen, recording it in the "run.once" set. For
     * example, runOnce("intro") is true, then false on every later call while that set is kept.
     */
    public boolean runOnce(String id) {
        if (stringSetContains("run.once", id)) {
            return false;
        }

        putInStringSet("run.once", id);

        return true;
    }

}
