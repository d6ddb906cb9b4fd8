package com.zenvira.playapod;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.settings.PreferenceStore;

/**
 * Schedules the automatic refresh of all shows as job 1 of WorkerService, due one auto refresh
 * interval after the last refresh.
 */
public class AutoRefreshReceiver {

    private static final String TAG = "AutoRefreshReceiver";

    /** WorkerService treats job id 1 as the refresh job; 2 to 100 are downloads. */
    private static final int REFRESH_JOB_ID = 1;

    /**
     * Replaces any pending refresh job. The delay is the auto refresh interval less the time since
     * "last_refresh" (written by WorkerService when a refresh starts), so a refresh that never ran
     * or is overdue is due at once.
     */
    public static void scheduleRefresh(Context context) {
        if (context == null) return;

        final long intervalMillis = PodcastManager.getInstance(context).getAutoRefreshSeconds() * 1000L;
        final long lastRefresh = PreferenceStore.defaultStore(context).getLong("last_refresh", 0);
        long delayMillis = intervalMillis - (System.currentTimeMillis() - lastRefresh);
        if (delayMillis < 0) {
            delayMillis = 0;
        }

        final ComponentName serviceName = new ComponentName(context, WorkerService.class);
        final JobInfo.Builder builder = new JobInfo.Builder(REFRESH_JOB_ID, serviceName);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setMinimumLatency(delayMillis);

        final JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            Log.e(TAG, "Failed to schedule refresh: no job scheduler.");
            return;
        }
        try {
            if (scheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS) {
                Log.i(TAG, "Refresh scheduled in " + (delayMillis / 1000) + " seconds.");
            } else {
                Log.e(TAG, "Failed to schedule refresh job.");
            }
        } catch (Exception x) {
            Log.e(TAG, "Failed to schedule refresh: " + x.getMessage());
        }
    }

    /**
     * Starts auto refresh again after a settings change; the same as scheduleRefresh.
     */
    public static void scheduleAlarm(Context context) {
        scheduleRefresh(context);
    }

    /**
     * Cancels the pending refresh job, if any.
     */
    public static void cancelAlarm(Context context) {
        if (context == null) return;
        final JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.cancel(REFRESH_JOB_ID);
        }
    }
}
