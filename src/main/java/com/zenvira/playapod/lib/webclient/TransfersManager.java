/*
 * Queues HTTP file downloads and runs each as a background AsyncTask that writes into a per-show
 * subdirectory of a document-tree location, reporting start, progress and end to listeners on the
 * main thread. A single shared manager keeps a queued list and an active list. addTransfer appends
 * to the queue, and processTransferQueue starts the head task whenever fewer than mMaxTransfers
 * are active. A finishing or cancelled task calls notifyTaskFinished, which removes it and runs
 * processTransferQueue again, so queued work moves forward. Tasks must be configured through their
 * setters before being added, because doInBackground reads those fields on a worker thread.
 */
package com.zenvira.playapod.lib.webclient;

import androidx.documentfile.provider.DocumentFile;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.utils.DownloadUtils;
import com.zenvira.playapod.utils.WebUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * processTransferQueue moves a task from the queued list to the active list, and removeTransfer
 * drops it from both. hasTransfers and the count getters read these same two lists.
 */
public class TransfersManager {

    private static final boolean SLOW_TRANSFER = false;
    private static final int SLOW_TRANSFER_DELAY = 20;

    /**
     * Holds the result of an unsuccessful HTTP reply: the status code plus the Type and Message
     * fields of a JSON error body. executeDownloadTask copies its code and message into a
     * TransferError.
     */
    private class WebError extends Throwable {

        public static final int STATUS_CODE_UNKNOWN = -1;

        private int mStatusCode = STATUS_CODE_UNKNOWN;

        private String mType = "";
        private String mMessage = "";

        public WebError(int statusCode, String type, String message) {
            mStatusCode = statusCode;
            mType = type;
            mMessage = message;
        }

        /**
         * A null errorObject leaves type and message as empty strings. If either key is missing,
         * getString throws and both fields fall back to the generic text.
         */
        public WebError(int statusCode, JSONObject errorObject) {
            mStatusCode = statusCode;
            if (errorObject != null) {
                try {
                    mType = errorObject.getString("Type");
                    mMessage = errorObject.getString("Message");
                } catch (Exception e) {
                    com.zenvira.playapod.lib.Log.e(TAG, "Failed to create error object: " + e.getMessage());
                    mType = "Error";
                    mMessage = "An unknown error occurred.";
                }
            }
        }

        public String message() { return mMessage; }
        public int statusCode() { return mStatusCode; }
        public String type() { return mType; }
    }

    /**
     * Every callback is posted to the main looper, so it runs on the UI thread in posting order.
     * onTransferFinished fires only when a download ends with a null error.
     */
    public interface TransferListener {

        public void onTransferStarted(TransferTask task);

        public void onTransferProgress(TransferTask task, float progress);

        public void onTransferFinished(TransferTask task);

        public void onTransferFailed(TransferTask task, TransferError error);
    }

    /**
     * statusCode holds the HTTP code for server-side failures and -1 for local ones, such as an
     * unresolved directory or a thrown exception. The no-argument form, with code 0 and an empty
     * message, is what onCancelled reports for a task cancelled with no result.
     */
    public class TransferError {

        public int statusCode;
        public String errorMessage;

        public TransferError(int code, String message) {
            statusCode = code;
            errorMessage = message;
        }

        public TransferError() {
            statusCode = 0;
            errorMessage = "";
        }
    }

    /**
     * The AsyncTask result is null on success, including a download that was already complete. A
     * non-null TransferError means failure.
     */
    public class TransferTask extends AsyncTask<Void, Float, TransferError> {

        public static final String TAG = "TransferTask";

        private int mTransferType = -1;
        private Uri mDownloadDir;
        private String mTransferURL;
        private String mShowUid;
        private String mEpisodeUid;
        private String mMimeType;
        private boolean mResumeEnabled;
        private Object mTag = "";
        /**
         * The fraction from 0 to 1 of the last progress update. It is written on the main thread
         * by onProgressUpdate and stays 0 until the first chunk arrives.
         */
        private float mTransferProgress = 0.0f;
        /**
         * Set true once the whole body is written, or when a resumed request gets 416. onCancelled
         * reads it to tell a finished task from an interrupted one.
         */
        private boolean mIsComplete = false;
        private Bundle mUserData;

