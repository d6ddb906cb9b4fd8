/*
 * Drives episode downloads end to end under Robolectric. Each test sets settings, subscribes to a
 * local FeedServer feed and taps rows in the launched app. It then finds the job the app
 * scheduled, runs it in a WorkerService built by hand, and reads the result back from the
 * DocumentFile the app wrote. downloadJob and runJob both go through scheduler(), so a lookup and
 * the later cancel act on the same JobScheduler. Each test restores shared settings and
 * unsubscribes in finally, because PodcastManager and the settings singletons carry over between
 * tests.
 */
package com.zenvira.playapod.lib.webclient;

import static com.zenvira.playapod.view.episodes.EpisodeListTest.episode;
import static com.zenvira.playapod.view.episodes.EpisodeListTest.idle;
import static com.zenvira.playapod.view.episodes.EpisodeListTest.launchApp;
import static com.zenvira.playapod.view.episodes.EpisodeListTest.openShow;
import static com.zenvira.playapod.view.episodes.EpisodeListTest.subscribe;
import static com.zenvira.playapod.view.episodes.EpisodeListTest.tapEpisode;
import static com.zenvira.playapod.view.episodes.EpisodeListTest.unsubscribe;
import static com.zenvira.playapod.view.episodes.EpisodeListTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;

import androidx.documentfile.provider.DocumentFile;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.WorkerService;
import com.zenvira.playapod.model.AppSettings;
import com.zenvira.playapod.model.PodcastEpisode;
import com.zenvira.playapod.model.PodcastSettings;
import com.zenvira.playapod.model.PodcastShow;
import com.zenvira.playapod.utils.DownloadUtils;
import com.zenvira.playapod.view.episodes.EpisodeListFragment;
import com.zenvira.playapod.view.episodes.EpisodeListTest.FeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.io.ByteArrayOutputStream;

