/*
 * Builds a settings screen that lists the subscribed podcast shows under one category header, one
 * tappable row per valid show, and gives each row a summary naming the settings overridden for
 * that show. onCreate installs the shared podcast settings store before deferring to the
 * superclass. onCreatePreferences loads the show list if it is not already loaded, and
 * createPreferences then builds the rows from that list. Tapping a row navigates to the per-show
 * settings destination with the show uid. onReset asks for confirmation, then resets the settings
 * of every loaded show and refreshes the screen.
 */
package com.zenvira.playapod.view.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.model.JsonSettings;
import com.zenvira.playapod.model.PodcastSettings;
import com.zenvira.playapod.model.PodcastShow;
import com.zenvira.playapod.view.settings.preferences.PodcastPreference;
import com.zenvira.playapod.view.settings.preferences.ThemedPreferenceCategory;

import java.util.List;

import androidx.navigation.Navigation;

public class SettingsSubscriptionsFragment extends SettingsSharedFragment {

    public static final String TAG = "SettingsSubscriptionsFragment";

    /**
     * Loaded at most once while it stays non-empty. Both row building and reset read this same
     * list.
     */
    private List<PodcastShow> _shows;

    public SettingsSubscriptionsFragment() {
    }

    /**
     * This screen has no list-type preferences, so there are no entry values to fill.
     */
    @Override
    protected void populateListValues(String key, List<CharSequence> list) {
    }

    @Override
    protected void createPreferences(PreferenceScreen screen) {
        FragmentActivity a = getActivity();
        // Without an activity or a screen, nothing is added, not even the category header.
        if (a != null && screen != null) {

            ThemedPreferenceCategory category = new ThemedPreferenceCategory(a);
            category.setTitle(R.string.preference_subscribed_podcasts_title);
            category.setIconSpaceReserved(false);
            screen.addPreference(category);

            // A null or empty list leaves just the category header.
            if (_shows != null && _shows.size() != 0) {
                for (int i = 0; i < _shows.size(); i++) {

                    PodcastShow show = _shows.get(i);
                    // Invalid shows get no row, but onReset still resets them because it walks the
                    // whole list.
                    if (!show.valid()) {
                        continue;
                    }

                    // The key carries the show uid after the "show_" prefix, for example uid "42"
                    // gives "show_42". The click handler and the summary formatter both strip this
                    // prefix to get the uid back.
                    final String key = "show_" + show.uid;
                    PodcastPreference preference = new PodcastPreference(a);
                    // These rows are navigation entries rather than stored values, so nothing is
                    // persisted under their keys.
                    preference.setPersistent(false);
                    preference.setIconSpaceReserved(false);
                    preference.setKey(key);
                    preference.setTitle(show.getDisplayTitle());
                    // The summary starts empty, so the formatter's output becomes the whole
                    // summary when PodcastPreference merges it.
                    preference.setSummary("");
                    preference.setOnPreferenceClickListener(this);
                    // Summary lists the titles of the settings overridden for this show
                    preference.setValueFormatter(value -> {
                        JsonSettings settings = getSettingsStore();
                        // Every occurrence of "show_" is removed, not only the leading one. The
                        // resulting uid names the settings group whose entry keys are the
                        // overridden settings.
                        List<String> keys = settings.getGroupEntryKeys(key.replace("show_", ""));
                        StringBuilder builder = new StringBuilder();
                        if (keys.size() > 0) {
                            for (int q = 0; q < keys.size(); q++) {
                                String k = keys.get(q);
                                JsonSettings.Setting s = settings.getSetting(k);
                                if (s == null) {
                                    Log.w(TAG, "Failed to find setting for group: " + show.uid + " key: " + k);
                                } else {
                                    // A separator is added only between titles that were found, so
                                    // a failed lookup leaves no stray comma. For example, titles
                                    // "Speed" and "Skip" give the prefix text followed by "Speed,
                                    // Skip".
                                    if (builder.length() > 0) {
                                        builder.append(", ");
                                    }
                                    builder.append(s.title);
                                }
                            }
                        }

                        if (builder.length() > 0) {
                            return String.format("%s %s", getString(R.string.preference_overrides_prefix), builder.toString());
                        }

                        // Also returned when every key failed its lookup.
                        return getString(R.string.preference_subscribed_podcasts_none);

                    });

                    category.addPreference(preference);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        // The store is set before super.onCreate, so it is already in place while the base class
        // creates the screen.
        JsonSettings settings = PodcastSettings.sharedInstance(getActivity());
        setSettingsStore(settings);
        super.onCreate(savedState);
    }

    @Override
    public void onCreatePreferences(Bundle savedState, String rootKey) {
        // Reloads only when nothing is loaded, so rebuilding the preferences reuses the list
        // already held.
        if (_shows == null || _shows.size() == 0) {
            _shows = PodcastManager.getInstance(getActivity()).getAllShows();
        }
        super.onCreatePreferences(savedState, rootKey);
    }

    @Override
    protected String getAnalyticsName() {
        return "Settings - Subscriptions";
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        String key = preference.getKey();
        // A key without the prefix, or a bare "show_", returns false and leaves the click
        // unhandled.
        if (key.startsWith("show_")) {
            key = key.replace("show_", "");
            if (key.length() > 0) {

                Bundle args = new Bundle();
                args.putString("show", key);
                // The destination receives the uid under the "show" argument.
                Navigation.findNavController(getView()).navigate(R.id.show_settings_nav, args);

                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onReset() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.alert_reset_podcasts_prompt_title);
        builder.setMessage(R.string.alert_reset_podcasts_prompt_message);
        builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Runs only on OK. Cancel has a null listener and dismisses without changes. The
                // refresh happens only if at least one show was reset.
                if (_shows != null && _shows.size() > 0) {
                    for (int o = 0; o < _shows.size(); o++) {
                        PodcastShow show = _shows.get(o);
                        resetShowSettings(show.uid);
                    }
                    refreshPreferenceScreen();
                }
            }
        });
        builder.setNegativeButton(R.string.alert_cancel, null);
        builder.create().show();

        // Reports the reset as handled as soon as the dialog is shown, before the user answers.
        return true;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The cast requires the host to be an AppCompatActivity.
        AppCompatActivity a = (AppCompatActivity) getActivity();
        if (a != null) {
            ActionBar actionBar = a.getSupportActionBar();
            if (actionBar != null) {
                // The drawable is loaded through the action bar's themed context, so theme
                // attributes resolve for the bar's theme.
                Drawable upArrow = ContextCompat.getDrawable(actionBar.getThemedContext(), R.drawable.ic_action_arrow_back);
                actionBar.setHomeAsUpIndicator(upArrow);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        return v;
    }

}
