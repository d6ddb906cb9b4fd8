/*
 * Wraps Firebase Remote Config in one process-wide instance that serves typed values, each falling
 * back to a caller-supplied default. Calls must come in order: sharedInstance, then init to attach
 * the Firebase instance and the bundled XML defaults, then openRemoteConfig to fetch and activate.
 * Getters read the shared flags _isInitialized and _isFetchedValuesActive, so every getter returns
 * its default until an activation has succeeded. getRatingValues builds on stringForKey to gather
 * the rating-dialog texts, with app string resources as fallbacks.
 */
package com.zenvira.playapod.lib.firebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;

public class RemoteConfigHelper {
  public static final String TAG = "RemoteConfigHelper";
  /**
   * Created lazily by sharedInstance; the Context passed on later calls is ignored.
   */
  private static RemoteConfigHelper gConfigHelper;
  private final Context _appContext;
  private FirebaseRemoteConfig _remoteConfig;
  boolean _debug = false;
  private boolean _isFetchedValuesActive = false;
  private boolean _isInitialized = false;
  private RemoteConfigHelper(Context context) {
    if (context == null) {
      throw new IllegalArgumentException("RemoteConfigHelper cannot be created with null Context.");
    }
    // The application context is kept so the singleton does not hold an Activity alive.
    _appContext = context.getApplicationContext();
  }
  /**
   * Synchronized so two threads calling at the same time cannot create two instances.
   */
  public static synchronized RemoteConfigHelper sharedInstance(Context context) {
    if (gConfigHelper == null) {
      gConfigHelper = new RemoteConfigHelper(context);
    }
    return gConfigHelper;
  }
  public boolean boolForKey(String key, boolean defaultValue) {
    if (containsKey(key)) { return _remoteConfig.getBoolean(key); }
    return defaultValue;
  }
  /**
   * Returns true only after a successful activation, and only for keys with a remote or in-app
   * default value. VALUE_SOURCE_STATIC is what Firebase reports for a key defined nowhere. A key
   * present only in the XML defaults therefore counts as contained.
   */
  public boolean containsKey(String key) {
    if (isRemoteConfigAvailable()) {
      FirebaseRemoteConfigValue value = _remoteConfig.getValue(key);
      return (value != null && value.getSource() != FirebaseRemoteConfig.VALUE_SOURCE_STATIC);
    }
    return false;
  }
  public double doubleForKey(String key, double defaultValue) {
    if (containsKey(key)) { return _remoteConfig.getDouble(key); }
    return defaultValue;
  }
  /**
   * Looks up res/xml/remote_config_defaults by name and returns 0 when no such resource exists.
   */
  public int getDefaultIdentifier() {
    return _appContext.getResources().getIdentifier("remote_config_defaults", "xml", _appContext.getPackageName());
  }
  /**
   * Each text comes from Remote Config or, if missing or empty, from the matching string resource.
   * Only the neutral title has its "[App Name]" placeholder replaced.
   */
  public Bundle getRatingValues() {
    Bundle result = new Bundle();
    String neutralTitle = stringForKey("rating_neutral_title", _appContext.getString(R.string.rating_neutral_title));
    if (neutralTitle.contains("[App Name]")) { neutralTitle = neutralTitle.replace("[App Name]", Utils.getAppName(_appContext)); }
    String neutralText = stringForKey("rating_neutral_msg", _appContext.getString(R.string.rating_neutral_msg));
    String neutralAction = stringForKey("rating_neutral_button", _appContext.getString(R.string.btn_later));
    String positiveTitle = stringForKey("rating_positive_title", _appContext.getString(R.string.rating_positive_title));
    String positiveText = stringForKey("rating_positive_msg", _appContext.getString(R.string.rating_positive_msg));
    String positiveAction = stringForKey("rating_positive_button", _appContext.getString(R.string.btn_rate));
    String negativeTitle = stringForKey("rating_negative_title", _appContext.getString(R.string.rating_negative_title));
    String negativeText = stringForKey("rating_negative_msg", _appContext.getString(R.string.rating_negative_msg));
    String negativeAction = stringForKey("rating_negative_button", _appContext.getString(R.string.btn_feedback));
    result.putString("neutralTitle", neutralTitle);
    result.putString("neutralText", neutralText);
    result.putString("neutralAction", neutralAction);
    result.putString("positiveTitle", positiveTitle);
    result.putString("positiveText", positiveText);
    result.putString("positiveAction", positiveAction);
    result.putString("negativeTitle", negativeTitle);
    result.putString("negativeText", negativeText);
    result.putString("negativeAction", negativeAction);
    return result;
  }
  /**
   * Repeated calls after a success do nothing. If an exception is thrown, _isInitialized stays
   * false, so a later call tries again.
   */
  public void init(boolean developerMode) {
    if (_isInitialized) { return; }
    try {
      Log.d(TAG, "Initializing RemoteConfig with developer mode: "+developerMode);
      _debug = developerMode;
      _remoteConfig = FirebaseRemoteConfig.getInstance();
      int configId = getDefaultIdentifier();
      if (configId == 0) {
        Log.w(TAG, "RemoteConfig: No default values map / xml resource id provided.");
      } else {
        // Loading the defaults is asynchronous and is not awaited, so they may not be in place
        // until it completes.
        _remoteConfig.setDefaultsAsync(configId);
      }
      _isInitialized = true;
    } catch (Exception ex) { Log.e(TAG, "Failed to initialize RemoteConfig: "+ex.getMessage()); }
  }
  /**
   * Reads the value as a long and narrows it with a cast. A remote value of 4294967297 (2^32 + 1)
   * therefore comes back as 1.
   */
  public int intForKey(String key, int defaultValue) {
    if (containsKey(key)) { return (int) longForKey(key, defaultValue); }
    return defaultValue;
  }
  public boolean isInitialized() { return (_isInitialized && _remoteConfig != null); }
  public boolean isRemoteConfigAvailable() {
    return (_isFetchedValuesActive && _isInitialized && _remoteConfig != null);
  }
  public long longForKey(String key, long defaultValue) {
    if (containsKey(key)) { return _remoteConfig.getLong(key); }
    return defaultValue;
  }
  /**
   * With developer mode on, cacheSeconds is 0 and each call reaches the server. Otherwise a fetch
   * within 3600 seconds of the last one returns the cached values. The listener gets one callback
   * per call, after the fetch and, when the fetch succeeds, after the activation.
   */
  public void openRemoteConfig(ConfigResultListener listener) {
    if (!isInitialized()) {
      Log.e(TAG, "RemoteConfig has not been initialized!");
      return;
    }
    long cacheSeconds = (_debug) ? 0 : 3600;
    _remoteConfig.fetch(cacheSeconds).addOnCompleteListener(task -> {
      if (task.isSuccessful()) {
        Log.d(TAG, "RemoteConfig fetch success! Attempting to activate values...");
        _remoteConfig.activate().addOnCompleteListener(activateTask -> {
          if (activateTask.isSuccessful()) {
            Log.d(TAG, "RemoteConfig fetched values successfully activated.");
            _isFetchedValuesActive = true;
          } else {
            Log.e(TAG, "Failed to activate fetched values!");
            _isFetchedValuesActive = false;
          }
          if (listener != null) { listener.onConfigResult(_isFetchedValuesActive); }
        });
      } else {
        Log.e(TAG, "RemoteConfig fetch Failed!");
        // A failed fetch clears the flag even after an earlier activation, so getters fall back to
        // defaults until a later fetch succeeds.
        _isFetchedValuesActive = false;
        if (listener != null) { listener.onConfigResult(false); }
      }
    });
  }
  /**
   * An empty or null remote string is treated like a missing key and yields defaultValue.
   */
  public String stringForKey(String key, String defaultValue) {
    if (containsKey(key)) {
      String result = _remoteConfig.getString(key);
      if (result == null || result.length() == 0) {
        result = defaultValue;
      }
      return result;
    }
    return defaultValue;
  }
  public interface ConfigResultListener {
    void onConfigResult(boolean activated);
  }
}
