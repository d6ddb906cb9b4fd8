package com.zenvira.playapod.lib.settings;

/**
 * Marks a store of user settings. PreferenceStore implements it; no member is shared through it.
 */
public interface SettingsStore {
}
