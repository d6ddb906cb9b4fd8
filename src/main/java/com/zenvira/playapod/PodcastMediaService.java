/*
 * Connects the shared podcast player to a media session, a media notification and a media browser
 * tree. Player broadcasts arrive in onReceivePlayerCallback and become session metadata, session
 * playback state, notification and foreground refreshes and home widget updates. Commands from the
 * session (play, pause, seek, skip, stop, ducking) go back to the shared player and the
 * PodcastManager, with button presses logged as remote events. onGetRoot and onLoadChildren record
 * the last served parent id in browseParentId. onSessionPlay later reads that id to decide how to
 * queue an episode picked from that list.
 */
package com.zenvira.playapod;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.PendingIntentCompat;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.WakeLockHelper;
import com.zenvira.playapod.lib.auto.AutomotiveHelper;
import com.zenvira.playapod.lib.firebase.FirebaseManager;
import com.zenvira.playapod.lib.media.SimpleAudioSession;
import com.zenvira.playapod.lib.media.SimpleMediaService;
import com.zenvira.playapod.lib.media.SimpleRemoteControlReceiver;
import com.zenvira.playapod.model.PodcastEpisode;
import com.zenvira.playapod.model.PodcastFlags;
import com.zenvira.playapod.model.PodcastPlay;
import com.zenvira.playapod.model.PodcastPlayer;
import com.zenvira.playapod.model.PodcastSettings;
import com.zenvira.playapod.model.PodcastShow;
import com.zenvira.playapod.utils.NotificationUtils;
import com.zenvira.playapod.view.widget.PlaybackWidgetProvider;

import java.util.List;

/**
 * Media browser service that exposes the app's podcast content to media browsers such as Android Auto.
 * Also runs the media session and playback notification for the player.
 */
public class PodcastMediaService extends SimpleMediaService implements PodcastPlayer.PlayerBroadcastListener {

    // Parent id of the media browser node last served.
    private String browseParentId = "empty";

    // Last built media notification.
    private Notification notification;

