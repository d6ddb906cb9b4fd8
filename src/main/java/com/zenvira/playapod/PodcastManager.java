/*
 * Central singleton that ties podcast feeds, the local database, downloads, the player and cloud
 * sync together. Feed fetches go through the fetcher; successful results are merged on a
 * single-thread executor inside ShowRefreshTask jobs, then stored, auto-managed and synced.
 * Playback state lives in one PodcastPlay object whose playlist, queue and now-playing ids are
 * persisted to preferences after each change. Every change is reported to registered listeners as
 * a string-keyed map posted to the main thread. Call init() once after getInstance() so the
 * database, cloud manager and saved playback state are ready before the player starts sending
 * callbacks.
 */
package com.zenvira.playapod;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import androidx.documentfile.provider.DocumentFile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.zenvira.playapod.lib.BackgroundTask;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Profiler;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.firebase.FirebaseManager;
import com.zenvira.playapod.lib.firebase.LoginManager;
import com.zenvira.playapod.lib.firebase.RemoteConfigHelper;
import com.zenvira.playapod.lib.settings.JsonStore;
import com.zenvira.playapod.lib.settings.PreferenceStore;
import com.zenvira.playapod.lib.webclient.TransfersManager;
import com.zenvira.playapod.model.AppSettings;
import com.zenvira.playapod.model.FilterSettings;
import com.zenvira.playapod.model.JsonHelper;
import com.zenvira.playapod.model.JsonSettings;
import com.zenvira.playapod.model.PodcastDatabase;
import com.zenvira.playapod.model.PodcastEpisode;
import com.zenvira.playapod.model.PodcastFetcher;
import com.zenvira.playapod.model.PodcastFlags;
import com.zenvira.playapod.model.PodcastMerger;
import com.zenvira.playapod.model.PodcastParser;
import com.zenvira.playapod.model.PodcastPlay;
import com.zenvira.playapod.model.PodcastPlayer;
import com.zenvira.playapod.model.PodcastSettings;
import com.zenvira.playapod.model.PodcastShow;
import com.zenvira.playapod.utils.DownloadUtils;
import com.zenvira.playapod.utils.ThemeUtils;
import com.zenvira.playapod.view.ProgressView;

import java.io.File;
import java.io.FileReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself with the transfers manager to learn when episode downloads end, and with the
 * player to learn when playback ends so it can advance the queue.
 */