        public TransferTask(int transferType, String transferURL) {
            mTransferType = transferType;
            mTransferURL = transferURL;
        }

        /**
         * Resolves the tree at mDownloadDir, finds or creates a child directory named by the show
         * uid, and finds the episode file inside it. It then requests the URL from the existing
         * file length and streams the body into the file. Returns null on success or a
         * TransferError describing the failure.
         */
        private TransferError executeDownloadTask() {
            try {

                OkHttpClient client = WebUtils.createHttpClient();

                Uri parentDir = getDownloadDir();

                DocumentFile dir = DownloadUtils.openDocumentDir(mAppContext, parentDir);

                if (dir == null) {
                    com.zenvira.playapod.lib.Log.e(TAG, "Failed to resolve download location: " + getDownloadDir());
                    TransferError t = new TransferError();
                    t.statusCode = -1;
                    // The message is a string resource looked up through the application context.
                    t.errorMessage = mAppContext.getString(2132017434);
                    return t;
                }

                // findFile matches a child by display name. A missing or nonexistent directory is
                // created, and a failed creation is caught by the null check below.
                DocumentFile showDir = dir.findFile(getShowUid());
                if (showDir == null || showDir.exists() == false) {
                    showDir = dir.createDirectory(getShowUid());
                }
                if (showDir == null) {
                    com.zenvira.playapod.lib.Log.e(TAG, "Failed to create download sub directory with uid: " + getShowUid());
                    TransferError t = new TransferError();
                    t.statusCode = -1;
                    t.errorMessage = mAppContext.getString(2132017434);
                    return t;
                }

                DocumentFile file = showDir.findFile(getEpisodeUid());

                // byteCount stays 0 unless resume is enabled and the file already exists, so a
                // non-resumed download always asks for the range starting at 0.
                long byteCount = 0;
                if (isResumeEnabled()) {
                    if (file != null && file.exists()) {
                        byteCount = file.length();
                    }
                }
                boolean isResumingDownload = byteCount > 0;

                com.zenvira.playapod.lib.Log.d(TAG, "Executing download from " + mTransferURL + " to " + showDir.getUri() + " resuming from " + byteCount + " bytes.");

                // execute() is a blocking call, which is fine on the worker thread. Network
                // exceptions thrown here reach the outer catch with code -1.
                Response response = client.newCall(buildOKRequest(this.mTransferURL, byteCount)).execute();
                ResponseBody body = response.body();

                if (response.isSuccessful() == false) {
                    // On a resumed request, 416 Range Not Satisfiable is taken to mean the file is
                    // already whole. For example, with 10,000 bytes on disk of a 10,000-byte file,
                    // the request for bytes=10000- gets 416, and the task returns null as a
                    // success.
                    if (isResumingDownload && response.code() == 416) {
                        response.close();
                        mIsComplete = true;
                        return null;
                    }
                    // The error body is parsed as JSON for its Type and Message. Any other body
                    // yields the generic error text.
                    WebError error = createWebClientErrorFromBody(response.code(), body);
                    com.zenvira.playapod.lib.Log.d(TAG, "Transfer failed with code: " + error.statusCode() + " message: " + error.message());
                    TransferError t = new TransferError();
                    t.statusCode = error.statusCode();
                    t.errorMessage = error.message();
                    mIsComplete = false;
                    return t;
                } else {
                    OutputStream output = null;
                    try {

                        // The check fails only when neither the type nor the subtype of the
                        // expected MIME contains the received one. Expected audio/mpeg against
                        // received audio/mp3 passes on type and only logs a subtype warning.
                        // Expected audio/mpeg against text/html fails both and returns an error
                        // with the response code.
                        if (this.mMimeType != null && this.mMimeType.length() > 0) {
                            MediaType responseType = body.contentType();
                            MediaType sourceType = MediaType.parse(this.mMimeType);
                            if (responseType != null && sourceType != null) {
                                boolean isTypeMatch = sourceType.type().contains(responseType.type());
                                boolean isSubTypeMatch = sourceType.subtype().contains(responseType.subtype());
                                if (isTypeMatch == false && isSubTypeMatch == false) {
                                    TransferError t = new TransferError();
                                    t.statusCode = response.code();
                                    t.errorMessage = "Failed to transfer file. Expected type: " + sourceType.toString() + " but got type: " + responseType.toString();
                                    mIsComplete = false;
                                    return t;
                                }

                                if (isTypeMatch == false) {
                                    com.zenvira.playapod.lib.Log.w(TAG, "Expected type: " + sourceType.type() + " but got type: " + responseType.type());
                                }
                                if (isSubTypeMatch == false) {
                                    com.zenvira.playapod.lib.Log.w(TAG, "Expected sub type: " + sourceType.subtype() + " but got type: " + responseType.subtype());
                                }
                            }
                        }

                        // A file found earlier is reused even when resume is disabled. In that
                        // case it is opened with mode "wt" rather than appended to.
                        DocumentFile itemFile = file;
                        if (itemFile == null || itemFile.exists() == false) {
                            // The new file is created with an empty MIME type and the episode uid
                            // as its display name.
                            itemFile = showDir.createFile("", getEpisodeUid());
                        }
                        if (itemFile == null) {
                            com.zenvira.playapod.lib.Log.e(TAG, "Failed to create local file for download with uid: " + getEpisodeUid());
                            TransferError t = new TransferError();
                            t.statusCode = -1;
                            t.errorMessage = mAppContext.getString(2132017433);
                            return t;
                        }

                        InputStream input = body.byteStream();

                        // "wt" truncates and "wa" appends. Appending happens only when resuming
                        // and the server answers 206 Partial Content. If the server ignores the
                        // Range header and replies 200 with the full body, the file is rewritten
                        // from the start and byteCount is reset, so progress counts from zero.
                        String mode = "wt";
                        if (isResumingDownload && response.code() == 206) {
                            mode = "wa"; // Append
                        } else {
                            byteCount = 0;
                        }

                        output = mAppContext.getContentResolver().openOutputStream(itemFile.getUri(), mode);

                        // contentLength() covers only the bytes still to come, so the existing
                        // bytes are added back. With 1,000 bytes on disk and 9,000 sent, total is
                        // 10,000 and progress starts at 0.1. An unknown length (-1) gives a total
                        // of -1, so no progress is published.
                        long total = body.contentLength() >= 0 ? byteCount + body.contentLength() : -1;

                        // Progress is published after every 4 KB chunk, and onProgressUpdate
                        // filters those updates down to whole-percent changes.
                        byte[] data = new byte[4096];
                        int count;
                        while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count);
                            byteCount += count;
                            if (total > 0) {
                                publishProgress((float) byteCount / (float) total);
                            }
                        }

                        // Streams are closed here on success. The finally block closes output
                        // again through tryCloseHandle and closes the response on every exit path,
                        // including the early return on a type mismatch.
                        output.flush();
                        output.close();
                        input.close();

                        mIsComplete = true;

                    } catch (Exception e) {
                        // A read or write failure leaves the partial bytes in the file. A later
                        // task with resume enabled will request only the remainder.
                        com.zenvira.playapod.lib.Log.e(TAG, "Exception reading stream: " + e.getMessage());
                        TransferError t = new TransferError();
                        t.statusCode = response.code();
                        t.errorMessage = "Failed to save file: " + e.getMessage();
                        mIsComplete = false;
                        return t;
                    } finally {
                        Utils.tryCloseHandle(output);
                        response.close();
                    }
                }
            } catch (Exception e) {
                // Catches failures outside the streaming block, such as request building, network
                // errors or directory lookup, and reports them with code -1.
                com.zenvira.playapod.lib.Log.e(TAG, "Retrofit error transferring file: " + e.getMessage());
                TransferError t = new TransferError();
                t.statusCode = -1;
                t.errorMessage = e.getMessage();
                mIsComplete = false;
                return t;
            }

