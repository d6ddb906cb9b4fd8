/*
 * Resolves where podcast episode media lives on storage and tracks, moves and starts episode
 * downloads. Files are laid out as a root directory, then one folder per show named by the show
 * uid, then one file per episode named by the episode uid. The root is a user-chosen document tree
 * when it is writable, otherwise the app's data directory. The lookups chain from the root to the
 * show folder to the episode file, and size and age are read from that file. Downloads either
 * start at once through the shared TransfersManager or are deferred as JobScheduler jobs run by
 * WorkerService.
 */
package com.zenvira.playapod.utils;

import androidx.documentfile.provider.DocumentFile;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.provider.DocumentsContract;

import com.zenvira.playapod.ExternalMediaManager;
import com.zenvira.playapod.WorkerService;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.settings.PreferenceStore;
import com.zenvira.playapod.lib.webclient.TransfersManager;
import com.zenvira.playapod.model.PodcastEpisode;
import com.zenvira.playapod.model.PodcastFlags;
import com.zenvira.playapod.model.PodcastSettings;
import com.zenvira.playapod.model.PodcastShow;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class DownloadUtils {

    public static final String TAG = "DownloadUtils";

    /**
     * Returns null only for a null context. Any other failure, such as no saved location, one that
     * cannot be opened or one that is not writable, falls back to the data directory, so callers
     * with a context always get a root.
     */
    public static DocumentFile getDocumentRootDir(Context context) {
        if(context == null) {
            return null;
        }

        DocumentFile root = null;

        PreferenceStore settings = PreferenceStore.defaultStore(context);
        String customRootPath = settings.getString("download_location", null);

        if(customRootPath != null && customRootPath.length() > 0) {
            // Load the custom download dir path.
            Uri uri = Uri.parse(customRootPath);
            root = openDocumentDir(context, uri);

            // An unwritable custom root is discarded rather than returned, so downloads never
            // target a location they cannot write to.
            if(root != null && !root.canWrite()) {
                Log.e(TAG, "User has specified custom download location: " + customRootPath + " but it is not writable.");
                root = null;
            }
        }

        if(root == null) {
            // Fall back to the app's default data dir.
            String defaultDir = Utils.getDataDirWithFile(context, null, null);
            File file = new File(defaultDir);
            root = DocumentFile.fromFile(file);
        }

        return root;
    }

    /**
     * Finds the show folder by name directly under rootDir and creates it only when asked. An
     * empty or null uid yields null instead of matching or creating an unnamed folder.
     */
    public static DocumentFile getDocumentShowDir(DocumentFile rootDir, String showUid, boolean createIfNotExist) {
        if(showUid == null || showUid.length() == 0 || rootDir == null) {
            return null;
        }

        DocumentFile result = rootDir.findFile(showUid);
        if(result != null && result.exists()) {
            return result;
        }

        if(createIfNotExist) {
           result = rootDir.createDirectory(showUid);
           if(result != null && result.exists()) {
               return result;
           }
        }

        return null;
    }

    /**
     * The showDir argument is treated as the download root: the show folder is looked up or
     * created beneath it first, then the episode file inside that folder. When createIfNotExist is
     * false, a missing folder or file yields null.
     */
    public static DocumentFile getDocumentEpisodeFile(DocumentFile showDir, PodcastEpisode episode, boolean createIfNotExist) {
        if(showDir == null || episode == null) {
            return null;
        }

        DocumentFile showFolder = getDocumentShowDir(showDir, episode.showUid, createIfNotExist);
        if(showFolder == null || !showFolder.exists()) {
            return null;
        }

        DocumentFile result = showFolder.findFile(episode.uid);
        if(result != null && result.exists()) {
            return result;
        }

        if(createIfNotExist) {
            result = showFolder.createFile("", episode.uid);
            if(result != null && result.exists()) {
                return result;
            }
        }

        return null;
    }

    /**
     * Relies only on the DOWNLOADED flag, not on whether the media file still exists, so a file
     * deleted outside the app still counts as downloaded.
     */
    public static boolean isDownloaded(Context context, PodcastEpisode episode) {
        if(context == null || episode == null) {
            return false;
        }

        if(episode.hasFlag(PodcastFlags.DOWNLOADED)) {
            return true;
        }

        return false;
    }

    public static boolean isDownloading(Context context, PodcastEpisode episode) {
        if(context == null || episode == null) {
            return false;
        }

        // The lookup is by tag, which matches because startDownload tags each transfer task with
        // its episode.
        TransfersManager tm = TransfersManager.sharedInstance(context);
        return tm.isTaskWithTagTransferring(episode);
    }

    public static boolean isDownloadErred(PodcastEpisode episode) {
        if(episode == null) {
            return false;
        }

        return episode.hasFlag(PodcastFlags.ERROR);
    }

    public static boolean isDownloadQueued(PodcastEpisode episode) {
        if(episode == null) {
            return false;
        }

        return episode.hasFlag(PodcastFlags.FETCH);
    }

    /**
     * Lookup only: this overload never creates the show folder.
     */
    public static DocumentFile getDocumentShowDir(Context context, String showUid) {
        if(context == null || showUid == null || showUid.length() == 0) {
            return null;
        }

        DocumentFile rootDir = getDocumentRootDir(context);
        if(rootDir == null) {
            return null;
        }

        return getDocumentShowDir(rootDir, showUid, false);
    }

    public static DocumentFile getDocumentShowDir(Context context, PodcastShow show) {
        if(context == null || show == null) {
            return null;
        }

        return getDocumentShowDir(context, show.uid);
    }

    public static DocumentFile getDocumentEpisodeFile(Context context, PodcastEpisode episode) {
        if(context == null || episode == null) {
            return null;
        }

        // Episodes whose show uid is "external" are not stored under the download root, so they
        // are resolved through ExternalMediaManager instead.
        if(episode.showUid.equals("external")) {
            ExternalMediaManager manager = ExternalMediaManager.getInstance();
            return manager.findMediaFile(episode);
        }

        DocumentFile rootDir = getDocumentRootDir(context);
        return getDocumentEpisodeFile(rootDir, episode, false);
    }

    /**
     * Tries the URI first as a document tree and, if that throws or returns null, as a plain
     * filesystem path. Errors are swallowed so that a bad saved location only makes the caller
     * fall back.
     */
    public static DocumentFile openDocumentDir(Context context, Uri uri) {
        if(context == null || uri == null) {
            return null;
        }

        try {
            DocumentFile root = DocumentFile.fromTreeUri(context, uri);
            if(root != null) {
                return root;
            }
        } catch (Exception x) {
            // Retrieval Failed.
        }

        try {
            DocumentFile root = DocumentFile.fromFile(new File(uri.getPath()));
            if(root != null) {
                return root;
            }
        } catch (Exception x) {
            // Retrieval Failed.
        }

        return null;
    }

    /**
     * Returns -1 when there is no episode or no transfer task tagged with it. Otherwise the
     * progress is scaled by 100 and truncated by the cast, so 0.456 becomes 45.
     */
    public static int getDownloadProgress(Context context, PodcastEpisode episode) {
        if(episode == null) {
            return -1;
        }

        TransfersManager tm = TransfersManager.sharedInstance(context);
        TransfersManager.TransferTask task = tm.findTaskWithTag(episode);
        if(task == null) {
            return -1;
        }

        return (int)(task.getTransferProgress()*100);
    }

    /**
     * Returns the seconds since the file was last modified, or -1 when no file is found. The
     * conversion truncates, so 90500 ms gives 90.
     */
    public static long getDocumentEpisodeAge(Context context, PodcastEpisode episode) {
        DocumentFile mediaFile = getDocumentEpisodeFile(context, episode);
        if(mediaFile == null) {
            return -1;
        }

        long lastModified = mediaFile.lastModified();
        long now = System.currentTimeMillis();
        long dt = now - lastModified;
        return TimeUnit.MILLISECONDS.toSeconds(dt);
    }

    /**
     * Returns -1 rather than 0 for a missing file, so callers can tell an absent download from an
     * empty one.
     */
    public static long getDownloadSize(Context context, PodcastEpisode episode) {
        if(context == null || episode == null) {
            return -1;
        }

        DocumentFile mediaFile = getDocumentEpisodeFile(context, episode);
        if(mediaFile == null || !mediaFile.exists()) {
            return -1;
        }

        return mediaFile.length();
    }

    /**
     * Checks readability and writability up front so that failures are logged with a specific
     * reason. A source and destination with the same URI is reported as success without copying,
     * because copying it onto itself and then deleting it would destroy the file.
     */
    public static boolean moveDocument(ContentResolver resolver, DocumentFile srcFile, DocumentFile destDir) {
        if(resolver == null) {
            Log.e(TAG, "Failed to move document: Provide a valid content resolver.");
            return false;
        }

        if(srcFile == null || !srcFile.canRead()) {
            Log.e(TAG, "Failed to move document: Unable to read source file.");
            return false;
        }

        if(destDir == null || !destDir.canWrite()) {
            Log.e(TAG, "Failed to move document: Unable to write destination file.");
            return false;
        }

        if(srcFile.getUri().equals(destDir.getUri())) {
            Log.d(TAG, "Move Document: Ignoring document with matching source and destination Uris.");
            return true;
        }

        // The move always goes through the copy-then-delete path.
        return moveDocumentCompat(resolver, srcFile, destDir);
    }

    /* Moves the document through DocumentsContract, which also removes the source file. */
    private static boolean moveDocumentApi24(ContentResolver resolver, DocumentFile srcFile, DocumentFile destDir) {
        if(resolver == null || srcFile == null || destDir == null) {
            return false;
        }

        try {
            if (Build.VERSION.SDK_INT >= 24) {
                DocumentFile srcDir = srcFile.getParentFile();
                if(srcDir == null) {
                    return false;
                }

                // The URI handed to DocumentsContract as the target is the parent of destDir, not
                // destDir itself.
                DocumentFile destFile = destDir.getParentFile();
                if(destFile == null) {
                    return false;
                }

                Uri uri = DocumentsContract.moveDocument(resolver, srcFile.getUri(), srcDir.getUri(), destFile.getUri());
                return uri != null;
            }
        } catch (Exception x) {
            Log.e(TAG, "Failed to move document with Api 24 method: " + x.getMessage());
        }

        return false;
    }

    /* Copies the source into the destination, then deletes the source. */
    private static boolean moveDocumentCompat(ContentResolver resolver, DocumentFile srcFile, DocumentFile destDir) {
        if(resolver == null || srcFile == null || destDir == null) {
            return false;
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = resolver.openInputStream(srcFile.getUri());
            if(in == null) {
                Log.e(TAG, "Failed to move document: Unable to open source file.");
                return false;
            }

            // Bytes are written to destDir's own URI, so the destination passed in must be a
            // writable file document, not a folder.
            out = resolver.openOutputStream(destDir.getUri());
            if(out == null) {
                Log.e(TAG, "Failed to move document: Unable to open destination file.");
                Utils.tryCloseHandle(in);
                return false;
            }

            byte[] buf = new byte[8192];
            int len;
            // Copies in 8 KB chunks until read reports end of stream.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            // Both streams are closed before the delete, so the copy is complete before the source
            // goes away.
            Utils.tryCloseHandle(in);
            Utils.tryCloseHandle(out);

            // Our compat implementation requires us to manually delete the source file.
            srcFile.delete();

            return true;
        } catch (Exception x) {
            Log.e(TAG, "Failed to move document with compat method: " + x.getMessage());
            // On any exception the source is left in place and both handles are closed. Closing
            // them is harmless if they were never opened or are already closed.
            Utils.tryCloseHandle(in);
            Utils.tryCloseHandle(out);
        }

        return false;
    }

    /**
     * Reports true for any non-null context; no platform version is checked.
     */
    public static boolean isJobSchedulerAvailable(Context context) {
        if(context == null) {
            return false;
        }

        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean scheduleDownload(Context context, PodcastEpisode episode, boolean resume) {
        if(context == null || episode == null || !episode.valid()) {
            return false;
        }

        int sdkVersion = Build.VERSION.SDK_INT;

        try {
            // Job ids outside 2 to 100 are refused, so at most 99 download jobs can be pending,
            // and no download job is given id 0 or 1.
            final int MIN_ALLOWED_ID = 2;
            final int MAX_ALLOWED_ID = 100;

            int jobId = WorkerService.nextFreeJobId();
            if (jobId < MIN_ALLOWED_ID || jobId > MAX_ALLOWED_ID) {
                // We have too many jobs scheduled at this time, wait till current downloads finish.
                Log.e(TAG, "Failed to schedule job with id: " + jobId + " for "+
                        episode.describe() + ". There are currently no available job ids.");
                return false;
            }

            ComponentName serviceName = new ComponentName(context, WorkerService.class);

            JobInfo.Builder builder = new JobInfo.Builder(jobId, serviceName);

            PodcastSettings settings = PodcastSettings.sharedInstance(context);
            // Cellular downloads are allowed only when the user setting is on; otherwise the job
            // waits for an unmetered network.
            int networkType = settings.getBool("download_over_cellular") ? JobInfo.NETWORK_TYPE_ANY : JobInfo.NETWORK_TYPE_UNMETERED;

            builder.setRequiredNetworkType(networkType);
            builder.setRequiresDeviceIdle(false);
            builder.setRequiresCharging(false);

            // The storage and battery constraints exist only from Android O, so older versions
            // schedule without them.
            if (sdkVersion >= Build.VERSION_CODES.O) {
                builder.setRequiresStorageNotLow(true);
                builder.setRequiresBatteryNotLow(false);
            }

            // The job carries only uids. The resume key is present only when resuming, holding the
            // string "true", so its absence means a fresh download.
            PersistableBundle extra = new PersistableBundle();
            extra.putString("uid", episode.uid);
            extra.putString("show", episode.showUid);
            if (resume) {
                extra.putString("resume", "true");
            }

            builder.setExtras(extra);

            JobInfo jobInfo = builder.build();
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) {
                // A rejected schedule is logged and falls through to return false, as does a
                // missing scheduler service.
                int result = scheduler.schedule(jobInfo);
                if (result == JobScheduler.RESULT_SUCCESS) {
                    Log.i(TAG, "Download for " + episode.describe() + " successfully scheduled with job id: " + jobId);
                    return true;
                }

                Log.e(TAG, "Download for " + episode.describe() + " FAILED to scheduled with job id: " + jobId);
            }

        } catch (Exception x) {
            Log.e(TAG, "Failed to schedule download: " + x.getMessage());
        }

        return false;
    }

    /**
     * Starts the transfer immediately, without scheduling constraints. Duplicates are detected by
     * media URL, so a second request for the same URL while it is transferring returns false.
     */
    public static boolean startDownload(Context context, PodcastEpisode episode, boolean resume) {
        if(context == null || episode == null || !episode.valid()) {
            return false;
        }

        String url = episode.mediaUrl;
        TransfersManager tm = TransfersManager.sharedInstance(context);
        if(!tm.isTaskTransferring(url)) {
            Log.d(TAG, "Starting download of episode with uid: " + episode.uid + " url: " + url);
            TransfersManager.TransferTask task = tm.createTransferTask(0, url);
            task.setResumeEnabled(resume);
            // getDocumentRootDir cannot return null here because context was checked above, so the
            // URI read is always on a real directory.
            task.setDownloadDir(getDocumentRootDir(context).getUri());
            task.setShowUid(episode.showUid);
            task.setEpisodeUid(episode.uid);
            // Tagging the task with the episode is what lets isDownloading and getDownloadProgress
            // find this transfer later.
            task.setTag(episode);
            tm.addTransfer(task);
            return true;
        }

        Log.w(TAG, "Already downloading episode with uid: " + episode.uid + " url: " + url);
        return false;
    }
}
