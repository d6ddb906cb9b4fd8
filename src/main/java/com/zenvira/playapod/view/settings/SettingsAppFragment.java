/*
 * Builds the app-wide settings screen from the setting definitions held by PodcastSettings,
 * grouping rows under themed categories, and handles their changes and clicks. Changes to night
 * mode and to two debug toggles are intercepted here, and all other changes go to the shared base
 * class. Clicks are matched on the preference key and lead to dialogs, navigation, cache clearing,
 * a full data reset, account deletion or debug commands. A hidden service category is removed
 * after the screen is built and added back after ten taps on the version row. The unlock flag is
 * static, so the category stays visible for the rest of the process. Long jobs run through
 * BackgroundTask, and SettingsMediaHelper shows their progress dialogs.
 */
package com.zenvira.playapod.view.settings;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.Voice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.zenvira.playapod.AutoRefreshReceiver;
import com.zenvira.playapod.ExternalMediaManager;
import com.zenvira.playapod.PodcastApp;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.AppRater;
import com.zenvira.playapod.lib.BackgroundTask;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.NavHelper;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.firebase.LoginManager;
import com.zenvira.playapod.lib.settings.PreferenceStore;
import com.zenvira.playapod.lib.webclient.CacheManager;
import com.zenvira.playapod.model.AppSettings;
import com.zenvira.playapod.model.FilterSettings;
import com.zenvira.playapod.model.JsonSettings;
import com.zenvira.playapod.model.PodcastEpisode;
import com.zenvira.playapod.model.PodcastPlayer;
import com.zenvira.playapod.model.PodcastSettings;
import com.zenvira.playapod.model.PodcastShow;
import com.zenvira.playapod.utils.DownloadUtils;
import com.zenvira.playapod.utils.ShareUtils;
import com.zenvira.playapod.utils.TextToSpeechHelper;
import com.zenvira.playapod.view.settings.preferences.ThemedPreferenceCategory;

import java.util.List;

import androidx.documentfile.provider.DocumentFile;

import androidx.navigation.Navigation;


/**
 * Implements both listener interfaces so one key-based dispatch handles value changes and plain
 * clicks for every row this fragment creates.
 */