            // Reached after the body has been fully written. onPostExecute treats the null as
            // success.
            return null;
        }

        public Uri getDownloadDir() {
            return this.mDownloadDir;
        }

        public String getEpisodeUid() {
            return this.mEpisodeUid;
        }

        public String getShowUid() {
            return this.mShowUid;
        }

        public Object getTag() {
            return this.mTag;
        }

        public float getTransferProgress() {
            return this.mTransferProgress;
        }

        public int getTransferType() { return this.mTransferType; }
        public String getTransferURL() { return this.mTransferURL; }
        public Bundle getUserData() { return this.mUserData; }

        public boolean isComplete() {
            return this.mIsComplete;
        }

        public boolean isResumeEnabled() {
            return this.mResumeEnabled;
        }

        /**
         * Runs on the main thread before doInBackground. Listeners therefore hear of the start
         * before any progress.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            notifyTaskStarted(this);
        }

        public void setDownloadDir(Uri downloadDir) {
            this.mDownloadDir = downloadDir;
        }

        public void setEpisodeUid(String episodeUid) {
            this.mEpisodeUid = episodeUid;
        }

        public void setMimeType(String mimeType) { this.mMimeType = mimeType; }

        public void setResumeEnabled(boolean resumeEnabled) {
            this.mResumeEnabled = resumeEnabled;
        }

        public void setShowUid(String showUid) {
            this.mShowUid = showUid;
        }

        public void setTag(Object tag) {
            this.mTag = tag;
        }

        public void setUserData(Bundle data) {
            this.mUserData = data;
        }

        @Override
        protected TransferError doInBackground(Void... voids) {
            if (mTransferType == TYPE_DOWNLOAD) {
                return executeDownloadTask();
            } else {
                com.zenvira.playapod.lib.Log.e(TAG, "Unknown transfer type: " + mTransferType);
                TransferError t = new TransferError();
                t.statusCode = -1;
                t.errorMessage = "Transfer failed due to unknown type. Specify either upload or download";
                return t;
            }
        }

        @Override
        protected void onCancelled(TransferError transferError) {
            super.onCancelled(transferError);
            notifyTaskFinished(this, (transferError != null || mIsComplete) ? transferError : new TransferError());
        }

        @Override
        protected void onPostExecute(TransferError transferError) {
            super.onPostExecute(transferError);
            notifyTaskFinished(this, transferError);
        }

        @Override
        protected void onProgressUpdate(Float... progressArray) {
            super.onProgressUpdate(progressArray);
            // The comparison uses whole percentages. For example, 0.119 then 0.1195 both give 11,
            // so no notification is sent, but the value is still stored. A following 0.1201 gives
            // 12 and notifies.
            float newProgress = progressArray[0];
            float previousProgress = mTransferProgress;
            if ((int)(newProgress * 100.0f) != (int)(previousProgress * 100.0f)) { // Only notify when the whole percentage changes
                notifyTaskProgress(this, newProgress);
            }
            mTransferProgress = newProgress;
        }
    }

    public static final int TYPE_DOWNLOAD = 0;

    private final Handler mMainHandler;
    private final ArrayList<TransferListener> mListeners;
    private final ArrayList<TransferTask> mQueuedTransfers;
    private final ArrayList<TransferTask> mActiveTransfers;
    private final Context mAppContext;
    private int mMaxTransfers = 5;

    private static TransfersManager mTransfersManager;

    public static String TAG = "TransfersManager";

    /**
     * The first call's context creates the instance, and contexts passed later are ignored. Only
     * the application context is kept, so no activity is held.
     */
    public static synchronized TransfersManager sharedInstance(Context context) {
        if (mTransfersManager == null) {
            mTransfersManager = new TransfersManager(context);
        }
        return mTransfersManager;
    }

    private TransfersManager(Context appContext) {
        if (appContext == null) {
            throw new IllegalArgumentException("Cannot create TransfersManager with null context.");
        }
        // The application context outlives any activity passed in, so the singleton can hold it
        // for content resolver and resource lookups.
        mAppContext = appContext.getApplicationContext();
        mActiveTransfers = new ArrayList<>();
        mQueuedTransfers = new ArrayList<>();
        mListeners = new ArrayList<>();
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The Range header is always sent, even as bytes=0-, which asks for the whole resource.
     * Negative offsets are clamped to 0.
     */
    private Request buildOKRequest(String url, long resumeFromBytes) {
        if (resumeFromBytes < 0) {
            resumeFromBytes = 0;
        }
        return new Request.Builder()
                .url(url)
                .addHeader("Range", "bytes=" + String.valueOf(resumeFromBytes) + "-")
                .build();
    }

    private WebError createWebClientErrorFromBody(int statusCode, ResponseBody body) {
        if (body != null) {
            try {
                // string() reads the whole body. Any read or JSON parse failure falls through to
                // the generic error.
                String bodyString = body.string();
                JSONObject jobj = new JSONObject(bodyString);
                return new WebError(statusCode, jobj);
            } catch (Exception e) {
                com.zenvira.playapod.lib.Log.e(TAG, "Error serializing JSON error: " + e.getMessage());
            }
        }
        return new WebError(statusCode, "Error", "An unknown error occurred.");
    }

    /**
     * Matches the URL ignoring case, searching queued tasks before active ones, and returns the
     * first hit. Returns null when nothing matches.
     */
    private TransferTask findTask(String url) {
        for (int i = 0; i < mQueuedTransfers.size(); i++) {
            TransferTask t = mQueuedTransfers.get(i);
            if (url.equalsIgnoreCase(t.getTransferURL())) {
                return t;
            }
        }
        for (int i = 0; i < mActiveTransfers.size(); i++) {
            TransferTask t = mActiveTransfers.get(i);
            if (url.equalsIgnoreCase(t.getTransferURL())) {
                return t;
            }
        }

        return null;
    }

    private void notifyTaskFinished(final TransferTask task, final TransferError error) {
        // Removal happens before the callbacks are posted, and it may start the next queued task.
        // Listener code therefore sees lists that no longer contain this task.
        removeTransfer(task);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for(int i = 0; i < mListeners.size(); i++) {
                    TransferListener t = mListeners.get(i);
                    if (error != null) {
                        t.onTransferFailed(task, error);
                    } else if (task.getTransferType() == TYPE_DOWNLOAD) {
                        t.onTransferFinished(task);
                    }
                }
            }
        });
    }

    /**
     * Each notify method reads mListeners when the posted runnable runs, not when it is posted. A
     * listener removed in between is not called.
     */
    private void notifyTaskProgress(final TransferTask task, final float progress) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for(int i = 0; i < mListeners.size(); i++) {
                    TransferListener t = mListeners.get(i);
                    t.onTransferProgress(task, progress);
                }
            }
        });
    }

    private void notifyTaskStarted(final TransferTask task) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for(int i = 0; i < mListeners.size(); i++) {
                    TransferListener t = mListeners.get(i);
                    t.onTransferStarted(task);
                }
            }
        });
    }

    /**
     * Each call starts at most one task. A head task whose status is no longer PENDING, because it
     * was already executed, is taken off the queue and not started.
     */
    private void processTransferQueue() {
        if (mQueuedTransfers.size() == 0) {
            // Nothing to queue so return
            return;
        }

        if (mActiveTransfers.size() >= mMaxTransfers) {
            // Running max tasks
            return;
        }

        // Take the next queued task and start it if it has not run yet
        TransferTask task = mQueuedTransfers.remove(0);
        if (task.getStatus() == AsyncTask.Status.PENDING) {
            com.zenvira.playapod.lib.Log.d(TAG, "Moving transfer task to active: " + task.getTransferURL());
            mActiveTransfers.add(task);
            // THREAD_POOL_EXECUTOR lets active tasks run in parallel instead of one after another
            // on the serial default executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // Run concurrently
        }
    }

    public void addTransfer(TransferTask task) {
        // A null task is ignored. No check is made for a task or URL that is already queued or
        // active.
        if (task == null) {
            return;
        }

        com.zenvira.playapod.lib.Log.d(TAG, "Adding transfer task to queue: " + task.getTransferURL());
        mQueuedTransfers.add(task);
        processTransferQueue();
    }

    public void addTransferListener(TransferListener listener) {
        // Uses equals, so adding the same listener twice registers it once.
        if (mListeners.contains(listener) == false) {
            mListeners.add(listener);
        }
    }

    /**
     * Each task is cancelled and then removed through its iterator. Only tasks that were executed
     * get an onCancelled callback; their removeTransfer then finds nothing left to remove.
     */
    public void cancelAll() {
        Iterator<TransferTask> iterator = mQueuedTransfers.iterator();
        while(iterator.hasNext()) {
            TransferTask task = iterator.next();
            cancelTask(task);
            iterator.remove();
        }
        iterator = mActiveTransfers.iterator();
        while(iterator.hasNext()) {
            TransferTask task = iterator.next();
            cancelTask(task);
            iterator.remove();
        }
    }

    public void cancelTask(TransferTask task) {
        if (task == null) {
            return;
        }

        // Tasks that have already finished are left alone. cancel(true) also interrupts the worker
        // thread, and the result goes to onCancelled instead of onPostExecute.
        if (task.getStatus() == AsyncTask.Status.PENDING || task.getStatus() == AsyncTask.Status.RUNNING) {
            if (task.isCancelled() == false) {
                task.cancel(true);
            }
        }
    }

    public TransferTask createTransferTask(int transferType, String transferUrl) {
        return new TransferTask(transferType, transferUrl);
    }

    /**
     * Matches with tag.equals, queued tasks first. A task's default tag is the empty string, so
     * searching for "" matches any task whose tag was never set.
     */
    public TransferTask findTaskWithTag(Object tag) {
        if (tag == null) {
            return null;
        }
        for (int i = 0; i < mQueuedTransfers.size(); i++) {
            TransferTask t = mQueuedTransfers.get(i);
            if (tag.equals(t.getTag())) {
                return t;
            }
        }
        for (int i = 0; i < mActiveTransfers.size(); i++) {
            TransferTask t = mActiveTransfers.get(i);
            if (tag.equals(t.getTag())) {
                return t;
            }
        }

        return null;
    }

    /**
     * Returns the internal list itself, so a caller's changes alter the manager's state. The same
     * holds for getQueuedItems.
     */
    public List<TransferTask> getActiveItems() {
        return mActiveTransfers;
    }

    public int getActiveTransferCount() { return mActiveTransfers.size(); }

    public List<TransferTask> getQueuedItems() {
        return mQueuedTransfers;
    }

    public int getQueuedTransferCount() { return mQueuedTransfers.size(); }

    /**
     * Returns -1 when no task has this URL. Otherwise it returns the task's last reported
     * fraction, which is 0 before the first update.
     */
    public float getTaskProgress(String transferUrl) {
        TransferTask task = findTask(transferUrl);
        if (task != null) {
            return task.getTransferProgress();
        }
        return -1f;
    }

    public TransferTask getTransferTask(String transferUrl) {
        return findTask(transferUrl);
    }

    public boolean hasTransfers() {
        return (mActiveTransfers.size() > 0 || mQueuedTransfers.size() > 0);
    }

    /**
     * A task leaves both lists once it finishes, so this is false for a finished download whose
     * task is no longer tracked.
     */
    public boolean isTaskTransferring(String transferUrl) {
        TransferTask t = findTask(transferUrl);
        if (t != null) {
            return (t.getStatus() == AsyncTask.Status.RUNNING || t.getStatus() == AsyncTask.Status.PENDING);
        }
        return false;
    }

    public boolean isTaskWithTagTransferring(Object tag) {
        TransferTask t = findTaskWithTag(tag);
        if (t != null) {
            return (t.getStatus() == AsyncTask.Status.RUNNING || t.getStatus() == AsyncTask.Status.PENDING);
        }
        return false;
    }

    public void removeTransfer(TransferTask task) {
        if (task == null) {
            return;
        }

        com.zenvira.playapod.lib.Log.d(TAG, "Removing transfer task: " + task.getTransferURL());
        // Cancels the task, drops it from whichever list holds it, and then gives the next queued
        // task a chance to start.
        cancelTask(task);
        mQueuedTransfers.remove(task);
        mActiveTransfers.remove(task);
        processTransferQueue(); // Process next queued task if possible
    }

    public void removeTransferListener(TransferListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    public void setMaxTransfers(int maxTransfers) {
        // A negative limit becomes 1. A limit of 0 is stored as is, and then no queued task can
        // start because the active count is never below it.
        if (maxTransfers < 0) {
            maxTransfers = 1;
        }
        this.mMaxTransfers = maxTransfers;
        processTransferQueue();
    }

}
