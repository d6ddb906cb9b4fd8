/*
 * Builds the filter settings screen from the definitions in FilterSettings, grouping entries under
 * a category wherever a definition starts a section. Preference values are kept in that settings
 * store rather than in SharedPreferences. Save packs the current filter values into JSON, returns
 * it to the calling activity as its result and closes it. Reset clears the store, re-registers
 * defaults and then refreshes every preference by key.
 */
package com.zenvira.playapod.view.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.google.gson.JsonObject;
import com.zenvira.playapod.PodcastApp;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.model.FilterSettings;
import com.zenvira.playapod.model.JsonSettings;
import com.zenvira.playapod.view.settings.preferences.PreferenceHelper;
import com.zenvira.playapod.view.settings.preferences.ThemedPreferenceCategory;

import java.util.List;

public class SettingsFiltersFragment extends SettingsSharedFragment {
    public static final String TAG = "SettingsFiltersFragment";

    /**
     * Refreshes each displayed preference from the store after a reset, one per defined key.
     */
    private void syncPreferences() {

        FilterSettings settings = FilterSettings.sharedInstance(getActivity());

        List<JsonSettings.Setting> defines = settings.getDefines();
        for(int i = 0; i < defines.size(); i++) {
            JsonSettings.Setting setting = defines.get(i);

            syncPreference(setting.key);
        }
    }

    @Override
    protected void createPreferences(PreferenceScreen preferenceScreen) {

        Context context = getActivity();
        if(context != null && preferenceScreen != null) {

            FilterSettings settings = FilterSettings.sharedInstance(context);

            ThemedPreferenceCategory category = null;
            List<JsonSettings.Setting> defines = settings.getDefines();
            for(int i = 0; i < defines.size(); i++) {
                JsonSettings.Setting setting = defines.get(i);

                // A definition carrying a section opens a new category. Later definitions without
                // one join that category, while those before the first section go straight onto
                // the screen.
                if(setting.hasSection()) {
                    category = new ThemedPreferenceCategory(context);
                    category.setTitle(setting.section);
                    category.setIconSpaceReserved(false);
                    preferenceScreen.addPreference(category);
                }

                // A null preference means the definition's type could not be mapped; it is logged
                // and skipped.
                Preference preference = createPreference(setting);
                if(preference != null) {

                    // Not persistent, because values live in the filter settings store.
                    preference.setPersistent(false);
                    preference.setIconSpaceReserved(false);
                    // Command definitions are keyed by their command string rather than their
                    // setting key.
                    preference.setKey(setting.isCommand() ? setting.command : setting.key);
                    preference.setTitle(setting.title);

                    // Only sub_cat shows its current stored value in the summary, formatted by
                    // PreferenceHelper.
                    if(setting.key.equals("sub_cat")) {
                        String summary = getSettingsStore().getString(getGroupKey(), setting.key);
                        preference.setSummary(PreferenceHelper.setSummaryValue(setting.description, summary));
                    }else{
                        preference.setSummary(setting.description);
                    }

                    if(category != null) {
                        category.addPreference(preference);
                    }else{
                        preferenceScreen.addPreference(preference);
                    }
                }else{
                    Log.w(TAG, "Could not determine preference for setting: " + setting.toString());
                }
            }
        }
    }

    @Override
    protected String getAnalyticsName() {
        return "Settings - Filters";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // The store is set before super.onCreate, so the shared base already has it when it runs.
        setSettingsStore(FilterSettings.sharedInstance(getActivity()));
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.act_settings_filter, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity != null) {
            // Show a back chevron as the home indicator
            ActionBar actionBar = activity.getSupportActionBar();
            if(actionBar != null) {
                // Shows the back chevron as the home indicator.
                Drawable closeImage = ContextCompat.getDrawable(actionBar.getThemedContext(), R.drawable.ic_app_back);
                actionBar.setHomeAsUpIndicator(closeImage);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.menu_save) {

            PodcastApp app = PodcastApp.getInstance();
            FilterSettings settings = FilterSettings.sharedInstance(app);
            // Builds the JSON from the filter values currently held in the shared FilterSettings
            // store.
            JsonObject dict = settings.createFiltersDictionary(null, true);

            Activity activity = getActivity();
            if(activity != null) {
                Bundle bundle = new Bundle();
                bundle.putString("filter_json", dict.toString());
                // The result also carries R.id.podcasts_view_saved under "select_view_id" for the
                // caller to read.
                bundle.putInt("select_view_id", R.id.podcasts_view_saved);

                Intent intent = new Intent();
                intent.putExtras(bundle);

                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        }else{
            // Any item other than save is left to the base class.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return super.onPreferenceChange(preference, newValue);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return super.onPreferenceClick(preference);
    }

    @Override
    protected boolean onReset() {
        // Clearing the store and then registering defaults restores every filter to its default
        // before the screen is refreshed.
        JsonSettings settings = FilterSettings.sharedInstance(getActivity());
        settings.clear();
        settings.registerDefaults(getActivity());

        syncPreferences();
        return true;
    }

    @Override
    protected void populateListValues(String key, List<CharSequence> out_values) {
        // Only sub_cat gets list values, the category names from PodcastManager; for other keys
        // the list is left as given.
        if(key.equals("sub_cat")) {

            PodcastApp app = PodcastApp.getInstance();
            PodcastManager manager = PodcastManager.getInstance(app);
            List<String> categories = manager.getCategories(1);
            out_values.addAll(categories);
        }
    }
}