public class PodcastManager
        implements TransfersManager.TransferListener, PodcastPlayer.PlayerBroadcastListener {
    /**
     * Process-wide single instance, created lazily by getInstance under the class lock.
     */
    private static PodcastManager instance;
    private final Context context;

    /**
     * Feed fetcher restricted to one concurrent fetch in the constructor, so feeds are downloaded
     * one at a time.
     */
    private final PodcastFetcher fetcher;
    private final PodcastPlayer player;
    /**
     * Shared now-playing state: current show and episode, playlist, queue and which of the two is
     * active. Read through getPlay(), which recreates it if null and refreshes the playing
     * episode's progress.
     */
    private PodcastPlay play;
    /**
     * Listener callbacks are invoked only from the main thread by notifyListeners, so this list is
     * read there even when changes are posted from background threads.
     */
    private ArrayList<PodcastUpdateListener> listeners;
    /**
     * Single-thread executor that runs merges, unsubscribes, bulk flag changes and sync jobs one
     * after another; shutdown() swaps it for a fresh one.
     */
    private ExecutorService executor;
    private PodcastDatabase database;
    private FirebaseManager firebase;
    /**
     * ShowRefreshTask instances between onPreExecute and onPostExecute; guarded by the "TASKS"
     * lock and used to answer whether a show or URL is still being processed.
     */
    private final ArrayList<ShowRefreshTask> runningTasks;
    /**
     * Named lock objects created on demand by getLock; the map itself is guarded by its own
     * monitor.
     */
    private final HashMap<String, Object> locks;
    /**
     * Queue repeat setting: 1 replays the current episode, 2 wraps back to the start of the queue,
     * and any value above 0 also forces auto-play of the next episode.
     */
    private int repeatMode = 0;

    /**
     * Synchronized so two threads calling at once still share a single instance; the context
     * passed on later calls is ignored.
     */
    public static synchronized PodcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new PodcastManager(context);
        }

        return instance;
    }

    /**
     * Stores the application context rather than the caller's, so the long-lived singleton holds
     * no reference to an Activity. Sets up fetch and transfer limits and registers as a transfer
     * listener; database and cloud access are left to init().
     */
    protected PodcastManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Cannot create PodcastManager with null context.");
        }

        // Later calls such as getString and preference lookups all go through this application
        // context.
        this.context = context.getApplicationContext();
        this.listeners = new ArrayList<>();
        this.locks = new HashMap<>();
        this.fetcher = new PodcastFetcher(this.context);
        this.fetcher.setMaxFetches(1);
        this.play = new PodcastPlay();
        this.player = PodcastPlayer.sharedInstance(this.context);
        this.executor = Executors.newSingleThreadExecutor();
        this.runningTasks = new ArrayList<>();

        // Setup some global Utils
        Utils.setSQLDateFormatter(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US));

        // Setup transfers manager
        TransfersManager tm = TransfersManager.sharedInstance(this.context);
        // Up to four downloads can run at the same time, while feed fetches are limited to one.
        tm.setMaxTransfers(4);
        tm.addTransferListener(this);
    }

    /**
     * Order matters: restoreState looks up shows and episodes, so the database must be open first,
     * and player callbacks are only attached once the playlist and queue have been restored.
     */
    public void init() {
        Log.d("PodcastManager", "Initializing PodcastManager");

        getDatabase();
        getFirebase();
        restoreState();

        // Listen for player callbacks and reset the player session
        player.addPlayerCallbackListener(this);
        player.resetSession();
    }

    /**
     * Returns the same monitor object for the same name on every call, creating it on first use.
     * Null and empty names share the "default" lock. Example: getLock("TASKS") from two threads
     * yields one object, so blocks synchronized on it exclude each other.
     */
    private Object getLock(String itemName) {
        Object lock;

        synchronized (this.locks) {
            String useName = itemName;

            if (useName == null || useName.length() == 0) {
                useName = "default";
            }

            if (!this.locks.containsKey(useName)) {
                this.locks.put(useName, new Object());
            }

            lock = this.locks.get(useName);
        }

        return lock;
    }

    /**
     * True only when a PodcastPlay exists and reports itself valid, meaning a show and episode are
     * loaded; it does not mean audio is currently playing.
     */
    public boolean hasPlayingEpisode() {
        return play != null && play.valid();
    }

    /**
     * Handles player broadcasts. When playback ends it removes the finished episode from the
     * playlist if it was flagged for that, then loads the next episode chosen by findNextEpisode.
     */
    @Override
    public void onReceivePlayerCallback(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        // We are only concerned about playback changes right now.
        if (action.equalsIgnoreCase("NOTIFY_PLAYBACK_CHANGED")) {
            // Missing extras default to 0, which is then compared against the ended state.
            int playbackState = intent.getIntExtra(PodcastPlayer.EXTRA_PLAYBACK_STATE, 0);
            long bookmarkPosition = intent.getLongExtra("playback_duration", 0);

            // Playback has ended
            if (playbackState == PodcastPlayer.PLAYBACK_STATE_ENDED) {
                Log.d("PodcastManager", "Media Session ended with duration: " + bookmarkPosition + " checking playlist...");

                PodcastPlay play = getPlay();
                // The next episode is looked up before the finished one is removed, because
                // findNextEpisode locates the current episode's index in the active list and would
                // get -1 once it is gone.
                PodcastEpisode nextEpisode = findNextEpisode();

                // Remove the finished episode from the playlist if it was flagged for removal
                if (play.removeFromPlaylist) {
                    Log.d("PodcastManager", "Automatically removing listened episode from playlist.");
                    // The flag is reset before the removal so the next episode does not inherit
                    // the removal request.
                    play.removeFromPlaylist = false;
                    removeFromPlaylist(play.episode);
                }

                // Get the behavior
                JsonSettings settings = PodcastSettings.sharedInstance(this.context);
                int behavior = settings.getIndex("playlist_behavior");

                // Start the next episode if there is one
                if (nextEpisode != null) {
                    Log.d("PodcastManager", "Automatically starting next episode in playlist.");

                    // Start the episode we need
                    playEpisode(nextEpisode, behavior == 0 || repeatMode > 0);
                } else {
                    Log.d("PodcastManager", "Playlist finished.");
                }
            }
        }
    }

    /**
     * Chooses what plays after the current episode. Repeat mode 1 returns the same episode;
     * playlist_behavior 1 returns null. Offline without cellular downloads, only
     * already-downloaded episodes after the current one are considered; otherwise the active
     * list's next entry is used, wrapping to the first entry in repeat mode 2. Returns null when
     * nothing fits.
     */
    private PodcastEpisode findNextEpisode() {
        PodcastPlay podcastPlay = getPlay();
        PodcastEpisode episode = null;

        if (podcastPlay != null && podcastPlay.valid()) {
            // If user has repeat mode set to episode, we play the same episode again.
            if (repeatMode == 1) {
                Log.d("PodcastManager", "Queue is repeating current episode for repeat mode: " + repeatMode);
                return podcastPlay.episode;
            }

            JsonSettings settings = PodcastSettings.sharedInstance(context);
            int behavior = settings.getIndex("playlist_behavior");

            // User has normal behavior of stop at end of episode.
            if (behavior == 1) {
                // Checked after the repeat-episode case, so repeat mode 1 still replays the
                // episode even when the behavior is to stop.
                return null;
            }

            // Determine if download over cellular is on
            boolean streaming = settings.getBool("download_over_cellular");
            boolean wifi = Utils.isConnectedToWifi(context);

            Log.i("PodcastManager", "Searching for next episode with settings: WiFi: " + wifi + " streaming: " + streaming);

            // If there is not a wifi connection, and download over cellular is off, we only
            // play items that have already been downloaded.
            if (!wifi && !streaming) {
                // If the current episode is no longer in the active list, there is no position to
                // continue from and nothing is chosen.
                int currentIndex = podcastPlay.find(podcastPlay.episode);
                if (currentIndex == -1) {
                    return null;
                }

                int queueSize = podcastPlay.getActiveQueueSize();
                int trySkipped = 0;

                // If user has repeat mode set to queue, we search from the beginning of the queue.
                if (repeatMode == 2 && (currentIndex >= (queueSize - 1))) {
                    Log.d("PodcastManager", "Queue is searching from beginning for repeat mode: " + repeatMode);
                    currentIndex = -1;
                }

                // Scans forward for the first episode flagged DOWNLOADED. Every entry passed over
                // counts as skipped; if none is downloaded, all remaining entries are counted.
                for (int ix = currentIndex + 1; ix < queueSize; ix++) {
                    if (ix < 0) {
                        break;
                    }

                    PodcastEpisode conditionalEpisode = podcastPlay.get(ix);
                    if (conditionalEpisode != null && conditionalEpisode.hasFlag(PodcastFlags.DOWNLOADED)) {
                        episode = conditionalEpisode;
                        break;
                    } else {
                        trySkipped++;
                    }
                }

                // Show a toast with number of skipped episodes if greater then zero
                if (trySkipped > 0) {
                    // Picks the plural or singular message format, e.g. 3 skipped uses the plural
                    // form with 3 filled in.
                    String toastFormat = trySkipped > 1 ? context.getString(R.string.toast_episodes_skipped_fmt) : context.getString(R.string.toast_episode_skipped_fmt);
                    String outMessage = String.format(toastFormat, trySkipped);
                    Utils.showShortToast(context, outMessage);
                }
            } else {
                // Wifi is enabled or streaming is allowed, just get the next episode in the queue.
                // Except if repeat mode is set to queue and we are at the end of the queue.
                if (repeatMode == 2 && isAtQueueEnd()) {
                    Log.d("PodcastManager", "Queue is restarting from beginning for repeat mode: " + repeatMode);
                    return getFirstQueuedEpisode();
                } else {
                    episode = podcastPlay.getNext();
                }
            }
        }

        return episode;
    }

    /**
     * First entry of the active list, or null when there is no valid play or the list is empty.
     */
    private PodcastEpisode getFirstQueuedEpisode() {
        PodcastPlay podcastPlay = getPlay();
        if (podcastPlay != null && podcastPlay.valid()) {
            int queueSize = podcastPlay.getActiveQueueSize();
            if (queueSize > 0) {
                return podcastPlay.get(0);
            }
        }

        return null;
    }

    /**
     * True only when the current episode is found and sits at the last index, e.g. index 2 of a
     * 3-item list. An episode not in the list returns false, so no wrap happens.
     */
    private boolean isAtQueueEnd() {
        PodcastPlay podcastPlay = getPlay();
        if (podcastPlay != null && podcastPlay.valid()) {
            int currentIndex = podcastPlay.find(podcastPlay.episode);
            int queueSize = podcastPlay.getActiveQueueSize();

            if (currentIndex >= 0) {
                return currentIndex >= (queueSize - 1);
            }
        }

        return false;
    }

    @Override
    public void onTransferStarted(TransfersManager.TransferTask task) {

    }

    /**
     * Failed and finished transfers share onTransferDone, which checks task.isComplete() to tell
     * them apart.
     */
    @Override
    public void onTransferFailed(TransfersManager.TransferTask task, TransfersManager.TransferError error) {
        Log.e("PodcastManager", "Transfer failed: " + error.errorMessage);
        onTransferDone(task);
    }

    @Override
    public void onTransferFinished(TransfersManager.TransferTask task) {
        onTransferDone(task);
    }

    @Override
    public void onTransferProgress(TransfersManager.TransferTask task, float progress) {
        /* no-op */
    }

    /**
     * Updates an episode's flags after its download ends. Only tasks tagged with a PodcastEpisode
     * are handled. A completed task marks the episode downloaded, clears flag bits 1 and 256,
     * records the size on disk and may add it to the playlist; an incomplete one sets ERROR and
     * clears bits 1 and 2.
     */
    private void onTransferDone(TransfersManager.TransferTask task) {
        Object tag = task.getTag();
        if (tag != null && tag instanceof PodcastEpisode) {
            PodcastEpisode episode = (PodcastEpisode) tag;

            // Since the download has ended, we can remove the downloading flag.
            if (task.isComplete()) {
                episode.addFlag(PodcastFlags.DOWNLOADED);
                episode.delFlag(1L);
                episode.delFlag(256L);
                // Size is read back from the stored file so it reflects what was actually written.
                episode.mediaSize = DownloadUtils.getDownloadSize(context, episode);

                // Add to playlist if that option is turned on.
                JsonSettings settings = PodcastSettings.sharedInstance(this.context);
                boolean playlist = settings.getBool("playlist_add_downloads");
                if (playlist) {
                    addToPlaylist(episode);
                }
            } else {
                episode.addFlag(PodcastFlags.ERROR);
                episode.delFlag(1L);
                episode.delFlag(2L);
            }

            // Apply the flag changes to this episode
            PodcastPlay play = getPlay();
            if (play != null) {
                play.applyFlags(episode);
            }

            // Update the database
            PodcastDatabase db = getDatabase();
            // Listeners are told only when the database write reports success.
            if (db.putEpisode(episode)) {
                // Notify the listeners
                notifyListeners(makeEventMapForEpisode(null, episode));
            }
        }
    }

    /**
     * Makes the playlist the active list (active = 1) and empties the separate queue; both the
     * active index and the now empty queue are saved to preferences.
     */
    public void playPlaylistAsQueue() {
        // Clear the queue and switch the active list
        PodcastPlay podcastPlay = getPlay();
        podcastPlay.queue.clear();
        podcastPlay.active = 1;

        // Commit to shared prefs
        PreferenceStore settings = AppSettings.sharedInstance(context);
        settings.putInt("active", podcastPlay.active);

        saveQueue(podcastPlay.queue, "queue");

        // The event carries the playlist episodes plus force_refresh and queue markers so views
        // rebuild their lists.
        Map<String, Object> map = makeEventMap(null, podcastPlay.playlist);
        map.put("force_refresh", Boolean.TRUE);
        map.put("queue", Boolean.TRUE);

        notifyListeners(map);
    }

    /**
     * Replaces the queue with the given episodes and makes it the active list (active = 0),
     * persisting both.
     */
    public void setQueue(List<PodcastEpisode> episodes) {
        PodcastPlay podcastPlay = getPlay();
        podcastPlay.setQueue(episodes);
        podcastPlay.active = 0;

        // Commit to shared prefs
        PreferenceStore settings = AppSettings.sharedInstance(context);
        settings.putInt("active", podcastPlay.active);
        saveQueue(podcastPlay.queue, "queue");

        Map<String, Object> map = makeEventMap(null, episodes);
        map.put("force_refresh", Boolean.TRUE);
        map.put("queue", Boolean.TRUE);

        notifyListeners(map);
    }

    /**
     * Empties the playlist and saves the empty list; listeners only get a force_refresh marker
     * with no show or episodes.
     */
    public void clearPlaylist() {
        PodcastPlay play = getPlay();
        play.resetPlaylist();
        saveQueue(play.playlist, "playlist");

        Map<String, Object> map = new HashMap<>();
        map.put("force_refresh", Boolean.TRUE);
        notifyListeners(map);
    }

    public void clearQueue() {
        PodcastPlay play = getPlay();
        play.resetQueue();
        saveQueue(play.queue, "queue");

        Map<String, Object> map = new HashMap<>();
        map.put("force_refresh", Boolean.TRUE);
        notifyListeners(map);
    }

    /**
     * Reorders the playlist in place and saves only when the move succeeds. No event is sent, so
     * the caller updates its own view.
     */
    public boolean movePlaylistItem(int from, int to) {
        PodcastPlay play = getPlay();
        boolean move = Utils.moveItemInList(play.playlist, from, to);
        if (move) {
            saveQueue(play.playlist, "playlist");
        }

        return move;
    }

    /**
     * Sorts the playlist by the published string. Strings in the "yyyy-MM-dd HH:mm:ss" layout
     * compare lexically in time order, e.g. "2020-01-02 ..." sorts before "2020-11-01 ...". A null
     * published value would throw here.
     */
    public void sortPlaylist(boolean ascending) {
        PodcastPlay play = getPlay();

        // Sort using date.
        Collections.sort(play.playlist, (o1, o2) -> {
            if (ascending) {
                return o1.published.compareTo(o2.published);
            }

            return o2.published.compareTo(o1.published);
        });

        saveQueue(play.playlist, "playlist");

        Map<String, Object> map = new HashMap<>();
        map.put("force_refresh", Boolean.TRUE);
        notifyListeners(map);
    }

    /**
     * Appends a valid episode to the playlist and saves it. If nothing is loaded yet, the episode
     * is also made the now-playing item without starting playback. Returns false only for null or
     * invalid episodes.
     */
    public boolean addToPlaylist(PodcastEpisode episode) {
        if (episode == null || !episode.valid()) {
            Log.e("PodcastManager", "Attempted to add invalid episode to playlist.");
            return false;
        }

        PodcastPlay play = getPlay();
        play.addToPlaylist(episode);

        // Nothing is loaded yet, set this episode up to play.
        // We will wait until the user presses play.
        if (!hasPlayingEpisode()) {
            setNowPlaying(episode);
        }

        // Commit to shared prefs
        saveQueue(play.playlist, "playlist");

        // Tell view list to redraw
        Map<String, Object> map = makeEventMapForEpisode(null, episode);
        map.put("force_refresh", Boolean.TRUE);
        notifyListeners(map);

        return true;
    }

    /**
     * Saves and notifies only if PodcastPlay reports that the episode was actually in the
     * playlist.
     */
    public void removeFromPlaylist(PodcastEpisode episode) {
        if (episode == null) {
            return;
        }

        PodcastPlay play = getPlay();
        if (play.removeFromPlaylist(episode)) {
            // Commit to shared prefs
            saveQueue(play.playlist, "playlist");

            // Tell view list to redraw
            Map<String, Object> map = makeEventMapForEpisode(null, episode);
            map.put("force_refresh", Boolean.TRUE);
            notifyListeners(map);
        }
    }

    /**
     * Drops every playlist entry whose showUid equals the show's uid, using the iterator so
     * removal during the walk is allowed. Saves and notifies only when something was removed; the
     * event carries the show and no episodes.
     */
    public boolean removeShowFromPlaylist(PodcastShow show) {
        if (show == null) {
            return false;
        }

        boolean removeChange = false;
        PodcastPlay play = getPlay();
        Iterator<PodcastEpisode> iterator = null;
        if (play.playlist != null) {
            iterator = play.playlist.iterator();
        }
        while (iterator != null && iterator.hasNext()) {
            PodcastEpisode episode = iterator.next();

            if (episode.showUid.equals(show.uid)) {
                iterator.remove();
                removeChange = true;
            }
        }

        if (removeChange) {
            saveQueue(play.playlist, "playlist");

            // Tell view list to redraw
            Map<String, Object> map = makeEventMapForEpisode(show, null);
            map.put("force_refresh", Boolean.TRUE);
            notifyListeners(map);
        }

        return removeChange;
    }

    /**
     * Membership is decided by PodcastPlay.containsPlaylist; null is never a member.
     */
    public boolean isInPlaylist(PodcastEpisode member) {
        if (member == null) {
            return false;
        }

        return getPlay().containsPlaylist(member);
    }

    /**
     * Refreshes one subscribed show. The "external" show is handed to ExternalMediaManager;
     * invalid shows and groups are skipped; restricted shows without stored credentials produce an
     * error event instead of a fetch. Otherwise a fetch is queued whose success merges the feed on
     * the executor and whose failure sends an error event.
     */
    public void fetchShow(PodcastShow show, boolean force) {
        if (show == null) {
            return;
        }

        // External media is refreshed by its own manager
        if (show.uid.equals("external")) {
            ExternalMediaManager.getInstance().refresh();
            return;
        }

        if (!show.valid() || show.group()) {
            return;
        }

        // If we need auth and don't have it, notify listeners with an error
        if (needsLogin(show)) {
            // Listeners receive error_status -1 and a two-line message: the show title, a newline,
            // then the localized text.
            Map<String, Object> map = makeEventMapForEpisode(show, null);
            String message = context.getString(2132017445);
            String top = String.format(Locale.US, "%s\n%s", show.title, message);
            map.put("error_status", -1);
            map.put("error_message", top);
            notifyListeners(map);
            return;
        }

        // Fetch the show's feed again.
        PodcastFetcher.FetchTask task = fetcher.newFetchTask(show.sourceUrl, force, new PodcastFetcher.PodcastFetchListener() {
            @Override
            public void onFetchCompleted(final PodcastFetcher.FetchTask fetchTask) {
                // A feed that parses but has no episodes is treated the same as an invalid one.
                if (fetchTask.outShow.valid() && fetchTask.outEpisodes.size() > 0) {
                    Log.d("PodcastManager", "Refresh complete for " + fetchTask.url + " . Merging show and downloading new episodes.");

                    // The merge runs as a ShowRefreshTask so the show appears in runningTasks and
                    // listeners get refreshing and done events around it.
                    ShowRefreshTask showTask = new ShowRefreshTask(fetchTask.outShow) {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            mergeFeed(fetchTask.outShow, fetchTask.outEpisodes);

                            // Once no fetches are running we sync our recent episodes
                            // from firebase to pickup any missing changes.
                            if (!fetcher.hasTasks()) {
                                Log.d("PodcastManager", "All fetches completed. Syncing recent episodes from Firebase.");
                                getFirebase().pullRecentEpisodes();
                            }

                            return null;
                        }
                    };
                    showTask.executeOnExecutor(executor);
                } else {
                    Log.e("PodcastManager", "Refresh failed: show is invalid from url: " + fetchTask.url);

                    Map<String, Object> map = makeEventMapForEpisode(show, null);

                    // Error details are attached only when the task asks for errors to be shown;
                    // otherwise listeners get a plain event for the show.
                    if (fetchTask.showErrors) {
                        String title = show != null ? show.title : "";
                        String message = context.getString(2132017455);
                        String top = String.format(Locale.US, "%s\n%s", title, message);
                        map.put("error_status", -1);
                        map.put("error_message", top);
                    }

                    notifyListeners(map);
                }
            }

            @Override
            public void onFetchFailed(PodcastFetcher.FetchTask fetchTask, PodcastFetcher.FetchException error) {
                Log.e("PodcastManager", "Fetch failed with error: " + error.getMessage());

                Map<String, Object> map = makeEventMapForEpisode(show, null);

                if (fetchTask.showErrors) {
                    String title = show != null ? show.title : "";
                    String top = String.format(Locale.US, "%s\n%s", title, error.getMessage());
                    // The fetch exception's status code is passed through, unlike the -1 used for
                    // an invalid feed.
                    map.put("error_status", error.statusCode());
                    map.put("error_message", top);
                }

                notifyListeners(map);
            }
        });

        // Load settings from prefs
        JsonStore settings = PodcastSettings.sharedInstance(context);

        // Load auth credentials
        task.username = settings.getString(show.uid, "username", "");
        task.password = settings.getString(show.uid, "password", "");
        task.restricted = show.restrictedFlag();

        // Execute the fetch
        fetcher.addTaskToQueue(task);
    }

    /**
     * True only for a valid show with a nonzero restricted flag whose stored username or password
     * is missing or empty.
     */
    public boolean needsLogin(PodcastShow show) {
        if (show != null && show.valid() && show.restrictedFlag() != 0) {
            JsonStore settings = PodcastSettings.sharedInstance(context);
            String username = settings.getString(show.uid, "username", "");
            String password = settings.getString(show.uid, "password", "");

            if (username == null || username.length() == 0 || password == null || password.length() == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs after a merge on the stored episode list. Episodes flagged FETCH with a media URL and
     * no running download are queued for download when cellular downloads are allowed, wifi is on,
     * or the job scheduler is available. Episodes matching flag mask 1536 that are old enough have
     * their files deleted (REMOVE) and/or their rows removed (PURGE).
     */
    private void autoManageEpisodes(PodcastShow show, List<PodcastEpisode> episodes) {
        if (show == null || !show.valid() || episodes.size() == 0) {
            return;
        }

        Log.d("PodcastManager", "Auto Management starting for show " + show.describe() + " with " + episodes.size() + " episodes.");

        // Episodes younger than this many seconds are left alone, e.g. 14400 unless the debug
        // preference shortens it to 300.
        long deleteThresholdSeconds = getAutoDeleteSeconds();
        int autoFetches = 0;
        int autoDeletes = 0;
        int autoPurges = 0;

        List<PodcastEpisode> queue = new ArrayList<PodcastEpisode>();

        for (int ix = 0; ix < episodes.size(); ix++) {
            PodcastEpisode episode = episodes.get(ix);

            // Check if we have to auto download this episode.
            if (episode.hasFlag(PodcastFlags.FETCH) && episode.mediaUrl.length() > 0 && !DownloadUtils.isDownloading(context, episode)) {
                JsonSettings settings = PodcastSettings.sharedInstance(context);
                boolean streaming = settings.getBool("download_over_cellular");
                boolean wifi = Utils.isConnectedToWifi(context);
                boolean allowComplete = DownloadUtils.isJobSchedulerAvailable(context);

                if (streaming || wifi || allowComplete) {
                    Log.d("PodcastManager", "Auto downloading show: " + show.describe() + " episode: " + episode.describe());

                    // Add episode to the front of the queue to be fetched
                    queue.add(0, episode);
                } else {
                    Log.d("PodcastManager", "Skipped auto download of show: " + show.title + " episode: " + episode.describe() + " user is on cellular network.");
                }
            } else if (episode.hasAnyFlags(1536L)) {
                long age = getEpisodeAge(episode);
                // An age of -1 means no usable date; such episodes are not protected by the
                // threshold and are processed at once.
                if (age >= 0 && age < deleteThresholdSeconds) {
                    // The episode is not old enough to be deleted yet.
                    continue;
                }

                // Delete the media file from disk
                if (episode.hasFlag(PodcastFlags.REMOVE)) {
                    Log.d("PodcastManager", "Auto deleting episode " + episode.describe() + " auto time: " + age);
                    deleteEpisode(episode);
                    autoDeletes++;
                }

                // Fully remove episode from database
                if (episode.hasFlag(PodcastFlags.PURGE)) {
                    Log.d("PodcastManager", "Auto purging episode " + episode.describe() + " auto time: " + age);
                    PodcastDatabase db = getDatabase();
                    db.del(episode.showUid, episode.uid);
                    autoPurges++;
                }
            }
        }

        // Downloads start only after the scan, so deletions and purges in the same pass have
        // already been applied.
        for (int ix = 0; ix < queue.size(); ix++) {
            PodcastEpisode episode = queue.get(ix);
            downloadEpisode(episode);
            autoFetches++;
        }

        // Tell UI to refresh if a purge occurred
        if (autoPurges > 0) {
            notifyListeners(makeEventMapForEpisode(show, null));
        }

        Log.d("PodcastManager", String.format(Locale.US, "Auto managing completed with %d fetched, %d removed, and %d episodes purged.", autoFetches, autoDeletes, autoPurges));
    }


    /**
     * Posts delivery to the main thread so listeners can touch views; the same map instance is
     * handed to each listener in registration order, so a listener that changes it affects later
     * ones.
     */
    void notifyListeners(final Map<String, Object> map) {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {

                for (int ix = 0; ix < listeners.size(); ix++) {
                    PodcastUpdateListener listener = listeners.get(ix);
                    if (listener != null) {
                        listener.onPodcastUpdate(map);
                    }
                }
            }
        });
    }

    /**
     * Loads an episode into the player, optionally starting it. While PodcastPlay is busy the call
     * is ignored. A missing external item shows a toast. If the episode is already loaded it is
     * only resumed when asked. Otherwise the old session is stopped, saved and released before the
     * new one is set up. The episode must not be null.
     */
    public void playEpisode(PodcastEpisode episode, boolean playIfDifferent) {
        PodcastPlay podcastPlay = getPlay();

        // Currently busy preparing an episode, make user wait.
        if (podcastPlay.busy) {
            Log.d("PodcastManager", "Ignoring episode change while current Podcast is busy.");
            return;
        }

        // Can't play a missing external media item.
        if ("external".equals(episode.showUid) && episode.hasFlag(PodcastFlags.PURGE)) {
            Log.e("PodcastManager", "Failed to play external media that is missing and marked for purge or removal.");
            Utils.showLongToast(context, R.string.toast_missing_external_media);
            return;
        }

        // Already have this episode set as active.
        if (hasPlayingEpisode() && podcastPlay.episode.equals(episode)) {
            Log.d("PodcastManager", "Already have episode " + episode.describe() + " loaded.");

            // If it's not playing and we should play it, do so.
            if (playIfDifferent && !player.isPlaying()) {
                Log.d("PodcastManager", "Resuming PodcastPlayer");
                player.play();
            }

            return;
        }

        Log.d("PodcastManager", "Switching episode to " + episode.describe());

        // Stop current episode if already playing
        if (player.isPlaying()) {
            player.stop();
        }

        // Commit save progress of current episode
        player.save();

        // Clear notification and reset player state when switching
        player.release();

        // Save the new episode into prefs
        setNowPlaying(episode);

        // Create a play session for this episode
        player.resetSession();

        // If the player isn't already playing this, play it
        if (playIfDifferent) {
            player.play();
        }

        Bundle params = new Bundle();
        params.putString("episode", podcastPlay.episode.title);
        params.putString("show", podcastPlay.show.title);
        FirebaseManager.logEvent("play", params);
    }

    /**
     * Rebuilds now-playing state from preferences at start-up, unless an episode is already
     * loaded. Stale ids whose show or episode no longer exist are cleared. The active list index,
     * playlist and queue are always restored.
     */
    private void restoreState() {
        // Restore the now playing episode, playlist and queue from the local prefs.
        if (hasPlayingEpisode()) {
            return;
        }

        PreferenceStore settings = AppSettings.sharedInstance(context);
        String playShowUid = settings.getString("now_playing_show_uid", "");
        String playEpisodeUid = settings.getString("now_playing_episode_uid", "");

        // Check if the user's currently playing episode from the last session is valid
        if (playEpisodeUid != null && playEpisodeUid.length() > 0 && playShowUid != null && playShowUid.length() > 0) {
            PodcastShow show = getShow(playShowUid);
            PodcastEpisode episode = getEpisode(playShowUid, playEpisodeUid);

            // The users last played episode may have been deleted, or the show removed.
            if (show != null && show.valid() && episode != null && episode.valid()) {
                Log.d("PodcastManager", "Restored last played episode.");
                getPlay().set(show, episode);
            } else {
                Log.d("PodcastManager", "Reset last played episode. Show or episode is no longer available.");
                clearNowPlaying();
                settings.putString("now_playing_show_uid", "");
                settings.putString("now_playing_episode_uid", "");
            }
        }

        // Restore the active queue state
        play.active = settings.getInt("active", 0);

        // Restore the playlist and queue
        PodcastPlay podcastPlay = getPlay();
        // Entries whose episodes no longer exist in the database are dropped by loadQueue.
        podcastPlay.setPlaylist(loadQueue("playlist"));
        podcastPlay.setQueue(loadQueue("queue"));
    }

    public void clearNowPlaying() {
        setNowPlaying(null);
    }

    /**
     * Base for work run on the merge executor. It registers itself in runningTasks and sends a
     * refreshing event before running, then unregisters and sends a plain show event afterward.
     * Subclasses override doInBackground with the actual work.
     */
    class ShowRefreshTask extends AsyncTask<Void, Void, Void> {
        private PodcastShow show;

        public ShowRefreshTask(PodcastShow show) {
            this.show = show;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // no-op
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Add task to running tasks list
            synchronized (getLock("TASKS")) {
                runningTasks.add(this);
            }

            Map<String, Object> map = makeEventMapForEpisode(show, null);
            map.put("refreshing", Boolean.TRUE);
            notifyListeners(map);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Remove task from running queue
            synchronized (getLock("TASKS")) {
                runningTasks.remove(this);
            }

            notifyListeners(makeEventMapForEpisode(show, null));
        }
    }

    /**
     * A new Handler is built on each call; every one posts to the same main looper.
     */
    private Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    // Must be called off UI thread
    private void mergeFeed(PodcastShow show, List<PodcastEpisode> episodes) {
        if (show == null || episodes == null) {
            return;
        }

        // Compare the feed with the stored episodes to spot updates, new episodes,
        // and episodes to be deleted.

        // Fix invalid URLs if needed
        fixUrls(show, episodes);

        // Get the podcast play
        PodcastPlay podcastPlay = getPlay();
        // The now-playing episode's uid is passed to the merger's process step; with nothing
        // playing an empty uid is passed.
        String ignoreEpisodeUid = podcastPlay.valid() ? podcastPlay.episode.uid : "";

        // Get the settings for this show so we can auto download
        JsonSettings settings = PodcastSettings.sharedInstance(context);

        // Feed limit
        final int MAX_LIMIT = 100000;
        int useFetchLimit = settings.getInt(show.uid, "fetch_limit");
        if (useFetchLimit == 0) {
            // A stored limit of 0 means no limit, represented as 100000.
            useFetchLimit = MAX_LIMIT;
        }

        // Auto download limit
        int autoDownloadIndex = settings.getIndex(show.uid, "auto_download");
        int autoDownloadLimit = autoDownloadIndex;
        if (autoDownloadIndex == 6) {
            autoDownloadLimit = 10;
        } else if (autoDownloadIndex >= 7) {
            autoDownloadLimit = useFetchLimit;
        }

        boolean autoDeleteListened = settings.getBool(show.uid, "auto_delete_listened");
        boolean autoDeleteOld = settings.getBool(show.uid, "auto_delete_old");

        PodcastDatabase database = getDatabase();
        List<PodcastEpisode> oldEpisodes = database.getEpisodes(show.uid, 0L);
        Log.i("PodcastManager", "Merging show " + show.title + " with feed items: " + episodes.size() + " database items: " + oldEpisodes.size());

        // Zero stored episodes is how a first subscription is recognized.
        boolean newSubscribe = oldEpisodes.size() == 0;

        PodcastMerger merger = new PodcastMerger();

        int delta = merger.merge(episodes, oldEpisodes);
        int processed = merger.process(ignoreEpisodeUid, autoDownloadLimit, autoDeleteListened, autoDeleteOld, useFetchLimit);
        List<PodcastEpisode> result = merger.result();

        boolean additions = merger.added();

        if (delta > 0) {
            Log.i("PodcastManager", "Merging show " + show.title + " finished with " + delta + " changes: " + merger.describe() + ". Auto management processed: " + processed);
        } else {
            Log.i("PodcastManager", "Merging show " + show.title + " finished with no changes.  Auto management processed: " + processed);
        }

        // Store the merge results
        database.mergeFeed(show, merger);

        // Manage the episodes
        autoManageEpisodes(show, result);

        // If the user is playing an episode update the objects record
        if (podcastPlay.valid()) {
            // Keeps the in-memory now-playing episode consistent with the merged records.
            podcastPlay.applyMerge(merger.update());
        }

        // Shows are pushed to the "incoming" node on first subscribe or whenever the merge added
        // episodes.
        if (newSubscribe || additions) {
            // Sync new episodes from user to global node
            getFirebase().addShowToNode(show, "incoming");
        }

        if (newSubscribe) {
            FirebaseManager.logEvent("subscribe", "show", show.title);

            // Update cloud, since this was first fetch
            getFirebase().subscribe(show);
            getFirebase().pullUserShow(show.uid);

            for (int ix = 0; ix < result.size(); ix++) {
                PodcastEpisode episode = result.get(ix);
                getFirebase().pullEpisodes(episode.uid);
            }
        }
    }

    /**
     * Resolves the show and episode image URLs against the feed's source URL so relative links
     * become absolute.
     */
    private void fixUrls(PodcastShow show, List<PodcastEpisode> episodes) {
        show.imageUrl = fixUrl(show.imageUrl, show.sourceUrl);

        for (int ix = 0; ix < episodes.size(); ix++) {
            PodcastEpisode episode = episodes.get(ix);
            episode.imageUrl = fixUrl(episode.imageUrl, show.sourceUrl);
        }
    }

    /**
     * Returns the resolved URL, logging only when it differs from the input.
     */
    private String fixUrl(String url, String sourceUrl) {
        String newUrl = Utils.getUrlFromBaseUrl(url, sourceUrl);

        if (!newUrl.equals(url)) {
            Log.d("PodcastManager", "Fixed url: " + url + " to: " + newUrl);
        }

        return newUrl;
    }

    /**
     * Seek amount for the playing episode's show. With nothing playing the lookup uses an empty
     * show uid.
     */
    public int getSeekBackSeconds(PodcastPlay podcastPlay) {
        String showUid = "";

        if (podcastPlay != null && podcastPlay.valid()) {
            showUid = podcastPlay.episode.showUid;
        }

        JsonSettings settings = PodcastSettings.sharedInstance(context);
        return settings.getInt(showUid, "seek_back_seconds");
    }

    public int getSeekForwardSeconds(PodcastPlay podcastPlay) {
        String showUid = "";

        if (podcastPlay != null && podcastPlay.valid()) {
            showUid = podcastPlay.episode.showUid;
        }

        JsonSettings settings = PodcastSettings.sharedInstance(context);
        return settings.getInt(showUid, "seek_forward_seconds");
    }

    /**
     * Receives every event map built by this class; see the helpers below for the keys that may
     * appear.
     */
    @SuppressWarnings("unused")
    public interface PodcastUpdateListener {
        void onPodcastUpdate(Map<String, Object> updateMap);
    }

    // Helpers
    public static Map<String, Object> makeEventMapForEpisode(PodcastShow show, PodcastEpisode episode) {
        List<PodcastEpisode> episodes = new ArrayList<>();
        if (episode != null) {
            episodes.add(episode);
        }

        return makeEventMap(show, episodes);
    }

    /**
     * Keys are only present when the value is non-null: "show" for the show and "episodes" for the
     * list.
     */
    public static Map<String, Object> makeEventMap(PodcastShow show, List<PodcastEpisode> episodes) {
        Map<String, Object> map = new HashMap<>();

        if (show != null) {
            map.put("show", show);
        }

        if (episodes != null) {
            map.put("episodes", episodes);
        }

        return map;
    }

    /**
     * Returns null when the map or key is missing; a value of the wrong type is logged and treated
     * as missing.
     */
    public static List<PodcastEpisode> getEpisodesFromMap(Map<String, Object> map) {
        if (map == null) {
            return null;
        }

        List<PodcastEpisode> episodes = null;
        if (map.containsKey("episodes")) {
            try {
                episodes = (List<PodcastEpisode>) map.get("episodes");
            } catch (Exception e) {
                Log.e("PodcastManager", "Failed reading episode list from map: " + e.getMessage());
            }
        }

        return episodes;
    }

    public static PodcastShow getShowFromMap(Map<String, Object> map) {
        if (map == null) {
            return null;
        }

        PodcastShow show = null;
        if (map.containsKey("show")) {
            try {
                show = (PodcastShow) map.get("show");
            } catch (Exception e) {
                Log.e("PodcastManager", "Failed reading show from map: " + e.getMessage());
            }
        }

        return show;
    }

    /**
     * Defaults to an empty string when no message is present.
     */
    public static String getErrorMessage(Map<String, Object> map) {
        String message = "";
        if (map != null && map.containsKey("error_message")) {
            try {
                message = (String) map.get("error_message");
            } catch (Exception e) {
                Log.e("PodcastManager", "Failed reading error message from map: " + e.getMessage());
            }
        }

        return message;
    }

    /**
     * Defaults to -1; the value is unboxed from the Integer stored by the error events.
     */
    public static int getErrorStatus(Map<String, Object> map) {
        int status = -1;
        if (map != null && map.containsKey("error_status")) {
            try {
                status = (int) map.get("error_status");
            } catch (Exception e) {
                Log.e("PodcastManager", "Failed to read error status from map: " + e.getMessage());
            }
        }

        return status;
    }

    /**
     * Seconds between the stored UTC timestamp and now, or -1 when the string is empty or does not
     * parse. Example: a timestamp 2 hours old returns 7200; a future timestamp returns a negative
     * number.
     */
    long getAgeSeconds(String updated) {
        if (updated == null || updated.length() == 0) {
            return -1;
        }

        Date updatedDate = Utils.getSQLGMTDate(updated);
        if (updatedDate == null) {
            return -1;
        }

        long nowDelta = System.currentTimeMillis() - updatedDate.getTime();
        return TimeUnit.MILLISECONDS.toSeconds(nowDelta);
    }

    public static String getUrlFromMap(Map<String, Object> map) {
        String url = "";
        if (map != null && map.containsKey("url")) {
            try {
                url = (String) map.get("url");
            } catch (Exception e) {
                Log.e("PodcastManager", "Failed to read url from map: " + e.getMessage());
            }
        }

        return url;
    }

    /**
     * Replaces placeholders in a URL template with user id, language, whole-hour time-zone offset,
     * current UTC date, token, OS version, platform, app version and build number. Missing user
     * id, language and date become empty strings.
     */
    public static String fillUrlTemplate(String url) {
        if (url == null || url.length() == 0) {
            return "";
        }

        LoginManager login = LoginManager.sharedInstance(PodcastApp.getAppContext());
        String userId = login.getUserId();
        String result = url.replace("{{userid}}", userId == null ? "" : userId);

        String language = Locale.getDefault().getLanguage();
        result = result.replace("{{locale}}", language == null ? "" : language);

        // Timezone offset in whole hours
        int offsetHours = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 3600;
        result = result.replace("{{timezone}}", String.format(Locale.US, "%d", offsetHours));

        String date = Utils.getSQLGMTDate();
        return result.replace("{{date}}", date != null ? date : "")
                .replace("{{token}}", login.getUserToken())
                .replace("{{osver}}", Build.VERSION.RELEASE)
                .replace("{{platform}}", "android")
                .replace("{{ver}}", Utils.getAppVersion(PodcastApp.getAppContext()))
                .replace("{{build}}", String.valueOf(Utils.getAppVersionCode(PodcastApp.getAppContext())));
    }

    /**
     * Subscribes each URL that is not already known by its derived uid or source/feed URL and is
     * not already being fetched or merged; subscriptions are not forced.
     */
    public void subscribeUrls(String[] urls) {
        if (urls == null || urls.length == 0) {
            return;
        }

        for (int ix = 0; ix < urls.length; ix++) {
            String url = urls[ix];

            // Skip if we have a show, or are already requesting
            if (hasShow(Utils.generateUidFromUrl(url)) || hasShowByUrl(url) || isUrlPending(url)) {
                continue;
            }

            // Subscribe to this url
            subscribeUrl(url, false);
        }
    }

    /**
     * Only sets the listened timestamp on the object; nothing is saved or sent here.
     */
    public void markListened(PodcastEpisode episode) {
        if (episode == null) {
            return;
        }

        episode.listened = Utils.getSQLGMTDate();
    }

    /**
     * Sets or clears flag value 16 through updateEpisodeFlags, which also saves, syncs and
     * notifies.
     */
    public void setEpisodeFavorite(PodcastEpisode episode, boolean favorite) {
        if (favorite) {
            updateEpisodeFlags(episode, 16, 0);
        } else {
            updateEpisodeFlags(episode, 0, 16);
        }
    }

    /**
     * Stamps the current UTC time into the episode's updated field; getEpisodeAge measures from
     * this value.
     */
    public void touchUpdated(PodcastEpisode episode) {
        if (episode == null) {
            return;
        }

        episode.updated = Utils.getSQLGMTDate();
    }

    /**
     * Cancels everything in flight: transfers, queued fetches and registered show tasks. The
     * executor is then replaced, because shutdownNow leaves it unusable and later work would
     * otherwise be rejected.
     */
    public void shutdown() {
        // Shutdown additional background threads
        TransfersManager transManager = TransfersManager.sharedInstance(context);
        transManager.cancelAll();
        fetcher.removeTasks();

        synchronized (getLock("TASKS")) {
            Iterator<ShowRefreshTask> showSetIterator = runningTasks.iterator();
            while (showSetIterator.hasNext()) {
                ShowRefreshTask task = showSetIterator.next();
                BackgroundTask.cancelAsyncTask(task);

                // Cancelled tasks are removed here, since whether onPostExecute still runs for
                // them depends on AsyncTask's cancellation path.
                showSetIterator.remove();
            }
        }

        // Replace the merge executor with a fresh one
        if (executor != null) {
            Log.d("PodcastManager", "Shutting down merge executor.");
            executor.shutdownNow();
            executor = Executors.newSingleThreadExecutor();
        }

        BackgroundTask.cancelTasks();
    }

    /**
     * Duplicate registrations are ignored, so each listener is called once per event.
     */
    public void addListener(PodcastUpdateListener listener) {
        if (listener != null && !this.listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(PodcastUpdateListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Lazily creates the database and reopens it if it was closed; the "DATABASE" lock keeps two
     * threads from opening it at once.
     */
    public PodcastDatabase getDatabase() {
        synchronized (getLock("DATABASE")) {
            if (database == null) {
                database = new PodcastDatabase();
            }

            // Open database if needed
            if (!database.isOpen()) {
                database.open(context, "database.sqlite");
            }
        }

        return database;
    }

    public boolean hasShow(String uid) {
        PodcastShow show = getShow(uid);
        return show != null;
    }

    /**
     * Linear scan that matches either the source URL or the feed URL, ignoring case; returns the
     * first hit or null.
     */
    public PodcastShow findShowByUrl(String url) {
        List<PodcastShow> shows = getAllShows();

        for (int ix = 0; ix < shows.size(); ix++) {
            PodcastShow show = shows.get(ix);

            if (show.sourceUrl.equalsIgnoreCase(url) || show.feedUrl.equalsIgnoreCase(url)) {
                return show;
            }
        }

        return null;
    }

    public boolean hasShowByUrl(String url) {
        PodcastShow show = findShowByUrl(url);
        return show != null;
    }

    public PodcastShow getShow(String uid) {
        return getDatabase().getShow(uid);
    }

    /**
     * Loads all shows and filters them in memory with each show's own search rule.
     */
    public List<PodcastShow> searchShows(String terms) {
        List<PodcastShow> found = new ArrayList<>();
        List<PodcastShow> shows = getAllShows();

        for (int ix = 0; ix < shows.size(); ix++) {
            PodcastShow show = shows.get(ix);
            if (show.search(terms)) {
                found.add(show);
            }
        }

        return found;
    }

    public List<PodcastShow> getAllShows() {
        PodcastDatabase database = getDatabase();
        return database.getShows();
    }

    /**
     * The three long arguments are passed straight to the database query; an empty showUid is used
     * by getEpisodes for all shows.
     */
    public List<PodcastEpisode> queryEpisodes(String showUid, long complete, long selected, long ignored) {
        PodcastDatabase database = getDatabase();
        return database.getEpisodes(showUid, complete, selected, ignored);
    }

    public List<PodcastEpisode> getEpisodes(long complete, long selected, long ignored) {
        return queryEpisodes("", complete, selected, ignored);
    }

    /**
     * Loads every episode of the show with zero filters, then filters in memory.
     */
    public List<PodcastEpisode> searchEpisodes(String showUid, String terms) {
        List<PodcastEpisode> found = new ArrayList<>();
        List<PodcastEpisode> episodes = queryEpisodes(showUid, 0, 0, 0);

        for (int ix = 0; ix < episodes.size(); ix++) {
            PodcastEpisode episode = episodes.get(ix);
            if (episode.search(terms)) {
                found.add(episode);
            }
        }

        return found;
    }

    public PodcastEpisode getEpisode(String showUid, String uid) {
        return getDatabase().getEpisode(showUid, uid);
    }

    /**
     * Returns categories with at least countMore shows, or every non-empty category when countMore
     * is 0. Example: counts {News: 5, Tech: 2} with countMore 3 returns only News. Order follows
     * HashMap iteration, so it is not stable.
     */
    public List<String> getCategories(int countMore) {
        List<String> categories = new ArrayList<>();
        Map<String, Integer> counts = new HashMap<>();

        List<PodcastShow> shows = getAllShows();
        for (int ix = 0; ix < shows.size(); ix++) {
            PodcastShow show = shows.get(ix);

            if (show.category.length() > 0) {
                // Get count
                Integer count = counts.get(show.category);
                if (count == null) {
                    count = 0;
                }

                // Increase the shows in category
                counts.put(show.category, count + 1);
            }
        }

        for (String category : counts.keySet()) {
            Integer count = counts.get(category);
            if (count == null) {
                count = 0;
            }

            boolean overSizeLimit = count >= countMore;
            if (countMore == 0 || overSizeLimit) {
                categories.add(category);
            }
        }

        return categories;
    }

    public List<PodcastShow> getShowsByCategory(String category) {
        return getDatabase().getShows(category);
    }


    public PodcastFetcher getFetcher() {
        return fetcher;
    }

    /**
     * A show counts as pending while its source URL has a queued fetch or show task, or while any
     * ShowRefreshTask for its uid is registered.
     */
    public boolean isShowPending(PodcastShow show) {
        if (show == null) {
            return false;
        }

        return isUrlPending(show.sourceUrl) || hasRunningTaskForShow(show);
    }

    public void subscribeUrl(String url, boolean force) {
        subscribeUrlWithCredentials(url, force, "", "");
    }

    /**
     * Starts a subscription by fetching the feed. Already-known shows produce an event with the
     * URL, carrying an error only when force is set. URLs already pending are ignored. On success
     * subscribeShow merges the feed; failures produce a subscribing event with the URL and
     * optional error details.
     */
    public void subscribeUrlWithCredentials(String url, boolean force, String username, String password) {
        if (url == null || url.length() == 0) {
            return;
        }

        if (hasShow(Utils.generateUidFromUrl(url)) || hasShowByUrl(url)) {
            Log.e("PodcastManager", "Show already added: " + url);

            Map<String, Object> map = makeEventMapForEpisode(null, null);
            map.put("url", url);

            if (force) {
                String errorContent = context.getString(2132017454);
                map.put("error_status", -1);
                map.put("error_message", errorContent);
            }

            notifyListeners(map);
            return;
        }

        // Check if we have a pending subscribe or fetch for this url.
        if (isUrlPending(url)) {
            Log.e("PodcastManager", "Ignoring show refresh, already refreshing.");
            return;
        }

        // Create task to fetch the show
        PodcastFetcher.FetchTask task = fetcher.newFetchTask(url, force, new PodcastFetcher.PodcastFetchListener() {
            @Override
            public void onFetchCompleted(PodcastFetcher.FetchTask fetchTask) {
                PodcastShow outShow = fetchTask.outShow;
                if (outShow != null && outShow.valid() && fetchTask.outEpisodes.size() > 0) {
                    subscribeShow(fetchTask.outShow, fetchTask.outEpisodes);
                } else {
                    Log.e("PodcastManager", "Fetch complete, but show is invalid from url: " + fetchTask.url);

                    Map<String, Object> map = makeEventMapForEpisode(null, null);
                    map.put("url", fetchTask.url);
                    map.put("subscribing", Boolean.TRUE);

                    if (fetchTask.showErrors) {
                        String errorMessage = context.getString(2132017455);
                        String outMessage = String.format(Locale.US, "%s\n%s", fetchTask.url, errorMessage);
                        map.put("error_status", -1);
                        map.put("error_message", outMessage);
                    }

                    notifyListeners(map);
                }
            }

            @Override
            public void onFetchFailed(PodcastFetcher.FetchTask fetchTask, PodcastFetcher.FetchException error) {
                Log.e("PodcastManager", "Fetch failed with error: " + error.getMessage());

                Map<String, Object> map = makeEventMapForEpisode(null, null);
                map.put("subscribing", Boolean.TRUE);
                map.put("url", fetchTask.url);

                if (fetchTask.showErrors) {
                    String outMessage = String.format(Locale.US, "%s\n%s", fetchTask.url, error.getMessage());
                    map.put("error_status", error.statusCode());
                    map.put("error_message", outMessage);
                }

                notifyListeners(map);
            }
        });

        // Credentials go with this one fetch only; they are not stored in per-show settings here.
        task.username = username;
        task.password = password;

        fetcher.addTaskToQueue(task);

        // Let listeners know we are subscribing
        Map<String, Object> map = new HashMap<>();
        map.put("subscribing", Boolean.TRUE);
        map.put("url", url);
        notifyListeners(map);
    }

    /**
     * Merges a parsed show on the executor. Because the show has no stored episodes yet, mergeFeed
     * treats it as a new subscription. A show already in the database gets an error event instead.
     */
    public void subscribeShow(PodcastShow show, List<PodcastEpisode> episodes) {
        if (show == null) {
            return;
        }

        if (hasShow(show.uid)) {
            Log.e("PodcastManager", "Show already added: " + show.title);
            String errorContent = context.getString(2132017454);

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("error_status", -1);
            map.put("error_message", errorContent);

            notifyListeners(map);
            return;
        }

        ShowRefreshTask showTask = new ShowRefreshTask(show) {
            @Override
            protected Void doInBackground(Void... voids) {
                mergeFeed(show, episodes);
                return null;
            }
        };
        showTask.executeOnExecutor(executor);
    }

    /**
     * Deletes downloaded files for every episode of the show on the executor. External refresh is
     * skipped per episode and done once at the end, so it runs one time however many episodes
     * there are.
     */
    public void deleteShowEpisodes(PodcastShow show) {
        if (show == null) {
            return;
        }

        ShowRefreshTask showTask = new ShowRefreshTask(show) {
            @Override
            protected Void doInBackground(Void... voids) {
                List<PodcastEpisode> episodes = queryEpisodes(show.uid, 0, 0, 0);
                for (int ix = 0; ix < episodes.size(); ix++) {
                    PodcastEpisode episode = episodes.get(ix);
                    deleteEpisodeFiles(episode, true);
                }

                // Refresh external media once after all deletes
                if (show.uid.equals("external")) {
                    ExternalMediaManager.getInstance().refresh();
                }

                return null;
            }
        };
        showTask.executeOnExecutor(executor);
    }

    /**
     * Runs unsubscribeShow on the executor so database and file deletions happen off the calling
     * thread.
     */
    public void removeShow(PodcastShow show) {
        if (show == null) {
            return;
        }

        ShowRefreshTask showTask = new ShowRefreshTask(show) {
            @Override
            protected Void doInBackground(Void... voids) {
                unsubscribeShow(show);
                return null;
            }
        };
        showTask.executeOnExecutor(executor);
    }

    /**
     * Unsubscribes and removes all local data for a show. Player reset is posted to the main
     * thread when the show is playing. Playlist entries, database rows (the show and its
     * episodes), the cloud subscription and the show's download directory are then removed.
     */
    public void unsubscribeShow(final PodcastShow show) {
        // If this is the now playing show, stop and reset the player on the main thread.
        if (hasPlayingEpisode()) {
            PodcastPlay top = getPlay();
            if (show.uid.equalsIgnoreCase(top.show.uid)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        stopAndResetCurrentPlayer();
                    }
                });
            }
        }

        // Remove episodes in this show from the playlist
        removeShowFromPlaylist(show);

        // Remove the show from the database (and all related episodes)
        getDatabase().del(show.uid);
        FirebaseManager.logEvent("unsubscribe", "show", show.title);
        getFirebase().unsubscribe(show.uid);

        // Delete files
        DocumentFile docShowDir = DownloadUtils.getDocumentShowDir(context, show);
        // Short-circuits to false when the directory cannot be found.
        boolean removedShow = docShowDir != null && docShowDir.delete();

        Log.d("PodcastManager", "Removed show: " + show.title + " Files Removed: " + removedShow);
    }

    private void stopAndResetCurrentPlayer() {
        PodcastPlayer waitPlayer = PodcastPlayer.sharedInstance(context);
        stopAndResetPlayer(waitPlayer);
    }

    /**
     * Stops and resets the given player, then clears now-playing state and its preferences.
     */
    private void stopAndResetPlayer(PodcastPlayer waitPlayer) {
        waitPlayer.stop();
        waitPlayer.reset();

        // Clear the players now playing info
        clearNowPlaying();
    }

    /**
     * Legacy data is detected by either of two JSON files in the data directory.
     */
    public boolean hasLegacyFiles() {
        String oldMasterList = Utils.getDataDirWithFile(context, null, "master.json");
        String oldAllShows = Utils.getDataDirWithFile(context, null, "allshows.json");

        // Check if old files exist
        return Utils.fileExists(oldMasterList) || Utils.fileExists(oldAllShows);
    }

    /**
     * One-time migration from the two legacy JSON files into the database. Group entries and
     * invalid records are skipped. Listened seconds become whole minutes, e.g. 150 becomes 2 and
     * 45 keeps the default. Both files are deleted afterward; a failed delete is only logged.
     */
    public void upgradeLegacyData() {
        // No legacy files no updates.
        if (!hasLegacyFiles()) {
            return;
        }

        List<PodcastShow> shows = new ArrayList<>();
        List<PodcastEpisode> episodes = new ArrayList<>();

        JsonArray oldMaster = loadJsonList("master.json");
        for (int ix = 0; ix < oldMaster.size(); ix++) {
            if (!oldMaster.get(ix).isJsonObject()) {
                continue;
            }

            JsonObject oldShow = oldMaster.get(ix).getAsJsonObject();

            PodcastShow show = new PodcastShow();
            show.uid = JsonHelper.getStringForKey(oldShow, "uid", "");
            if (show.group()) {
                continue;
            }

            show.title = JsonHelper.getStringForKey(oldShow, "title", "");
            show.description = JsonHelper.getStringForKey(oldShow, "description", "");
            // Keys are read as flat dotted names such as "image.url" via JsonHelper.
            show.imageUrl = JsonHelper.getStringForKey(oldShow, "image.url", "");
            show.sourceUrl = JsonHelper.getStringForKey(oldShow, "source.url", "");
            show.feedUrl = JsonHelper.getStringForKey(oldShow, "feed.url", "");
            show.website = JsonHelper.getStringForKey(oldShow, "website", "");
            show.category = JsonHelper.getStringForKey(oldShow, "category", "");

            long listenedTime = JsonHelper.getLongForKey(oldShow, "listened", 0);
            if (listenedTime >= 60) {
                show.totalMinutes = listenedTime / 60;
            }

            show.updated = Utils.getSQLGMTDate();

            if (show.valid()) {
                shows.add(show);
            }
        }

        JsonArray oldAllEpisodes = loadJsonList("allshows.json");
        for (int ix = 0; ix < oldAllEpisodes.size(); ix++) {
            if (!oldAllEpisodes.get(ix).isJsonObject()) {
                continue;
            }

            JsonObject oldEpisode = oldAllEpisodes.get(ix).getAsJsonObject();

            PodcastEpisode episode = new PodcastEpisode();
            episode.uid = JsonHelper.getStringForKey(oldEpisode, "uid", "");
            episode.showUid = JsonHelper.getStringForKey(oldEpisode, "show.uid", "");
            episode.title = JsonHelper.getStringForKey(oldEpisode, "title", "");
            episode.description = JsonHelper.getStringForKey(oldEpisode, "description", "");
            episode.imageUrl = JsonHelper.getStringForKey(oldEpisode, "image.url", "");
            episode.mediaUrl = JsonHelper.getStringForKey(oldEpisode, "audio.url", "");
            episode.mediaType = JsonHelper.getStringForKey(oldEpisode, "audio.type", "");
            episode.mediaSize = JsonHelper.getLongForKey(oldEpisode, "audio.size", 0);
            episode.mediaLength = JsonHelper.getLongForKey(oldEpisode, "play.length", 0);
            episode.mediaPos = JsonHelper.getLongForKey(oldEpisode, "position", 0);
            episode.progress = JsonHelper.getStringForKey(oldEpisode, "progress", "");

            String published = JsonHelper.getStringForKey(oldEpisode, "published", "");
            Date publishedDate = PodcastParser.parsePubDate(published);
            // Unparseable dates are stored as an empty published string.
            episode.published = publishedDate != null ? Utils.getSQLGMTDate(publishedDate) : "";
            episode.updated = Utils.getSQLGMTDate();

            boolean listened = JsonHelper.getBoolForKey(oldEpisode, "listened", false);
            if (listened) {
                episode.addFlag(PodcastFlags.LISTENED);
            }

            // Flags are chosen from what is on disk: a file whose size equals the recorded
            // download size gets flag value 2, any other non-empty file gets flag value 1.
            long downloadSize = DownloadUtils.getDownloadSize(context, episode);
            if (downloadSize > 0) {
                long oldDownloadSize = JsonHelper.getLongForKey(oldEpisode, "download.size", 0);
                boolean isDownloadComplete = oldDownloadSize > 0 && oldDownloadSize == downloadSize;
                episode.addFlag(isDownloadComplete ? 2 : 1);
            }

            if (episode.valid()) {
                episodes.add(episode);
            }
        }

        // Process results
        getDatabase().mergeEpisodes(episodes);
        getDatabase().mergeShows(shows);

        // Remove old files
        String oldMasterList = Utils.getDataDirWithFile(context, null, "master.json");

        if (!Utils.fileRemove(oldMasterList)) {
            Log.e("PodcastManager", "Failed to remove master.json after upgrade.");
        }

        String oldAllShows = Utils.getDataDirWithFile(context, null, "allshows.json");
        if (!Utils.fileRemove(oldAllShows)) {
            Log.e("PodcastManager", "Failed to remove allshows.json after upgrade.");
        }
    }

    /**
     * Adds and removes flag bits, then applies side effects, stamps updated, copies flags to the
     * now-playing object, saves, syncs and notifies. When addFlags includes 8 the episode may
     * leave the playlist and, if downloaded and not external, is marked REMOVE under the show's
     * auto_delete_listened setting. Non-positive masks are ignored.
     */
    private void updateEpisodeFlags(PodcastEpisode episode, int addFlags, int removeFlags) {
        if (episode == null) {
            return;
        }

        if (addFlags > 0) {
            episode.addFlag(addFlags);
        }

        if (removeFlags > 0) {
            episode.delFlag(removeFlags);
        }

        if (PodcastFlags.hasFlag(addFlags, 8L)) {
            JsonSettings settings = PodcastSettings.sharedInstance(context);
            boolean playlistRemoveListened = settings.getBool("playlist_remove_listened");

            if (playlistRemoveListened) {
                removeFromPlaylist(episode);
            }

            // Read per show, so one show can auto-delete listened episodes while another keeps
            // them.
            boolean autoDelete = settings.getBool(episode.showUid, "auto_delete_listened");

            // When the user marks a downloaded episode as listened, we add auto delete flag.
            // Skip this for external media.
            if (episode.hasFlag(PodcastFlags.DOWNLOADED) && autoDelete && !episode.showUid.equals("external")) {
                Log.d("PodcastManager", "Auto marking listened episode " + episode.title + " for removal");
                episode.addFlag(PodcastFlags.REMOVE);
            }
        }

        touchUpdated(episode);

        // Apply the flag changes to this episode
        PodcastPlay play = getPlay();
        play.applyFlags(episode);

        // Update the database
        PodcastDatabase database = getDatabase();

        // Cloud sync and listener events happen only when the database write succeeds.
        if (database.putEpisode(episode)) {
            // Sync changes to Firebase
            getFirebase().syncEpisode(episode);

            PodcastShow show = getShow(episode.showUid);

            // Sync the show with remote
            if (PodcastFlags.hasFlag(addFlags, 8L) || PodcastFlags.hasFlag(addFlags, 4L)) {
                getFirebase().syncShow(show);
            }

            notifyListeners(makeEventMapForEpisode(show, episode));
        }
    }

    /**
     * Reads a JSON array from the data directory under a per-file lock. A missing, unreadable or
     * malformed file gives an empty array, so callers never receive null.
     */
    private JsonArray loadJsonList(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return new JsonArray();
        }

        synchronized (getLock(fileName)) {
            Profiler prof = new Profiler();
            prof.start("Read " + fileName);

            String dataDir = Utils.getDataDir(context);
            File file = new File(dataDir, fileName);
            JsonArray list = null;

            if (file.exists()) {
                try {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    Gson gson = gsonBuilder.create();
                    JsonReader reader = gson.newJsonReader(new FileReader(file));
                    try {
                        list = gson.fromJson(reader, JsonArray.class);
                    } finally {
                        reader.close();
                    }
                } catch (Exception error) {
                    Log.e("PodcastManager", "Error loading " + fileName + " : " + error.getMessage());
                }
            }

            prof.stop();

            if (list == null) {
                Log.d("PodcastManager", "Created new list " + fileName);
                return new JsonArray();
            }

            Log.d("PodcastManager", "Loaded " + fileName + " with " + list.size() + " shows.");
            return list;
        }
    }

    /**
     * Parses the "showUid-uid" list written by saveQueue. Tokens that do not split into exactly
     * two parts on "-" or whose episode is missing or invalid are skipped, e.g. "a-1,b-2" loads
     * two episodes if both exist.
     */
    private List<PodcastEpisode> loadQueue(String listName) {
        List<PodcastEpisode> episodes = new ArrayList<>();
        if (listName == null) {
            Log.e("PodcastManager", "Failed to load queue with name: null");
            return episodes;
        }

        PreferenceStore settings = AppSettings.sharedInstance(context);
        String value = settings.getString(listName, null);

        if (value != null) {
            String[] tokens = value.split(",");

            if (tokens != null && tokens.length != 0) {
                for (int ix = 0; ix < tokens.length; ix++) {
                    String token = tokens[ix];
                    String keys[] = token.split("-");
                    if (keys == null || keys.length != 2) {
                        continue;
                    }

                    PodcastEpisode episodeFound = getEpisode(keys[0], keys[1]);
                    if (episodeFound != null && episodeFound.valid()) {
                        episodes.add(episodeFound);
                    }
                }

                Log.d("PodcastManager", "Loaded " + episodes.size() + " items for " + listName);
            }
        }

        return episodes;
    }

    /**
     * Stores the list as comma-separated "showUid-uid" pairs in preferences, e.g. episodes 1 and 2
     * of show a become "a-1,a-2". An empty list saves an empty string.
     */
    private void saveQueue(List<PodcastEpisode> episodes, String listName) {
        if (episodes == null || listName == null || listName.length() == 0) {
            Log.e("PodcastManager", "Failed to save queue: invalid params.");
            return;
        }

        StringBuilder value = new StringBuilder();
        for (int i = 0; i < episodes.size(); i++) {
            if (i > 0) {
                value.append(",");
            }

            PodcastEpisode episode = episodes.get(i);
            value.append(episode.showUid + "-" + episode.uid);
        }

        PreferenceStore settings = AppSettings.sharedInstance(context);
        settings.putString(listName, value.toString());

        Log.d("PodcastManager", "Saved " + episodes.size() + " items for " + listName);
    }

    /**
     * Queues a refresh for every stored show plus the external media show, which fetchShow hands
     * to ExternalMediaManager.
     */
    public void refreshAllShows() {
        // Refresh all shows
        List<PodcastShow> shows = getAllShows();
        for (int ix = 0; ix < shows.size(); ix++) {
            PodcastShow show = shows.get(ix);
            fetchShow(show, false);
        }

        PodcastShow externalShow = ExternalMediaManager.getInstance().getShow();
        fetchShow(externalShow, false);
    }

    /**
     * Unlike refreshAllShows, shows already pending are skipped here.
     */
    public void refreshShowsInCategory(String category) {
        List<PodcastShow> shows = getShowsByCategory(category);
        for (int ix = 0; ix < shows.size(); ix++) {
            PodcastShow show = shows.get(ix);

            // Skip shows that are already pending
            if (isShowPending(show)) {
                continue;
            }

            fetchShow(show, false);
        }
    }

    /**
     * Runs a Firebase sync on the merge executor.
     */
    public void syncInBackground() {
        BackgroundTask.run(executor, new Runnable() {
            @Override
            public void run() {
                getFirebase().sync();
            }
        });
    }

    /**
     * Deletes files with the external refresh enabled; see deleteEpisodeFiles.
     */
    public boolean deleteEpisode(PodcastEpisode episode) {
        return deleteEpisodeFiles(episode, false);
    }

    /**
     * Clears progress history and text, mirrors the change into the now-playing object, then
     * saves; cloud clearing and the force_refresh event happen only if the save succeeds.
     */
    public void clearProgress(PodcastEpisode episode) {
        if (episode == null) {
            return;
        }

        episode.getProgressHistory().clear();
        episode.progress = "";

        // Update active player
        if (hasPlayingEpisode()) {
            getPlay().applyClearProgress(episode);
        }

        // Update database
        PodcastDatabase database = getDatabase();
        if (database.putEpisode(episode)) {
            // Sync cleared progress to cloud
            getFirebase().clearEpisodeProgress(episode);

            // Notify listeners
            Map<String, Object> map = makeEventMapForEpisode(null, episode);
            map.put("force_refresh", Boolean.TRUE);
            notifyListeners(map);
        }
    }

    /**
     * Stores the episode and its show as now playing and writes their uids to preferences, or
     * resets the play and removes those preferences for null or invalid input. An app-wide
     * broadcast follows in either case.
     */
    private void setNowPlaying(PodcastEpisode episode) {
        PodcastPlay podcastPlay = getPlay();
        PreferenceStore settings = AppSettings.sharedInstance(context);

        if (episode != null && episode.valid()) {
            PodcastShow show = getShow(episode.showUid);

            // The playlist includes external media which is not a real show.
            // Create an empty show in this case.
            if (show == null) {
                // External media has no show record, so an empty PodcastShow stands in and its
                // empty uid is what gets saved.
                show = new PodcastShow();
            }

            // Store the episode/show that's playing in the now playing object.
            podcastPlay.set(show, episode);

            // Store the episode that's current playing into local prefs.
            settings.putString("now_playing_show_uid", podcastPlay.show.uid);
            settings.putString("now_playing_episode_uid", podcastPlay.episode.uid);
        } else {
            // PodcastPlay will be cleared.
            podcastPlay.reset();

            // Clear the now playing prefs.
            settings.remove("now_playing_show_uid");
            settings.remove("now_playing_episode_uid");
        }

        // Fire off a broadcast to any listeners that are interested
        Utils.notifyApp(context, "NOTIFY_EPISODE_CHANGED", null);
    }

    /**
     * Moves within the active list only when PodcastPlay reports a next entry; see playEpisode for
     * the busy and same-episode rules.
     */
    public void playNext(boolean autoPlay) {
        PodcastPlay podcastPlay = getPlay();

        if (podcastPlay.hasNext()) {
            playEpisode(podcastPlay.getNext(), autoPlay);
        }
    }

    public void playPrevious(boolean autoPlay) {
        PodcastPlay podcastPlay = getPlay();

        if (podcastPlay.hasPrev()) {
            playEpisode(podcastPlay.getPrev(), autoPlay);
        }
    }

    /**
     * Schedules a media download unless the episode is invalid, external or already on disk.
     * Before scheduling, flag FETCH is set, bit 256 cleared, the now-playing copy updated and the
     * row saved. Returns whether scheduling started; an already downloaded file returns false.
     */
    public boolean downloadEpisode(PodcastEpisode episode) {
        if (episode == null || !episode.valid()) {
            return false;
        }

        if (episode.showUid.equals("external")) {
            return false;
        }

        boolean started = false;

        // If this episode file already exists, don't bother fetting it again.
        if (!DownloadUtils.isDownloaded(context, episode)) {
            // Read before the flags change, then passed to the scheduler.
            boolean isErrorFlagSet = episode.hasFlag(PodcastFlags.ERROR);

            // Set the downloading state
            episode.addFlag(PodcastFlags.FETCH);
            episode.delFlag(256L);

            // Apply changes to object
            PodcastPlay play = getPlay();
            if (play != null) {
                play.applyFlags(episode);
            }

            // Update database
            PodcastDatabase database = getDatabase();
            if (database.putEpisode(episode)) {
                notifyListeners(makeEventMapForEpisode(null, episode));
            }

            started = DownloadUtils.scheduleDownload(context, episode, isErrorFlagSet);
        }

        if (started) {
            PodcastShow show = getShow(episode.showUid);
            if (show == null) {
                show = new PodcastShow();
            }

            Bundle params = new Bundle();
            params.putString("episode", episode.title);
            params.putString("show", show.title);
            FirebaseManager.logEvent("download", params);
        } else {
            Log.w("PodcastManager", "Download for " + episode.describe() + " was not started.");
        }

        return started;
    }

    /**
     * Single-episode form of applyToEpisodes.
     */
    public void applyToEpisode(PodcastEpisode episode, boolean listened) {
        ArrayList<PodcastEpisode> list = new ArrayList<>(1);
        list.add(episode);

        applyToEpisodes(list, listened);
    }

    /**
     * Runs flag changes for a batch on the executor. Listened adds 8 and removes 4; otherwise adds
     * 4 and removes mask 1544. The show for the refreshing events comes from the first episode, so
     * batches are expected to share one show.
     */
    public void applyToEpisodes(List<PodcastEpisode> episodes, boolean listened) {
        if (episodes == null || episodes.size() == 0) {
            return;
        }

        PodcastEpisode episode = episodes.get(0);
        final PodcastShow show = getDatabase().getShow(episode.showUid);

        ShowRefreshTask showTask = new ShowRefreshTask(show) {
            @Override
            protected Void doInBackground(Void... voids) {
                for (int ix = 0; ix < episodes.size(); ix++) {
                    PodcastEpisode episode = episodes.get(ix);

                    if (listened) {
                        updateEpisodeFlags(episode, 8, 4);
                    } else {
                        updateEpisodeFlags(episode, 4, 1544);
                    }
                }

                // Refresh external media when its episodes changed
                if (show != null && show.uid.equals("external")) {
                    ExternalMediaManager.getInstance().refresh();
                }

                return null;
            }
        };
        showTask.executeOnExecutor(executor);
    }

    /**
     * Removes an episode's media and resets its download-related flags. The steps run in order:
     * any running download is cancelled, bits 2, 512 and 4 are cleared, the playlist entry
     * removed, the player reset if the episode is playing, and flags saved before the file is
     * deleted. Returns true only if a file or external item was actually removed.
     */
    public boolean deleteEpisodeFiles(PodcastEpisode episode, boolean skipRefreshExternal) {
        if (episode == null) {
            return false;
        }

        // If the episode is currently downloading we must first abort it.
        cancelDownload(episode);

        // Clear the downloaded, auto delete and new flags
        episode.delFlag(2L);
        episode.delFlag(512L);
        episode.delFlag(4L);

        // Apply the flag changes to the current play
        PodcastPlay onDeletePlay = getPlay();
        if (onDeletePlay != null) {
            onDeletePlay.applyFlags(episode);
        }

        // Remove the episode from the playlist
        removeFromPlaylist(episode);

        // Store local copy of player to use in handler
        final PodcastPlayer onDeletePlayer = PodcastPlayer.sharedInstance(context);

        // If now playing is the episode to be deleted make sure to release the player
        if (onDeletePlay != null && onDeletePlay.valid() && onDeletePlay.episode.equals(episode)) {
            // Stop and reset the player on the main thread.
            final PodcastManager manager = this;
            // Player calls are posted to the main thread because this method also runs on the
            // merge executor.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    manager.stopAndResetPlayer(onDeletePlayer);
                }
            });
        }

        // Store the cleared flags
        PodcastDatabase database = getDatabase();
        database.putEpisode(episode);

        boolean result = false;

        // Handle deleting of external episode
        if (episode.showUid.equals("external")) {
            boolean removed = ExternalMediaManager.getInstance().deleteMedia(episode);
            if (removed) {
                result = true;
                Log.d("PodcastManager", "Deleted external media item at uri: " + episode.mediaUrl);
            }
        } else {
            // Delete the downloaded file from disk
            DocumentFile docFile = DownloadUtils.getDocumentEpisodeFile(context, episode);
            if (docFile != null && docFile.exists()) {
                boolean removed = docFile.delete();
                if (removed) {
                    result = true;
                    Log.d("PodcastManager", "Deleted episode at uri: " + docFile.getUri());
                }
            }
        }

        notifyListeners(makeEventMapForEpisode(null, episode));

        // Refresh external media after deleting an external episode
        if (!skipRefreshExternal && episode.showUid.equals("external")) {
            ExternalMediaManager.getInstance().refresh();
        }

        return result;
    }

    /**
     * Returns true only when a running transfer tagged with this episode was found and removed.
     */
    private boolean cancelDownload(PodcastEpisode episode) {
        if (episode == null || !episode.valid()) {
            return false;
        }

        TransfersManager manager = TransfersManager.sharedInstance(context);
        boolean isTransferring = manager.isTaskWithTagTransferring(episode);
        if (!isTransferring) {
            return false;
        }

        TransfersManager.TransferTask task = manager.findTaskWithTag(episode);
        if (task != null) {
            Log.d("PodcastManager", "Stopping download of episode with uid: " + episode.uid);

            manager.removeTransfer(task);
            return true;
        }

        return false;
    }

    /**
     * Reads the list size without the "TASKS" lock, so it is only a snapshot.
     */
    public boolean hasPendingTasks() {
        return fetcher.hasTasks() || runningTasks.size() > 0;
    }

    /**
     * Describes when an episode marked for removal or purge will be processed. Example with a
     * 14400 s threshold: age 3000 leaves 11400 s, giving the hours form with toHours(11460) = 3;
     * age 14000 leaves 400 s, giving minutes toMinutes(460) = 7; under 60 s uses the short form;
     * past the threshold or with unknown age, the final form.
     */
    String getStatusText(PodcastEpisode episode) {
        // Only episodes marked for delete or purge that are not downloading or favorites get a status
        if (!episode.hasFlag(PodcastFlags.REMOVE | PodcastFlags.PURGE) || episode.hasFlag(PodcastFlags.FETCH) || episode.hasFlag(PodcastFlags.FAVORITE)) {
            return "";
        }

        long age = getEpisodeAge(episode);
        boolean willPurge = episode.hasFlag(PodcastFlags.PURGE);
        // Purge takes precedence over removal when choosing the label.
        String src = context.getString(willPurge ? 2132017424 : 2132017391);
        long autoDelete = getAutoDeleteSeconds();

        if (age >= 0 && age < autoDelete) {
            long diff = autoDelete - age;

            if (diff < 60) {
                return String.format(context.getString(2132017880), src);
            }

            if (diff > 3600) {
                return String.format(context.getString(2132017879), src, TimeUnit.SECONDS.toHours(diff + 60));
            }

            return String.format(context.getString(2132017881), src, TimeUnit.SECONDS.toMinutes(diff + 60));
        }

        return String.format(context.getString(2132017882), src);
    }

    long getDocumentAge(PodcastEpisode episode) {
        return DownloadUtils.getDocumentEpisodeAge(context, episode);
    }

    /**
     * Age in seconds since the episode's updated time. For downloaded episodes the file age
     * replaces it when it is smaller or when updated is unknown. Example: updated 36000 s ago with
     * a file 7200 s old returns 7200.
     */
    long getEpisodeAge(PodcastEpisode episode) {
        long timeSince = getAgeSeconds(episode.updated);

        // For downloaded episodes, base update/remove on the files dates.
        if (episode.hasFlag(PodcastFlags.DOWNLOADED)) {
            long docAge = getDocumentAge(episode);

            // Use the document if it's newer or we have no updated date.
            if (timeSince == -1 || (docAge >= 0 && docAge < timeSince)) {
                timeSince = docAge;
            }
        }

        return timeSince;
    }

    /**
     * 300 seconds with the debug preference on, otherwise 14400 seconds.
     */
    long getAutoDeleteSeconds() {
        boolean autoDeleteDebug = PreferenceStore.defaultStore(context).getBool("service_debug_auto_delete", false);
        return autoDeleteDebug ? TimeUnit.MINUTES.toSeconds(5) : TimeUnit.HOURS.toSeconds(4);
    }

    public long getAutoRefreshSeconds() {
        boolean autoRefreshDebug = PreferenceStore.defaultStore(context).getBool("service_debug_auto_refresh", false);
        return autoRefreshDebug ? TimeUnit.MINUTES.toSeconds(5) : TimeUnit.HOURS.toSeconds(4);
    }

    /**
     * Pending means queued in the fetcher or being merged in a running show task with that source
     * URL.
     */
    public boolean isUrlPending(String url) {
        return fetcher.hasTaskWithUrl(url) || hasTaskForUrl(url);
    }

    /**
     * Matches by show uid; the loop and its returns are inside the "TASKS" lock.
     */
    private boolean hasRunningTaskForShow(PodcastShow show) {
        if (show == null) {
            return false;
        }

        synchronized (getLock("TASKS")) {
            for (int ix = 0; ix < runningTasks.size(); ix++) {
                ShowRefreshTask task = runningTasks.get(ix);
                PodcastShow findShow = task.show;
                if (findShow.uid.equals(show.uid)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Compares exactly against each running task's source URL, case-sensitive, unlike
     * findShowByUrl.
     */
    private boolean hasTaskForUrl(String url) {
        if (url == null || url.length() == 0) {
            return false;
        }

        synchronized (getLock("TASKS")) {
            for (int ix = 0; ix < runningTasks.size(); ix++) {
                ShowRefreshTask task = runningTasks.get(ix);
                PodcastShow show = task.show;
                if (show.sourceUrl.equals(url)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Bold title at the given font size, in primary text colour when hasColors is set and white
     * otherwise; an empty title gives an empty string.
     */
    public SpannableString buildShowTitle(PodcastShow show, int fontSize, boolean hasColors) {
        SpannableStringBuilder result = new SpannableStringBuilder();
        int pixelSize = (int) Utils.getPixelFontSize(context, fontSize);
        int color = Color.WHITE;

        if (hasColors) {
            color = ThemeUtils.getTextColorPrimary(context);
        }

        String title = show.getDisplayTitle();
        if (title.length() > 0) {
            int start = 0;
            int len = title.length();
            int end = start + len;

            result.append(title);
            result.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            result.setSpan(new AbsoluteSizeSpan(pixelSize), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            result.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return SpannableString.valueOf(result);
    }

    /**
     * Secondary-coloured summary with items joined by a bullet separator.
     */
    public SpannableString buildShowSummary(PodcastShow show, int fontSize, boolean hasColors) {
        SpannableStringBuilder result = new SpannableStringBuilder();

        int pixelSize = (int) Utils.getPixelFontSize(context, fontSize);
        int color = Color.WHITE;

        if (hasColors) {
            color = ThemeUtils.getTextColorSecondary(context);
        }

        String sep = " \u2022 ";
        String description = show.summary(sep);
        if (description.length() > 0) {
            if (result.length() > 0) {
                result.append("\n");
            }

            int start = result.length();
            int len = description.length();
            int end = start + len;

            result.append(description);
            result.setSpan(new AbsoluteSizeSpan(pixelSize), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            result.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return SpannableString.valueOf(result);
    }

    /**
     * Category in accent colour, then a grey bullet and the media summary in a theme colour. The
     * bullet is added only when a category came first, so a show without category starts with the
     * media summary.
     */
    public SpannableString buildShowSubtitle(PodcastShow show, int fontSize, boolean hasColors) {
        SpannableStringBuilder result = new SpannableStringBuilder();

        int pixelSize = (int) Utils.getPixelFontSize(context, fontSize);
        int grayColor = Color.WHITE;
        int redColor = Color.WHITE;
        int whiteColor = Color.WHITE;

        if (hasColors) {
            grayColor = ThemeUtils.getTextColorSecondary(context);
            redColor = ThemeUtils.getColorAccent(context);
            whiteColor = ThemeUtils.getColor(context, 2131099811);
        }

        if (show.category.length() > 0) {
            int start = result.length();
            int len = show.category.length();
            int end = start + len;

            result.append(show.category);
            result.setSpan(new AbsoluteSizeSpan(pixelSize), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            result.setSpan(new ForegroundColorSpan(redColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        String sep = " \u2022 ";
        String dataText = show.mediaSummary();
        if (dataText.length() > 0) {
            if (result.length() > 0) {
                int start = result.length();
                int len = sep.length();
                int end = start + len;

                result.append(sep);
                result.setSpan(new AbsoluteSizeSpan(pixelSize), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                result.setSpan(new ForegroundColorSpan(grayColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            int start = result.length();
            int len = dataText.length();
            int end = start + len;

            result.append(dataText);
            result.setSpan(new AbsoluteSizeSpan(pixelSize), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            result.setSpan(new ForegroundColorSpan(whiteColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return SpannableString.valueOf(result);
    }

    /**
     * Builds a multi-line episode label. Lines in order: bold title; optional show title;
     * description trimmed to descriptionMaxLength (a negative value omits it); optional status
     * text; then one line with New!/Fav! badges and the date, plus size and duration when
     * includeDetails is set. Body text is two points smaller than the title and badges three
     * points smaller.
     */
    public SpannableString buildEpisodeText(PodcastEpisode episode, int titleFontSize, int descriptionMaxLength, boolean includeShow, boolean includeBadges, boolean includeDetails, boolean includeStatus, boolean hasColors) {
        SpannableStringBuilder result = new SpannableStringBuilder();

        int titleFontSizePixel = (int) Utils.getPixelFontSize(context, titleFontSize);
        int fontSizePixel = (int) Utils.getPixelFontSize(context, titleFontSize - 2);
        int smallFontSizePixel = (int) Utils.getPixelFontSize(context, titleFontSize - 3);

        int fontColor = Color.WHITE;
        int fontGreyColor = Color.WHITE;
        int accentColor = Color.WHITE;
        int favoriteColor = Color.WHITE;
        int errorColor = Color.WHITE;

        if (hasColors) {
            fontColor = ThemeUtils.getTextColorPrimary(context);
            fontGreyColor = ThemeUtils.getTextColorSecondary(context);
            accentColor = ThemeUtils.getColorAccent(context);
            favoriteColor = Color.RED;
            errorColor = Color.RED;
        }

        PodcastShow show = getShow(episode.showUid);
        String title = show != null ? episode.getDisplayTitle(show.title) : episode.title;
        title = title + "\n";

        int start = 0;
        int len = title.length();
        int end = start + len;

        result.append(title);
        result.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        result.setSpan(new AbsoluteSizeSpan(titleFontSizePixel), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        result.setSpan(new ForegroundColorSpan(fontColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (includeShow && show != null && show.title.length() > 0) {
            String showTitle = show.title + "\n";

            start = result.length();
            len = showTitle.length();
            end = start + len;

            result.append(showTitle);
            result.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            result.setSpan(new AbsoluteSizeSpan(fontSizePixel), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            result.setSpan(new ForegroundColorSpan(fontColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (descriptionMaxLength >= 0) {
            String description = episode.getDisplayDescription(descriptionMaxLength);

            if (description.length() > 0) {
                description = description + "\n";

                start = result.length();
                len = description.length();
                end = start + len;

                result.append(description);
                result.setSpan(new AbsoluteSizeSpan(fontSizePixel), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                result.setSpan(new ForegroundColorSpan(fontColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Add auto delete/purge status
        boolean isMediaError = episode.hasAnyFlags(1536L);

        if (includeStatus && isMediaError) {
            String message = getStatusText(episode);

            if (message.length() > 0) {
                message = message + "\n";

                start = result.length();
                len = message.length();
                end = start + len;

                result.append(message);
                result.setSpan(new AbsoluteSizeSpan(fontSizePixel), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                result.setSpan(new ForegroundColorSpan(errorColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        boolean hasAnyBadges = false;
        if (includeBadges) {
            if (episode.hasFlag(PodcastFlags.NEW)) {
                String newText = "New!";

                start = result.length();
                len = newText.length();
                end = start + len;

                result.append(newText);
                result.setSpan(new AbsoluteSizeSpan(smallFontSizePixel), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                result.setSpan(new ForegroundColorSpan(accentColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                hasAnyBadges = true;
            }

            if (episode.hasFlag(PodcastFlags.FAVORITE)) {
                String favText = "Fav!";
                if (hasAnyBadges) {
                    favText = " " + favText;
                }

                start = result.length();
                len = favText.length();
                end = start + len;

                result.append(favText);
                result.setSpan(new AbsoluteSizeSpan(smallFontSizePixel), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                result.setSpan(new ForegroundColorSpan(favoriteColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                hasAnyBadges = true;
            }
        }

        SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM);
        String infoText = dateFormat.format(episode.getPublishedDate());

        if (includeDetails) {
            infoText = Utils.addParam(infoText, Utils.convertSizeToString(episode.mediaSize), " / ");
        }

        if (includeDetails) {
            infoText = Utils.addParam(infoText, episode.getDisplayDuration(), " / ");
        }

        if (infoText.length() > 0) {

            // The separator is added only when a badge is already on the line, so the date line
            // never starts with " / ".
            if (hasAnyBadges) {
                String infoSep = " / ";

                start = result.length();
                len = infoSep.length();
                end = start + len;

                result.append(infoSep);
                result.setSpan(new AbsoluteSizeSpan(smallFontSizePixel), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                result.setSpan(new ForegroundColorSpan(fontGreyColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            start = result.length();
            len = infoText.length();
            end = start + len;

            result.append(infoText);
            result.setSpan(new AbsoluteSizeSpan(smallFontSizePixel), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            result.setSpan(new ForegroundColorSpan(fontGreyColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return SpannableString.valueOf(result);
    }

    /**
     * Adds FAVORITE or clears bit 16, then saves; cloud sync and the event happen only if the save
     * succeeds.
     */
    public void setShowFavorite(PodcastShow show, boolean fav) {
        if (show == null) {
            return;
        }

        if (fav) {
            show.addFlag(PodcastFlags.FAVORITE);
        } else {
            show.delFlag(16L);
        }

        PodcastDatabase db = getDatabase();
        if (db.putShow(show)) {
            getFirebase().syncShow(show);
            notifyListeners(makeEventMapForEpisode(show, null));
        }
    }

    public PodcastPlayer getPlayer() {
        return player;
    }

    /**
     * Lazily creates the play state, and on each call refreshes the playing episode's progress
     * history and bookmarks, so callers always see current values.
     */
    public PodcastPlay getPlay() {
        if (play == null) {
            play = new PodcastPlay();
        }

        // If a play is occurring, refresh the playing episode's progress history and bookmarks.
        if (hasPlayingEpisode()) {
            play.episode.updateProgressHistory();
            play.episode.updateBookmarks();
        }

        return play;
    }

    /**
     * Draws download or playback progress. Downloading, queued or erred episodes show percent
     * progress with no interaction. Episodes with progress, bookmarks, a download or that are
     * currently playing show position over length with history and bookmarks. Anything else hides
     * the view.
     */
    public void updateProgressView(ProgressView view, PodcastEpisode episode, boolean enableInteraction) {
        if (view == null) {
            return;
        }

        // No episode given, reset the view
        if (episode == null) {
            view.reset();
            view.setVisibility(View.INVISIBLE);
            return;
        }

        PodcastPlay play = getPlay();
        view.setVisibility(View.VISIBLE);

        boolean isCurrentEpisode = play.episode != null && play.episode.equals(episode);
        boolean isDownloadError = DownloadUtils.isDownloadErred(episode);
        boolean isDownloading = DownloadUtils.isDownloading(context, episode);
        boolean isDownloadQueued = DownloadUtils.isDownloadQueued(episode);

        // Draw distinct downloading state for this episode
        if (isDownloading || isDownloadError || isDownloadQueued) {
            view.setFillMode(0);
            ThemeUtils.setupProgressView(view, true);
            view.setUserInteractionEnabled(false);

            view.setPositionAndLength(DownloadUtils.getDownloadProgress(context, episode), 100L);
        }
        // Draw episodes progress
        else if (episode.progress.length() > 0 || episode.bookmarks.length() > 0 || episode.hasFlag(PodcastFlags.DOWNLOADED) || isCurrentEpisode) {
            view.setFillMode(1);

            // Setup the views posiiton and length
            ThemeUtils.setupProgressView(view, false);
            view.setUserInteractionEnabled(enableInteraction);

            // Both values are divided by 1000, then length is raised to at least 1 and at least
            // the position. Example: pos 90500 and length 0 give 90 and 1, then length becomes 90.
            long position = episode.mediaPos / 1000L;
            long length = episode.mediaLength / 1000L;

            if (length < 1) {
                length = 1;
            }

            if (length < position) {
                length = position;
            }

            view.setProgressHistory(episode.getProgressHistory());
            view.setPositionAndLength(position, length);
            view.setBookmarks(episode.getBookmarks());
            // Recent data is shown only for the now-playing episode.
            view.setRecent(isCurrentEpisode ? play.recent : null);
        } else {
            view.reset();
            view.setUserInteractionEnabled(false);
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Turns a filter object into show ids, flags and media flags and passes them to the database
     * with sort flags 0.
     */
    public void filterEpisodes(PodcastShow show, JsonObject filter) {
        String showIds = FilterSettings.showIdsForFilter(filter);
        long flags = FilterSettings.flagsForFilter(filter);
        long mediaFlags = FilterSettings.mediaFlagsForFilter(filter);
        long sortFlags = 0;

        getDatabase().metaEpisodes(show, showIds, flags, mediaFlags, sortFlags);
    }

    public void filterEpisodesFromJson(PodcastShow show, String filterJson) {
        JsonObject filterObj = JsonHelper.fromString(filterJson);
        filterEpisodes(show, filterObj);
    }

    // Sync Helpers

    public FirebaseManager getFirebase() {
        synchronized (getLock("FIREBASE")) {
            if (firebase == null) {
                firebase = new FirebaseManager(context);
            }
        }
        return firebase;
    }

    /**
     * Subscribes once to a feed URL provided by remote config. Each URL handled is recorded in a
     * preference string set, so a new value triggers one more subscription while a repeated value
     * does nothing. Returns true only when a subscription was started.
     */
    public boolean autoSubscribeRss() {
        boolean autoSubscribed = false;
        RemoteConfigHelper helper = RemoteConfigHelper.sharedInstance(context);
        String autoRss = helper.stringForKey("auto_rss", "http://feeds.example/");
        if (autoRss == null || autoRss.length() == 0) {
            return autoSubscribed;
        }

        PreferenceStore settings = AppSettings.sharedInstance(context);
        if (!settings.stringSetContains("auto_rss", autoRss)) {
            Log.d("PodcastManager", "Auto subscribing to rss: " + autoRss);
            subscribeUrl(autoRss, false);

            settings.putInStringSet("auto_rss", autoRss);
            autoSubscribed = true;
        }

        return autoSubscribed;
    }

    /**
     * No range check; see repeatMode for the values the queue logic tests.
     */
    public void setQueueRepeatMode(int mode) {
        repeatMode = mode;
    }

    public int getQueueRepeatMode() {
        return repeatMode;
    }

    /**
     * Sends an event for the show and episode with force_refresh set, so listeners redraw even
     * without a data change.
     */
    public void notifyEpisodeForceRefresh(PodcastShow show, PodcastEpisode episode) {
        Map<String, Object> map = makeEventMapForEpisode(show, episode);
        map.put("force_refresh", Boolean.TRUE);
        notifyListeners(map);
    }
}
