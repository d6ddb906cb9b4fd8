/*
 * Builds a notification settings screen with one switch per valid podcast show, keyed by the
 * show's uid. Each switch's checked state comes from whether the Firebase manager reports a topic
 * subscription for that uid. Turning a switch on or off subscribes or unsubscribes that topic. The
 * "episode_notifications" key is stored in the shared settings store and applies its value to
 * every show. Reset asks for confirmation and then turns every show back on.
 */
package com.zenvira.playapod.view.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;

import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.lib.firebase.FirebaseManager;
import com.zenvira.playapod.lib.settings.JsonStore;
import com.zenvira.playapod.model.JsonSettings;
import com.zenvira.playapod.model.PodcastSettings;
import com.zenvira.playapod.model.PodcastShow;
import com.zenvira.playapod.utils.NotificationUtils;
import com.zenvira.playapod.view.settings.preferences.ThemedPreferenceCategory;

import java.util.List;

public class SettingsNotificationsFragment extends SettingsSharedFragment {

    public static final String TAG = "SettingsNotificationsFragment";

    /**
     * Loaded on demand in onCreatePreferences and then reused for building the screen, the bulk
     * toggle and reset.
     */
    private List<PodcastShow> _showList;

    private void setShowEnabled(String uid, boolean enabled) {
        PodcastManager manager = PodcastManager.getInstance(getActivity());
        if (enabled) {
            // Subscribing also asks the user to allow notifications, so a show switched on is not
            // left without visible alerts.
            manager.getFirebase().subscribeTopic(uid);

            // Make sure the user has notifications enabled
            NotificationUtils.askUserToEnableNotifications(getActivity(), getView(),
                    2132017782,
                    2132017778);
        } else {
            manager.getFirebase().unsubscribeTopic(uid);
        }
    }

    private void setShowsEnabled(boolean enabled) {
        if (_showList == null || _showList.size() == 0) {
            return;
        }

        for (int i = 0; i < _showList.size(); i++) {
            PodcastShow show = _showList.get(i);
            if (show.valid()) {
                setShowEnabled(show.uid, enabled);
                // The switch is re-read after each change so the screen matches the new
                // subscription state during a bulk change.
                syncPreference(show.uid);
            }
        }
    }

    @Override
    protected void syncPreference(String key) {
        syncPreference(findPreference(key));
    }

    protected void syncPreference(Preference pref) {
        JsonSettings store = getSettingsStore();
        if (pref == null || store == null) {
            return;
        }

        FirebaseManager firebaseManager = PodcastManager.getInstance(getActivity()).getFirebase();
        String key = pref.getKey();
        if (pref instanceof TwoStatePreference) {
            TwoStatePreference checkPref = (TwoStatePreference)pref;
            boolean old = checkPref.isChecked();
            boolean enabled = false;
            // Only this key is read from the settings store; every other key is treated as a show
            // uid and checked against its Firebase subscription.
            if (key.equals("episode_notifications")) {
                enabled = store.getBool(key);
            } else {
                enabled = firebaseManager.isSubscribedTopic(key);
            }
            // setChecked is called only when the value actually differs from the current one.
            if (enabled != old) {
                checkPref.setChecked(enabled);
            }
        }
    }

    @Override
    protected void createPreferences(PreferenceScreen screen) {
        FragmentActivity activity = getActivity();
        if (activity == null || screen == null) {
            return;
        }

        ThemedPreferenceCategory category = new ThemedPreferenceCategory(activity);
        category.setTitle(2132017954);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        if (_showList == null || _showList.size() == 0) {
            return;
        }

        for (int i = 0; i < _showList.size(); i++) {
            PodcastShow show = _showList.get(i);
            if (!show.valid()) {
                continue;
            }

            // One switch per show, keyed by the show's uid
            SwitchPreference pref = new SwitchPreference(activity);
            // Not persisted, because the checked state is rebuilt from the subscription through
            // syncPreference each time the screen is built.
            pref.setPersistent(false);
            pref.setIconSpaceReserved(false);
            pref.setKey(show.uid);
            pref.setTitle(show.getDisplayTitle());
            pref.setSummary(2132017946);
            pref.setDefaultValue(true);
            pref.setOnPreferenceChangeListener(this);
            category.addPreference(pref);

            syncPreference(pref);
        }
    }

    @Override
    protected String getAnalyticsName() {
        return "Settings - Notifications";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The settings store is set before super.onCreate runs, so it is in place for anything
        // that runs during that call.
        setSettingsStore(PodcastSettings.sharedInstance(getActivity()));
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        if (_showList == null || _showList.size() == 0) {
            // Loaded only when the list is empty, and before the superclass call, so it is ready
            // when the preferences are built.
            _showList = PodcastManager.getInstance(getActivity()).getAllShows();
        }
        super.onCreatePreferences(savedInstanceState, rootKey);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        final JsonStore store = getSettingsStore();
        if (!isAdded() || store == null) {
            // Returning false rejects the change, so the switch keeps its old state when the
            // fragment is detached or no store is set.
            return false;
        }

        String key = preference.getKey();
        if (value instanceof Boolean) {
            boolean checked = (boolean)value;
            if (key.equals("episode_notifications")) {
                // Do the same for all shows
                store.putBool("episode_notifications", checked);
                setShowsEnabled(checked);
            } else {
                // Do stuff for the show key
                setShowEnabled(key, checked);
            }
        }
        // Any other value type is accepted without acting on it.
        return true;
    }

    @Override
    public boolean onReset() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
        dlg.setTitle(2132017892);
        dlg.setMessage(2132017893);
        dlg.setPositiveButton(2132017890, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming turns every valid show on and resubscribes it. The stored
                // "episode_notifications" value is not changed.
                setShowsEnabled(true);
            }
        });
        dlg.setNegativeButton(2132017231, null);
        dlg.create().show();
        return true;
    }

    @Override
    protected void populateListValues(String key, List<CharSequence> entries) {
        // Not used!
    }
}
