/*
 * Tracks whether the app as a whole has launched or is in the foreground or background, and
 * broadcasts each change through LocalBroadcastManager to listeners such as CoreActivity. Activity
 * lifecycle callbacks keep a count of started activities and track the top one. The first
 * non-splash activity started after process creation sends the launch action, and later starts
 * send foreground only after a move to background. Background is entered when the last activity
 * stops or when memory is trimmed at UI-hidden level or above, but only while ScreenLockHelper
 * reports the screen on, unlocked and not dreaming.
 */
package com.zenvira.playapod.lib;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.playapod.SplashActivity;

public abstract class CoreApp extends Application {

    public static final String ACTION_APP_LAUNCHED = "com.zenvira.playapod.APP_LAUNCHED";
    public static final String ACTION_APP_BACKGROUND = "com.zenvira.playapod.APP_BACKGROUND";
    public static final String ACTION_APP_FOREGROUND = "com.zenvira.playapod.APP_FOREGROUND";

    public static final String ACTION_APP_UPGRADE_STARTED = "com.zenvira.playapod.APP_UPGRADE_STARTED";
    public static final String ACTION_APP_UPGRADE_COMPLETE = "com.zenvira.playapod.APP_UPGRADE_COMPLETE";
    public static final String ACTION_APP_CONFIG_REFRESHED = "com.zenvira.playapod.APP_CONFIG_REFRESHED";

    public static final String TAG = "CoreApp";

    /**
     * Guards both transitions, so each background or foreground broadcast is sent once per change.
     */
    private boolean mInBackground = false;
    private boolean mNewLaunch = false;
    private int mActivityCount = 0;
    private Activity mTopActivity = null;

    private boolean checkAppBackground() {
        if(!mInBackground) {
            ScreenLockHelper lockHelper = ScreenLockHelper.sharedInstance();
            final boolean screenOn = lockHelper.isScreenOn(this);
            final boolean locked = lockHelper.isScreenLocked(this);
            final boolean dreaming = lockHelper.isDayDreaming();
            // A stop that happens while the helper reports the screen off, locked or dreaming is
            // not treated as background. Because mInBackground then stays false, returning
            // afterwards sends no foreground event either.
            if(screenOn && !locked && !dreaming) {
                mInBackground = true;
                onAppEnteredBackground();
                return true;
            }
        }
        return false;
    }

    private boolean checkAppForeground() {
        if(mInBackground) {
            mInBackground = false;
            onAppEnteredForeground();
            return true;
        }
        return false;
    }

    private void clearTopIfEqual(Activity activity) {
        // Cleared only when the stopping activity is still the top one. When one activity starts
        // another, the new one starts before the old one stops, so the new top survives.
        if(mTopActivity != null && mTopActivity.equals(activity)) {
            mTopActivity = null;
        }
    }

    private void notifyApp(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcast(intent);
    }

    private void setTopActivity(Activity activity) {
        mTopActivity = activity;
    }

    /**
     * Label used only for the trim-memory log line.
     */
    private String stringForMemoryLevel(int level) {
        switch(level) {
            case TRIM_MEMORY_BACKGROUND: {
            return "BACKGROUND";
            }
            case TRIM_MEMORY_COMPLETE: {
                return "COMPLETE";
            }
            case TRIM_MEMORY_MODERATE: {
                return "MODERATE";
            }
            case TRIM_MEMORY_RUNNING_CRITICAL: {
                return "RUNNING CRITICAL";
            }
            case TRIM_MEMORY_RUNNING_LOW: {
                return "RUNNING LOW";
            }
            case TRIM_MEMORY_RUNNING_MODERATE: {
                return "RUNNING MODERATE";
            }
            case TRIM_MEMORY_UI_HIDDEN: {
                return "UI HIDDEN";
            }
            default:
                return "UNKNOWN";
        }
    }

    public Activity getTopActivity() {
        return mTopActivity;
    }

    /**
     * Synchronized and protected so subclasses can extend each transition; the intent reaches
     * receivers registered with this app's LocalBroadcastManager.
     */
    protected synchronized void onAppEnteredBackground() {
        Log.d(TAG, "App Entered Background.");
        notifyApp(ACTION_APP_BACKGROUND);
    }

    protected synchronized void onAppEnteredForeground() {
        Log.d(TAG, "App Entered Foreground.");
        notifyApp(ACTION_APP_FOREGROUND);
    }

    protected synchronized void onAppLaunched() {
        Log.d(TAG, "App Launched.");
        notifyApp(ACTION_APP_LAUNCHED);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Track app launch.
        mNewLaunch = true;

        // Register system changes.
        ScreenLockHelper lockHelper = ScreenLockHelper.sharedInstance();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_DREAMING_STARTED);
        filter.addAction(Intent.ACTION_DREAMING_STOPPED);
        // Registers the helper for screen and daydream changes so that its state is current when
        // checkAppBackground queries it.
        this.registerReceiver(lockHelper, filter);

        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityStarted(Activity activity) {
                setTopActivity(activity);

                mActivityCount++;
                // Splash starts are counted but never trigger launch or foreground, so the launch
                // event waits for the first other activity.
                if(!(activity instanceof SplashActivity)) {
                    if(mNewLaunch) {
                        mNewLaunch = false;
                        onAppLaunched();
                    } else {
                        checkAppForeground();
                    }
                }

                Log.d(TAG, "Activity Started: Activity count is " + mActivityCount);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                clearTopIfEqual(activity);

                mActivityCount--;
                // Clamped so that an unmatched stop cannot drive the count below zero.
                if(mActivityCount < 0) {
                    mActivityCount = 0;
                }

                Log.d(TAG, "Stopped: Activity count is " + mActivityCount);
                // A stop during a configuration change such as rotation is skipped, because the
                // activity is recreated at once. For example, pressing Home takes the count from 1
                // to 0 and sends the background action.
                if(mActivityCount == 0 && !activity.isChangingConfigurations()) {
                    checkAppBackground();
                }
            }
        });

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(TAG, "App has low memory.");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d(TAG, "App terminating.");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.d(TAG, "onTrimMemory called with level: " + stringForMemoryLevel(level));
        // UI_HIDDEN and the higher levels mean no UI is visible; the lower RUNNING levels are
        // ignored.
        if(level >= TRIM_MEMORY_UI_HIDDEN) {
            checkAppBackground();
        }
    }

}
