/*
 * Runs the app's background work as Android scheduled jobs: job id 1 is a show refresh, and ids 2
 * through 100 are single episode downloads. When a job starts, it is stored in an in-memory map
 * under "refresh" or "showUid.episodeUid", shown in a foreground notification, and handed to the
 * podcast manager or the download helper. Completion arrives through listener callbacks. A podcast
 * update ends the refresh job once the manager has no pending tasks, and a finished or failed
 * transfer ends its matching download job. Static helpers hand out rotating download ids that the
 * scheduler does not already have pending.
 */
package com.zenvira.playapod;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

import androidx.core.app.NotificationCompat;

import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.PendingIntentCompat;
import com.zenvira.playapod.lib.firebase.LoginManager;
import com.zenvira.playapod.lib.settings.PreferenceStore;
import com.zenvira.playapod.lib.webclient.TransfersManager;
import com.zenvira.playapod.model.PodcastEpisode;
import com.zenvira.playapod.model.PodcastFlags;
import com.zenvira.playapod.utils.DownloadUtils;
import com.zenvira.playapod.utils.NotificationUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WorkerService extends JobService implements PodcastManager.PodcastUpdateListener, TransfersManager.TransferListener {

    /**
     * Last id handed out by advanceJobId. Starting at 1 makes the first download id 2, and being
     * static it is shared by every caller in the process.
     */
    public static int lastJobId = 1;

    /**
     * These two flags make the first foreground notification of each kind post only once per
     * service instance; onDestroy resets them.
     */
    private boolean refreshNotificationShown = false;
    private boolean downloadNotificationShown = false;
    /**
     * Keeps the JobParameters that jobFinished needs later, so a job can be ended from a listener
     * callback long after onStartJob returned.
     */
    private final Map<String, JobParameters> pendingJobs = new HashMap<>();

    /**
     * With more than one active transfer, the notification summarises the active and queued counts
     * under an indeterminate bar. Otherwise it shows one episode's title and progress, and a null
     * episode gives an empty title and no deep link.
     */
    private Notification buildDownloadNotification(PodcastEpisode episode, int progress) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "playapod_app");
        builder.setWhen(0);
        builder.setSmallIcon(2131231323);

        final TransfersManager tm = TransfersManager.sharedInstance(this);
        final int activeDownloads = tm.getActiveTransferCount();

        final Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (activeDownloads > 1) {
            final int queued = tm.getQueuedTransferCount();
            builder.setContentTitle(getString(R.string.notification_multiple_downloads_title));
            builder.setContentText(String.format(getString(R.string.notification_multiple_downloads_body), activeDownloads, queued));
            builder.setProgress(100, 100, true);
        } else {
            final String podcastTitle = episode != null ? episode.getDisplayTitle("") : "";
            builder.setContentTitle(String.format(getString(R.string.notification_downloading), podcastTitle));
            // Anything outside 0..100 counts as unknown. The -1 from onTransferStarted gives a
            // spinning bar and no text, while 42 gives a fixed bar and "42%".
            final boolean indeterminate = !(progress >= 0 && progress <= 100);
            builder.setProgress(100, progress, indeterminate);
            if (!indeterminate) {
                builder.setContentText(String.format(Locale.US, "%d%%", progress));
            }
            if (episode != null) {
                // Jump to the podcast if opening is a single download
                final Uri podcast = Uri.parse("playapod://podcast/" + episode.showUid);
                i.setData(podcast);
            }
        }
        // Request code 2 differs from the refresh notification's 0, so the two pending intents
        // stay distinct. FLAG_CANCEL_CURRENT replaces an earlier one with the same code so the
        // newest deep link is used.
        builder.setContentIntent(PendingIntentCompat.getActivity(this, 2, i, PendingIntent.FLAG_CANCEL_CURRENT));
        return builder.build();
    }

    private Notification buildRefreshNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "playapod_app");
        builder.setWhen(0);
        builder.setSmallIcon(2131231323);
        final boolean loggedIn = LoginManager.sharedInstance(this).isLoggedIn();
        // The title and body depend on whether the user is logged in when the notification is
        // built.
        builder.setContentTitle(getString(loggedIn ? R.string.service_refresh_title_in_progress : 2132017864));
        builder.setContentText(getString(loggedIn ? R.string.service_refresh_body_in_progress : 2132017863));
        final Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        builder.setContentIntent(PendingIntentCompat.getActivity(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT));
        return builder.build();
    }

    /**
     * Cycles through 2..100. After 100 the value becomes 101 and wraps to 2, so id 1, reserved for
     * the refresh job, is never returned.
     */
    private static int advanceJobId() {
        lastJobId++;
        if (lastJobId > 100) {
            lastJobId = 2;
        }
        return lastJobId;
    }

    private void putJob(String key, JobParameters jobParameters) {
        if (pendingJobs != null) {
            pendingJobs.put(key, jobParameters);
        }
    }

    private JobParameters getJob(String key) {
        if (pendingJobs != null && pendingJobs.containsKey(key)) {
            return pendingJobs.get(key);
        }
        return null;
    }

    private void removeJob(String key) {
        if (pendingJobs != null && pendingJobs.containsKey(key)) {
            pendingJobs.remove(key);
        }
    }

    /**
     * Ends the refresh only when one is recorded and the podcast manager has nothing left to do.
     * It is reported without a retry, and the next refresh is scheduled separately through
     * AutoRefreshReceiver.
     */
    private void checkRefreshFinished() {
        final JobParameters job = getJob("refresh");
        if (job != null && PodcastManager.getInstance(this).hasPendingTasks() == false) {
            Log.d("WorkerService", "Refresh job has finished.");
            jobFinished(job, false);
            removeJob("refresh");
            // reschedule job
            AutoRefreshReceiver.scheduleRefresh(this);
            cancelNotificationIfNoJobs(NotificationUtils.REFRESH_NOTIFICATION_ID);
        }
    }

    /**
     * On Android 14 and later, the notification is attached to the job itself and removed when the
     * job ends. Older versions promote the whole service with startForeground.
     */
    private void startForegroundCompat(JobParameters params, int id, Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            setNotification(params, id, notification, JobService.JOB_END_NOTIFICATION_POLICY_REMOVE);
        } else {
            startForeground(id, notification);
        }
    }

    /**
     * The id ranges mirror onStartJob: a pending job 1 keeps the refresh notification, and any
     * pending job 2..100 keeps the download notification. If the scheduler service is unavailable,
     * nothing is cancelled.
     */
    private void cancelNotificationIfNoJobs(int type) {
        // Take a look at pending jobs, if none of this type are scheduled, cancel the notification
        boolean remove = true;
        final Context context = PodcastApp.getAppContext();
        final JobScheduler js = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js != null) {
            final List<JobInfo> jobs = js.getAllPendingJobs();
            for (JobInfo job : jobs) {
                final int id = job.getId();
                if (type == NotificationUtils.REFRESH_NOTIFICATION_ID && id == 1) {
                    remove = false;
                } else if (type == NotificationUtils.DOWNLOAD_NOTIFICATION_ID && id >= 2 && id <= 100) {
                    remove = false;
                }
            }
            if (remove) {
                final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.cancel(type);
            }
        }
    }

    /**
     * Needs non-empty "show" and "uid" extras and an existing valid episode flagged FETCH. The
     * mere presence of a "resume" key asks for a resumed download. The job is recorded only after
     * the download really starts, so any failure returns false.
     */
    private boolean startDownloadJob(JobParameters params) {
        if (params == null) return false;
        boolean result = false;
        final PersistableBundle extras = params.getExtras();
        if (extras != null) {
            final String showUid = extras.getString("show", "");
            if (showUid != null && showUid.length() != 0) {
                final String episodeUid = extras.getString("uid", "");
                if (episodeUid != null && episodeUid.length() != 0) {
                    final PodcastManager pm = PodcastManager.getInstance(this);
                    final PodcastEpisode episode = pm.getEpisode(showUid, episodeUid);
                    if (episode != null && episode.valid() && episode.hasFlag(PodcastFlags.FETCH)) {
                        result = DownloadUtils.startDownload(this, episode, extras.containsKey("resume"));
                        if (result) {
                            putJob(showUid + "." + episodeUid, params);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * The transfer's tag must be the episode, and the key is built exactly as in startDownloadJob
     * so the stored job is found. The notification check runs even when no job matched.
     */
    private void handleTransferDone(TransfersManager.TransferTask task) {
        if (task == null) return;
        PodcastEpisode episode = (PodcastEpisode)task.getTag();
        if (episode != null) {
            // Get job associated wtih podcast episode
            final String key = episode.showUid + "." + episode.uid;
            final JobParameters job = getJob(key);
            if (job != null) {
                Log.d("WorkerService", "Worker service has finished download job: " + job.getJobId());
                jobFinished(job, false);
                removeJob(key);
            }
        }
        cancelNotificationIfNoJobs(NotificationUtils.DOWNLOAD_NOTIFICATION_ID);
    }

    /**
     * Only transfers whose job this instance started update the notification. Re-posting under the
     * same id replaces the earlier progress.
     */
    private void updateTransferProgress(TransfersManager.TransferTask task, int progress) {
        if (task == null) return;
        PodcastEpisode episode = (PodcastEpisode)task.getTag();
        final String key = episode.showUid + "." + episode.uid;
        final JobParameters job = getJob(key);
        if (job != null) {
            Notification notification = buildDownloadNotification(episode, progress);
            startForegroundCompat(job, NotificationUtils.DOWNLOAD_NOTIFICATION_ID, notification);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering on both shared managers lets refresh and transfer events reach this
        // instance. onDestroy unregisters so a destroyed service is not called back.
        PodcastManager.getInstance(this).addListener(this);
        TransfersManager.sharedInstance(this).addTransferListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        downloadNotificationShown = false;
        refreshNotificationShown = false;
        // Jobs still in the map can no longer be finished from here once it is cleared.
        pendingJobs.clear();
        PodcastManager.getInstance(this).removeListener(this);
        TransfersManager.sharedInstance(this).removeTransferListener(this);

        // Make sure we clean up notifications
        cancelNotificationIfNoJobs(NotificationUtils.REFRESH_NOTIFICATION_ID);
        cancelNotificationIfNoJobs(NotificationUtils.DOWNLOAD_NOTIFICATION_ID);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (params == null) return false;
        if (params.getJobId() == 1) {
            putJob("refresh", params);
            Log.d("WorkerService", "Worker service refresh job started.");
            if (!refreshNotificationShown) {
                startForegroundCompat(params, NotificationUtils.REFRESH_NOTIFICATION_ID, buildRefreshNotification());
                refreshNotificationShown = true;
            }
            PodcastManager.getInstance(this).refreshAllShows();
            // Set the last refresh time
            final PreferenceStore store = PreferenceStore.defaultStore(this);
            // The time is stored when the refresh starts, not when it completes.
            store.putLong("last_refresh", System.currentTimeMillis());
            return true;
        } else if (params.getJobId() >= 2 && params.getJobId() <= 100) {
            if (startDownloadJob(params)) {
                Log.d("WorkerService", "Worker service has started download job: " + params.getJobId());
                if (!downloadNotificationShown) {
                    startForegroundCompat(params, NotificationUtils.DOWNLOAD_NOTIFICATION_ID, buildDownloadNotification(null, 0));
                    downloadNotificationShown = true;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (params == null) return false;
        Log.d("WorkerService", "Worker service should stop job with id: " + params.getJobId());
        if (params.getJobId() == 1) {
            removeJob("refresh");
            // reschedule job
            AutoRefreshReceiver.scheduleRefresh(this);
            cancelNotificationIfNoJobs(NotificationUtils.REFRESH_NOTIFICATION_ID);
        } else if (params.getJobId() >= 2 && params.getJobId() <= 100) {
            // Cancel all downloads.
            TransfersManager.sharedInstance(this).cancelAll();
            cancelNotificationIfNoJobs(NotificationUtils.DOWNLOAD_NOTIFICATION_ID);
        }
        return false;
    }

    @Override
    public void onTransferStarted(TransfersManager.TransferTask task) {
        // -1 falls outside 0..100, so the notification shows an indeterminate bar until real
        // progress arrives.
        updateTransferProgress(task, -1);
    }

    @Override
    public void onTransferProgress(TransfersManager.TransferTask task, float progress) {
        // The fraction is scaled to a percentage, so 0.375 becomes 37 after truncation.
        updateTransferProgress(task, (int)(progress * 100));
    }

    @Override
    public void onTransferFinished(TransfersManager.TransferTask task) {
        handleTransferDone(task);
    }

    @Override
    public void onTransferFailed(TransfersManager.TransferTask task, TransfersManager.TransferError error) {
        // A failed transfer ends its job the same way as a finished one, without asking the
        // scheduler to retry.
        handleTransferDone(task);
    }

    @Override
    public void onPodcastUpdate(Map<String, Object> result) {
        if (result != null) {
            // Ignore updates that carry the refreshing key
            if (result.containsKey("refreshing")) return;
        }
        checkRefreshFinished();
    }

    /**
     * Scans every pending job for an exact id match. Returns false when the scheduler service is
     * unavailable.
     */
    public static boolean isJobPending(int jobId){
        final Context context = PodcastApp.getAppContext();
        final JobScheduler js = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js != null) {
            final List<JobInfo> jobs = js.getAllPendingJobs();
            for (JobInfo job : jobs) {
                final int id = job.getId();
                if (id == jobId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The loop makes 99 attempts, one per download id, starting just after lastJobId. For example,
     * with lastJobId 5 and job 6 pending, it checks 6 and then returns 7 if 7 is free. It returns
     * -1 only when all of 2..100 are pending.
     */
    public static int nextFreeJobId() {
        int nextFree = -1;
        for (int i = 2; i <= 100; i++) {
            int next = advanceJobId();
            if (isJobPending(next) == false) {
                nextFree = next;
                break;
            }
        }
        return nextFree;
    }

}
