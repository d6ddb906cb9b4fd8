/*
 * Measures wall-clock time between start and stop in milliseconds and logs it at debug level under
 * the last given name. State is per instance, so start must come before stop; before stop,
 * getElapsedTime returns a negative value, because mStopTime is still 0.
 */
package com.zenvira.playapod.lib;

import java.util.Locale;

public class Profiler {

    public static final String TAG = "Profiler";

    private long mStartTime = 0;
    private long mStopTime = 0;

    private String mName = TAG;

    public long getElapsedTime() {
        return mStopTime - mStartTime;
    }

    public void print() {
        Log.d(TAG, String.format(Locale.US, "%s finished with elapsed time of %dms", mName, this.getElapsedTime()));
    }

    public void reset() {
        mStartTime = 0;
        mStopTime = 0;
    }

    /**
     * A null or empty name keeps the previous name, which is TAG by default.
     */
    public void start(String name) {
        if (name != null && !name.isEmpty()) {
            mName = name;
        }
        reset();
        mStartTime = System.currentTimeMillis();
    }

    public void stop() {
        mStopTime = System.currentTimeMillis();
        print();
    }

}
