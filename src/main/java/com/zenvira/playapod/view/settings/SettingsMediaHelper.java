/*
 * Handles the results of the system folder picker for the download and external media locations,
 * saves the chosen tree URI as a preference, and moves existing files from the old folder to the
 * new one. showDirChooserSAF opens the picker, and onActivityResult sends the returned request
 * code to one of two private handlers. Each handler takes the URI permission, checks access, saves
 * the preference and, if the folder changed, starts a move. Each move runs its file loop through
 * BackgroundTask and posts per-file progress to one shared static progress dialog on the UI
 * thread. It collects counts in a Bundle that the completion listener turns into a toast or an
 * alert. A static pending URI is also kept, with get, set and clear accessors.
 */
package com.zenvira.playapod.view.settings;

import androidx.documentfile.provider.DocumentFile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zenvira.playapod.ExternalMediaManager;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.lib.BackgroundTask;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.settings.PreferenceStore;
import com.zenvira.playapod.model.PodcastEpisode;
import com.zenvira.playapod.utils.DownloadUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingsMediaHelper {
    public static final String TAG = "SettingsMediaHelper";
    /**
     * The two request codes are what onActivityResult matches to pick the download handler or the
     * external media handler, so callers must pass one of them to showDirChooserSAF.
     */
    public static final int DOWNLOAD_LOCATION_REQUEST_CODE = 10003;
    public static final int EXTERNAL_LOCATION_REQUEST_CODE = 10004;

    private static Uri _importUri = null; // To store the pending import URI temporarily

    public static void clearPendingUri() {
        _importUri = null;
    }

    public static Uri getPendingUri() {
        return _importUri;
    }

    /**
     * One dialog shared by every caller: showProgressDialog creates it only while this is null and
     * otherwise just changes its message, and hideProgressDialog dismisses it and clears the
     * field.
     */
    private static ProgressDialog _backgroundProgressDialog;

    public static void hideProgressDialog() {
        try {
            if (_backgroundProgressDialog != null) {
                _backgroundProgressDialog.dismiss();
                _backgroundProgressDialog = null;
            }
        } catch (Exception ex) {
            // A failed dismiss is only logged, so closing the dialog never throws to the caller.
            Log.e(TAG, "Failed to dismiss dialog: "+ex.getMessage());
        }
    }

    /**
     * Returns false without starting any work when an argument is null or no episodes match the
     * query. It returns true once the background move is queued, before any file has moved, so the
     * result says nothing about whether files moved.
     */
    public static boolean moveDownloadedEpisodes(final Activity ctx, final ContentResolver resolver, final Uri fromUri, final Uri toUri) {
        if (ctx == null || resolver == null || fromUri == null || toUri == null) {
            return false;
        }

        PodcastManager manager = PodcastManager.getInstance(ctx);
        // Episodes are picked by the flag value 2L, the same value removed from episodes whose
        // file is missing or fails to move.
        final List<PodcastEpisode> downloadedEpisodes = manager.getEpisodes(2L, 0, 0);
        if (downloadedEpisodes.size() == 0) {
            return false;
        }

        // Filled with counts only at the end of the background runnable and read by
        // onTaskCompleted; if the runnable returns early, no keys are stored.
        final Bundle moveData = new Bundle(); // Data to pass to UI after completed
        BackgroundTask.run(new Runnable() {
            @Override
            public void run() {
                // An unreadable source or unwritable target stops the whole run before any file is
                // touched, and no counts are stored.
                final DocumentFile fromDir = DownloadUtils.openDocumentDir(ctx, fromUri);
                if(fromDir == null || !fromDir.canRead()) {
                    Log.e(TAG, "Unable to read source document uri: "+fromUri);
                    return;
                }

                final DocumentFile toDir = DownloadUtils.openDocumentDir(ctx, toUri);
                if (toDir == null || !toDir.canWrite()) {
                    Log.e(TAG, "Unable to write destination document uri: "+toUri);
                    return;
                }

                int successCount = 0;
                int failedCount = 0;
                final int totalCount = downloadedEpisodes.size();
                final List<PodcastEpisode> episodesToUnflag = new ArrayList<>();
                for (int i = 0; i < downloadedEpisodes.size(); i++) {
                    // Progress is numbered from 1, so the first of 4 episodes reports 1 of 4 and
                    // the last reports 4 of 4.
                    updateMoveProgress(ctx, i+1, totalCount);
                    PodcastEpisode episode = downloadedEpisodes.get(i);

                    // Find the original file
                    DocumentFile fromFile = DownloadUtils.getDocumentEpisodeFile(fromDir, episode, false);
                    // A missing source file counts as a failure, and the episode is queued so its
                    // cleared flag is saved in the batch below.
                    if (fromFile == null) {
                        // File doesn't exist. Remove the download flag.
                        Log.e(TAG, "Removing download flag for episode "+episode.describe()+" that could not be found.");
                        episode.delFlag(2L);
                        failedCount++;
                        episodesToUnflag.add(episode);
                        continue;
                    }

                    // Create the new file
                    DocumentFile toFile = DownloadUtils.getDocumentEpisodeFile(toDir, episode, true);
                    // toFile may be null; the path string is only for the log, and the null is
                    // still passed to moveDocument.
                    String filePath = (toFile != null) ? toFile.getUri().toString() : "(null)";
                    Log.d(TAG, "Moving episode file from: "+fromFile.getUri()+" to: "+filePath);
                    // Only a successful move keeps the episode's flag; a failed move clears it, as
                    // a missing file does.
                    if (DownloadUtils.moveDocument(resolver, fromFile, toFile)) {
                        Log.d(TAG, "Moved downloaded episode "+episode.describe()+" successfully.");
                        successCount++;
                    } else {
                        // Failed to move file
                        Log.e(TAG, "Failed to move file. Removing download flags for episode: "+episode.describe());
                        episode.delFlag(2L);
                        failedCount++;
                        episodesToUnflag.add(episode);
                    }
                }

                // Make sure we update the database if any flags were removed.
                if (episodesToUnflag.size() > 0) {
                    // Flags are first cleared on the in-memory episodes inside the loop and then
                    // written in a single database call, only when at least one changed.
                    manager.getDatabase().putEpisodes(episodesToUnflag);
                }

                moveData.putInt("total", totalCount);
                moveData.putInt("success", successCount);
                moveData.putInt("failed", failedCount);
            }
        }, new BackgroundTask.TaskListener() {
            @Override
            public void onTaskStarting() {
                // Runs before the background work, so the dialog is already showing when the first
                // progress update replaces its message.
                showProgressDialog(ctx, ctx.getString(2132017656));
            }

            @Override
            public void onTaskCompleted() {
                hideProgressDialog();
                // Missing keys read as 0, which is the case when the background run stopped early.
                int totalNum = moveData.getInt("total", 0);
                int successNum = moveData.getInt("success", 0);
                int failedNum = moveData.getInt("failed", 0);
                Log.d(TAG, "Moving episodes completed. Success: "+successNum+" failed:"+failedNum);
                // containsKey stops an early-exit run (0 of 0) from counting as full success. Such
                // a run then matches failed == total (0 == 0) and shows the failure alert. For
                // example, total 5 and success 5 gives the toast, and total 5 and failed 5 gives
                // the alert.
                if (moveData.containsKey("total") && successNum == totalNum) {
                    // All files were moved successfully
                    Utils.showLongToast(ctx, 2132017652);
                } else if (failedNum == totalNum) {
                    // All files failed to move
                    String message = ctx.getString(2132017650);
                    Utils.showAlert(ctx, ctx.getString(2132017383), message);
                } else {
                    // Mixed results
                    String fmt = ctx.getString(2132017651);
                    // Mixed case: with 3 moved and 2 failed, the format string receives 3 then 2,
                    // in that order.
                    String message = String.format(fmt, successNum, failedNum);
                    Utils.showAlert(ctx, ctx.getString(2132017383), message);
                }
            }
        });

        return true;
    }

    /**
     * Returns false only when an argument is null, and true as soon as the background move is
     * queued. Every file directly in the old folder is tried, not just known episodes.
     */
    public static boolean moveExternalMedia(final Activity ctx, final ContentResolver resolver, final Uri fromUri, final Uri toUri) {
        if (ctx == null || resolver == null || fromUri == null || toUri == null) {
            return false;
        }

        final Bundle moveData = new Bundle(); // Data to pass to UI after completed
        BackgroundTask.run(new Runnable() {
            @Override
            public void run() {
                final DocumentFile fromDir = DownloadUtils.openDocumentDir(ctx, fromUri);
                if(fromDir == null || !fromDir.canRead()) {
                    Log.e(TAG, "Unable to read source document uri: "+fromUri);
                    return;
                }

                final DocumentFile toDir = DownloadUtils.openDocumentDir(ctx, toUri);
                if (toDir == null || !toDir.canWrite()) {
                    Log.e(TAG, "Unable to write destination document uri: "+toUri);
                    return;
                }

                // listFiles gives only the folder's direct children, so the loop moves no
                // subfolder contents one by one.
                DocumentFile[] mediaFiles = fromDir.listFiles();
                if (mediaFiles == null) {
                    Log.w(TAG, "No external media found in directory: "+fromUri);
                    return;
                }

                int successCount = 0;
                int failedCount = 0;
                final int totalCount = mediaFiles.length;
                for (int i = 0; i < mediaFiles.length; i++) {
                    updateMoveProgress(ctx, i+1, totalCount);

                    // Find the original external media document ref
                    DocumentFile fromMediaFile = mediaFiles[i];
                    String filename = fromMediaFile.getName();
                    // A file without a name cannot be looked up or created at the destination, so
                    // it counts as a failure and stays in the source.
                    if (filename == null || filename.length() == 0) {
                        Log.e(TAG, "Skipping file with unknown name: "+fromMediaFile.getUri());
                        failedCount++;
                        continue;
                    }

                    // Check to see if the destination already has the file
                    DocumentFile toMediaFile = toDir.findFile(filename);
                    // A name already at the destination counts as a success without copying. The
                    // source file is left where it is, so a repeated move does not duplicate
                    // files.
                    if (toMediaFile != null) {
                        // This file has already been moved
                        Log.w(TAG, "Skipping file that already exists: "+fromMediaFile.getUri());
                        successCount++;
                        continue;
                    }

                    // Create the new file
                    String mimeType = fromMediaFile.getType();
                    // A null MIME type becomes an empty string before createFile is called.
                    if (mimeType == null) mimeType = "";
                    toMediaFile = toDir.createFile(mimeType, filename);
                    String filePath = (toMediaFile != null) ? toMediaFile.getUri().toString() : "(null)";
                    Log.d(TAG, "Moving external file from: "+fromMediaFile.getUri()+" to: "+filePath);
                    // toMediaFile may be null if createFile failed; moveDocument gets it anyway
                    // and its result decides the count.
                    if (DownloadUtils.moveDocument(resolver, fromMediaFile, toMediaFile)) {
                        Log.d(TAG, "Moved external media  "+fromMediaFile.getUri()+" successfully.");
                        successCount++;
                    } else {
                        // Failed to move file
                        Log.e(TAG, "Failed to move file. Skipping external media: "+fromMediaFile.getUri());
                        failedCount++;
                    }
                }

                moveData.putInt("total", totalCount);
                moveData.putInt("success", successCount);
                moveData.putInt("failed", failedCount);
            }
        }, new BackgroundTask.TaskListener() {
            @Override
            public void onTaskStarting() {
                showProgressDialog(ctx, ctx.getString(2132017656));
            }

            @Override
            public void onTaskCompleted() {
                hideProgressDialog();
                int totalNum = moveData.getInt("total", 0);
                int successNum = moveData.getInt("success", 0);
                int failedNum = moveData.getInt("failed", 0);
                Log.d(TAG, "Moving media completed. Success: "+successNum+" failed: "+failedNum);
                // The same outcome rules as the episode move apply here: containsKey keeps an
                // early-exit run from reading as full success, and 0 failed of 0 total falls into
                // the alert branch.
                if (moveData.containsKey("total") && successNum == totalNum) {
                    // All files were moved successfully
                    Utils.showLongToast(ctx, 2132017655);
                } else if (failedNum == totalNum) {
                    // All files failed to move
                    String message = ctx.getString(2132017653);
                    Utils.showAlert(ctx, ctx.getString(2132017515), message);
                } else {
                    // Mixed results
                    String fmt = ctx.getString(2132017654);
                    String message = String.format(fmt, successNum, failedNum);
                    Utils.showAlert(ctx, ctx.getString(2132017515), message);
                }
                // The external media list is refreshed after every finished run, whatever the
                // result, so it matches the new folder.
                ExternalMediaManager.getInstance().refresh();
            }
        });

        return true;
    }

    /**
     * Returns true only for an OK result with one of the two request codes, so the caller can
     * handle any other result itself.
     */
    public static boolean onActivityResult(Activity ctx, int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == DOWNLOAD_LOCATION_REQUEST_CODE) {
                onDownloadPickerResult(ctx, data);
                return true;
            } else if (requestCode == EXTERNAL_LOCATION_REQUEST_CODE) {
                onExternalMediaPickerResult(ctx, data);
                return true;
            }
        }
        return false;
    }

    private static void onDownloadPickerResult(Activity ctx, Intent data) {
        if (ctx == null || data == null) {
            Log.e(TAG, "Failed to switch download locations: activity is null!");
            return;
        }

        final Intent finalData = data;
        Uri treeUri = data.getData();
        if (treeUri == null) {
            Log.d(TAG,"User has chosen an invalid download location.");
            Utils.showAlert(ctx, ctx.getString(2132017383), ctx.getString(2132017385));
            return;
        }

        ContentResolver resolver = ctx.getContentResolver();
        if (resolver == null) {
            Log.e(TAG, "Failed to switch download locations: content resolver is null!");
            Utils.showAlert(ctx, ctx.getString(2132017383), ctx.getString(2132017456));
            return;
        }

        // Persist access permissions.
        final int takeFlags = finalData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        resolver.takePersistableUriPermission(treeUri, takeFlags);

        // Only change the download location if the selected one is writable.
        DocumentFile dir = DocumentFile.fromTreeUri(ctx, treeUri);
        if (dir != null && dir.canWrite()) {
            Log.d(TAG,"User has chosen writable download location: "+treeUri);
            // The old root is read before the preference is written. Comparing it with the root
            // read afterwards decides whether downloads have to move.
            Uri oldDownloadDir = DownloadUtils.getDocumentRootDir(ctx).getUri();
            PreferenceStore store = PreferenceStore.defaultStore(ctx);
            store.putString("download_location", treeUri.toString());
            Uri newDownloadDir = DownloadUtils.getDocumentRootDir(ctx).getUri();
            if (!oldDownloadDir.equals(newDownloadDir)) {
                // Move existing downloads to the new location
                if (!moveDownloadedEpisodes(ctx, resolver, oldDownloadDir, newDownloadDir)) {
                    Utils.showShortToast(ctx, ctx.getString(2132017390));
                }
            } else {
                Utils.showShortToast(ctx, ctx.getString(2132017390));
            }
        } else {
            Log.d(TAG,"User has chosen read only download location: "+treeUri);
            Utils.showAlert(ctx, ctx.getString(2132017383), ctx.getString(2132017386));
        }
    }

    private static void onExternalMediaPickerResult(Activity ctx, Intent data) {
        if (ctx == null || data == null) {
            Log.e(TAG, "Failed to switch external media locations: activity is null!");
            return;
        }

        final Intent finalData = data;
        Uri treeUri = data.getData();
        if (treeUri == null) {
            Log.d(TAG,"User has chosen an invalid external media location.");
            Utils.showAlert(ctx, ctx.getString(2132017383), ctx.getString(2132017385));
            return;
        }

        ContentResolver resolver = ctx.getContentResolver();
        if (resolver == null) {
            Log.e(TAG, "Failed to switch download locations: content resolver is null!");
            Utils.showAlert(ctx, ctx.getString(2132017515), ctx.getString(2132017456));
            return;
        }

        // Persist read access permissions.
        final int takeFlags = finalData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION);
        resolver.takePersistableUriPermission(treeUri, takeFlags);

        // Only change the external media location if we can read from the directory.
        DocumentFile dir = DocumentFile.fromTreeUri(ctx, treeUri);
        if (dir != null && dir.canRead()) {
            Log.d(TAG,"User has chosen readable external location: "+treeUri);
            ExternalMediaManager extMediaManager = ExternalMediaManager.getInstance();
            // Taken before the new preference is stored, so it still refers to the old folder when
            // deciding whether to move files.
            DocumentFile oldDownloadDir = extMediaManager.getMediaDirectory();
            PreferenceStore store = PreferenceStore.defaultStore(ctx);
            store.putString("external_media_location", treeUri.toString());
            if (oldDownloadDir == null || oldDownloadDir.getUri().equals(treeUri)) {
                // Either we didn't have an external media location set previously or the new external
                // media location is the same as the old one.
                Utils.showShortToast(ctx, ctx.getString(2132017518));
                extMediaManager.refresh();
            } else {
                // Move existing files from the old to the new location.
                if (!moveExternalMedia(ctx, resolver, oldDownloadDir.getUri(), treeUri)) {
                    Utils.showShortToast(ctx, ctx.getString(2132017518));
                    extMediaManager.refresh();
                }
            }
        } else {
            Log.d(TAG,"User has chosen unreadable external media location: "+treeUri);
            Utils.showAlert(ctx, ctx.getString(2132017515), ctx.getString(2132017519));
        }
    }

    public static void setPendingUri(Uri uri) {
        _importUri = uri;
    }

    /**
     * Returns false if starting the picker throws, for example when no app can handle the document
     * tree intent. The result arrives later in onActivityResult with the same request code.
     */
    public static boolean showDirChooserSAF(Activity activity, int requestCode) {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to open SAF document picker: "+e.getMessage());
        }
        return false;
    }

    public static void showProgressDialog(Activity ctx, String message) {
        // The dialog cannot be cancelled and shows no percentage, so progress is given only
        // through the message text.
        if (_backgroundProgressDialog == null) {
            _backgroundProgressDialog = new ProgressDialog(ctx);
            _backgroundProgressDialog.setCancelable(false);
            _backgroundProgressDialog.setIndeterminate(true);
            _backgroundProgressDialog.show();
        }
        _backgroundProgressDialog.setMessage(message);
    }

    /**
     * Called from the background loop, so the dialog update is posted to the UI thread. Nothing is
     * posted once the activity is finishing.
     */
    private static void updateMoveProgress(final Activity ctx, final int current, final int total) {
        if (ctx == null || ctx.isFinishing()) {
            return;
        }

        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String fmt = ctx.getString(2132017657);
                // The format string gets the 1-based index and then the total, such as 3 and 10
                // for the third of ten files.
                String message = String.format(fmt, current, total);
                showProgressDialog(ctx, message);
            }
        });
    }
}