/**
 * Episode downloads from the episode list: JobScheduler job -> WorkerService -> TransfersManager
 * into root/showUid/episodeUid, resumed with Range after a failure, and auto-download after a
 * refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {

    /**
     * The scheduler the app schedules into: that of PodcastManager's own context, because the
     * singleton outlives Robolectric's Application of one test.
     */
    static JobScheduler scheduler() {
        // Reads PodcastManager's private context field. The scheduler then comes from the context
        // the manager schedules through, not from the current test's Application.
        Context context = ReflectionHelpers.getField(PodcastManager.getInstance(RuntimeEnvironment.getApplication()), "context");
        return context.getSystemService(JobScheduler.class);
    }

    /** The pending WorkerService download job for the episode. */
    static JobInfo downloadJob(PodcastEpisode episode) {
        // Scans every pending job and returns the first match. Null means no job for this episode
        // is pending yet, which a waitFor caller can poll on.
        for (JobInfo job : scheduler().getAllPendingJobs()) {
            // Only ids from 2 to 100 inclusive are considered. A match also needs the episode's
            // uid stored under "uid" in the job's extras.
            if (job.getId() >= 2 && job.getId() <= 100 && episode.uid.equals(job.getExtras().getString("uid"))) {
                return job;
            }
        }
        return null;
    }

    /** Runs the scheduled job in WorkerService as the system would, until it calls jobFinished. */
    static void runJob(JobInfo job) {
        // Checks that the job targets WorkerService before running it there.
        assertEquals(WorkerService.class.getName(), job.getService().getClassName());
        // JobParameters is built by reflection. It gets the job's id, extras and transient extras,
        // null for the binder, clip data, URIs and network, 0 for the int and false for the three
        // booleans. The argument types must match a constructor exactly or the call fails.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, job.getId()), ClassParameter.from(PersistableBundle.class, job.getExtras()),
                ClassParameter.from(Bundle.class, job.getTransientExtras()), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
        // A fresh service is built for each run, then destroyed at the end, so two runs never
        // share an instance.
        ServiceController<WorkerService> controller = Robolectric.buildService(WorkerService.class).create();
        WorkerService service = controller.get();
        // Returning true from onStartJob means the work goes on in the background until the
        // service calls jobFinished. The next line polls for that call through the service's
        // shadow.
        assertTrue(service.onStartJob(params));
        waitFor("the download job to finish", () -> shadowOf(service).getIsJobFinished());
        // The system drops a finished job from the scheduler.
        scheduler().cancel(job.getId());
        controller.destroy();
    }

    /**
     * Returns the downloaded bytes. It first asserts that the file is named after the episode uid
     * and sits in a folder named after the show uid, and fails the test when no file exists.
     */
    static byte[] downloaded(PodcastEpisode episode) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DocumentFile file = DownloadUtils.getDocumentEpisodeFile(app, episode);
        assertNotNull("No file for " + episode.title, file);
        assertEquals(episode.uid, file.getName());
        assertEquals(episode.showUid, file.getParentFile().getName());
        try (InputStream in = app.getContentResolver().openInputStream(file.getUri())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop like any value that is
            // not above zero.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Runs the download path twice: one clean download, then one cut half way by failOnce and
     * finished by a second tap that resumes from the partial file.
     */
    @Test
    public void tapDownloadsTheServedBytesAndAFailedDownloadResumesWithRange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PodcastManager pm = PodcastManager.getInstance(app);
        PodcastShow show = null;
        try (FeedServer server = new FeedServer()) {
            server.addEpisode("One", "Mon, 01 Jan 2024 10:00:00 GMT", "one.mp3", 40000);
            server.addEpisode("Two", "Tue, 02 Jan 2024 10:00:00 GMT", "two.mp3", 50000);
            server.failOnce("two.mp3");
            // With the Download playback type a tap downloads instead of streaming.
            // playlist_add_downloads lets the test check the finished episode lands in the
            // playlist. Resetting asked_download_over_cellular makes the cellular question come up
            // on the first tap.
            PodcastSettings.sharedInstance(app).putString("playback_type", "Download");
            PodcastSettings.sharedInstance(app).putBool("playlist_add_downloads", true);
            AppSettings.sharedInstance(app).putBool("asked_download_over_cellular", false);
            show = subscribe(server);
            Activity main = launchApp();
            EpisodeListFragment list = openShow(main, show);

            // The first tap asks about cellular downloads once; Allow schedules the job.
            int dialogs = ShadowDialog.getShownDialogs().size();
            tapEpisode(main, list, "One");
            // Exactly one new dialog appears: the cellular question, which tapEpisode answers with
            // Allow.
            assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
            PodcastEpisode one = episode(show, "One");
            // Right after the tap, flag 1 is set and a job is pending. After runJob, flag 2 is set
            // and flag 1 is cleared. The test checks only these bits.
            assertTrue(one.hasFlag(1L));
            JobInfo job = downloadJob(one);
            assertNotNull(job);
            // Once cellular is allowed, the job accepts any network type.
            assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
            runJob(job);
            // The episode is read again from PodcastManager, so the check sees the flags the job
            // stored.
            one = episode(show, "One");
            assertTrue(one.hasFlag(2L) && !one.hasFlag(1L));
            assertArrayEquals(server.bytes("one.mp3"), downloaded(one));
            assertTrue(pm.isInPlaylist(one));

            // The second episode's connection drops half way: it is marked failed, its bytes stay.
            tapEpisode(main, list, "Two");
            // No second dialog appears this time: the cellular question is asked only once.
            assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
            PodcastEpisode two = episode(show, "Two");
            // This job hits failOnce. The server promises all 50000 bytes, sends 25000 and drops
            // the connection.
            runJob(downloadJob(two));
            two = episode(show, "Two");
            assertTrue(two.hasFlag(256L) && !two.hasFlag(2L));
            // Fewer than the 25000 sent bytes may reach disk, so the test only asserts that
            // partial lies strictly between 0 and 50000.
            int partial = downloaded(two).length;
            assertTrue(partial > 0 && partial < server.bytes("two.mp3").length);

            // Tapping again resumes from the bytes on disk.
            tapEpisode(main, list, "Two");
            job = downloadJob(episode(show, "Two"));
            // The job scheduled by the new tap carries resume "true" as a string in its
            // PersistableBundle extras.
            assertEquals("true", job.getExtras().getString("resume"));
            runJob(job);
            two = episode(show, "Two");
            assertTrue(two.hasFlag(2L) && !two.hasFlag(256L));
            assertArrayEquals(server.bytes("two.mp3"), downloaded(two));
            // The last media request must ask for the rest, starting at the partial length. For
            // example, with 24576 bytes on disk it reads "two.mp3 bytes=24576-", and the server
            // answers 206 with the remaining 25424 bytes.
            assertEquals("two.mp3 bytes=" + partial + "-", server.requests.get(server.requests.size() - 1));
        } finally {
            // Restores the setting and empties the playlist, because PodcastManager and the
            // settings outlive this test.
            PodcastSettings.sharedInstance(app).putBool("playlist_add_downloads", false);
            pm.clearPlaylist();
            unsubscribe(show);
        }
    }

    /**
     * Checks auto-download: a refresh that brings in a new episode schedules its download, while
     * the episode already there gets no job.
     */
    @Test
    public void pullToRefreshAutoDownloadsTheNewEpisode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PodcastManager pm = PodcastManager.getInstance(app);
        PodcastShow show = null;
        try (FeedServer server = new FeedServer()) {
            server.addEpisode("Old", "Mon, 01 Jan 2024 10:00:00 GMT", "old.mp3", 3000);
            show = subscribe(server);
            // Set after subscribing and for this show only, so only the later refresh runs with
            // auto-download on.
            PodcastSettings.sharedInstance(app).putString(show.uid, "auto_download", "1");
            Activity main = launchApp();
            EpisodeListFragment list = openShow(main, show);

            // New is added while the list is already open, so only the refresh can bring it in.
            server.addEpisode("New", "Tue, 02 Jan 2024 10:00:00 GMT", "new.mp3", 5000);
            SwipeRefreshLayout refresh = list.getView().findViewById(R.id.refresh_layout);
            // The listener comes from SwipeRefreshLayout's private mListener field and is called
            // directly, which is what a finished pull gesture does.
            SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(refresh, "mListener");
            pull.onRefresh();
            final PodcastShow subscribed = show;
            waitFor("the new episode's download job", () -> {
                try {
                    // episode() throws AssertionError until the refresh has stored New, so the
                    // error is caught and treated as "not yet". The wait also needs
                    // PodcastManager's task queue to be empty.
                    return downloadJob(episode(subscribed, "New")) != null && !pm.hasPendingTasks();
                } catch (AssertionError notYet) {
                    return false;
                }
            });
            // Runs whatever the refresh posted to the main looper before the jobs are checked.
            idle();
            assertNull(downloadJob(episode(show, "Old")));
            runJob(downloadJob(episode(show, "New")));
            assertArrayEquals(server.bytes("new.mp3"), downloaded(episode(show, "New")));
            // Old was never downloaded: its flag 2 is still clear.
            assertFalse(episode(show, "Old").hasFlag(2L));
        } finally {
            unsubscribe(show);
        }
    }
}
