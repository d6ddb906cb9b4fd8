/*
 * Per-show settings screen: the show uid from the "show" argument becomes the group key into the
 * shared PodcastSettings store, so values set here are kept for that show. Only inheritable
 * definitions get rows, grouped under section headers, and headers left empty are removed
 * afterward. Episode notifications are kept as a Firebase topic subscription instead of a stored
 * value, which the overrides of onPreferenceChange and syncPreference handle. Reset removes this
 * show's values and does not clear the store.
 */
package com.zenvira.playapod.view.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.firebase.FirebaseManager;
import com.zenvira.playapod.model.JsonSettings;
import com.zenvira.playapod.model.PodcastSettings;
import com.zenvira.playapod.view.settings.preferences.ThemedPreferenceCategory;

import java.util.List;

public class SettingsShowFragment extends SettingsSharedFragment
{
    public static final String TAG = "SettingsShowFragment";
    /**
     * Shown in the action bar and added to the analytics name; set from the show in onViewCreated.
     */
    private CharSequence _title = "";
    /**
     * Empty when the argument lacks "show"; null when there are no arguments.
     */
    private String _showUid;

    @Override
    protected void createPreferences(PreferenceScreen screen)
    {
        FragmentActivity activity = getActivity();
        if(activity == null || screen == null)
        {
            return;
        }

        PodcastSettings settings = PodcastSettings.sharedInstance(activity);
        List<JsonSettings.Setting> stores = settings.getDefines();
        PreferenceCategory currentCategory = null;
        for(int i = 0;i<stores.size();++i)
        {
            JsonSettings.Setting setting = stores.get(i);
            // A definition with a section opens a new category, and the rows after it go there
            // until the next section; rows before any section go straight onto the screen.
            if(setting.hasSection())
            {
                currentCategory = new ThemedPreferenceCategory(activity);
                currentCategory.setTitle(setting.section);
                currentCategory.setIconSpaceReserved(false);
                screen.addPreference(currentCategory);
            }

            // Only inheritable settings get rows, but a non-inheritable definition can still open
            // a section, which removeEmptyCategories drops if it stays empty.
            if(setting.inherit)
            {
                Preference preference = createPreference(setting);
                if(preference != null)
                {
                    // Not persistent, so the library does not save the value on its own; the
                    // settings store holds it instead.
                    preference.setPersistent(false);
                    preference.setIconSpaceReserved(false);
                    // Command rows are keyed by command name and the rest by setting key, which is
                    // the key that the change handler and syncPreference look up.
                    preference.setKey(setting.isCommand() ? setting.command : setting.key);
                    preference.setTitle(setting.title);
                    preference.setSummary(setting.description);
                    if(currentCategory != null)
                    {
                        currentCategory.addPreference(preference);
                    }
                    else
                    {
                        screen.addPreference(preference);
                    }
                }
                else
                {
                    Log.w(TAG, "Could not determine preference for setting: " + setting.toString());
                }
            }
        }

        removeEmptyCategories(screen);
    }

    @Override
    protected String getAnalyticsName()
    {
        // E.g. a title of "Evening Talk" gives "Settings - Evening Talk".
        String name = "Settings";
        if(_title != null && _title.length() > 0)
        {
            name = name + " - " + _title;
        }
        return name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Store and group key are set before super.onCreate, because the preference screen is
        // built from them during that call.
        setSettingsStore(PodcastSettings.sharedInstance(getActivity()));
        Bundle args = getArguments();
        if(args != null)
        {
            _showUid = args.getString("show", "");
            setGroupKey(_showUid);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        if(!isAdded())
        {
            return false;
        }

        String key = preference.getKey();
        // The notification switch subscribes to or unsubscribes from a topic named by the show
        // uid, with no value stored; returning true lets the library apply the new checked state.
        if(key.equals("episode_notifications"))
        {
            if(newValue instanceof Boolean)
            {
                boolean notify = (Boolean)newValue;
                PodcastManager controller = PodcastManager.getInstance(getActivity());
                if(notify)
                {
                    controller.getFirebase().subscribeTopic(_showUid);
                }
                else
                {
                    controller.getFirebase().unsubscribeTopic(_showUid);
                }

                syncPreference(key);
            }
            return true;
        }
        return super.onPreferenceChange(preference, newValue);
    }

    /**
     * Show settings add no list choices.
     */
    @Override
    protected void populateListValues(String key, List<CharSequence> values)
    {

    }

    /**
     * Removes only this show's overrides, with no restart.
     */
    @Override
    public boolean onReset()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.settings_reset_show);
        builder.setMessage(R.string.settings_reset_show_message);
        builder.setPositiveButton(R.string.action_reset, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                resetShowSettings(_showUid);
            }
        });
        builder.setNegativeButton(R.string.action_cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();

        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        showLoading(false);
        PodcastManager controller = PodcastManager.getInstance(getActivity());
        setTitle(controller.getShow(_showUid).getDisplayTitle());
    }

    @Override
    protected void syncPreference(String key)
    {
        // The switch state comes from whether the show's topic is subscribed, not from the store.
        if(key.equals("episode_notifications"))
        {
            PodcastManager controller = PodcastManager.getInstance(getActivity());
            FirebaseManager fm = controller.getFirebase();
            Preference preference = findPreference(key);
            if(preference instanceof TwoStatePreference)
            {
                TwoStatePreference switchPreference = (TwoStatePreference)preference;
                boolean isChecked = switchPreference.isChecked();
                boolean storeValue = fm.isSubscribedTopic(_showUid);
                if(storeValue != isChecked)
                {
                    switchPreference.setChecked(storeValue);
                }
            }
        }
        else
        {
            super.syncPreference(key);
        }
    }

    /**
     * Removing the category at i shifts later rows down one place, so i is decremented to check
     * the same index again.
     */
    private void removeEmptyCategories(PreferenceScreen screen)
    {
        // Post init, remove all empty categories that have been added.
        for(int i = 0;i<screen.getPreferenceCount();++i)
        {
            Preference preference = screen.getPreference(i);
            if(preference instanceof PreferenceCategory)
            {
                PreferenceCategory preferenceCategory = (PreferenceCategory)preference;
                if(preferenceCategory.getPreferenceCount() == 0)
                {
                    screen.removePreference(preferenceCategory);
                    --i;
                }
            }
        }
    }

    private void setTitle(CharSequence title)
    {
        _title = title;
        // Sets the support action bar title when there is one, and the activity title otherwise.
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if(activity != null)
        {
            ActionBar bar = activity.getSupportActionBar();
            if(bar != null)
            {
                bar.setTitle(title);
            }
            else
            {
                activity.setTitle(title);
            }
        }
    }
}
