package com.zenvira.playapod.lib.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenvira.playapod.lib.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * This class wraps the Android Shared Preferences into an interface that can be used to persist
 * the user's application setup.
 */
public class PreferenceStore implements SettingsStore {

    public static final String TAG = "PreferenceStore";
    private final SharedPreferences _sharedPrefs;

    public PreferenceStore(Context context) {

        if(context == null) {
            throw new IllegalArgumentException("Cannot create PreferenceStore with null context.");
        }

        // Shares the app's default preferences file with any other code that reads
        // PreferenceManager defaults.
        _sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static PreferenceStore defaultStore(Context context)
    {
        return new PreferenceStore(context);
    }

    public PreferenceStore(Context context, String name) {

        if(context == null) {
            throw new IllegalArgumentException("Cannot create PreferenceStore with null context.");
        }

        // Each distinct name is a separate preferences file. MODE_PRIVATE limits access to this
        // app.
        _sharedPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static PreferenceStore withName(Context context, String name)
    {
        return new PreferenceStore(context, name);
    }

    /**
     * Removes all associated preferences
     */
    public void clear()
    {
        _sharedPrefs.edit().clear().apply();
    }

    /**
     * Returns true if the underlying preferences contain the specified key
     */
    public boolean contains(String key)
    {
        boolean result = false;
        // Null or empty keys report false here; the other methods pass such keys to
        // SharedPreferences unchanged.
        if(key == null || key.length() == 0) { return result; }

        result = _sharedPrefs.contains(key);

        return result;
    }

    /**
     * Returns the underlying value of the specified key, or the passed in default / fallback
     * value if the key doesn't resolve, has no default value, or the current reference was not
     * saved as a type
     */
    public boolean getBool(String key, boolean defValue)
    {
        boolean result = defValue;

        try {
            // SharedPreferences throws ClassCastException when the key holds a value of a
            // different type. The catch turns that into the default, and the other getters do the
            // same.
            result = _sharedPrefs.getBoolean(key, defValue);
        } catch (Exception e) {
            Log.e(TAG, "Failed to lookup boolean value: " + e.getMessage());
            result = defValue;
        }

        return result;
    }

    /**
     * Returns the underlying value of the specified key, or the passed in default / fallback
     * value if the key doesn't resolve, has no default value, or the current reference was not
     * saved as a type
     */
    public float getFloat(String key, float defValue)
    {
        float result = defValue;

        try {
            result = _sharedPrefs.getFloat(key, defValue);
        } catch (Exception e) {
            Log.e(TAG, "Failed to lookup float value: " + e.getMessage());
            result = defValue;
        }

        return result;
    }

    /**
     * Returns the underlying value of the specified key, or the passed in default / fallback
     * value if the key doesn't resolve, has no default value, or the current reference was not
     * saved as a type
     */
    public int getInt(String key, int defValue)
    {
        int result = defValue;

        try {
            result = _sharedPrefs.getInt(key, defValue);
        } catch (Exception e) {
            Log.e(TAG, "Failed to lookup int value: " + e.getMessage());
            result = defValue;
        }

        return result;
    }

    /**
     * Returns the underlying value of the specified key, or the passed in default / fallback
     * value if the key doesn't resolve, has no default value, or the current reference was not
     * saved as a type
     */
    public long getLong(String key, long defValue)
    {
        long result = defValue;

        try {
            result = _sharedPrefs.getLong(key, defValue);
        } catch (Exception e) {
            Log.e(TAG, "Failed to lookup long value: " + e.getMessage());
            result = defValue;
        }

        return result;
    }

    /**
     * Returns the underlying value of the specified key, or the passed in default / fallback
     * value if the key doesn't resolve, has no default value, or the current reference was not
     * saved as a type
     */
    public String getString(String key, String defValue)
    {
        String result = defValue;

        try {
            result = _sharedPrefs.getString(key, defValue);
        } catch (Exception e) {
            Log.e(TAG, "Failed to lookup string value: " + e.getMessage());
            result = defValue;
        }

        return result;
    }

    public Set<String> getStringSet(String key, Set<String> defValue) {

        Set<String> result = defValue;

        try {
            // On a type mismatch the default is kept. The returned set belongs to
            // SharedPreferences and must not be changed; the set helpers below copy it before
            // editing.
            result = _sharedPrefs.getStringSet(key, defValue);
        } catch (Exception e) {
            Log.e(TAG, "Failed to read string set for key: " + key + ":" + e.getMessage());
        }

        return result;
    }

    /**
     * Stores the specified boolean value as the new preference for
     * the specified key
     */
    public void putBool(String key, boolean value)
    {
        // apply() updates the in-memory values at once and writes to disk in the background. No
        // success or failure is reported to the caller.
        _sharedPrefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Stores the specified float value as the new preference for
     * the specified key
     */
    public void putFloat(String key, float value)
    {
        _sharedPrefs.edit().putFloat(key, value).apply();
    }

    public void putInStringSet(String key, String value) {

        Set<String> set = getStringSet(key, null);

        // Set may not have been previously set
        if(set == null) {
            set = new HashSet<String>();
        } else {
            // Copy, since the stored set must not be modified in place
            set = new HashSet<String>(set);
        }

        // Add the value, if not present
        if(!set.contains(value)) {
            set.add(value);
        }

        // A new set instance is always written, even when the value was already present.
        putStringSet(key, set);
    }

    /**
     * Stores the specified integer value as the new preference for
     * the specified key
     */
    public void putInt(String key, int value)
    {
        _sharedPrefs.edit().putInt(key, value).apply();
    }

    /**
     * Stores the specified long value as the new preference for
     * the specified key
     */
    public void putLong(String key, long value)
    {
        _sharedPrefs.edit().putLong(key, value).apply();
    }

    /**
     * Stores the specified string value as the new preference for
     * the specified key
     */
    public void putString(String key, String value)
    {
        _sharedPrefs.edit().putString(key, value).apply();
    }

    public void putStringSet(String key, Set<String> value) {
        _sharedPrefs.edit().putStringSet(key, value).apply();
    }

    /**
     * Removes the specified key from storage
     */
    public void remove(String key)
    {
        _sharedPrefs.edit().remove(key).apply();
    }

    public void removeFromStringSet(String key, String value) {

        Set<String> set = getStringSet(key, null);

        // Set may not have been previously set
        if(set == null) {
            set = new HashSet<String>();
        } else {
            // Copy, since the stored set must not be modified in place
            set = new HashSet<String>(set);
        }

        // Remove the value, if present
        if(set.contains(value)) {
            set.remove(value);
        }

        // Writes even when the value was absent, so a key that did not exist is stored as an empty
        // set and contains(key) then returns true.
        putStringSet(key, set);
    }

    public boolean stringSetContains(String key, String value) {

        boolean result = false;
        // A missing key and a value of another type both give false.
        Set<String> set = getStringSet(key, null);

        // Set may not have been previously set
        if(set == null) {
            return result;
        }

        return set.contains(value);
    }
}