public class SettingsAppFragment extends SettingsSharedFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
	public static final String TAG = "SettingsAppFragment";
	
	/**
	 * Counts taps on the version row toward the ten needed to unlock the service menu. Nothing
	 * resets it when the user stops early, so earlier taps still count.
	 */
	private int _buildTaps = 0;
	/**
	 * Read by createPreferences when the tts_voice row is built, so it must be settled before
	 * super.onCreate runs.
	 */
	private boolean _voiceEnabled = false;
	/**
	 * The category built from the debug section definition. It is kept here so it can be added
	 * back after being removed from the screen.
	 */
	private PreferenceCategory _serviceMenu;
	
	/**
	 * Static, so one unlock holds for every instance of this fragment until the process ends.
	 */
	private static boolean _serviceEnabled = false;
	
	/**
	 * Non-null only between showDeleteProgress and a later dismissDeleteProgress.
	 */
	private ProgressDialog _deleteProgress;
	
	@Override
	protected String getAnalyticsName() 
	{
		return "Settings - App";
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		// The store is set before super.onCreate, because the androidx preference setup that
		// super.onCreate starts builds rows from it.
		setSettingsStore(PodcastSettings.sharedInstance(getActivity()));
		
		// When no voices are cached yet, the row starts disabled and an asynchronous refresh fills
		// it in later. Otherwise it is enabled at once.
		if (!TextToSpeechHelper.haveVoices())
		{
			_voiceEnabled = false;
			// Runs after the voice list refreshes. A fresh preference built from the same
			// definition picks up the new list through populateListValues, and its lists are then
			// copied onto the row already on screen.
			TextToSpeechHelper.refreshVoices(count -> {
				_voiceEnabled = TextToSpeechHelper.haveVoices();
				
				// creating a dummy preference to correctly initialize all of the tts_voice settings fields,
				// then copying those values
				Preference freshPreference = createPreference(getSettingsStore().getSetting("tts_voice"));
				// Returns null if the screen has not been built yet. In that case both instanceof
				// checks fail and the update is skipped.
				Preference livePreference = findPreference("tts_voice");
				if (freshPreference instanceof ListPreference && livePreference instanceof ListPreference)
				{
					ListPreference liveList = (ListPreference)livePreference; // contains our current preference
					ListPreference freshList = (ListPreference)freshPreference; // contains new tts settings and values
					liveList.setEntryValues(freshList.getEntryValues());
					liveList.setEntries(freshList.getEntries());
					liveList.setValue(freshList.getValue());
					liveList.setEnabled(_voiceEnabled);
					
					// For this key syncPreference falls through to the base class, which brings
					// the row's shown state into line with the stored setting.
					syncPreference("tts_voice");
				}
			});
		}
		else
		{
			_voiceEnabled = true;
		}
		
		super.onCreate(bundle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The base view is created first, so the action bar changes below only decorate it.
		View result = super.onCreateView(inflater, container, savedInstanceState);

		// show default back button
		AppCompatActivity activity = (AppCompatActivity) getActivity();
        // Skipped when the fragment is detached or the activity has no support action bar, which
        // leaves the default up indicator in place.
        if (activity != null)
		{
			ActionBar bar = activity.getSupportActionBar();
			if (bar != null)
			{
				Drawable drawable = ContextCompat.getDrawable(bar.getThemedContext(), R.drawable.ic_arrow_back_24dp);
				bar.setHomeAsUpIndicator(drawable);
				bar.setDisplayHomeAsUpEnabled(true);
			}
		}

		return result;
	}

	@Override
	public void onCreatePreferences(Bundle bundle, String rootKey)
	{
		// The base call builds the full screen, including the service category, through
		// createPreferences. Removal has to come after it.
		super.onCreatePreferences(bundle, rootKey);
		
		// remove service menu if the service is not enabled
		PreferenceGroup screen = getPreferenceScreen();
		if (screen != null)
		{
			// Without the unlock, the category is pulled out of the screen but kept in
			// _serviceMenu for the version-tap code to add back.
			if (!_serviceEnabled)
			{
				screen.removePreference(_serviceMenu);
			}
		}
	}
	
	@Override
	protected void createPreferences(PreferenceScreen screen) 
	{
		Context context = getActivity();
		// A detached fragment or a missing screen leaves the screen empty instead of failing.
		if (context == null) { return; }
		if (screen == null) { return; }
		
		PodcastSettings settings = PodcastSettings.sharedInstance(context);
		List<JsonSettings.Setting> items = settings.getDefines();
		
		// Holds the most recent category. Rows that come before the first section go straight onto
		// the screen, and later rows join the last section opened.
		ThemedPreferenceCategory category = null;

		// create preferences for all of the settings that have to do with the app's configuration
		for (int i = 0; i < items.size(); i++)
		{
			JsonSettings.Setting item = items.get(i);

			// A definition that carries a section opens a new category before its own row is
			// added, so that row becomes the first entry of the new category.
			if (item.hasSection())
			{
				category = new ThemedPreferenceCategory(context);
				category.setTitle(item.section);
				category.setIconSpaceReserved(false);
				// If more than one debug section exists, the last one becomes the service menu.
				// Its fixed key is what the version-tap handler looks for.
				if (item.debug)
				{
					_serviceMenu = category;
					_serviceMenu.setKey("service_menu");
				}
				screen.addPreference(category);
			}
			
			if (!item.command.equals("download-location"))
			{
				item.command.equals("external-media-location");
			}
			
			item.key.equals("tts_voice");

			Preference preference = createPreference(item);
			
			if (preference != null)
			{
				// Rows are not persisted by androidx. Values are stored through the settings store
				// in the change handlers instead.
				preference.setPersistent(false);
				preference.setIconSpaceReserved(false);

				// Command rows take the command name as their key, which is what onPreferenceClick
				// matches against. Value rows take the setting key.
				preference.setKey(item.isCommand() ? item.command : item.key);
				preference.setTitle(item.title);

				// we need to do special magic to replace items in the description
				if ("$USER_ID".equals(item.description))
				{
					String userId = LoginManager.sharedInstance(context).getUserId();
					// A missing or empty id shows as "N/A", so the summary is never blank.
					if (userId == null || userId.length() == 0) { userId = "N/A"; }
					preference.setSummary(userId);
				}
				else if ("$VERSION".equals(item.description))
				{
					preference.setSummary(Utils.getAppVersion(context));
				}
				else
				{
					preference.setSummary(item.description);
				}

				// Keeps the voice row disabled until voices are known. The refresh callback in
				// onCreate enables it later.
				if (item.key.equals("tts_voice"))
				{
					preference.setEnabled(_voiceEnabled);
				}
				
				if (category != null)
				{
					category.addPreference(preference);
				}
				else
				{
					screen.addPreference(preference);
				}
			}
			else
			{
				// Definitions with no matching preference type are logged and left out, and the
				// rest of the loop goes on.
				Log.w(TAG, "Could not determine preference for setting: " + item.toString());
			}
		}
	
	}
	
	@Override
	protected void populateListValues(String key, List<CharSequence> values) 
	{
		// Only the voice list is filled here. Other keys leave the list untouched.
		if ("tts_voice".equals(key))
		{
			List<android.speech.tts.Voice> voices = TextToSpeechHelper.getVoices();
			int ignored = 0;
			for (int i = 0; i < voices.size(); i++)
			{
				android.speech.tts.Voice voice = voices.get(i);
				
				// Voices that are not installed or need a network connection are counted and
				// skipped. For example, with 5 voices where 2 are not installed and 1 needs
				// network, 2 names are added and the log reports 3 ignored.
				boolean notInstalled  = voice.getFeatures().contains("notInstalled");
				boolean networkIssues = voice.isNetworkConnectionRequired();
                if (notInstalled || networkIssues)
				{
					ignored++;
                    continue;
                }
				
				String name = TextToSpeechHelper.getDisplayName(voice);
				// Voices with a null or empty display name are dropped without counting toward the
				// ignored total.
				if (name != null && name.length() > 0)
				{
					values.add(name);
				}
			}

			Log.d(TAG, "Populated tts_voice setting with " + values.size() + " voice(s). Ignored " + ignored + " voice(s) that were not installed or required network.");
		}
	}
	
	@Override
	protected void syncPreference(String key)
	{
		// The two debug toggles live in the default PreferenceStore, not in PodcastSettings, so
		// they are synced from there and not by the base class.
		if (key.equals("service_debug_auto_refresh") || key.equals("service_debug_auto_delete"))
		{
			Preference preference = findPreference(key);
			if (preference instanceof TwoStatePreference)
			{
				PreferenceStore settings = PreferenceStore.defaultStore(getActivity());

				boolean shouldBeChecked = settings.getBool(key, false);
				TwoStatePreference toggle = (TwoStatePreference)preference;
				boolean isChecked = toggle.isChecked();

				// The toggle is only set when it differs from the stored value, which avoids a
				// needless state change.
				if (shouldBeChecked != isChecked)
				{
					toggle.setChecked(shouldBeChecked);
				}
			}
		}
		else
		{
			super.syncPreference(key);
		}
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) 
	{
		final String key = preference.getKey();
		final PodcastSettings settings = PodcastSettings.sharedInstance(getActivity());
		
		// if we are resetting from an error don't show this prompt since the state of the settings may be screwed up
		if (key.equals("night_mode") && !isResetting())
		{
			if (newValue instanceof Boolean)
			{
				// The value is captured now and only saved if the user confirms, and the app then
				// restarts so the mode change takes effect.
				final boolean value = (Boolean)newValue;

				AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
				ab.setTitle(R.string.alert_night_mode_restart_title);
				ab.setMessage(R.string.alert_night_mode_restart);
				ab.setPositiveButton(R.string.alert_yes, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						settings.putBool(key, value);
						settings.save();

						Utils.restartApp(getActivity());
					}
				});
				ab.setNegativeButton(R.string.alert_cancel, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Cancelling puts the toggle back to the stored value. Returning true has
						// already let it show the new state.
						syncPreference(key);
					}
				});
				// Not cancelable, so the user has to pick a button and the toggle never stays out
				// of sync with storage.
				ab.setCancelable(false);
				ab.create().show();
			}

			// Returns true even when the value is not a Boolean, in which case no dialog is shown
			// and nothing is saved.
			return true;
		}
		else if (key.equals("service_debug_auto_refresh"))
		{
			if (newValue instanceof Boolean)
			{
				// The alarm is cancelled first, and it is only scheduled again once the new value
				// and the cleared last_refresh are in the store.
				boolean value = (Boolean)newValue;
				
				// cancel the alarm if it's running
				AutoRefreshReceiver.cancelAlarm(getActivity());
				
				PreferenceStore store = PreferenceStore.defaultStore(getActivity());
				
				// clear last auto refresh to make it think it's never been done before
				store.remove("last_refresh");
				
				// update the preference
				store.putBool(key, value);
				
				// start the alarm again with the changes
				AutoRefreshReceiver.scheduleAlarm(getActivity());
			}
			
			// make sure preference is in synch
			syncPreference(key);
			
			// Returns false so androidx does not apply the change itself. The toggle shows the
			// stored value through syncPreference.
			return false;
		}
		else if (key.equals("service_debug_auto_delete"))
		{
			// Same pattern as the auto-refresh toggle, but without any alarm work. A non-Boolean
			// value leaves the store unchanged.
			if (newValue instanceof Boolean)
			{
				PreferenceStore store = PreferenceStore.defaultStore(getActivity());
				store.putBool(key, (Boolean)newValue);
			}
			
			// make sure preference is in synch
			syncPreference(key);
			
			return false;
		}
		
		return super.onPreferenceChange(preference, newValue);
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) 
	{
		// Clicks that arrive after the fragment is detached are ignored, since every branch below
		// needs the activity.
		if (!isAdded()) { return false; }

		// The base class handles the clicks it knows first. Only the keys it declines reach the
		// switch below.
		if (super.onPreferenceClick(preference)) { return true; }

		String key = preference.getKey();
		
		if (key.equals("notifications"))
		{
			View view = getView();
			Navigation.findNavController(view).navigate(R.id.notificationListFragment, null);
			return true;
		}
		else if (key.equals("download-location"))
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			alert.setTitle(R.string.alert_download_dir_title);

			final PreferenceStore settings = PreferenceStore.defaultStore(getActivity());
			// An unset location is shown as "(default)". The value is URL-decoded before display,
			// so stored encoded paths read as plain text.
			String value = settings.getString("download_location", "");

			if (value == null || value.length() == 0)
			{
				value = "(default)";
			}
			value = Utils.URLDecode(value);

			alert.setMessage(String.format(getString(R.string.alert_download_dir_message), value));

			alert.setPositiveButton(R.string.alert_choose, new OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Opens the system directory picker. The result comes back through
					// onActivityResult with request code 10003.
					SettingsMediaHelper.showDirChooserSAF(getActivity(), 10003);
				}
			});

			alert.setNegativeButton(R.string.alert_reset, new OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The root directory is read before and after the setting is removed, so the
					// two URIs show whether the reset actually moves the location.
					final Uri originalDir = DownloadUtils.getDocumentRootDir(getActivity()).getUri();
					settings.remove("download_location");
					final Uri newDir = DownloadUtils.getDocumentRootDir(getActivity()).getUri();

					// Files are moved only when the location changes. When both roots are equal,
					// the same unable-to-move toast is shown.
					if (!originalDir.equals(newDir))
					{
						// only have something to move if the user changed the directory
						// and move the downloaded files
						FragmentActivity activity = getActivity();
						if (!SettingsMediaHelper.moveDownloadedEpisodes(activity, activity.getContentResolver(),
								originalDir, newDir))
						{
							Utils.showShortToast(getActivity(), getString(R.string.alert_download_unable_move));
						}
					}
					else
					{
						Utils.showShortToast(getActivity(), getString(R.string.alert_download_unable_move));
					}
				}
			});

			alert.setNeutralButton(R.string.alert_cancel, null);

			alert.create().show();
		}
		else if (key.equals("external-media-location"))
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			alert.setTitle(R.string.media_dir_title);

			final PreferenceStore settings = PreferenceStore.defaultStore(getActivity());
			// An unset external media location is shown as "Local".
			String value = settings.getString("external_media_location", "");

			if (value == null || value.length() == 0)
			{
				value = "Local";
			}
			value = Utils.URLDecode(value);

			alert.setMessage(String.format(getString(R.string.media_dir_message), value));

			alert.setPositiveButton(R.string.alert_choose, new OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Same picker flow as downloads, with request code 10004.
					SettingsMediaHelper.showDirChooserSAF(getActivity(), 10004);
				}
			});

			alert.setNegativeButton(R.string.alert_reset, new OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
                    ExternalMediaManager manager = ExternalMediaManager.getInstance();
					// The media directory has to be read before the setting is removed, because
					// afterwards the manager would no longer report the external location.
					DocumentFile dirFrom = manager.getMediaDirectory();
					settings.remove("external_media_location");
     				DocumentFile dirTo = manager.getLocalDirectory();

                    // nothing to move if either directory is missing or both are the same
					if (dirFrom == null || dirTo == null || dirFrom.getUri().equals(dirTo.getUri()))
					{
                        // The manager is refreshed on every no-move path, so its view matches the
                        // now-removed setting.
                        manager.refresh();
						Utils.showShortToast(getActivity(), getString(R.string.alert_media_unable_move));
                        return;
                    }

                    FragmentActivity activity = getActivity();
                    if (!SettingsMediaHelper.moveExternalMedia(activity, activity.getContentResolver(),
							dirFrom.getUri(), dirTo.getUri()))
                    {
                        manager.refresh();
                        Utils.showShortToast(getActivity(), getString(R.string.alert_media_unable_move));
                    }
				}
			});

			alert.setNeutralButton(R.string.alert_cancel, null);

			alert.create().show();
		}
		else if (key.equals("reset-player"))
		{
			// Playback is stopped before now-playing is cleared, so the player no longer refers to
			// the cleared item.
			PodcastPlayer player = PodcastPlayer.sharedInstance(PodcastApp.getAppContext());
			player.stop();

			PodcastManager.getInstance(PodcastApp.getAppContext()).clearNowPlaying();
			Utils.showShortToast(getActivity(), getString(R.string.alert_player_error_notice));
			return true;
		}
		else if (key.equals("cache"))
		{
			// Caches are cleared on the main thread in this path. The full reset calls the same
			// method from its background task.
			clearCaches();
			Utils.showShortToast(getActivity(), getString(R.string.alert_cache));
			return true;
		}
		else if (key.equals("reset"))
		{
			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			ab.setTitle(R.string.alert_reset_title);
			ab.setMessage(R.string.alert_reset_message);
			ab.setPositiveButton(R.string.alert_ok, new OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Log.d(TAG, "Deleting all application data and shutting down.");
					deleteAndResetAllData();
				}
			});
			ab.setNegativeButton(R.string.alert_cancel, null);
			// Not cancelable, so the destructive reset only starts from an explicit OK and no tap
			// outside the dialog can trigger it.
			ab.setCancelable(false);
			ab.create().show();

			return true;
		}
		else if (key.equals("delete-account"))
		{
			deleteUser();
		}
		else if (key.equals("share"))
		{
			// open share dialog
			ShareUtils.shareApp(getActivity());
			return true;
		}
		else if (key.equals("rate"))
		{
			AppRater.sharedInstance(getActivity()).rateApp(getActivity());
			return true;
		}
		else if (key.equals("more"))
		{
			String url = "http://app.publisher.example/more/?store=google&osv=" + Build.VERSION.RELEASE;
			Utils.openURL(getActivity(), url);
			return true;
		}
		else if (key.equals("feedback"))
		{
			Utils.sendFeedback(getActivity(), false, 0);
			return true;
		}
		else if (key.equals("report"))
		{
			Utils.sendFeedback(getActivity(), true, 0);
			return true;
		}
		else if (key.equals("version"))
		{
			// ignore taps if we are already enabled
			if (!_serviceEnabled)
			{
				_buildTaps++;

				// On the tenth tap the counter goes back to 0, the static flag is set, and the
				// category is added only if the screen does not already hold a row keyed
				// "service_menu".
				if (_buildTaps == 10)
				{
					_buildTaps = 0;
					_serviceEnabled = true;

					PreferenceScreen group = (PreferenceScreen) getPreferenceScreen();
					if (group.findPreference("service_menu") == null)
					{
						group.addPreference(_serviceMenu);

						Utils.showShortToast(getActivity(), getString(R.string.service_menu_visible));
					}
				}
			}

			return true;
		}
		else if (key.equals("user_id"))
		{
			LoginManager manager = LoginManager.sharedInstance(getActivity());
			// Copies only when logged in. The clip's label and text are both the user id.
			if (manager.isLoggedIn())
			{
				String userId = manager.getUserId();
				ClipData clip = ClipData.newPlainText(userId, userId);
				ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				if (cm != null)
				{
					cm.setPrimaryClip(clip);
					Utils.showShortToast(getActivity(), getString(R.string.alert_user_id_copy));
				}
			}

			return true;
		}
		else if (key.equals("appirater-ready"))
		{
			// Marks the rater ready and then shows its description, so the toast reflects the
			// updated state.
			AppRater rater = AppRater.sharedInstance(getActivity());
			rater.setReadyToRate();
			Utils.showLongToast(getActivity(), rater.description());
			return true;
		}
		else if (key.equals("appirater-view"))
		{
			AppRater rater = AppRater.sharedInstance(getActivity());
			Utils.showLongToast(getActivity(), rater.description());
			return true;
		}
		else if (key.equals("service-demo"))
		{
			generateDemoData();
			return true;
		}
		else if (key.equals("service-dev"))
		{
			// hack to get dev topic commands 
			PodcastManager manager = PodcastManager.getInstance(getActivity());
			manager.getFirebase().subscribeTopic("dev");
			Utils.showLongToast(getActivity(), R.string.alert_dev_topic_enabled);
			return true;
		}
		else if (key.equals("service-episode"))
		{
			// this picks the first episode on all shows and deletes them from the DB
			int count = 0;
			PodcastManager manager = PodcastManager.getInstance(getActivity());
			
			List<PodcastShow> shows = manager.getAllShows();
			for (int i = 0; i < shows.size(); i++)
			{
				// Asks each show for a single episode. The count covers only deletions the
				// database confirmed, so shows with no episodes or failed deletes are left out of
				// it.
				List<PodcastEpisode> list = manager.queryEpisodes(shows.get(i).uid, 0, 0, 1);
				if (list.size() > 0)
				{
					PodcastEpisode episode = list.get(0);
					if (manager.getDatabase().del(episode.showUid, episode.uid))
					{
						count++;
					}
				}
			}
			
			String message = String.format(getString(R.string.service_debug_episode_count), count);
			Utils.showShortToast(getActivity(), message);
			return true;
		}
		else if (key.equals("service-dup"))
		{
			// this picks the first episode on all shows and duplicates them with a new UID
			PodcastManager manager = PodcastManager.getInstance(getActivity());
			
			List<PodcastShow> shows = manager.getAllShows();
			for (int i = 0; i < shows.size(); i++)
			{
				List<PodcastEpisode> list = manager.queryEpisodes(shows.get(i).uid, 0, 0, 1);
				if (list.size() > 0)
				{
					PodcastEpisode episode = list.get(0);
					
					// The separator depends on whether the URL already has a query. "a.mp3"
					// becomes "a.mp3?rand=0.42", and "a.mp3?id=1" becomes "a.mp3?id=1&rand=0.42".
					String options = "";
					if (episode.mediaUrl.contains("?"))
					{
						options += "&";
					}
					else
					{
						options += "?";
					}
					options += "rand=";
					options += Math.abs(Math.random());
					
					episode.mediaUrl += options;
					episode.delFlag(2L);
					// A new uid is derived from the changed URL, so the copy is stored as a
					// separate episode and does not overwrite the original.
					episode.uid = Utils.generateUidFromUrl(episode.mediaUrl);
					
					manager.getDatabase().putEpisode(episode);
				}
			}
			
			String message = getString(R.string.service_debug_duplicate);
			Utils.showShortToast(getActivity(), message);
			return true;
		}
        

		// Keys that no branch matched end here. So do download-location, external-media-location
		// and delete-account, even though they did act.
		return false;
	}

	/**
	 * Applies demo() to every episode returned by getEpisodes and writes the whole list back in a
	 * single putEpisodes call on a background thread.
	 */
	private void generateDemoData()
	{
        Runnable runner = new Runnable()
        {
            @Override
            public void run()
			{
				// The context is fetched when the task runs, not when it is queued. If the
				// fragment has detached by then, the task logs and does nothing.
				Context context = getActivity();
				if (context == null) 
				{
					Log.e(TAG, "Error generating demo data: Context is invalid!");
					return;
				}
				
				PodcastManager manager = PodcastManager.getInstance(context);

                List<PodcastEpisode> list = manager.getEpisodes(0, 0, 0);
                for (int i = 0; i < list.size(); i++)
                {
                    PodcastEpisode episode = list.get(i);
                    episode.demo();
                }

                manager.getDatabase().putEpisodes(list);
			}
		};

		BackgroundTask.TaskListener listener = new BackgroundTask.TaskListener()
        {
            @Override
            public void onTaskStarting()
            {
				// can get here with the activity not attached if resetting the app
				if (isAdded())
				{
					SettingsMediaHelper.showProgressDialog(getActivity(), getString(R.string.alert_generate_demo_wait));
				}
            }

            @Override
            public void onTaskCompleted()
            {
                // The progress dialog is hidden even when detached. Only the toast depends on the
                // fragment still being attached.
                SettingsMediaHelper.hideProgressDialog();

				// can get here with the activity not attached if resetting the app
				if (isAdded())
				{
					Utils.showLongToast(getActivity(), getString(R.string.alert_generate_demo_generated));
				}
            }
        };

		BackgroundTask.run(runner, listener);
	}

	private void clearCaches()
	{
		// Empties both the in-memory and the on-disk image caches of the image pipeline before the
		// web client caches are cleared.
		ImagePipeline sharedInstance = Fresco.getImagePipeline();
        sharedInstance.clearMemoryCaches();
		sharedInstance.clearDiskCaches();

		// clear web client caches
		CacheManager.clearAll();
	}
	
	private void deleteAndResetAllData()
	{
		// The player is reset on the calling thread before the background task begins, so playback
		// stops at once.
		PodcastPlayer.sharedInstance(getActivity()).reset();
		
		Runnable runner = new Runnable() 
		{
			@Override
			public void run() 
			{
			    Context context = getActivity();
			    if (context == null)
                {
					Log.e(TAG, "Error resetting app: Context is invalid!");
					return;
                }

				PodcastManager manager = PodcastManager.getInstance(context);
                // The manager is shut down first, and only then are login, queue, playlist,
                // settings and subscriptions torn down.
                manager.shutdown();

				LoginManager.sharedInstance(context).logOut();

                manager.clearQueue();
                manager.clearPlaylist();
                manager.clearNowPlaying();

				// reset global filter
				JsonSettings filter = FilterSettings.sharedInstance(context);
				filter.clear();
				// The filter and user settings are cleared and then given their registered
				// defaults again. App settings are only cleared.
				filter.registerDefaults(context);

				// remove app settings
				AppSettings settings = AppSettings.sharedInstance(context);
				settings.clear();

				// reset user settings
				JsonSettings user = PodcastSettings.sharedInstance(context);
				user.clear();
				user.registerDefaults(context);
				
				// reset external media
				ExternalMediaManager.getInstance().clear();

                // remove all subscriptions
                List<PodcastShow> shows = manager.getAllShows();
                // Each subscription is removed one by one before the database itself is deleted.
                for (int i = 0; i < shows.size(); i++)
                {
                    manager.unsubscribeShow(shows.get(i));
                }

				// remove the database
				manager.getDatabase().del();
				
				// remove local data
				String dataDir = Utils.getDataDir(context);
				if (Utils.fileExists(dataDir))
				{
					// A failed directory removal is only logged. The rest of the reset still runs,
					// and the app restarts anyway.
					boolean success = Utils.fileRemoveDirectory(dataDir);
					if (!success)
					{
						Log.e(TAG, "Failed to delete data directory. See log for details.");
					}
				}
				
                // remove caches
				clearCaches();
				
				// remove cache data
				String cacheDir = Utils.getCacheDir(PodcastApp.getAppContext());
				if (Utils.fileExists(cacheDir))
				{
					boolean success = Utils.fileRemoveDirectory(cacheDir);
					if (!success)
					{
						Log.e(TAG, "Failed to delete cache directory. See log for details.");
					}
				}
			}
		};
		
		BackgroundTask.TaskListener listener = new BackgroundTask.TaskListener() 
		{
			@Override
			public void onTaskStarting()
			{
				if (isAdded())
				{
					SettingsMediaHelper.showProgressDialog(getActivity(), getString(R.string.app_reset_alert));
				}
			}
			
			@Override
			public void onTaskCompleted() 
			{
				// The app restarts once the task finishes, whether or not every deletion
				// succeeded.
				SettingsMediaHelper.hideProgressDialog();
				
				Utils.restartApp(getActivity());
			}
		};
		
		BackgroundTask.run(runner, listener);
	}
	
	private void deleteUser() {
		LoginManager manager = LoginManager.sharedInstance(getActivity());
		// Signed-out users and admin accounts get an error alert and no confirmation dialog.
		if (!manager.isLoggedIn() || manager.isAdmin()) {
			String title = getString(R.string.settings_delete_account);
			String message = getString(R.string.settings_delete_account_error);
			Utils.showAlert(getActivity(), title, message);
			return;
		}

		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		ab.setTitle(R.string.settings_delete_account);
		ab.setMessage(R.string.settings_delete_account_confirm);
		ab.setPositiveButton(R.string.alert_ok, (dialog, which) -> 
		{
			showDeleteProgress();

			// The progress dialog is dismissed before the result is looked at, so it closes on
			// every outcome.
			manager.deleteUser(e -> {
				dismissDeleteProgress();

				// if the attempt failed let's check to see if we can continue
				if (e != null) {
					// When the account needs a recent login, the user is sent to the restore
					// screen with extra.reauth set to true, and no error dialog is shown.
					if (e instanceof FirebaseAuthRecentLoginRequiredException) {
						// the user needs to log in again before we can delete them
						Bundle extras = new Bundle();
						extras.putBoolean("extra.reauth", true);
						NavHelper.navigateTo(NavHelper.findNavController(getActivity(), R.id.nav_host_fragment),
								R.id.restoreFragment, extras, null);
						return;
					}
					
					showDeleteError();
					return;
				}
				
				String title = getString(R.string.settings_delete_account_done);
				String message = getString(R.string.settings_delete_account_deleted);
				Utils.showAlert(getActivity(), title, message);
				
				// After a successful deletion the screen is refreshed, so rows that depend on the
				// account are rebuilt.
				refreshPreferenceScreen();
			});
		});
		ab.setNegativeButton(R.string.alert_cancel, null);
		ab.create().show();
	}
	
	private void showDeleteError() {
		// A failure to build or show the dialog, for example after the fragment has detached, is
		// logged and not thrown.
		try {
			new androidx.appcompat.app.AlertDialog.Builder(getActivity())
					.setTitle(R.string.settings_delete_account)
					.setMessage(2132017360)
					.setCancelable(false)
					.setPositiveButton(2132017787, null)
					.setNegativeButton(2132017989, (dialog, which) -> {})
					.create()
					.show();
		} catch (Exception e) {
			Log.e(TAG, "Failed to show delete error alert: " + e.getMessage());
		}
	}
	
	private void showDeleteProgress() {
		try {
			// The dialog is stored in the field so the deletion callback can close it later.
			_deleteProgress = new ProgressDialog(getActivity());
			_deleteProgress.setIndeterminate(true);
			_deleteProgress.setTitle(getString(R.string.status_deleting));
			_deleteProgress.setMessage(getString(R.string.account_wait));
			_deleteProgress.setCancelable(false);
			_deleteProgress.show();
		} catch (Exception e) {
			Log.e(TAG, "Failed to show delete progress alert: " + e.getMessage());
		}
	}
	
	private void dismissDeleteProgress() {
		try {
			if (_deleteProgress != null) {
				_deleteProgress.dismiss();
				// Clearing the field makes a second dismiss do nothing.
				_deleteProgress = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to dismiss delete progress alert: " + e.getMessage());
		}
	}

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent intent)
    {
        // Directory-picker results started with request codes 10003 and 10004 come back here and
        // are passed on to SettingsMediaHelper.
        super.onActivityResult(requestCode, resultCode, intent);

        // handle SAF activity results
        SettingsMediaHelper.onActivityResult(getActivity(), requestCode, resultCode, intent);
    }
}