    /**
     * Builds session metadata from the current play. For a null or invalid play it returns an
     * empty metadata object, so clients see blank fields rather than stale ones. The album field
     * always carries the app name and the artist field carries the show description.
     */
    private MediaMetadataCompat buildSessionMetadata(PodcastPlay play) {
        MediaMetadataCompat.Builder b = new MediaMetadataCompat.Builder();

        if (play != null && play.valid()) {
            b.putString(MediaMetadataCompat.METADATA_KEY_TITLE, play.episode.getDisplayTitle(""));
            b.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getString(R.string.app_name));
            b.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, play.show.getDisplayDescription());
            b.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, play.episode.mediaLength);
            b.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, play.artwork.bitmap());

            // Download status starts as downloaded and is lowered only when the DOWNLOADED flag is
            // missing. In that case a FETCH flag means downloading, and no FETCH flag means not
            // downloaded. An episode with both flags counts as downloaded.
            long downloadStatus = MediaDescriptionCompat.STATUS_DOWNLOADED;

            if (!play.episode.hasFlag(PodcastFlags.DOWNLOADED)) {
                if (play.episode.hasFlag(PodcastFlags.FETCH))
                    downloadStatus = MediaDescriptionCompat.STATUS_DOWNLOADING;
                else
                    downloadStatus = MediaDescriptionCompat.STATUS_NOT_DOWNLOADED;
            }
            b.putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, downloadStatus);
        }

        return b.build();
    }

    // Returns 2 when buffering, 0 when paused, 1 when playing, otherwise -1.
    private int getPlaybackStateCode() {
        PodcastPlayer player = PodcastPlayer.sharedInstance(this);
        PodcastPlay play = PodcastManager.getInstance(this).getPlay();

        // Without a valid play the state is stopped, whatever the player reports. Buffering is
        // checked before paused, and paused before playing, so a player reporting both buffering
        // and playing maps to buffering. If none of the three is set, the method falls through to
        // stopped.
        if (play != null && play.valid()) {
            boolean isPlaying = player.isPlaying();
            boolean isPaused = player.isPaused();
            boolean isBuffering = player.isBuffering();

            if (isBuffering)
                return PodcastPlayer.PLAYBACK_STATE_BUFFERING;
            else if (isPaused)
                return PodcastPlayer.PLAYBACK_STATE_PAUSED;
            else if (isPlaying)
                return PodcastPlayer.PLAYBACK_STATE_PLAYING;
        }

        return PodcastPlayer.PLAYBACK_STATE_STOPPED;
    }

    // Update the artwork on the current playing episode.
    private void updateArtwork() {
        PodcastPlayer player = PodcastPlayer.sharedInstance(this);
        player.refreshArtwork();
    }

    // Seek forward the specified interval in settings.
    private void seekForward() {
        PodcastManager manager = PodcastManager.getInstance(this);
        PodcastPlayer player = PodcastPlayer.sharedInstance(this);
        PodcastPlay play = manager.getPlay();

        // The setting is in seconds and the player works in milliseconds, so the value is
        // multiplied by 1000L, which keeps the product a long. For example, a 30 second setting at
        // a position of 90,000 ms seeks to 120,000 ms. The target is not bounded against the
        // episode length here.
        long seek_forward = manager.getSeekForwardSeconds(play) * 1000L;

        player.seek(player.getCurrentPos() + seek_forward);
    }

    // Seek backward the specified interval in settings.
    private void seekBackward() {
        PodcastManager manager = PodcastManager.getInstance(this);
        PodcastPlayer player = PodcastPlayer.sharedInstance(this);
        PodcastPlay play = manager.getPlay();

        // Same conversion as seekForward, but subtracted. A 15 second setting at 10,000 ms gives a
        // target of -5,000 ms, which is handed to seek without any bounds check in this method.
        long seek_backward = manager.getSeekBackSeconds(play) * 1000L;

        player.seek(player.getCurrentPos() - seek_backward);
    }

    // Play the next episode.
    private void playNextEpisode() {
        PodcastManager manager = PodcastManager.getInstance(this);
        PodcastPlayer player = PodcastPlayer.sharedInstance(this);

        // The current isPlaying() value is passed to playNext, so the manager knows whether
        // playback was running when the skip arrived.
        manager.playNext(player.isPlaying());
    }

    // Called to skip forward either by seeking or by changing episode.
    private void skipNext() {
        PodcastSettings settings = PodcastSettings.sharedInstance(this);
        // The remote_controls_seek setting decides what the session's next and previous buttons
        // mean. When true they seek by the configured interval; when false they change episode.
        if (settings.getBool("remote_controls_seek"))
            seekForward();
        else
            playNextEpisode();
    }

    // Play the previous episode.
    private void playPreviousEpisode() {
        PodcastManager manager = PodcastManager.getInstance(this);
        PodcastPlayer player = PodcastPlayer.sharedInstance(this);

        manager.playPrevious(player.isPlaying());
    }

    // Called to skip back either by seeking or by changing episode.
    private void skipPrevious() {
        PodcastSettings settings = PodcastSettings.sharedInstance(this);
        if (settings.getBool("remote_controls_seek"))
            seekBackward();
        else
            playPreviousEpisode();
    }

    // Synchronize the current state and progress to the media session.
    private void updateSessionPlaybackState(int playbackState, long playbackProgress) {
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
        PodcastPlayer player = PodcastPlayer.sharedInstance(this);

        // Maps the player's state code to a PlaybackStateCompat state. Speed stays 0 for stopped
        // and paused, so session clients do not advance the position on their own. Playing and
        // buffering report the player's current rate. An unknown code leaves STATE_NONE with speed
        // 0.
        int playback_state = PlaybackStateCompat.STATE_NONE;
        float playback_speed = 0.f;

        switch (playbackState) {
            case PodcastPlayer.PLAYBACK_STATE_STOPPED:
                playback_state = PlaybackStateCompat.STATE_STOPPED;
                break;

            case PodcastPlayer.PLAYBACK_STATE_PLAYING:
                playback_state = PlaybackStateCompat.STATE_PLAYING;
                playback_speed = player.getPlaybackRate();
                break;

            case PodcastPlayer.PLAYBACK_STATE_PAUSED:
                playback_state = PlaybackStateCompat.STATE_PAUSED;
                break;

            case PodcastPlayer.PLAYBACK_STATE_BUFFERING:
                playback_state = PlaybackStateCompat.STATE_BUFFERING;
                playback_speed = player.getPlaybackRate();
                break;
        }

        long cached_progress = playbackProgress;
        // The same action set is advertised in every state, so clients always offer stop, pause,
        // play, rewind, skip and fast-forward. What each one does is decided by the session
        // callbacks further down.
        long allowed_actions = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_PLAY_PAUSE;

        session.setSessionPlaybackState(playback_state, playback_speed, cached_progress, allowed_actions);
    }

    @Override
    protected Notification buildMediaNotification() {
        // With a valid play, the notification shows episode and show titles, artwork, five
        // transport actions and the media style. Otherwise it is a generic app entry that only
        // opens the app.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "playapod_media");

        // No timestamp on the media notification.
        builder.setWhen(0L);

        builder.setSmallIcon(R.drawable.icon_notify);

        PodcastManager manager = PodcastManager.getInstance(this);
        PodcastPlay play = manager.getPlay();

        if (play != null && play.valid()) {
            // Use artwork bitmap.
            Bitmap artwork = play.artwork.bitmap();
            // A recycled Bitmap cannot be drawn, so it is skipped and the notification then has no
            // large icon.
            if (artwork != null && !artwork.isRecycled())
                builder.setLargeIcon(artwork);

            // Episode title as the title, show title as the text.
            String episode = play.episode.getDisplayTitle("");
            String show = play.show.getDisplayTitle();

            builder.setContentTitle(episode);
            builder.setContentText(show);

            // Public visibility, ongoing while the service needs the foreground.
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            // isForegroundNeeded() decides whether the notification is ongoing, which controls
            // whether the user can swipe it away.
            builder.setOngoing(isForegroundNeeded());

            // Remote control actions.
            PendingIntent prev_force = SimpleRemoteControlReceiver.buildActionIntent(this, 10, "ACTION_PREVIOUS_FORCE");
            // Each action is built with its own number, 10 to 14, and 15 to 17 are used for the
            // delete and content intents further down.
            PendingIntent rewind = SimpleRemoteControlReceiver.buildActionIntent(this, 11, "ACTION_REWIND");
            PendingIntent play_pause = SimpleRemoteControlReceiver.buildActionIntent(this, 12, "ACTION_PLAY_PAUSE");
            PendingIntent forward = SimpleRemoteControlReceiver.buildActionIntent(this, 13, "ACTION_FAST_FORWARD");
            PendingIntent next_force = SimpleRemoteControlReceiver.buildActionIntent(this, 14, "ACTION_NEXT_FORCE");

            boolean isPlaying = manager.getPlayer().isPlaying();

            // Pick the icons depending on playing and busy state.
            int play_pause_string = isPlaying ? R.string.menu_label_pause : R.string.menu_label_play;
            int play_pause_icon;

            if (isPlaying) {
                // When the play is busy, every transport icon switches to its disabled variant.
                // Only the icons change: the PendingIntents stay attached, so taps still send
                // their broadcasts.
                play_pause_icon = !play.busy ? R.drawable.btn_notify_pause_black_long : R.drawable.btn_notify_pause_disabled_black_long;
            } else {
                play_pause_icon = !play.busy ? R.drawable.btn_notify_play_black_long : R.drawable.btn_notify_play_disabled_black_long;
            }

            int rewind_icon = !play.busy ? R.drawable.btn_notify_rewind_black_long : R.drawable.btn_notify_rewind_disabled_black_long;
            int forward_icon = !play.busy ? R.drawable.btn_notify_forward_black_long : R.drawable.btn_notify_forward_disabled_black_long;
            // Previous and next are also drawn disabled when the play has no previous or next
            // episode, even when it is not busy.
            int prev_force_icon = (!play.hasPrev() || play.busy) ? R.drawable.btn_notify_prev_disabled_black_long : R.drawable.btn_notify_prev_black_long;
            int next_force_icon = (!play.hasNext() || play.busy) ? R.drawable.btn_notify_next_disabled_black_long : R.drawable.btn_notify_next_black_long;

            // Actions are added in the order previous, rewind, play/pause, forward, next, giving
            // them indexes 0 to 4; the compact view below refers to these indexes.
            builder.addAction(prev_force_icon, getString(R.string.menu_label_remote_previous), prev_force);
            builder.addAction(rewind_icon, getString(R.string.menu_label_remote_rewind), rewind);
            builder.addAction(play_pause_icon, getString(play_pause_string), play_pause);
            builder.addAction(forward_icon, getString(R.string.menu_label_remote_forward), forward);
            builder.addAction(next_force_icon, getString(R.string.menu_label_remote_next), next_force);

            // Handle notification delete events.
            builder.setDeleteIntent(PendingIntentCompat.getBroadcast(this, 15, new Intent(getPackageName() + ".ACTION_DELETE"), PendingIntent.FLAG_UPDATE_CURRENT));
            // Handle content intent navigation if "clicked"
            builder.setContentIntent(PendingIntentCompat.getStackIntent(Utils.buildNowPlayingBackStack(this, play), 16, PendingIntent.FLAG_CANCEL_CURRENT));

            // Apply the media style with the session token when available.
            androidx.media.app.NotificationCompat.MediaStyle media = new androidx.media.app.NotificationCompat.MediaStyle();
            MediaSessionCompat.Token session_token = SimpleAudioSession.sharedInstance(this).getSessionToken();
            if (session_token != null)
                media.setMediaSession(session_token);
            media.setShowActionsInCompactView(1, 2, 3); // Rewind, play/pause and forward in the compact view.
            builder.setStyle(media);
        }
        else {
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(getString(R.string.title_popular_podcasts));

            // Without a valid play there are no actions and no media style, and the content intent
            // opens the app.
            PendingIntent content_intent = PendingIntentCompat.getActivity(this, 17, Utils.buildAppContentIntent(this), PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(content_intent);
        }

        // The built notification is also kept in the notification field before it is returned.
        return (this.notification = builder.build());
    }

    @Override
    protected boolean isSessionPlaying() {
        return PodcastPlayer.sharedInstance(this).isPlaying();
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        // Binding is allowed only for the media browser action; any other bind intent gets null.
        if ("android.media.browse.MediaBrowserService".equals(action))
            return super.onBind(intent);
        return null;
    }

    @Override
    public void onCreate() {
        // The notification id and the player listener are both set up before super.onCreate(), so
        // they are in place when the base class runs its own setup.
        setNotificationId(NotificationUtils.MEDIA_NOTIFICATION_ID);

        // Request callbacks from the player so we can follow its state changes.
        PodcastPlayer player = PodcastPlayer.sharedInstance(this);
        player.addPlayerCallbackListener(this);

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Teardown runs after super.onDestroy(). The shared player is reset, detached from this
        // service and its artwork released, and then any held wake locks and scheduled keep-alive
        // events are dropped.
        super.onDestroy();

        PodcastPlayer player = PodcastPlayer.sharedInstance(this);
        player.reset();
        player.removePlayerCallbackListener(this);
        player.releaseArtwork();

        // Now remove all the locks we could have been holding.
        WakeLockHelper.releaseLocks();

        FirebaseManager.cancelKeepAliveEvents();
    }

    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackage, int clientUid, Bundle rootHints) {
        // Only allowed media browser clients get the content root.
        if (!AutomotiveHelper.isCallerAllowed(this, clientPackage, clientUid)) {
            // A rejected caller still receives a root, with the id "empty", which is also stored
            // in browseParentId. A later play request from that client therefore matches none of
            // the playlist, queue or recent checks in onSessionPlay.
            Log.e("PodcastMediaService", "Unauthorized MediaBrowser client: " + clientPackage + " uid: " + clientUid);
            browseParentId = "empty";
            return new MediaBrowserServiceCompat.BrowserRoot("empty", null);
        }

        // Root id for later onLoadChildren calls.
        browseParentId = "playapod";
        return new MediaBrowserServiceCompat.BrowserRoot("playapod", null);
    }

    @Override
    public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Every list served updates browseParentId, and onSessionPlay compares it with "playlist",
        // "active_queue" and "recent". So the last list browsed decides how a chosen episode is
        // queued.
        if (AutomotiveHelper.canPopulate(this, parentId)) {
            browseParentId = parentId;
            AutomotiveHelper.populateMediaItems(this, parentId, result);
        }
        else {
            Log.e("PodcastMediaService", "Unknown parent id for media browser children: " + parentId);
            // Return empty results in this case because something is wrong.
            browseParentId = "empty";
            // A null result is sent so the request is still answered without any children.
            result.sendResult(null);
        }
    }

    @Override
    public void onReceivePlayerCallback(Context context, Intent intent) {
        // Watch for changes and state in the player and synchronize to our session and service.
        String action = intent.getAction();
        if (action != null) {
            // A playback change updates the session state, then the notification and foreground
            // through refreshService. Keep-alive events are scheduled while the player is playing
            // and cancelled otherwise.
            if (action.equals("NOTIFY_PLAYBACK_CHANGED")) {
                refreshSessionPlaybackState();
                refreshService();

                PodcastPlayer player = PodcastPlayer.sharedInstance(this);
                if (player.isPlaying()) {
                    FirebaseManager.scheduleKeepAliveEvents();
                } else {
                    FirebaseManager.cancelKeepAliveEvents();
                }
            }
            else if (action.equalsIgnoreCase("ARTWORK_LOADED")) {
                refreshSessionMeta();
                refreshNotification();
            }
            else if (action.equals("NOTIFY_EPISODE_CHANGED") || action.equals("NOTIFY_REFRESH")) {
                // Episode changes and general refreshes rebuild the metadata first and then go
                // through refreshService, which may drop the foreground when nothing is playing.
                refreshSessionMeta();
                refreshService();
            }
            else if (action.equals("NOTIFY_PLAYBACK_PROGRESS")) {
                // Progress update broadcast.
                int playbackState = intent.getIntExtra(PodcastPlayer.EXTRA_PLAYBACK_STATE, PodcastPlayer.PLAYBACK_STATE_STOPPED);
                long playbackProgress = intent.getLongExtra("playback_progress", 0);
                updateSessionPlaybackState(playbackState, playbackProgress);
            }
        }
    }

    @Override
    protected void onSessionFastForward() {
        seekForward();
        FirebaseManager.logButtonEvent("remote", "forward");
    }

    @Override
    protected boolean onSessionInterrupted(int focusChange) {
        // Returns false for every focus change; nothing is done here.
        return false;
    }

    @Override
    protected boolean onSessionInterruptedDuck() {
        // Pause instead of ducking.
        PodcastPlayer player = PodcastPlayer.sharedInstance(this);
        // Returns true when the duck was handled here: while casting the player keeps playing, and
        // otherwise it is paused with the session marked as interrupted. When nothing was playing
        // it returns false.
        boolean wasPlaying = player.isPlaying();
        if (wasPlaying) {
            // Keep playing while casting.
            if (player.isGoogleCasting()) {
                Log.d("PodcastMediaService", "Ignoring AudioFocus transient loss can duck while casting.");
                return true;
            }

            // Set the flag we were playing but transiently interrupted.
            SimpleAudioSession.sharedInstance(this).setPlaybackInterrupted(true);
            player.pause();
            return true;
        }

        return false;
    }

    @Override
    protected boolean onSessionInterruptionEnded() {
        return false;
    }

    @Override
    protected void onSessionPlay(Bundle extras) {
        PodcastPlayer player = PodcastPlayer.sharedInstance(this);
        // performed records whether a query or a media id led to an action. If neither did and the
        // player is idle, the fallback at the end plays what is already loaded.
        boolean performed = false;

        // Without extras, just play what we have.
        if (extras != null) {
            // A query and a media_id can both be present. The query is handled first and the
            // media_id block still runs afterwards, so a valid media_id then replaces what the
            // query started.
            if (extras.containsKey("query")) {
                String query = extras.getString("query", "");
                Log.d("PodcastMediaService", "Received PLAY with query " + query + " command from MediaSession.");

                // Empty query is just play what's loaded instead of swapping anything in.
                if (query != null && query.length() != 0) {
                    // Shows are searched first, and queryEpisodes with a limit of 1 returns at
                    // most one episode of the first matching show. Only if that yields nothing
                    // does an episode search with an empty first argument supply its first result.
                    PodcastManager manager = PodcastManager.getInstance(this);

                    PodcastEpisode any_episode = null;
                    List<PodcastShow> shows = manager.searchShows(query);

                    // Podcast first, newest episode of the first matching show.
                    if (shows.size() > 0) {
                        List<PodcastEpisode> show_episodes = manager.queryEpisodes(shows.get(0).uid, 0, 0, 1);
                        if (show_episodes.size() > 0)
                            any_episode = show_episodes.get(0);
                    }

                    // General episode fallback.
                    if (any_episode == null) {
                        List<PodcastEpisode> episodes = manager.searchEpisodes("", query);
                        if (episodes.size() > 0)
                            any_episode = episodes.get(0);
                    }

                    // Play whatever we found, otherwise report an error.
                    if (any_episode != null) {
                        manager.playEpisode(any_episode, true);
                        performed = true;
                    } else {
                        // Pause since we can't find what to play.
                        if (player.isPlaying())
                            player.pause();

                        // With no match, playback is paused and the session error state is set.
                        // performed is still set to true, so the fallback does not restart the
                        // loaded episode.
                        SimpleAudioSession.sharedInstance(this).setSessionErrorState(getString(R.string.error_message_play_none));
                        performed = true;
                    }
                }
                else {
                    // Play normally without the params.
                    player.play();
                    performed = true;
                }
            }

            // Media id from normal browsing.
            String media_id = extras.getString("media_id", "");
            if (media_id != null && media_id.length() > 0) {
                // The id must split into exactly two parts on "-", for example "12-345" gives show
                // "12" and episode "345". Any other count is ignored without a log and can reach
                // the fallback play.
                String[] parts = media_id.split("-");
                if (parts.length == 2) {
                    // Formatted as: showUid-episodeUid
                    String showUid = parts[0];
                    String episodeUid = parts[1];

                    PodcastManager manager = PodcastManager.getInstance(this);

                    PodcastEpisode episode = manager.getEpisode(showUid, episodeUid);
                    if (episode != null) {
                        boolean isPlaylist = "playlist".equals(browseParentId);
                        boolean isQueued = "active_queue".equals(browseParentId);
                        boolean isRecent = "recent".equals(browseParentId);
                        PodcastPlay play = manager.getPlay();

                        // From the playlist, or from the active queue while play.active is 1, the
                        // playlist becomes the queue. Otherwise the queue is rebuilt from the
                        // show's episodes, with a limit of 10 when browsing recent and a limit of
                        // 0 for other lists.
                        if (isPlaylist || (isQueued && play.active == 1)) {
                            manager.playPlaylistAsQueue();
                        } else {
                            int limit = isRecent ? 10 : 0;
                            List<PodcastEpisode> queue = manager.queryEpisodes(showUid, 0, 0, limit);
                            manager.setQueue(queue);
                        }

                        // The episode is started only after the queue is set, so the new queue is
                        // already in place when it plays.
                        manager.playEpisode(episode, true);
                        performed = true;
                    } else {
                        Log.e("PodcastMediaService", "Could not find episode with id: " + media_id);
                    }
                }
            }
        }

        // fallback
        if (!performed && !player.isPlaying())
            player.play();

        // The play event is logged even when nothing new was started.
        FirebaseManager.logButtonEvent("remote", "play");
    }

    @Override
    protected void onSessionRewind() {
        seekBackward();
        FirebaseManager.logButtonEvent("remote", "rewind");
    }

    @Override
    protected void onSessionSeekTo(long pos) {
        PodcastPlayer player = PodcastPlayer.sharedInstance(this);
        player.seek(pos);

        FirebaseManager.logButtonEvent("remote", "seek");
    }

    @Override
    protected void onSessionSkipNext() {
        skipNext();
        FirebaseManager.logButtonEvent("remote", "next");
    }

    @Override
    protected void onSessionSkipPrevious() {
        skipPrevious();
        FirebaseManager.logButtonEvent("remote", "previous");
    }

    @Override
    protected void onSessionStop(boolean pauseOnly) {
        PodcastPlayer player = PodcastPlayer.sharedInstance(this);

        // pauseOnly chooses between a pause and a full stop, and each path logs its own event.
        if (pauseOnly) {
            player.pause();
            FirebaseManager.logButtonEvent("remote", "pause");
        }
        else {
            player.stop();
            FirebaseManager.logButtonEvent("remote", "stop");
        }
    }

    @Override
    protected void onSessionTogglePlay() {
        PodcastPlayer player = PodcastPlayer.sharedInstance(this);

        if (player.isPlaying()) {
            player.pause();
            FirebaseManager.logButtonEvent("remote", "pause");
        }
        else {
            player.play();
            FirebaseManager.logButtonEvent("remote", "play");
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The player is stopped only if it is playing, but the service always leaves the
        // foreground and stops itself once the task is removed.
        super.onTaskRemoved(rootIntent);

        PodcastPlayer player = PodcastPlayer.sharedInstance(this);
        if (player.isPlaying()) {
            Log.d("PodcastMediaService", "Stopping audio from task removal.");

            // Force player stop since we're about to stop the service.
            player.stop();
        }

        Log.d("PodcastMediaService", "Stopping service from task removal.");
        stopForegroundCompat(getNotificationId(), true);
        stopSelf();
    }

    @Override
    protected boolean overrideSessionForeground() {
        return false;
    }

    @Override
    protected void refreshService() {
        PodcastManager manager = PodcastManager.getInstance(this);
        // When no episode is playing and the foreground is not needed, the service drops its
        // foreground state and passes null to refreshNotification for the media id. In every other
        // case the base class refresh runs.
        if (!manager.hasPlayingEpisode() && !isForegroundNeeded()) {
            // Remove needless idle foreground.
            stopForegroundCompat(NotificationUtils.MEDIA_NOTIFICATION_ID, true);
            refreshNotification(NotificationUtils.MEDIA_NOTIFICATION_ID, null);
        }
        else {
            super.refreshService();
        }
    }

    @Override
    protected void refreshSessionMeta() {
        PodcastManager manager = PodcastManager.getInstance(this);
        PodcastPlay play = manager.getPlay();
        // The metadata uses whatever artwork bitmap is present now. updateArtwork then asks the
        // player to refresh it, and the widget is told to redraw.
        SimpleAudioSession.sharedInstance(this).setSessionMetaInfo(buildSessionMetadata(play));

        updateArtwork();
        PlaybackWidgetProvider.sendWidgetUpdateRequest(this);
    }

    @Override
    protected void refreshSessionPlaybackState() {
        PodcastPlayer player = PodcastPlayer.sharedInstance(this);
        // The state and position are read straight from the player, unlike progress broadcasts,
        // which supply their own. The widget is also asked to update.
        updateSessionPlaybackState(getPlaybackStateCode(), player.getCurrentPos());

        PlaybackWidgetProvider.sendWidgetUpdateRequest(this);
    }
}
