/*
 * Builds a settings screen from the setting definitions in a JsonSettings store and keeps each
 * widget and the store in step. Subclasses fill the screen through createPreferences and add list
 * choices through populateListValues, and createPreference turns each definition into a switch,
 * list, slider, text value or command row with this fragment as its listener. When the user
 * changes a widget, onPreferenceChange writes the value into the store, under the group key when
 * one is set, and syncPreference then copies the stored value back into the widget before side
 * effects such as playback rate or voice run. setSettingsStore and setGroupKey should be called
 * before the screen is built, since every read and write goes through them.
 */
package com.zenvira.playapod.view.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;

import com.zenvira.playapod.PodcastApp;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.firebase.FirebaseManager;
import com.zenvira.playapod.lib.utils.EdgeUtils;
import com.zenvira.playapod.lib.view.LoadingView;
import com.zenvira.playapod.lib.webclient.CacheManager;
import com.zenvira.playapod.model.JsonSettings;
import com.zenvira.playapod.model.PodcastPlay;
import com.zenvira.playapod.model.PodcastPlayer;
import com.zenvira.playapod.model.PodcastSettings;
import com.zenvira.playapod.utils.TextToSpeechHelper;
import com.zenvira.playapod.utils.ThemeUtils;
import com.zenvira.playapod.view.dialogs.InputDialog;
import com.zenvira.playapod.view.settings.preferences.PreferenceHelper;
import com.zenvira.playapod.view.settings.preferences.ThemedListPreference;
import com.zenvira.playapod.view.settings.preferences.ThemedSeekBarPreference;
import com.zenvira.playapod.view.settings.preferences.ThemedValuePreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class SettingsSharedFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
    public static final String TAG = "SettingsSharedFragment";
    /**
     * Every read and write goes through this store; while it is null, createPreference returns
     * null and the change and click handlers do nothing.
     */
    private JsonSettings _settingsStore;
    /**
     * putValue writes under this group when it is non-empty and at the top level otherwise; the
     * reads pass it to the store as it is.
     */
    private String _groupKey;
    private LoadingView _loadingView;
    /**
     * True only during the synchronous onReset call made from the reset menu item; subclasses read
     * it through isResetting.
     */
    private boolean _isResetting;

    /**
     * Adds the rows to the screen; runs when the screen is first created and again from
     * refreshPreferenceScreen after all rows are removed.
     */
    protected abstract void createPreferences(PreferenceScreen screen);

    /**
     * Extra choices for the list setting with this key; they are appended after the defined values
     * and serve as both labels and stored values.
     */
    protected abstract void populateListValues(String key, List<CharSequence> values);

    /**
     * A null value or a missing store is logged and dropped, so nothing is written in either case.
     */
    private void putValue(String group, String key, Object value)
    {
        if(value == null)
        {
            Log.e(TAG, "Attempted to insert null value into settings. group: " + group + " key: " + key);
            return;
        }

        if(_settingsStore == null)
        {
            Log.e(TAG, "Attempted to insert value into null settings store.");
            return;
        }

        if(group != null && group.length() > 0)
        {
            _settingsStore.putObject(group, key, value);
        }
        else
        {
            _settingsStore.putObject(key, value);
        }
    }

    /**
     * Returns null when there is no activity, setting or store, or when the setting is none of the
     * five kinds; the caller must set key, title and summary, because syncPreference and
     * onPreferenceChange find rows by key.
     */
    protected Preference createPreference(JsonSettings.Setting setting)
    {
        Preference preference = null;
        FragmentActivity activity = getActivity();
        if(activity != null && setting != null && _settingsStore != null)
        {
            if(setting.isBoolean())
            {
                SwitchPreference switchPreference = new SwitchPreference(activity);
                boolean isChecked = _settingsStore.getBool(getGroupKey(), setting.key);
                switchPreference.setChecked(isChecked);
                switchPreference.setOnPreferenceChangeListener(this);
                preference = switchPreference;
            }
            else if(setting.isList())
            {
                ThemedListPreference listPreference = new ThemedListPreference(activity);
                listPreference.setDialogTitle(setting.title);
                listPreference.setOnPreferenceChangeListener(this);

                CharSequence[] seqValues = setting.valuesArray();
                // Defined values come first and subclass values follow, e.g. defined {"a","b"}
                // plus added {"c"} gives {"a","b","c"}.
                List<CharSequence> values = new ArrayList<>(Arrays.asList(seqValues));
                ArrayList<CharSequence> customValues = new ArrayList<>();
                populateListValues(setting.key, customValues);
                values.addAll(customValues);
                seqValues = values.toArray(new CharSequence[values.size()]);

                String currentValue = _settingsStore.getString(getGroupKey(), setting.key);
                // Labels and values are the same array, so the text shown for a choice is exactly
                // the string stored.
                listPreference.setEntries(seqValues);
                listPreference.setEntryValues(seqValues);
                listPreference.setValue(currentValue);
                preference = listPreference;
            }
            else if(setting.isSlider())
            {
                int currentValue = _settingsStore.getInt(getGroupKey(), setting.key);

                ThemedSeekBarPreference seekBarPreference = new ThemedSeekBarPreference(activity);
                seekBarPreference.setShowSeekBarValue(false);
                // With continuous updates, onPreferenceChange fires while the thumb is dragged,
                // not only when it is released.
                seekBarPreference.setUpdatesContinuously(true);
                seekBarPreference.setMin(setting.min);
                seekBarPreference.setMax(setting.max);
                seekBarPreference.setSeekBarIncrement(setting.step);
                seekBarPreference.setValue(currentValue);
                seekBarPreference.setOnPreferenceChangeListener(this);

                // Only these three keys get a value formatter; other sliders have none.
                if(setting.key.equals("playback_rate"))
                {
                    seekBarPreference.setValueFormatter(PreferenceHelper.getPlaybackRateFormatter());
                }
                else if(setting.key.equals("sleep_timer"))
                {
                    seekBarPreference.setValueFormatter(PreferenceHelper.getSleepTimerFormatter());
                }
                else if(setting.key.equals("pause_rewind"))
                {
                    seekBarPreference.setValueFormatter(PreferenceHelper.getPauseRewindFormatter());
                }

                preference = seekBarPreference;
            }
            else if(setting.isString())
            {
                ThemedValuePreference valuePreference = new ThemedValuePreference(activity);
                String currentValue = _settingsStore.getString(getGroupKey(), setting.key);
                valuePreference.setValue(currentValue);
                // Text settings are edited in a dialog opened from onPreferenceClick, not through
                // onPreferenceChange.
                valuePreference.setOnPreferenceClickListener(this);
                preference = valuePreference;
            }
            else if(setting.isCommand())
            {
                Preference cmdPreference = new Preference(activity);
                cmdPreference.setOnPreferenceClickListener(this);
                preference = cmdPreference;
            }
        }

        return preference;
    }

    protected String getAnalyticsClass()
    {
        return getClass().getSimpleName();
    }

    /**
     * Null by default; subclasses override this to name the screen.
     */
    protected String getAnalyticsName()
    {
        return null;
    }

    protected String getGroupKey()
    {
        return _groupKey;
    }

    public JsonSettings getSettingsStore()
    {
        return _settingsStore;
    }

    protected boolean isResetting()
    {
        return _isResetting;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the reset item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_settings, menu);
    }


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // The screen is built fresh each time from createPreferences, so the store and group key
        // must already be set.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(PodcastApp.getContext());
        createPreferences(screen);
        setPreferenceScreen(screen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Pads the list for the system bars on every side except the top.
        EdgeUtils.setSafePadding(getListView(), EdgeUtils.Sides.ALL_BUT_TOP);

        // The loading overlay is only added when the root is a ViewGroup; otherwise _loadingView
        // stays null and showLoading does nothing.
        if(v instanceof ViewGroup)
        {
            ViewGroup vGroup = (ViewGroup) v;
            _loadingView = new LoadingView(v.getContext());
            _loadingView.setText(getString(R.string.loading_task));
            _loadingView.hide();
            ThemeUtils.setupLoadingView(_loadingView);

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            _loadingView.setLayoutParams(params);
            vGroup.addView(_loadingView);
        }
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        if(item.getItemId() == R.id.action_reset)
        {
            // The flag covers only the synchronous onReset call; the base onReset just shows a
            // dialog, so the flag is false again by the time a dialog button runs.
            _isResetting = true;
            boolean result = onReset();
            _isResetting = false;
            return result;
        }
        return false;
    }

    /**
     * Always returns false, so the library does not apply the new value itself; the value goes
     * into the store and syncPreference copies it back into the widget.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        FragmentActivity activity = getActivity();
        if(isAdded() && activity != null && _settingsStore != null)
        {
            String group = getGroupKey();
            String key = preference.getKey();
            Object value = newValue;
            JsonSettings.Setting setting = _settingsStore.getSetting(key);
            if(preference instanceof SeekBarPreference && newValue instanceof Integer)
            {
                int val = (Integer)newValue;
                // Integer division rounds the slider value down to a multiple of step, e.g. step
                // 25 and value 110 gives 110 / 25 = 4, then 4 * 25 = 100.
                if(setting.step > 0)
                {
                    value = val / setting.step * setting.step;
                }
            }

            putValue(group, key, value);
            syncPreference(key);

            // Only switching a setting on affects the setting it disables; switching it off again
            // leaves the other setting unchanged.
            if(setting.disable.length() > 0 && value instanceof Boolean && ((Boolean)value))
            {
                // Turning this setting on turns off the setting it disables
                putValue(group, setting.disable, false);
                syncPreference(setting.disable);
            }

            if(key.equals("playback_rate"))
            {
                PodcastPlay play = PodcastManager.getInstance(getActivity()).getPlay();
                String playShowUid = null;
                if(play != null && play.valid())
                {
                    playShowUid = play.show.uid;
                }

                // The player's rate changes only when the change is to the top-level value or to
                // the group of the show that is playing now.
                if(group == null || group.equals(playShowUid))
                {
                    updateMediaPlaybackRate();
                }
            }
            else if(key.equals("tts_voice"))
            {
                PodcastPlayer player = PodcastPlayer.sharedInstance(getActivity());
                // The voice is read back from the top level of the store, without the group key.
                String voiceName = getSettingsStore().getString(key);
                player.setTextVoice(voiceName);
                TextToSpeechHelper.playSample(voiceName, "New voice selected.");
            }

            // Every change handled here is logged, with the value as a string.
            FirebaseManager.logSettingEvent(group, key, String.valueOf(value));
        }
        return false;
    }

    /**
     * Only text settings are handled; returns true when the edit dialog is opened and false
     * otherwise.
     */
    @Override
    public boolean onPreferenceClick(@NonNull Preference preference)
    {
        FragmentActivity activity = getActivity();
        if(isAdded() && activity != null && _settingsStore != null)
        {
            String key = preference.getKey();
            JsonSettings.Setting setting = _settingsStore.getSetting(key);
            if(setting == null)
            {
                return false;
            }

            if(setting.isString())
            {
                // Copied into a final local so the dialog callback uses the group in effect when
                // the dialog was opened.
                final String groupKey = getGroupKey();
                String currentValue = _settingsStore.getString(getGroupKey(), key);

                InputDialog.Builder builder = new InputDialog.Builder(getActivity());
                builder.setTitle(setting.title).setMessage(setting.description).setOkButton(R.string.action_ok).setDefaultText(currentValue).setInputCallback(new InputDialog.InputCallback()
                {
                    @Override
                    public void onTextReceived(String text)
                    {
                        // Null or empty text removes the key instead of storing an empty string.
                        boolean remove = text == null || text.length() == 0;
                        if(groupKey != null && groupKey.length() > 0)
                        {
                            if(remove)
                            {
                                _settingsStore.remove(groupKey, key);
                            }
                            else
                            {
                                _settingsStore.putString(groupKey, key, text);
                            }
                        }
                        else
                        {
                            if(remove)
                            {
                                _settingsStore.remove(key);
                            }
                            else
                            {
                                _settingsStore.putString(key, text);
                            }
                        }


                        syncPreference(key);
                        // A new value for this key also clears the cache, after the store has been
                        // updated.
                        if(key.equals("service_dev_host"))
                        {
                            Log.d(TAG, "Clearing cache from dev host change");
                            CacheManager.clearAll();
                        }
                    }
                });
                builder.create().show();

                return true;
            }
        }
        return false;
    }

    /**
     * On confirm, the whole store is cleared, defaults are registered again and saved, and the app
     * restarts; cancel changes nothing. Returns true at once, while the dialog is still open.
     */
    protected boolean onReset()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.settings_reset);
        builder.setMessage(R.string.settings_reset_message);
        builder.setPositiveButton(R.string.action_reset, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(_settingsStore != null)
                {
                    _settingsStore.clear();
                    _settingsStore.registerDefaults(getActivity());
                    _settingsStore.save();
                }

                Utils.restartApp(getActivity());
            }
        });
        builder.setNegativeButton(R.string.action_cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();

        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setAnalyticsScreen();
    }

    /**
     * Rebuilds every row from the store, so values changed outside the widgets show up.
     */
    protected void refreshPreferenceScreen()
    {
        PreferenceScreen screen = getPreferenceScreen();
        if(screen != null)
        {
            screen.removeAll();
            createPreferences(screen);
        }
    }

    /**
     * For each inheritable setting, removes the override stored under this show and syncs its row;
     * for playback rate, it also pushes the rate to the player, using getGroupKey rather than the
     * show argument.
     */
    protected void resetShowSettings(String show)
    {
        List<JsonSettings.Setting> settings = _settingsStore.getDefines();
        for(int i = 0;i<settings.size();++i)
        {
            JsonSettings.Setting setting = settings.get(i);
            if(setting.inherit)
            {
                _settingsStore.remove(show, setting.key);
                syncPreference(setting.key);

                if("playback_rate".equals(setting.key))
                {
                    updateMediaPlaybackRate();
                }
            }
        }
    }

    protected void setAnalyticsScreen()
    {
        FirebaseManager.setCurrentScreen(getAnalyticsName(), getAnalyticsClass());
    }

    public void setGroupKey(String groupKey)
    {
        _groupKey = groupKey;
    }

    public void setSettingsStore(JsonSettings settingsStore)
    {
        _settingsStore = settingsStore;
    }

    protected void showLoading(boolean show)
    {
        if(_loadingView != null)
        {
            if(show)
            {
                _loadingView.show(500L, true);
            }
            else
            {
                _loadingView.hide();
            }
        }
    }

    /**
     * Copies the stored value into the row for key, setting it only when it differs. Setting a
     * value from code does not call the change listener, so this cannot loop back into
     * onPreferenceChange.
     */
    protected void syncPreference(String key)
    {
        if(_settingsStore != null)
        {
            Preference preference = findPreference(key);
            if(preference != null)
            {
                if(preference instanceof ListPreference)
                {
                    ListPreference listPreference = (ListPreference)preference;
                    String checkedEntry = listPreference.getValue();
                    String storeValue = _settingsStore.getString(getGroupKey(), key);
                    if(!storeValue.equals(checkedEntry))
                    {
                        listPreference.setValue(storeValue);
                    }
                }
                else if(preference instanceof TwoStatePreference)
                {
                    TwoStatePreference switchPreference = (TwoStatePreference)preference;
                    boolean isChecked = switchPreference.isChecked();
                    boolean storeValue = _settingsStore.getBool(getGroupKey(), key);
                    if(storeValue != isChecked)
                    {
                        switchPreference.setChecked(storeValue);
                    }
                }
                else if(preference instanceof ThemedValuePreference)
                {
                    ThemedValuePreference valuePreference = (ThemedValuePreference)preference;
                    String current = valuePreference.getValue();
                    String updated = _settingsStore.getString(getGroupKey(), key);
                    // A null stored string leaves the row's current value unchanged.
                    if(updated != null && !updated.equals(current))
                    {
                        valuePreference.setValue(updated);
                    }
                }
                else if(preference instanceof SeekBarPreference)
                {
                    SeekBarPreference s = (SeekBarPreference)preference;
                    int value = s.getValue();
                    int store = _settingsStore.getInt(getGroupKey(), key);
                    if(value != store)
                    {
                        s.setValue(store);
                    }
                }
            }
        }
    }

    /**
     * The rate comes from the PodcastSettings singleton for the current group, not from
     * _settingsStore.
     */
    protected void updateMediaPlaybackRate()
    {
        final String groupKey = getGroupKey();
        float playbackRate = PodcastSettings.sharedInstance(getContext()).getPlaybackRate(groupKey);
        PodcastPlayer.sharedInstance(getActivity()).setPlaybackRate(playbackRate);
    }
}
