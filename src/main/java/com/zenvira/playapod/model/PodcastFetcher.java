/*
 * Runs podcast feed downloads as a bounded queue of background tasks. addTaskToQueue drops a task
 * whose url is already queued or active (compared ignoring case), and processFetchQueue promotes
 * queued tasks until _maxFetches are active. Each FetchTask opens the feed over HTTP and, when it
 * has credentials, tries two restricted modes in turn. It then parses the feed with PodcastParser2
 * and fills outShow and outEpisodes. When a task finishes or is cancelled it removes itself, which
 * can start the next queued task, and its listener is then called on the main thread.
 */
package com.zenvira.playapod.model;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zenvira.playapod.lib.Profiler;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.utils.WebUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * PodcastFetcher allows RSS feeds to be downloaded
 * into a PodcastShow and PodcastEpisode. Parsing support to read
 * the RSS feed is handled by PodcastParser2.
 *
 */
public class PodcastFetcher {

    public static final String TAG = "PodcastFetcher";

    private final Context _context;
    /**
     * Tasks handed to the executor; its size is what _maxFetches bounds. A task stays here until
     * removeTask runs for it from onPostExecute, onCancelled or a caller.
     */
    private final ArrayList<FetchTask> _activeFetches;
    /**
     * Tasks waiting for a free slot, started head first in the order they were added.
     */
    private final ArrayList<FetchTask> _queuedFetches;
    private int _maxFetches = 1; // Default to only allowing one fetch at a time.

    /**
     * Create a new podcast fetcher.
     * @param context Context object used to access preferences.
     */
    public PodcastFetcher(final Context context) {

        if (context == null) {
            throw new IllegalArgumentException("PodcastFetcher cannot be created with null context.");
        }

        // The application context is stored so the fetcher does not keep a shorter-lived context
        // such as an Activity alive.
        _context = context.getApplicationContext();
        _activeFetches = new ArrayList<>();
        _queuedFetches = new ArrayList<>();

    }

