/*
 * Runs the app's start-up in onCreate and keeps the running instance in a static field that the
 * static accessors return. onCreate sets that field first. It then brings up logging, crash
 * logging, Firebase, the image and web caches and the notification channels. After those come the
 * settings defaults, the podcast manager, the media session, login and remote config. upgrade then
 * compares the stored version code with the installed one. When the installed one is higher, it
 * runs the settings and legacy data upgrade on a worker thread while _upgrading reads true. Last,
 * the auto refresh job is scheduled.
 */
package com.zenvira.playapod;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.zenvira.playapod.lib.CoreApp;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.LogExceptionHandler;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.firebase.LoginManager;
import com.zenvira.playapod.lib.firebase.RemoteConfigHelper;
import com.zenvira.playapod.lib.media.SimpleAudioSession;
import com.zenvira.playapod.lib.webclient.CacheManager;
import com.zenvira.playapod.model.AppSettings;
import com.zenvira.playapod.model.PodcastSettings;
import com.zenvira.playapod.utils.ImageUtils;
import com.zenvira.playapod.utils.NotificationUtils;

/**
 * The application: holds the one instance that the app's static accessors hand out and runs the
 * start-up of the managers, settings and services.
 */
public class PodcastApp extends CoreApp {

    public static final String TAG = "PodcastApp";
    private static final String KEY_LAST_VERSION = "last_version";

    /**
     * Set as the first step of onCreate. getAppContext and getContext dereference it, so they can
     * only be used once the application object has been created.
     */
    private static PodcastApp _instance;
    /**
     * True from the APP_UPGRADE_STARTED broadcast until the runnable posted to the main thread
     * clears it, just before APP_UPGRADE_COMPLETE is sent.
     */
    private boolean _upgrading = false;

    public static Context getAppContext() {
        return _instance.getApplicationContext();
    }

    public static Context getContext() {
        return getAppContext();
    }

    public static PodcastApp getInstance() {
        return _instance;
    }

    public static PodcastApp sharedInstance() {
        return _instance;
    }

    /**
     * Reads the remote config key "kill_switch" with false passed in as the fallback.
     */
    public boolean isKillSwitchEnabled() {
        return RemoteConfigHelper.sharedInstance(this).boolForKey("kill_switch", false);
    }

    public boolean isUpgrading() {
        return _upgrading;
    }

    /**
     * Stops playback, fetches and transfers before the app closes for the kill switch.
     */
    public void shutdown() {
        PodcastManager.getInstance(this).shutdown();
    }

    @Override
    public void onCreate() {
        // Assigned before every other start-up step, so code those steps reach through getInstance
        // or getAppContext finds this instance.
        _instance = this;
        super.onCreate();

        Log.init(this, true);
        Thread.setDefaultUncaughtExceptionHandler(new LogExceptionHandler());
        FirebaseApp.initializeApp(this);
        ImageUtils.init(this, false);
        CacheManager.init(this);
        NotificationUtils.createPushChannel(this);
        NotificationUtils.createMediaChannel(this);
        NotificationUtils.createAppChannel(this);

        // Settings defaults are registered before the manager is created and initialised.
        PodcastSettings settings = PodcastSettings.sharedInstance(this);
        settings.registerDefaults(this);
        PodcastManager manager = PodcastManager.getInstance(this);
        manager.init();
        // Media buttons, notification actions and the media session are handled from start-up on.
        SimpleAudioSession.sharedInstance(this).setIgnoreRemoteEvents(false);

        LoginManager login = LoginManager.sharedInstance(this);
        login.init();
        login.silentLogin();

        RemoteConfigHelper config = RemoteConfigHelper.sharedInstance(this);
        config.init(false);
        // When the remote config call reports back, a local ACTION_APP_CONFIG_REFRESHED broadcast
        // goes out. The activated flag is not checked.
        config.openRemoteConfig(activated -> Utils.notifyApp(this, ACTION_APP_CONFIG_REFRESHED, null));

        // The refresh job is scheduled right after the upgrade thread starts and does not wait for
        // it.
        upgrade(settings, manager);
        AutoRefreshReceiver.scheduleAlarm(this);
    }

    /**
     * Settings and legacy data written by an older version are upgraded off the main thread,
     * between the APP_UPGRADE_STARTED and APP_UPGRADE_COMPLETE broadcasts.
     */
    private void upgrade(final PodcastSettings settings, final PodcastManager manager) {
        final AppSettings appSettings = AppSettings.sharedInstance(this);
        final int lastVersion = appSettings.getInt(KEY_LAST_VERSION, 0);
        final int thisVersion = (int) Utils.getAppVersionCode(this);
        // The installed version code is stored before the check, so only this launch starts the
        // upgrade for a given jump. A first run (stored 0) or a same or lower version returns
        // early. Example: stored 120 and installed 125 runs settings.upgrade(120, 125).
        appSettings.putInt(KEY_LAST_VERSION, thisVersion);
        if (lastVersion == 0 || lastVersion >= thisVersion) {
            return;
        }
        _upgrading = true;
        Utils.notifyApp(this, ACTION_APP_UPGRADE_STARTED, null);
        // The settings upgrade and then the legacy data upgrade run in that order on one
        // background thread.
        new Thread(() -> {
            settings.upgrade(lastVersion, thisVersion);
            manager.upgradeLegacyData();
            // The flag is cleared and completion is broadcast from the main thread, the same
            // thread that sent the start broadcast.
            new Handler(Looper.getMainLooper()).post(() -> {
                _upgrading = false;
                Utils.notifyApp(this, ACTION_APP_UPGRADE_COMPLETE, null);
            });
        }).start();
    }
}
