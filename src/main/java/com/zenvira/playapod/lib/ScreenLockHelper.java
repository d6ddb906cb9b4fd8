/*
 * Tracks whether the user is present, the screen is on and a daydream is running, using system
 * broadcasts plus the onStart and onUserLeaveHint calls from the app. A single shared instance
 * holds these flags, so the broadcasts and the lifecycle calls must reach that same object. The
 * flags start out as present, screen on and not dreaming, and change only when this instance
 * receives the matching broadcasts.
 */
package com.zenvira.playapod.lib;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class ScreenLockHelper extends BroadcastReceiver {

    public static final String TAG = "ScreenLockHelper";

    private static ScreenLockHelper mHelper = null;

    private boolean userPresent = true;
    private boolean isScreenOn = true;
    private boolean isDaydream = false;

    /**
     * Synchronized so concurrent first calls still create exactly one instance.
     */
    public static synchronized ScreenLockHelper sharedInstance() {
        if (mHelper == null) {
            mHelper = new ScreenLockHelper();
        }
        return mHelper;
    }

    public boolean isDayDreaming() {
        return this.isDaydream;
    }

    /**
     * Returns true if either the keyguard restricts input or the device is locked. A null context
     * or a missing KeyguardManager gives false.
     */
    public boolean isScreenLocked(Context context) {
        if (context == null) {
            return false;
        }
        KeyguardManager manager = (KeyguardManager)(context.getSystemService(Context.KEYGUARD_SERVICE));
        if (manager == null) {
            return false;
        }
        boolean locked = manager.inKeyguardRestrictedInputMode();
        isScreenOn(context);

        boolean deviceLocked = manager.isDeviceLocked();

        return locked || deviceLocked;
    }

    /**
     * Both conditions must hold: if PowerManager reports interactive but the last broadcast was
     * SCREEN_OFF, the result is false. A null context or service also gives false.
     */
    public boolean isScreenOn(Context context) {
        if (context == null) {
            return false;
        }
        PowerManager pm = (PowerManager)(context.getSystemService(Context.POWER_SERVICE));
        if (pm == null) {
            return false;
        }
        boolean screenState = pm.isInteractive();
        return screenState && this.isScreenOn;
    }

    public boolean isUserPresent() {
        return this.userPresent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions are matched without regard to case, and any other action leaves all flags
        // unchanged.
        String action = intent.getAction();
        if (action != null) {
            if (action.equalsIgnoreCase(Intent.ACTION_USER_PRESENT)) {
                Log.d(TAG, "User is present");
                // Presence is set only here and in onStart, and cleared only by onUserLeaveHint;
                // turning the screen off does not clear it.
                this.userPresent = true;
            } else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
                Log.d(TAG,"Screen was shut off.");
                this.isScreenOn = false;
            } else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
                Log.d(TAG,"Screen was turned on.");
                this.isScreenOn = true;
            } else if (action.equalsIgnoreCase(Intent.ACTION_DREAMING_STARTED)) {
                Log.d(TAG,"Daydream started.");
                this.isDaydream = true;
            } else if (action.equalsIgnoreCase(Intent.ACTION_DREAMING_STOPPED)) {
                Log.d(TAG,"Daydream stopped.");
                this.isDaydream = false;
            }
        }
    }

    public void onStart(Context context) {
        Log.d(TAG,"onStart (user present)");
        this.userPresent = true;
    }

    public void onUserLeaveHint(Context context) {
        Log.d(TAG, "onUserLeaveHint");
        this.userPresent = false;
    }

}