    /**
     * This function uses the static PodcastParser class to retrieve the list of shows
     * from an OPML feed on a new thread. The show urls are sent to the handler
     * as a String array in the message's obj.
     */
    public static void getShowUrlsFromStream(final InputStream stream, final Handler callbackHandler)
    {
        // The parse runs on a plain new thread outside the fetch queue, so _maxFetches does not
        // limit it; the String array arrives on whichever thread owns callbackHandler's looper.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> shows = PodcastParser.parseOPMLFeed(stream);
                String[] feeds = new String[shows.size()];
                shows.toArray(feeds);

                Message msg = callbackHandler.obtainMessage();
                msg.obj = feeds;
                callbackHandler.sendMessage(msg);
            }
        });
        t.start();
    }

    public void setMaxFetches(int maxFetches)
    {
        // Zero or a negative value is treated as 1, so at least one fetch can always run.
        if (maxFetches <= 0)
        {
            maxFetches = 1;
        }

        _maxFetches = maxFetches;
        // Raising the limit starts waiting tasks at once; lowering it stops no active task and
        // only holds queued ones back until the active count drops below it.
        processFetchQueue();
    }

    private synchronized void moveToActive(FetchTask task)
    {
        try
        {
            // Added before executing so the active count that processFetchQueue checks already
            // includes this task.
            _activeFetches.add(task);
            Log.d(TAG, "Processing queued fetch request: " + task.url + " - " + _activeFetches.size() + " active fetches and " + _queuedFetches.size() + " left in queue.");
            // THREAD_POOL_EXECUTOR lets several tasks run in parallel up to _maxFetches; an
            // AsyncTask that was already executed throws here and is handled below.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch(Exception ex)
        {
            Log.e(TAG, "Failed to start task: " + ex.getMessage());
            // Taking the task back out frees its slot, so processFetchQueue's loop moves on to the
            // next queued task.
            _activeFetches.remove(task);
            this.notifyListenersFailed(task, ex);
        }
    }

    private void notifyListenersFailed(final FetchTask task, final Exception ex)
    {
        // Posting to the main looper makes the listener run on the UI thread whatever thread
        // reported the failure; FetchException.from passes a FetchException through and wraps
        // anything else with status -1.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run() {
                if (task.listener != null) {
                    task.listener.onFetchFailed(task, FetchException.from(ex));
                }
            }
        });
    }

    private void notifyListenersComplete(final FetchTask task)
    {
        // Same main-thread delivery as notifyListenersFailed; a task with no listener gets no
        // call.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run() {
                if (task.listener != null) {
                    task.listener.onFetchCompleted(task);
                }
            }
        });
    }

    /**
     * Open a stream given its url.
     * Must be run on a background thread.
     * @param task Fetch task object containing url to read.
     * @return The stream, or null if task is null.
     * @throws FetchException if the server does not respond with success.
     */
    private InputStream openStream(final FetchTask task) throws FetchException, IOException
    {
        if (task == null) {
            return null;
        }

        // Create the http client so we can read the remote url.
        OkHttpClient client = WebUtils.createHttpClient(10, 15, task.username, task.password);

        // Find the podcast url to fetch and fetch it.
        String url = task.url;
        // A non-zero restricted mode rewrites the url through WebUtils.getAuthUrl with the task's
        // credentials; doInBackground chooses the mode before calling.
        if (task.restricted > 0) {
            url = WebUtils.getAuthUrl(url, task.restricted, task.username, task.password);
        }

        Request.Builder builder = new Request.Builder();
        builder = builder.url(url);
        // FORCE_NETWORK skips the HTTP cache, so each fetch reads the feed from the server.
        builder = builder.cacheControl(CacheControl.FORCE_NETWORK);
        Request req = builder.build();
        Response resp = client.newCall(req).execute();
        if (!resp.isSuccessful())
        {
            Log.e(TAG, "Failed to connect to url: " + resp.message());
            // The failed response is closed here because no stream is handed back for the caller
            // to close.
            resp.close();
            // The exception carries the HTTP status, e.g. a 401 reply gives statusCode 401.
            throw FetchException.from(resp);
        }

        ResponseBody body = resp.body();
        // On success the open body stream belongs to the caller, which must close it;
        // doInBackground does so in a finally block.
        return body.byteStream();
    }

    private InputStream tryOpenStream(final FetchTask task)
    {
        // Turns any failure into a null stream so doInBackground can try the next restricted mode.
        // The exception is kept in task.restrictedException, so after two failed attempts it holds
        // the second one.
        InputStream stream = null;
        try
        {
            stream = openStream(task);
        }
        catch(Exception ex)
        {
            Log.e(TAG, "Failed to open restricted stream: " + ex.getMessage());
            task.restrictedException = ex;
            stream = null;
        }
        return stream;
    }

    /**
     * Add a fetch task to the queue unless a task with the same url is already queued or active.
     * Fetching will be done on background thread and listener will be
     * notified when finished.
     */
    synchronized public void addTaskToQueue(final FetchTask task)
    {
        if (task == null) {
            return;
        }

        // The check spans both lists, so adding a task for a url that is still waiting or running
        // does nothing, and the new task is neither started nor reported.
        if (!hasTaskWithUrl(task.url))
        {
            Log.d(TAG, "Adding URL to fetch queue: " + task.url);
            _queuedFetches.add(task);
            this.processFetchQueue();
        }
    }

    synchronized private void processFetchQueue()
    {
        if (this._queuedFetches.size() == 0) {
            return;
        }

        // Ends when the active list is full or the queue is empty; each pass takes one task off
        // the queue, and a task that fails to start leaves the active list again, so the loop
        // cannot spin.
        while(true)
        {
            int activeCount = _activeFetches.size();
            if (activeCount >= _maxFetches) {
                return;
            }

            int queueCount = _queuedFetches.size();
            if (queueCount > 0) {
                FetchTask next = _queuedFetches.remove(0);
                moveToActive(next);
            }
            else {
                break;
            }
        }
    }

    public boolean hasTasks()
    {
        return (_activeFetches.size() > 0 || _queuedFetches.size() > 0);
    }

    synchronized public void removeTask(final FetchTask task)
    {
        if (task == null) {
            return;
        }

        Log.d(TAG, "Removing fetch task: " + task.url);

        // Only tasks still pending or running are cancelled. If the cancel reaches onCancelled, it
        // calls removeTask again, which skips the cancel because isCancelled is then true and
        // finds nothing left to remove.
        if ((task.getStatus() == AsyncTask.Status.PENDING || task.getStatus() == AsyncTask.Status.RUNNING) && !task.isCancelled()) {
            task.cancel(true);
        }

        _queuedFetches.remove(task);
        _activeFetches.remove(task);
        // Removing an active task frees a slot, so the next queued task may start here.
        processFetchQueue();
    }

    synchronized public void removeTasks()
    {
        // Each removeTask call takes the head task out of its list, so both loops end; queued
        // tasks go first, active ones after.
        while(_queuedFetches.size() > 0) {
            FetchTask task = _queuedFetches.get(0);
            removeTask(task);
        }
        while(_activeFetches.size() > 0) {
            FetchTask task = _activeFetches.get(0);
            removeTask(task);
        }
    }

    public boolean hasTaskWithUrl(String url) {

        // A null url never matches; other urls are compared ignoring case across both lists.
        if (url == null) {
            return false;
        }

        for(int i=0;i < _queuedFetches.size(); i++) {
            FetchTask task = _queuedFetches.get(i);
            if (task.url.equalsIgnoreCase(url)) {
                return true;
            }
        }

        for(int i=0;i < _activeFetches.size(); i++) {
            FetchTask task = _activeFetches.get(i);
            if (task.url.equalsIgnoreCase(url)) {
                return true;
            }
        }

        return false;
    }

    public FetchTask newFetchTask(final String url, boolean showErrors, PodcastFetchListener listener)
    {
        FetchTask task = new FetchTask(url, showErrors, listener);
        // The per-show setting is keyed by a uid derived from the url; a negative limit is
        // replaced by 100 when the task runs.
        String showUid = Utils.generateUidFromUrl(url);
        PodcastSettings settings = PodcastSettings.sharedInstance(_context);
        int limit = settings.getInt(showUid, "fetch_limit");
        task.episodeLimit = limit;
        return task;
    }

    /**
     * Failure carrying an HTTP status code, or -1 when it did not come from an HTTP response: a
     * null response, a thrown exception or a null exception.
     */
    public static class FetchException extends Exception {

        private int _statusCode;
        private String _message;

        protected FetchException(int code, String message) {
            _statusCode = code;
            _message = message;
        }

        public static FetchException from(Response resp) {
            if (resp == null) {
                return new FetchException(-1, "Unknown error.");
            }
            return new FetchException(resp.code(), resp.message());
        }

        public static FetchException from(Exception ex) {
            if (ex == null) {
                return new FetchException(-1, "Unknown error.");
            }
            else if (ex instanceof FetchException) {
                // An existing FetchException passes through unchanged so its status code is kept.
                return (FetchException)ex;
            }
            return new FetchException(-1, ex.getMessage());
        }

        public int statusCode() {
            return _statusCode;
        }

        public String message() {
            return _message;
        }

        @Override
        public String getMessage() {
            // With a status the text reads like "404: Not Found"; with -1 only the stored message
            // is returned.
            if (_statusCode != -1) {
                return _statusCode + ": " + _message;
            }
            return _message;
        }
    }

    public class FetchTask extends AsyncTask<Void, Void, Exception>
    {
        public String url = "";
        public PodcastShow outShow = null;
        public List<PodcastEpisode> outEpisodes = null;
        public boolean showErrors = false;
        /**
         * -1 means not set; doInBackground then uses 100.
         */
        public int episodeLimit = -1;
        public PodcastFetchListener listener = null;
        public String showUid = "";
        public String showTitle = "";
        public String username = "";
        public String password = "";
        /**
         * NONE lets doInBackground choose a restricted mode itself when credentials are present;
         * any other value is used as is by openStream.
         */
        public int restricted = PodcastFlags.NONE;
        /**
         * Last exception recorded by tryOpenStream, returned when both restricted modes fail.
         */
        private Exception restrictedException = null;

        public FetchTask(final String url_, boolean showErrors_, PodcastFetchListener listener_)
        {
            url = url_;
            showErrors = showErrors_;
            listener = listener_;
            // An empty show and list, so callers can read these fields even when the fetch fails.
            outShow = new PodcastShow();
            outEpisodes = new ArrayList<>();
        }

        @Override
        protected Exception doInBackground(final Void... params) {
            try
            {
                InputStream stream = null;

                // Credentials with no mode chosen: try RESTRICTED1, then RESTRICTED2, and keep
                // whichever opens. If neither opens, the last recorded exception is returned and
                // restricted stays RESTRICTED2.
                if (username != null && username.length() > 0 && password != null && password.length() > 0 && restricted == PodcastFlags.NONE)
                {
                    restricted = PodcastFlags.RESTRICTED1;
                    stream = tryOpenStream(this);

                    if (stream == null)
                    {
                        restricted = PodcastFlags.RESTRICTED2;
                        stream = tryOpenStream(this);
                    }

                    if (stream == null)
                    {
                        if (restrictedException != null)
                        {
                            return restrictedException;
                        }
                        return new Exception("Failed to open restricted url: " + url);
                    }
                }
                else
                {
                    stream = openStream(this);
                }

                // Fall back to a default episode limit when none is set.
                if (episodeLimit < 0)
                {
                    episodeLimit = 100;
                }

                Profiler profiler = new Profiler();
                profiler.start("Parser2");
                PodcastParser2 parser = new PodcastParser2(url, episodeLimit);
                boolean parsed;
                try {
                    parsed = parser.parse(stream);
                } finally {
                    // Closed even if parsing throws; that exception then reaches the catch below.
                    Utils.tryCloseHandle(stream);
                }
                if (parsed) {
                    // outShow and outEpisodes are replaced only after a successful parse.
                    outShow = parser.show();
                    outEpisodes = parser.episodes();

                    if (restricted > PodcastFlags.NONE)
                    {
                        // Marks the show with the restricted mode that worked, e.g. RESTRICTED2
                        // when only the second attempt opened, or with a mode the caller set.
                        outShow.addFlag(restricted);
                    }
                }
                profiler.stop();

                if (!parsed)
                {
                    return new Exception("Failed to parse stream from URL: " + url);
                }
            }
            catch (Exception ex)
            {
                Log.e(TAG, "Failed to open stream at " + url + " : " + ex.getMessage());
                return ex;
            }

            // Success
            return null;
        }

        @Override
        protected void onCancelled(Exception exception) {
            super.onCancelled(exception);

            // After cancel this runs on the main thread instead of onPostExecute. It frees the
            // task's slot first, then reports what doInBackground returned, so a fetch that had
            // already succeeded is still reported as completed.
            removeTask(this);

            if (exception != null) {
                PodcastFetcher.this.notifyListenersFailed(this, exception);
            }
            else {
                PodcastFetcher.this.notifyListenersComplete(this);
            }
        }

        /**
         * Runs on the main thread after doInBackground. The task is removed before its listener is
         * notified, so hasTaskWithUrl no longer finds it and the next queued task may already have
         * started.
         */
        @Override
        protected void onPostExecute(Exception ex) {
            super.onPostExecute(ex);

            // Flag this task as complete.
            removeTask(this);

            // Execute and notify listeners.
            if (ex != null) {
                PodcastFetcher.this.notifyListenersFailed(this, ex);
            }
            else {
                PodcastFetcher.this.notifyListenersComplete(this);
            }
        }
    }


    /**
     * Both methods are called on the main thread through a posted Runnable.
     */
    public static interface PodcastFetchListener
    {
        void onFetchCompleted(FetchTask task);
        void onFetchFailed(FetchTask task, FetchException ex);
    }
}
