/*
 * Manages a single static partial wake lock that keeps the CPU running for audio playback.
 * acquirePartialLock takes it with a 10-minute timeout, isLockHeld reports whether it is active,
 * and releaseLocks lets it go and clears the reference. Errors are caught and logged, not thrown.
 */
package com.zenvira.playapod.lib;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockHelper {

    public static final String TAG = "WakeLockHelper";

    private static PowerManager.WakeLock mWakeLock = null;
    private static final String AUDIO_LOCK_TAG = "Playapod:AudioMix";
    /**
     * 60 * 1000 * 10 = 600,000 ms, so the system releases the lock after ten minutes if
     * releaseLocks is not called.
     */
    private static long DEFAULT_TIMEOUT = (60 * 1000) * 10; // 10 mins

    public static void acquirePartialLock(Context context) {
        try {
            // Does nothing while the lock is held. After a release or a timeout, a new lock is
            // created and acquired.
            if (mWakeLock == null || !mWakeLock.isHeld()) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,AUDIO_LOCK_TAG);
                    mWakeLock.acquire(DEFAULT_TIMEOUT);
                    Log.d(TAG,"Acquired partial wake lock: " + mWakeLock.isHeld());
                }
            }
        } catch (Exception e) {
            Log.e(TAG,"Unable to acquire wake lock: " + e.getMessage());
            // On failure the reference is dropped so the next call starts fresh.
            mWakeLock = null;
        }
    }

    public static boolean isLockHeld() {
        try {
            return (mWakeLock != null && mWakeLock.isHeld());
        } catch (Exception e) {
            Log.e(TAG,"Failed to check if WakeLock is held: " + e.getMessage());
            return false;
        }
    }
    public static void releaseLocks() {
        try {
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
                Log.d(TAG,"Released partial wake lock: " + !mWakeLock.isHeld());
            }
        } catch (Exception e) {
            Log.e(TAG,"Unable to release wake lock: " + e.getMessage());
        } finally {
            // The reference is cleared even when release throws, so the next acquire always
            // creates a new lock.
            mWakeLock = null;
        }
    }

}
