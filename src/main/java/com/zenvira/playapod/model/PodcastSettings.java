/*
 * Keeps the app's podcast settings in a JSON-backed store named settings.json, shared through one
 * lazily created instance, and turns stored values into usable playback numbers by clamping them
 * or reading older formats. upgrade runs a major pass that rewrites old values from a mapping in a
 * raw resource, then a minor pass that converts older value formats, and for one release it also
 * clears bad group playback rates. Global keys and per-group keys are handled the same way, with a
 * null or empty group meaning global.
 */
package com.zenvira.playapod.model;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.settings.PreferenceStore;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PodcastSettings extends JsonSettings {

	public static final String TAG = "PodcastSettings";

	/**
	 * Set once by sharedInstance and kept for the life of the process.
	 */
	private static PodcastSettings gPodcastSettings;

	private PodcastSettings(Context context) {
		super(context, "settings.json");
	}

	/**
	 * Returns seconds. Stored values below 10 are read as hours and larger values as minutes, so 2
	 * gives 7200 and 30 gives 1800.
	 */
	public int getCompatSleepTimerAmount() {
		// Compensate for setting method changing
		int sleepTimerMinutes = getInt("sleep_timer");
		if (sleepTimerMinutes < 10) {
			return sleepTimerMinutes * 60 * 60;
		}
		return sleepTimerMinutes * 60;
	}

	/**
	 * Clamps the stored value to 0..5000, so -1 gives 0 and 8000 gives 5000.
	 */
	public int getPauseRewindAmount() {
		int value = getInt("", "pause_rewind");
		if (value < 0) {
			return 0;
		}
		if (value > 5000) {
			return 5000;
		}
		return value;
	}

	/**
	 * The group value is stored as a whole-number percent, so 175 gives 1.75f. The result is
	 * clamped to 0.5..2.0, so 40 gives 0.5f, and if the read throws, the normal rate 1.0f is used.
	 */
	public float getPlaybackRate(String group) {
		int compat = 100;
		try {
			compat = getInt(group, "playback_rate");
		}
		catch (Exception ex) {
			Log.e(TAG, "Failed to read playback rate setting: " + ex.getMessage());
			return 1.0f;
		}
		float pitch = ((float)compat / 100.0f);
		if (pitch < 0.5f) {
			pitch = 0.5f;
		}
		else if (pitch > 2.0f) {
			pitch = 2.0f;
		}
		return pitch;
	}

	/**
	 * Both passes always run, major first, because each checks its own version threshold. The
	 * result is true if either pass ran; fixRateUpgrade is not counted in it.
	 */
	public boolean upgrade(int lastVersion, int thisVersion) {
		boolean majorUpgrade = upgradeMajor(lastVersion, thisVersion);
		boolean minorUpgrade = upgradeMinor(lastVersion, thisVersion);
		boolean upgraded = majorUpgrade || minorUpgrade;

		// Fix playback rates left wrong by the v2.2 settings upgrade
		if (thisVersion == 223) {
			fixRateUpgrade();
		}

		return upgraded;
	}

	/**
	 * Runs only when the version crosses 200. It returns false if the upgrade resource can't be
	 * read or holds no usable entries, but by that point auto_rss may already have been moved.
	 */
	private boolean upgradeMajor(int lastVersion, int thisVersion) {
		if (lastVersion < 200 && thisVersion >= 200) {
			Log.d(TAG, "Major Upgrade -- Beginning upgrade from: " + lastVersion + " to: " + thisVersion);
		}
		else {
			Log.d(TAG, "Major Upgrade -- No settings upgrade needed.");
			return false;
		}

		// Move auto_rss to app settings
		if (contains("auto_rss")) {
			Log.d(TAG, "Major Upgrade -- auto_rss found in PodcastSettings and will be moved to AppSettings.");
			PreferenceStore settings = AppSettings.sharedInstance(_context);
			List<String> entries = getGroupEntryKeys("auto_rss");
			// Each URL is added to the AppSettings string set before it is removed here, so an
			// entry is never dropped before it has been copied.
			for (int i = 0; i < entries.size(); i++) {
				String url = entries.get(i);
				Log.d(TAG, "Major Upgrade -- Moving auto rss " + url + " from PodcastSettings to AppSettings.");
				settings.putInStringSet("auto_rss", url);
				remove("auto_rss", url);
			}
			Log.d(TAG, "Major Upgrade -- Removing auto_rss from PodcastSettings.");
			remove("auto_rss");
		}

		// Values are read from an upgrade map in a raw resource.
		InputStream stream = _context.getResources().openRawResource(R.raw.settings_upgrade);
		JsonObject root = JsonHelper.fromStream(stream);
		Utils.tryCloseHandle(stream);

		if (root == null) {
			Log.e(TAG, "Major Upgrade -- Failed to upgrade settings: Could not read upgrade defines.");
			return false;
		}

		// The resource is expected to hold a settings array of objects, each with a key and a map
		// from old values to new values.
		JsonArray arrSettings = JsonHelper.getJsonArrayForKey(root, "settings");
		if (arrSettings == null || arrSettings.size() == 0) {
			Log.e(TAG, "Major Upgrade -- Failed to upgrade settings: No settings found in upgrade defines.");
			return false;
		}

		// Load changes to update into a map for quicker lookup
		Map<String, JsonObject> upgradeMap = new HashMap<String, JsonObject>();

		for (int i = 0; i < arrSettings.size(); i++) {
			JsonElement element = arrSettings.get(i);
			if (!element.isJsonObject()) {
				Log.w(TAG, "Major Upgrade -- Ignoring unexpected element in upgrade list.");
				continue;
			}
			JsonObject object = element.getAsJsonObject();
			String key = JsonHelper.getStringForKey(object, "key");
			if (key == null || key.length() == 0) {
				Log.w(TAG, "Major Upgrade -- Ignoring element with no key defined.");
				continue;
			}
			JsonObject values = JsonHelper.getJsonObjectForKey(object, "map");
			if (values == null || values.size() == 0) {
				Log.w(TAG, "Major Upgrade -- Ignoring element with key " + key + " that has no values defined.");
				continue;
			}
			// If a key appears twice in the resource, the later entry replaces the earlier one.
			upgradeMap.put(key, values);
		}

		if (upgradeMap.size() == 0) {
			Log.w(TAG, "Major Upgrade -- No upgraded settings found in defines.");
			return false;
		}

		Log.d(TAG, "Major Upgrade -- Loaded upgrade map with " + upgradeMap.size() + " item(s).");

		// Make list of all settings keys
		List<String> entryKeys = getEntryKeys();

		// Process the upgrades and update settings
		int upgradeCount = 0;
		// A top-level entry that is a JSON object is a group whose children are checked one by
		// one; any other entry is a global key and is passed on with a null group.
		for (int i = 0; i < entryKeys.size(); i++) {
			String key = entryKeys.get(i);
			JsonElement element = getElement(key);
			if (element.isJsonObject()) {
				// This is a group, loop thru everything in the group and check for upgrades
				List<String> childKeys = getGroupEntryKeys(key);
				for (int j = 0; j < childKeys.size(); j++) {
					String groupKey = childKeys.get(j);
					if (upgradeSetting(key, groupKey, upgradeMap)) {
						upgradeCount++;
					}
				}
			}
			else {
				// Global key
				if (upgradeSetting(null, key, upgradeMap)) {
					upgradeCount++;
				}
			}
		}

		Log.d(TAG, "Major Upgrade -- Completed with " + upgradeCount + " upgrade(s).");

		// Returns true once the map has loaded, even if no setting matched it.
		return true;
	}

	/**
	 * The current value, as a string, is looked up as a key in that setting's map. For example, a
	 * map {"old":"new"} with a current value of "old" stores "new". A value that isn't in the map
	 * is left as it is.
	 */
	private boolean upgradeSetting(String group, String key, Map<String, JsonObject> upgradeMap) {
		if (!upgradeMap.containsKey(key)) {
			// Setting for this key is not in the map so the setting hasn't changed
			Log.d(TAG, "Upgrade -- Skipping setting not found in upgrade map: " + key + " (group: " + group + ")");
			return false;
		}

		JsonObject map = upgradeMap.get(key);
		if (map == null || map.size() == 0) {
			Log.w(TAG, "Upgrade -- Failed to read values map for key: " + key);
			return false;
		}

		// Retrieve the current value and check if the value is changed in the map of new values
		String currentValue = JsonHelper.getAsSafeString(getPrimitive(group, key));
		JsonPrimitive value = JsonHelper.getJsonPrimitiveForKey(map, currentValue);

		// Value being upgraded was not found in the map so don't need to upgrade
		if (value == null) {
			Log.d(TAG, "Upgrade -- No upgraded value found for key: " + key + " value: " + currentValue);
			return false;
		}

		// Set the new value
		if (group != null && group.length() > 0) {
			Log.d(TAG, "Upgrade -- Upgrading setting with group: " + group + " key: " + key + " from: " + currentValue + " to: " + value);
			putPrimitive(group, key, value);
		}
		else {
			Log.d(TAG, "Upgrade -- Upgrading global setting with key: " + key + " from: " + currentValue + " to: " + value);
			putPrimitive(key, value);
		}

		return true;
	}

	/**
	 * Runs only when the version crosses 220, after upgradeMajor has already rewritten values.
	 */
	private boolean upgradeMinor(int lastVersion, int thisVersion) {
		if (lastVersion < 220 && thisVersion >= 220) {
			Log.d(TAG, "Minor Upgrade -- Beginning upgrade from: " + lastVersion + " to: " + thisVersion);
		}
		else {
			Log.d(TAG, "Minor Upgrade -- No settings upgrade needed.");
			return false;
		}

		int upgradeCount = 0;

		// Check same setting names that were not changed but need to be updated from old style.
		if (contains("auto_delete")) {
			String value = getString("auto_delete");
			// Only the exact string "Listened" becomes true; any other value, including null,
			// becomes false.
			boolean newValue = "Listened".equals(value);
			putBool("auto_delete_listened", newValue);
			remove("auto_delete");
			upgradeCount++;

			Log.d(TAG, "Minor Upgrade -- Upgrading auto_delete from value: " + value + " to value: " + newValue);
		}

		if (contains("playback_rate")) {
			String value = getString("playback_rate");
			// Only the older string style, such as "1.5x", is converted, here to 150; values
			// without an x are left alone.
			if (value.contains("x")) {
				float compat = parsePlaybackRateCompat(value);
				if (compat >= 1.0 && compat <= 2.0) {
					int newValue = (int)(compat * 100.0f);
					putInt("playback_rate", newValue);
					upgradeCount++;

					Log.d(TAG, "Minor Upgrade -- Upgrading playback_rate from value: " + value + " to value: " + newValue);
				}
			}
		}

		if (contains("sleep_timer")) {
			// The value is rewritten in minutes, so an old 2 (hours) becomes 7200 seconds and then
			// 120, and an old 30 stays 30.
			int amount = getCompatSleepTimerAmount();
			int newValue = amount / 60;
			putInt("sleep_timer", newValue);
			upgradeCount++;

			Log.d(TAG, "Minor Upgrade -- Upgrading sleep_timer from value: " + amount + " to value: " + newValue);
		}

		// Per group, we need to move auto_delete to a bool
		List<String> groups = getGroupKeys();

		// Each group gets the same auto_delete and playback_rate conversions as the global keys.
		for(int i = 0 ; i < groups.size() ; i++) {
			String group = groups.get(i);

			if (contains(group, "auto_delete")) {
				String value = getString(group, "auto_delete");
				boolean newValue = "Listened".equals(value);
				putBool(group, "auto_delete_listened", newValue);
				remove(group, "auto_delete");
				upgradeCount++;

				Log.d(TAG, "Minor Upgrade -- Upgrading auto_delete in group: " + group + " from value: " + value + " to value: " + newValue);
			}

			// Check group setting playback_rate
			if (contains(group, "playback_rate")) {
				String value = getString(group, "playback_rate");
				if (value.contains("x")) {
					float compat = parsePlaybackRateCompat(value);
					if (compat >= 1.0 && compat <= 2.0) {
						int newValue = (int)(compat * 100.0f);
						putInt(group, "playback_rate", newValue);
						upgradeCount++;

						Log.d(TAG, "Minor Upgrade -- Upgrading playback_rate in group: " + group + " from value: " + value + " to value: " + newValue);
					}
				}
			}
		}

		Log.d(TAG, "Minor Upgrade -- Completed with " + upgradeCount + " upgrade(s).");

		return true;
	}

	private void fixRateUpgrade() {
		// Resets group playback rates left wrong by the v2.2 settings upgrade
		List<String> groups = getGroupKeys();

		// If all groups have 2.0 playback rate, we reset all of them
		int rateCount = 0;

		for (int i = 0 ; i < groups.size() ; i++) {
			String group = groups.get(i);
			// 200 is the stored percent form of a 2.0 rate.
			int value = getInt(group, "playback_rate");
			if (value == 200) {
				rateCount++;
			}
		}

		// Only if every group holds 200 is the group key removed. With no groups, both counts are
		// zero and the loop does nothing.
		if (rateCount == groups.size()) {
			Log.d(TAG, "Upgrade Fix -- Resetting playback_rate in groups from incorrect v2.2 setting upgrade.");
			for (int i = 0 ; i < groups.size() ; i++) {
				String group = groups.get(i);
				remove(group, "playback_rate");
			}
		}
	}

	// Parses the old style of rate indicator, ie. "1.75x" to 1.75, clamped to 1.0-2.0
	public static float parsePlaybackRateCompat(String value) {
		// A null or empty value gives the normal rate 1.0f. Otherwise "0.8x" gives 1.0f and "3x"
		// gives 2.0f. Text that is not a number after the x is removed makes Float.parseFloat
		// throw.
		if (value == null || value.length() == 0) {
			return 1.0f;
		}
		float pitch = Float.parseFloat(value.replace("x", ""));
		if (pitch < 1.0f) {
			pitch = 1.0f;
		}
		else if (pitch > 2.0f) {
			pitch = 2.0f;
		}
		return pitch;
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance. The context from the
	 * first call is the one kept, and contexts passed later are ignored.
	 */
	public synchronized static PodcastSettings sharedInstance(Context context) {
		if (gPodcastSettings == null) {
			gPodcastSettings = new PodcastSettings(context);
		}
		return gPodcastSettings;
	}

}
