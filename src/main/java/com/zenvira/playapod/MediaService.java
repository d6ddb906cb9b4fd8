/*
 * Plays podcast episodes through a local audio player, or through a cast receiver while a cast
 * session is active, and keeps the media session, the notification and the widgets in step with
 * playback. Commands arrive as start intents, bound-interface calls and media session callbacks.
 * Most of them go through handleAction, which first switches to the episode that PlaybackManager
 * has selected. While playing, a one-second timer (local) or a progress listener (cast) feeds
 * reportProgress. That method updates the episode's position, counts listened seconds, detects the
 * ending, stores the episode every few seconds and broadcasts progress. Player and cast callbacks
 * then call saveProgress, refreshState and sendStateBroadcast, all of which share currentEpisode
 * and the tracking counters that play() and resetPlayback() reset.
 */
package com.zenvira.playapod;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.facebook.common.references.CloseableReference;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.PlayerServiceInterface;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.WakeLockHelper;
import com.zenvira.playapod.lib.cast.v3.GoogleCastHelper;
import com.zenvira.playapod.lib.media.SimpleAudioPlayer2;
import com.zenvira.playapod.lib.media.SimpleMediaPlayerInf;
import com.zenvira.playapod.model.AppSettings;
import com.zenvira.playapod.model.Episode;
import com.zenvira.playapod.view.widget.PlaybackWidgetProvider;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the listener for four sources: audio focus changes, remote media client status updates,
 * cast session start and stop, and local player lifecycle events. Each listener funnels into the
 * same shared playback fields.
 */
public class MediaService extends Service
		implements AudioManager.OnAudioFocusChangeListener, RemoteMediaClient.Listener,
		GoogleCastHelper.CastSessionListener, SimpleMediaPlayerInf.PlayerListener {

	private static final String TAG = "MediaService";

	/**
	 * One id is used for startForeground, notify and cancel, so each update replaces the single
	 * playback notification instead of adding another.
	 */
	private static final int NOTIFICATION_ID = 3;

	/**
	 * Null, or an episode whose isActive() is false, means there is nothing to play; nearly every
	 * method checks both before touching episode data.
	 */
	private Episode currentEpisode;

	/**
	 * Used only while no cast session is active. play() releases this player when it takes the
	 * cast path, and releases the remote client when it takes the local path.
	 */
	private SimpleMediaPlayerInf localPlayer;
	private RemoteMediaClient remotePlayer;

	private MediaEventReceiver eventReceiver;
	private MediaSessionCompat mediaSession;

	/**
	 * Set only when a focus loss paused running playback; onAudioFocusChange resumes on the next
	 * full gain only if this is true.
	 */
	private boolean resumeOnFocusGain;
	/**
	 * When true, a full focus gain restores volume to 1.0; play(), resetPlayback() and focus gain
	 * all clear it.
	 */
	private boolean duckedByFocus;

	/**
	 * Applied to the local player by setPlaybackSpeed and restorePlaybackSettings; it is
	 * overwritten with 1.0 whenever a speed is set while casting.
	 */
	private float playbackSpeed = 1.0f;
	/**
	 * Counts only small forward steps of position, in reportProgress. saveProgress turns whole
	 * minutes of it into show statistics and then zeroes it.
	 */
	private long listenedSeconds = 0;
	/**
	 * The position, in whole seconds, from the previous progress report; reportProgress subtracts
	 * it from the new position to get the step it counts.
	 */
	private long lastPositionSecond = 0;
	/**
	 * Sum of position steps since the last persistEpisode call; once it reaches 5, the episode is
	 * stored and the sum restarts at 0.
	 */
	private long unsavedSeconds = 0;
	/**
	 * Seconds until the sleep timer stops playback; 0 means the timer is off.
	 */
	private int sleepSecondsLeft = 0;
	/**
	 * Set when playback comes within 5 seconds of the end or a player reports the end. While set,
	 * saveProgress stores position 0 for a changed episode.
	 */
	private boolean endingReached;

	/**
	 * Runs only for the local player; the cast path gets its ticks from remoteProgressListener
	 * instead.
	 */
	private Timer progressTimer;
	/**
	 * TimerTask runs on the Timer's own thread, so each tick is posted here to reach the main
	 * looper.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Kept so that releaseRemotePlayer can remove exactly the listener that createRemotePlayer
	 * added.
	 */
	private RemoteMediaClient.ProgressListener remoteProgressListener;
	/**
	 * Holds the AudioFocusRequest built on API 26 and later. abandonAudioFocus checks its type
	 * before casting it, and it stays null on older APIs.
	 */
	private Object audioFocusRequest;

	//
	// Service command handling
	//

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Stays NOT_STICKY unless handleAction reports the action as handled, so unknown or
		// missing actions do not ask the system to restart the service.
		int rc = START_NOT_STICKY;

		// A non-null result marks the intent as a media button event handled by that helper;
		// handleAction is then skipped and the base class return code is used.
		if (RemoteControlReceiver.handleMediaButton(mediaSession, intent) != null) {
			Log.d(TAG, "Start Command handled by MediaButtonReceiver.");
			rc = super.onStartCommand(intent, flags, startId);
		}
		else {
			String action = null;
			// A START_STICKY service can be restarted with a null intent, so the action is read
			// only when an intent exists.
			if (intent != null) {
				action = intent.getAction();
			}

			if (action == null) {
				Log.d(TAG, "No start command provided.");
			} else if (handleAction(action, intent.getExtras())) {
				rc = START_STICKY;
			}
		}

		return rc;
	}

	/**
	 * Every call first syncs with the episode selected in PlaybackManager. If that causes a
	 * switch, the requested action is dropped and true is returned; autoPlay then decides in
	 * setEpisode whether the new episode starts. Example: onPlay from the media session with a
	 * different episode selected loads that episode and auto-plays it instead of toggling the old
	 * one.
	 */
	private boolean handleAction(String action, Bundle extras) {

		// Rejected before loadSelectedEpisode runs, so an empty action never switches episodes.
		if (action == null || action.length() == 0) {
			return false;	// Invalid args, ignore
		}

		// Auto play if this has been set.
		boolean handled = true;
		// A missing bundle or a missing "auto_play" key both give false.
		boolean autoPlay = (extras != null && extras.getBoolean("auto_play"));
		boolean switched = loadSelectedEpisode(autoPlay);
		if (!switched) {

			// Actions are the package name plus "." plus a suffix, compared without regard to
			// case.
			String prefix = getPackageName() + ".";

			if (action.equalsIgnoreCase(prefix + "ACTION_PLAY_PAUSE")) {
				if (isPlaying()) {
					pause();
				} else {
					play();
				}
				// These actions set the play state themselves; clearing autoPlay keeps the
				// autoPlay() call below from restarting playback right after a pause.
				autoPlay = false;
			} else if (action.equalsIgnoreCase(prefix + "ACTION_PLAY")) {
				if (!isPlaying()) {
					play();
				}
				autoPlay = false;
			} else if (action.equalsIgnoreCase(prefix + "ACTION_PAUSE")) {
				if (isPlaying()) {
					pause();
				}
				autoPlay = false;
			} else if (action.equalsIgnoreCase(prefix + "ACTION_PLAY_PAUSE")) {
				if (isPlaying()) {
					pause();
				} else {
					play();
				}
				autoPlay = false;
			} else if (action.equalsIgnoreCase(prefix + "ACTION_STOP")) {
				stopPlayback();
			} else if (action.equalsIgnoreCase(prefix + "ACTION_PREVIOUS_FORCE")) {
				skipPreviousForced();
			} else if (action.equalsIgnoreCase(prefix + "ACTION_NEXT_FORCE")) {
				skipNextForced();
			} else if (action.equalsIgnoreCase(prefix + "ACTION_PREVIOUS")) {
				skipPrevious();
			} else if (action.equalsIgnoreCase(prefix + "ACTION_NEXT")) {
				skipNext();
			} else if (action.equalsIgnoreCase(prefix + "ACTION_REWIND")) {
				rewind();
			} else if (action.equalsIgnoreCase(prefix + "ACTION_FAST_FORWARD")) {
				fastForward();
			} else if (action.equalsIgnoreCase(prefix + "ACTION_SEEK_TO")) {
				// The -1 default means a missing "seek_pos" produces no seek; any negative value
				// is ignored the same way.
				long position = -1L;
				if (extras != null) {
					position = extras.getLong("seek_pos", -1);
				}
				if (position >= 0) {
					seekTo(position);
				}
			} else {
				// Unknown actions return false, which leaves onStartCommand at START_NOT_STICKY.
				handled = false;
			}

			// Auto-play any handled action if this is set.
			if (handled && autoPlay) {
				// Applies to seeks and skips as well. Example: a media session rewind arrives with
				// auto_play true while paused; the seek runs, then autoPlay() starts playback.
				autoPlay();
			}
		}

		return handled;
	}

	/**
	 * Returns true whenever the selected episode is not the current one, even when the switch
	 * itself happens later in a callback. isSameEpisode(null) is always false, so with nothing
	 * selected every call counts as a change and setEpisode(null) clears the service state.
	 */
	private boolean loadSelectedEpisode(boolean autoPlay) {

		Episode episode;
		boolean changed = true;
		boolean stoppedPlayback = false;

		// Fetch the currently selected episode so we can determine if we need to
		// switch over to another one in the middle of a playback.
		episode = PlaybackManager.getInstance(this).getCurrentEpisode();
		if (!isSameEpisode(episode)) {
			if (isPlaying()) {
				if (isCasting() && remotePlayer != null) {
					// Stop the remote player; progress is saved and the episode switched
					// once the stop request has been answered.
					remotePlayer.c().a(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
						@Override
						public void a(RemoteMediaClient.MediaChannelResult result) {
							saveProgress();
							setEpisode(episode, autoPlay);
						}
					});
					stoppedPlayback = true;
				} else {
					// Locally the player is released first, so setEpisode never finds the old
					// episode still sounding.
					stopPlayback();
					setEpisode(episode, autoPlay);
					stoppedPlayback = true;
				}
			}

			// Not playing: nothing to stop, so the switch happens at once.
			if (!stoppedPlayback) {
				setEpisode(episode, autoPlay);
			}
		} else {
			changed = false;
		}

		return changed;
	}

	/**
	 * Replaces currentEpisode only when isSameEpisode fails, stopping the active player
	 * beforehand. Either way it then refreshes artwork, session state and speed for whatever is
	 * current. It broadcasts an episode change only on a real replacement and starts playback if
	 * autoPlay survives the checks.
	 */
	private void setEpisode(final Episode episode, boolean autoPlay) {

		boolean changed = false;

		if (!isSameEpisode(episode)) {
			Log.d(TAG, "Switching episode to: " + ((episode != null && episode.isActive()) ? episode.data.displayTitle("") : "(null)"));
			stopPlayback();
			currentEpisode = episode;
			changed = true;
		}

		// With no active episode, clearArtwork and refreshState drop the notification and session
		// metadata, and autoPlay is forced off.
		if (currentEpisode == null || !currentEpisode.isActive()) {
			clearArtwork();
			refreshState();
			// Can't auto play if no episode
			autoPlay = false;
		} else {
			// Reset the episode's state flags before loading it.
			currentEpisode.pending = false;
			// Clearing pending just before this lets isSameEpisode match this episode on the next
			// command, so later actions are not swallowed as switches. playing is recomputed by
			// refreshState right after.
			currentEpisode.playing = false;
			loadArtwork();
			refreshState();

			// Update playback speed to episode
			int rate = AppSettings.get(this).getInt(currentEpisode.show.id, "playback_rate",
					getResources().getInteger(R.integer.playback_rate_default));
			// The rate is stored per show as a percentage. Example: 150 becomes 1.5f. While
			// casting, setPlaybackSpeed stores 1.0 instead.
			setPlaybackSpeed(rate / 100.0f);
		}

		if (changed) {
			// State -1 marks an episode change, apart from the playback states 0 to 3 sent
			// elsewhere.
			sendStateBroadcast("NOTIFY_EPISODE_CHANGED", -1, listenedSeconds);
		}

		if (autoPlay) {
			autoPlay();
		}
	}

	/**
	 * Does nothing when already playing, so repeated auto-play requests do not restart or
	 * re-prepare the player.
	 */
	private void autoPlay() {
		if (currentEpisode != null && currentEpisode.isActive() && !isPlaying()) {
			Log.d(TAG, "Auto playing episode: " + currentEpisode.data.displayTitle(""));
			currentEpisode.progress.start();
			play();
		}
	}

	/**
	 * Requires the very same object, equals() agreement and a cleared pending flag. Setting
	 * pending on the current episode therefore forces a reload on the next command.
	 */
	private boolean isSameEpisode(Episode episode) {
		return (currentEpisode != null && currentEpisode == episode
				&& currentEpisode.equals(episode) && !currentEpisode.pending);
	}

	/**
	 * Runs in three steps: the listened check against the played seconds, a store and sync of the
	 * episode data only when it reports a change, and a transfer of listened minutes into the
	 * show's totals. Callers that need listenedSeconds afterwards must read it first, because this
	 * method zeroes it.
	 */
	private void saveProgress() {

		if (currentEpisode == null || !currentEpisode.isActive()) {
			return;
		}

		PlaybackManager manager = PlaybackManager.getInstance(this);
		AppSettings settings = AppSettings.get(this);
		long elapsedMinutes;

		// Mark the episode as listened once 90% of its duration has been played.
		if (currentEpisode.data.duration > 0 && !currentEpisode.data.hasFlags(8L)) {
			long total = (currentEpisode.data.duration / 1000);
			long elapsed = currentEpisode.data.getStats().getSeconds();
			// Example: duration 3,600,000 ms gives total 3600 s and threshold 3240 s, so 3300
			// played seconds pass the check.
			double threshold = total * 0.9;
			if (elapsed >= threshold) {
				Log.d(TAG, "Marking episode " + currentEpisode.data.title + " as listened.");
				currentEpisode.data.addFlags(8L);
				currentEpisode.data.removeFlags(4L);

				// Listened episodes may be removed from the playlist.
				if (settings.getBool("playlist_remove_listened", true)) {
					currentEpisode.removeFromPlaylist = true;
				}

				// Downloaded episodes are marked for removal when auto delete is set up.
				int autoDelete = settings.getInt(currentEpisode.data.key, "auto_delete", 0);
				if (currentEpisode.data.hasFlags(2L)
						&& autoDelete == 1) {
					Log.d(TAG, "Auto marking episode " + currentEpisode.data.title + " for removal");
					currentEpisode.data.addFlags(512L);
				}
			}
		}

		// Save the episode when it has changed and sync it to firebase if needed.
		currentEpisode.data.normalize();
		currentEpisode.data.refresh();
		if (currentEpisode.data.isChanged()) {

			// An episode played to the end starts from the beginning next time.
			if (endingReached) {
				Log.d(TAG, "Playback has reached the end and will reset to beginning.");
				// Set before updateEpisode and saveData, so the stored position is 0 and not the
				// end of the episode.
				currentEpisode.data.position = 0;
			}
			manager.updateEpisode(currentEpisode.data);
			Log.d(TAG, "Changed episode updated date to: " + currentEpisode.data.updatedDate + " and saving.");
			currentEpisode.saveData(currentEpisode.data);
			if (manager.getSyncHelper().needsSync(currentEpisode.data)) {
				Log.d(TAG, "Syncing episode to firebase.");
				manager.getFirebaseHelper().syncEpisode(currentEpisode.data);
			}
			// Clearing the change mark means the next save stores the episode only if it is
			// modified again.
			currentEpisode.data.clearChanged();
		}

		// Save show playback stats in minutes and always reset the seconds
		// counter when we save.
		elapsedMinutes = (listenedSeconds / 60);
		listenedSeconds = 0;
		// With lastPositionSecond at 0, the next progress report sees a large step (for example
		// 1200 s), which falls outside 1 to 4 and is not counted as listening.
		lastPositionSecond = 0;
		if (elapsedMinutes >= 1) {
			Log.d(TAG, "Listened to show for " + elapsedMinutes + " minute(s).");
			currentEpisode.show.recentMinutes += elapsedMinutes;
			currentEpisode.show.totalMinutes += elapsedMinutes;
			if (manager.getSyncHelper().needsShowSync(currentEpisode.show)) {
				Log.d(TAG, "Syncing show to firebase.");
				manager.getFirebaseHelper().syncShow(currentEpisode.show);
			}
		}
	}

	/**
	 * Called from reportProgress about every 5 played seconds. Unlike saveProgress, it calls
	 * updateEpisode without checking isChanged, leaves the change mark set and skips the listened
	 * and show handling.
	 */
	private void persistEpisode() {
		if (currentEpisode == null || !currentEpisode.isActive()) {
			return;
		}

		PlaybackManager manager = PlaybackManager.getInstance(this);

		// Stores the current episode state during playback, without the
		// listened and show statistics handling of saveProgress().
		currentEpisode.data.normalize();
		currentEpisode.data.refresh();
		manager.updateEpisode(currentEpisode.data);
		manager.getSyncHelper().needsSync(currentEpisode.data);
	}

	/**
	 * Releases both players whatever the cast mode, and stops the ticker. Progress is saved only
	 * when PlaybackManager.deleteEpisode returns true. The episode is then dropped and every
	 * tracking field returns to its starting value, so the next episode starts with fresh
	 * counters.
	 */
	private void resetPlayback() {
		stopPlayback();
		releaseLocalPlayer();
		releaseRemotePlayer();
		stopProgressTimer();
		if (currentEpisode != null && currentEpisode.isActive()) {
			PlaybackManager manager = PlaybackManager.getInstance(getApplicationContext());
			if (manager.deleteEpisode(currentEpisode.data.key)) {
				saveProgress();
			}
			currentEpisode = null;
		}
		clearArtwork();
		duckedByFocus = false;
		resumeOnFocusGain = false;
		listenedSeconds = 0;
		unsavedSeconds = 0;
		endingReached = false;
		lastPositionSecond = 0;
	}

	//
	// Creation / Destruction
	//

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "Service created.");

		// On Android O the service is put in the foreground right away.
		// It is moved back to the background later if needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Log.d(TAG, "Forcing service in foreground for android O.");
			// currentEpisode is always null in a freshly created service, so this passes null
			// artwork and force true.
			updateForeground((currentEpisode != null ? currentEpisode.artwork : null), true);
		}

		initialize();
	}

	@Override
	public void onDestroy() {
		// shutdown() saves progress and releases the players, audio focus, media session and
		// receiver.
		super.onDestroy();
		shutdown();
		Log.d(TAG, "Service destroyed.");
	}

	// Exported interface for host to call into
	private PlayerServiceInterface.Stub binder = new PlayerServiceInterface.Stub() {

		@Override
		public void play() throws RemoteException {
			MediaService.this.play();
		}

		@Override
		public void pause() throws RemoteException {
			MediaService.this.pause();
		}

		@Override
		public void stopAndReset() throws RemoteException {
			// refreshState after the reset sees no episode, so it clears the session metadata and
			// removes the foreground notification.
			MediaService.this.resetPlayback();
			MediaService.this.refreshState();
		}

		@Override
		public boolean isPlaying() throws RemoteException {
			return MediaService.this.isPlaying();
		}

		@Override
		public boolean isPaused() throws RemoteException {
			return MediaService.this.isPaused();
		}

		@Override
		public boolean isReady() throws RemoteException {
			return (MediaService.this.currentEpisode != null);
		}

		@Override
		public void setPlaybackSpeed(float speed) throws RemoteException {
			MediaService.this.setPlaybackSpeed(speed);
		}

		@Override
		public float getPlaybackSpeed() throws RemoteException {
			return MediaService.this.getPlaybackSpeed();
		}

		@Override
		public void seekTo(long milliseconds) throws RemoteException {
			MediaService.this.seekTo(milliseconds);
		}

		@Override
		public void seekNext() throws RemoteException {
			MediaService.this.fastForward();
		}

		@Override
		public void seekBack() throws RemoteException {
			MediaService.this.rewind();
		}

		@Override
		public long getPlaybackPosition() throws RemoteException {
			return MediaService.this.getPlaybackPosition();
		}

		@Override
		public long getPlaybackDuration() throws RemoteException {
			return MediaService.this.getPlaybackDuration();
		}

		@Override
		public void save() throws RemoteException {
            MediaService.this.saveProgress();
		}

		@Override
		public void startTimer() throws RemoteException {
			MediaService.this.startSleepTimer();
		}

		@Override
		public void stopTimer() throws RemoteException {
			MediaService.this.stopSleepTimer();
		}

		@Override
		public int timeLeft() throws RemoteException {
			return MediaService.this.getSleepTimeLeft();
		}

		@Override
		public boolean isTimerRunning() throws RemoteException {
			return MediaService.this.isSleepTimerRunning();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	//
	// Player Implementation for both local and remote players
	//

	private synchronized SimpleAudioPlayer2 createLocalPlayer() {
		Log.d(TAG, "Creating new local player");
		SimpleAudioPlayer2 ret = SimpleAudioPlayer2.newPlayer(this, Utils.getAppName(this));
		ret.setListener(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ret.setAudioAttributes(new com.google.android.exoplayer2.audio.AudioAttributes.Builder().b(1).a(2).a());
		}
		return ret;
	}

	/**
	 * Returns null when the cast helper has no media client. Otherwise it registers the service
	 * for status updates and adds a progress listener every 1000 ms, which is the cast counterpart
	 * of startProgressTimer.
	 */
	private synchronized RemoteMediaClient createRemotePlayer() {
		Log.d(TAG, "Creating new remote player");
		RemoteMediaClient ret = GoogleCastHelper.sharedInstance(this).getMediaClient();
		if (ret != null) {
			ret.a(this);
			remoteProgressListener = new RemoteMediaClient.ProgressListener() {
				@Override
				public void a(long position, long duration) {
					// Counts one sleep-timer second per call, matching the 1000 ms interval given
					// below.
					tickSleepTimer(1);
					reportProgress(position, duration);
				}
			};
			ret.a(remoteProgressListener, 1000L);
		}
		return ret;
	}

	/**
	 * Stops first only when the player is playing or paused, then releases it. The null afterwards
	 * makes play() build and prepare a new player.
	 */
	private synchronized void releaseLocalPlayer() {
		if (localPlayer != null) {
			Log.d(TAG, "Shutting down local player.");
			if (localPlayer.isPlaying() || localPlayer.isPaused()) {
				localPlayer.stop();
			}
			localPlayer.release();
			localPlayer = null;
		}
	}

	private synchronized void releaseRemotePlayer() {
		if (remotePlayer != null) {
			Log.d(TAG, "Shutting down remote player.");
			if (remotePlayer.m() || remotePlayer.n()) {
				remotePlayer.c();
			}
			// The media client is shared, so the next remote player would add its listeners again.
			remotePlayer.removeListener(this);
			remotePlayer.removeProgressListener(remoteProgressListener);
			remotePlayer = null;
		}
	}

	/**
	 * Restores full volume, undoing any sleep-timer fade, reapplies the stored speed and seeks to
	 * the stored position. seekTo adds 100 ms, so a stored 60,000 ms is sought as 60,100 ms.
	 */
	private void restorePlaybackSettings() {
		setVolume(1.0f);
		setPlaybackSpeed(playbackSpeed);
		if (currentEpisode != null && currentEpisode.isActive()) {
			seekTo(currentEpisode.data.position);
		}
	}

	/**
	 * Each call zeroes the tracking counters and focus flags, even when it only resumes. It then
	 * takes the cast path or the local path from isCasting() at that moment, releasing the other
	 * player. Local playback actually starts later, in onPlayerPrepared, unless a prepared player
	 * already exists.
	 */
	private void play() {
		if (currentEpisode != null && currentEpisode.isActive()) {
			// Set active on calls to play as we may have been interrupted before
			// and audio focus may have been lost
			setMediaSessionActive(true);
			// Clear any states left over from earlier interruptions.
			resumeOnFocusGain = false;
			duckedByFocus = false;
			listenedSeconds = 0;
			unsavedSeconds = 0;
			endingReached = false;
			lastPositionSecond = 0;
			if (isCasting()) {
				releaseLocalPlayer();
				if (remotePlayer == null) {
					remotePlayer = createRemotePlayer();
				}
				// When we are requesting play, see if we need to load or
				// resume the active content.
				boolean resume = false;
				// The episode is resumed when the receiver's current media matches the episode's
				// URL. Otherwise a new MediaInfo with title, show name and artwork is built and
				// loaded.
				if (remotePlayer.q() != null) {
					MediaInfo info = remotePlayer.i();
					if (info != null && info.a().equals(currentEpisode.data.url)) {
						resume = true;
					}
				}
				if (!resume) {
					MediaMetadata metaData = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
					metaData.a(MediaMetadata.KEY_TITLE, currentEpisode.data.displayTitle("").toString());
					metaData.a(MediaMetadata.KEY_SUBTITLE, currentEpisode.show.getDisplayName().toString());
					String artwork = ArtworkHelper.getArtworkUrl(this, currentEpisode);
					// Artwork is attached only when ArtworkHelper returns a non-empty URL.
					if (artwork != null && artwork.length() > 0) {
						metaData.a(new com.google.android.gms.common.a.a(Uri.parse(artwork)));
					}
					MediaInfo mediaInfo = new MediaInfo.Builder(currentEpisode.data.url)
							.a(MediaInfo.STREAM_TYPE_BUFFERED)
							.a(currentEpisode.data.contentType)
							.a(currentEpisode.data.duration)
							.a(metaData)
							.a();
					Log.d(TAG, "Preparing remote player with uri: " + mediaInfo.a());
					// Loads at the stored position, so playback moved to the receiver continues
					// where the local player stopped. Volume and speed are set to 1.0 because
					// casting keeps speed at 1.0 anyway.
					remotePlayer.a(mediaInfo, true, currentEpisode.data.position);
					setVolume(1.0f);
					setPlaybackSpeed(1.0f);
				} else {
					// Resuming playback: restore volume, speed and the saved position.
					Log.d(TAG, "Resuming remote player.");
					restorePlaybackSettings();
					remotePlayer.d();
				}
			} else {
				releaseRemotePlayer();
				// A new player is built when none exists or the existing one is not prepared; an
				// unprepared leftover is released first.
				if (localPlayer == null || !localPlayer.isPrepared()) {
					releaseLocalPlayer();
					String url = currentEpisode.data.url;
					if (currentEpisode.data.hasFlags(2L)) {
						// Play the downloaded file if its path can be resolved and read.
						android.support.v4.e.a doc = FileHelper.findDownloadedFile(this, currentEpisode.data);
						if (doc != null && doc.h() && doc.e()) {
							url = doc.a().toString();
						} else {
							Log.w(TAG, "Episode marked as downloaded, but can't read path! Falling back to streaming.");
						}
					}
					localPlayer = createLocalPlayer();
					Log.d(TAG, "Preparing local player with uri: " + url);
					// Prepared at 0; onPlayerPrepared later seeks to the stored position and calls
					// play().
					localPlayer.prepare(url, 0);
				} else {
					Log.d(TAG, "Resuming local player.");
					// Volume, speed and position are restored before play() so the resumed audio
					// starts at full volume and at the stored position.
					restorePlaybackSettings();
					localPlayer.play();
				}
			}
		}
	}

	/**
	 * Releases only the player for the current mode, so a player from the other mode stays held
	 * until play(), resetPlayback() or a cast session change releases it.
	 */
	private void stopPlayback() {
		// Deactivate the media session and release the active player
		setMediaSessionActive(false);
		if (isCasting()) {
			releaseRemotePlayer();
		} else {
			releaseLocalPlayer();
		}
	}

	/**
	 * Does nothing when the player for the current mode does not exist.
	 */
	private void pause() {
		if (isCasting()) {
			if (remotePlayer != null) {
				remotePlayer.b();
			}
		} else if (localPlayer != null) {
			localPlayer.pause();
		}
	}

	/**
	 * The answer follows the mode at the moment of the call. Right after a cast session starts,
	 * this reports the remote state even if the local player is still playing, which is why the
	 * cast callbacks read the players directly.
	 */
	public boolean isPlaying() {
		boolean ret;
		if (isCasting()) {
			ret = (remotePlayer != null && (remotePlayer.m() || remotePlayer.o()));
		} else {
			ret = (localPlayer != null && localPlayer.isPlaying());
		}
		return ret;
	}

	public boolean isPaused() {
		boolean ret;
		if (isCasting()) {
			ret = (remotePlayer != null && remotePlayer.n());
		} else {
			ret = (localPlayer != null && localPlayer.isPaused());
		}
		return ret;
	}

	/**
	 * While casting, the stored speed becomes 1.0. It keeps that value after casting ends until
	 * setEpisode reapplies the show's rate.
	 */
	public void setPlaybackSpeed(float speed) {
		if (isCasting()) {
			Log.d(TAG, "Setting episode playback speed to " + speed + " not supported while casting.");
			playbackSpeed = 1.0f;
		} else {
			Log.d(TAG, "Set episode playback speed to " + speed);
			playbackSpeed = speed;
			if (localPlayer != null) {
				localPlayer.setSpeed(playbackSpeed);
			}
		}
	}

	public float getPlaybackSpeed() {
		float ret;
		if (isCasting()) {
			ret = 1.0f;	// Always 1.0 for remote / casted content
		} else {
			ret = playbackSpeed;
		}
		return ret;
	}

	/**
	 * Adds 100 ms, clamps to 0 and to a known positive duration, then updates the episode
	 * position, duration, stats and progress before asking the player to seek. Examples: a request
	 * of 5000 becomes 5100; -2000 becomes -1900 and then 0; with duration 3000, a request of 4000
	 * becomes 3000.
	 */
	public void seekTo(long milliseconds) {
		// Seeks land 100ms past the requested position
		milliseconds += 100;
		long duration = getPlaybackDuration();
		if (milliseconds < 0) {
			milliseconds = 0;
		}
		if (duration > 0 && milliseconds > duration) {
			milliseconds = duration;
		}
		if (currentEpisode != null && currentEpisode.isActive()) {
			// The ending flag is cleared only when the seek lands before the stored position, so a
			// seek forward near the end keeps it.
			if (milliseconds < currentEpisode.data.position && endingReached) {
				// Seeking back from the end resets the tracking of the played ending.
				endingReached = false;
				Log.d(TAG, "Reset tracking of played ending");
			}
			currentEpisode.data.setPosition(milliseconds);
			if (duration > 0 && duration != currentEpisode.data.duration) {
				currentEpisode.data.duration = duration;
			}
			currentEpisode.data.getStats().setSeconds((milliseconds / 1000));
			currentEpisode.progress.setPosition((milliseconds / 1000));
		}
		if (isCasting()) {
			if (remotePlayer != null) {
				remotePlayer.a(milliseconds);
			}
		} else {
			if (localPlayer != null) {
				localPlayer.seekTo(milliseconds);
			}
		}
	}

	/**
	 * Returns 0 without an active episode. Otherwise it returns the player's duration, falling
	 * back to the stored duration when there is no player or the player reports a negative value.
	 */
	public long getPlaybackDuration() {
		long ret = 0;
		if (currentEpisode != null && currentEpisode.isActive()) {
			if (isCasting()) {
				if (remotePlayer == null) {
					ret = currentEpisode.data.duration;
				} else {
					ret = remotePlayer.g();
					if (ret < 0) {
						ret = currentEpisode.data.duration;
					}
				}
			} else {
				if (localPlayer == null) {
					ret = currentEpisode.data.duration;
				} else {
					ret = localPlayer.getDuration();
					if (ret < 0) {
						ret = currentEpisode.data.duration;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Same fallbacks as getPlaybackDuration, using the stored position; refreshState and the skip
	 * methods read through this.
	 */
	public long getPlaybackPosition() {
		long ret = 0;
		if (currentEpisode != null && currentEpisode.isActive()) {
			if (isCasting()) {
				if (remotePlayer == null) {
					ret = currentEpisode.data.position;
				} else {
					ret = remotePlayer.f();
					if (ret < 0) {
						ret = currentEpisode.data.position;
					}
				}
			} else {
				if (localPlayer == null) {
					ret = currentEpisode.data.position;
				} else {
					ret = localPlayer.getCurrentPosition();
					if (ret < 0) {
						ret = currentEpisode.data.position;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Example: 1.4 becomes 1.0 and -0.2 becomes 0.0 before it reaches the player for the current
	 * mode.
	 */
	public void setVolume(float volume) {
		if (volume < 0.0f) {
			volume = 0.0f;
		} else if (volume > 1.0f) {
			volume = 1.0f;
		}
		if (isCasting()) {
			if (remotePlayer != null) {
				remotePlayer.a(volume);
			}
		} else {
			if (localPlayer != null) {
				localPlayer.setVolume(volume);
			}
		}
	}

	/**
	 * Queried on every call, so the mode can change between two steps of one method when a session
	 * starts or ends.
	 */
	private boolean isCasting() {
		return GoogleCastHelper.sharedInstance(this).isSessionActive();
	}

	//
	// Playback Tracking
	//

	private void tickSleepTimer(int seconds) {
		if (sleepSecondsLeft > 0) {
			sleepSecondsLeft -= seconds;
			if (sleepSecondsLeft < 60) {
				setVolume((float)sleepSecondsLeft / 60.0f);
			}
			if (sleepSecondsLeft <= 0) {
				stopPlayback();
				stopSleepTimer();
			}
		}
	}

	/**
	 * Example: a setting of 30 minutes gives 1800 seconds. Volume is reset in case an earlier
	 * timer left a fade behind.
	 */
	private void startSleepTimer() {
		int minutes = AppSettings.get(this).getInt("sleep_timer",
				getResources().getInteger(R.integer.sleep_timer_default));
		sleepSecondsLeft = (minutes * 60); // In seconds, updated on timer ticks
		setVolume(1.0f);
	}

	private void stopSleepTimer() {
		sleepSecondsLeft = 0;
		setVolume(1.0f);
	}

	private int getSleepTimeLeft() {
		return sleepSecondsLeft;
	}

	private boolean isSleepTimerRunning() {
		return (sleepSecondsLeft > 0);
	}

	/**
	 * Stops any existing timer first, so at most one ticker runs. It ticks at a fixed rate every
	 * 1000 ms from time 0. A tick that finds no local player cancels the timer itself.
	 */
	private void startProgressTimer() {
		stopProgressTimer();
		progressTimer = new Timer();
		progressTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Ticks run on the main thread, where the player and playback state are used.
				mainHandler.post(() -> {
					SimpleMediaPlayerInf player = localPlayer;
					if (player != null) {
						long position = player.getCurrentPosition();
						long duration = player.getDuration();
						// Negative values skip both the progress report and the sleep tick for
						// that second.
						if (position >= 0 && duration >= 0) {
							reportProgress(position, duration);
							tickSleepTimer(1);	// Ticker uses progress timer intervals
						}
					} else {
						stopProgressTimer();
					}
				});
			}
		}, (long)0, (long)1000);
	}

	private void stopProgressTimer() {
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
	}

	/**
	 * Example of the rounding: 12,499 ms gives 12 s and 12,500 ms gives 13 s. The stored position
	 * is then the whole seconds times 1000, so 12,499 is stored as 12,000.
	 */
	private void reportProgress(long positionMillis, long durationMillis) {
		if (currentEpisode != null && currentEpisode.isActive()) {
			if (positionMillis >= 0 && durationMillis >= 0) {
				// Players report milliseconds; convert to seconds, rounded to the
				// nearest second.
				long positionSeconds = ((positionMillis + 500) / 1000);

				// Track playback progress on episode state for easy access
				currentEpisode.data.getStats().updateSeconds(positionSeconds);
				currentEpisode.progress.updatePosition(positionSeconds);
				currentEpisode.data.setPosition(positionSeconds * 1000);
				currentEpisode.data.duration = durationMillis;

				// Count listened seconds for small forward steps only, so seeks
				// are not counted as listening time.
				long deltaSeconds = (positionSeconds - lastPositionSecond);
				// Examples: 100 to 101 adds 1 second; a seek from 100 to 160 adds nothing; a
				// backward jump gives a negative step and adds nothing.
				if (deltaSeconds > 0 && deltaSeconds < 5) {
					listenedSeconds += deltaSeconds;
				}
				lastPositionSecond = positionSeconds;

				// Track whether playback has come within 5 seconds of the end.
				if (positionMillis > 0) {
					// Uses the duration stored just above. Example: duration 600,000 and position
					// 595,000 gives 600,000 ≥ 600,000, so the flag turns on. This block never
					// clears it; only seekTo, play() and resetPlayback() do.
					boolean state = (positionMillis + 5000) >= currentEpisode.data.duration;
					if (state != endingReached) {
						if (state) {
							endingReached = true;
						}
						Log.d(TAG, "Played ending status (current: " + state + " tracked: " + endingReached + ")");
					}
				}

				// Store episode state periodically during playback.
				unsavedSeconds += deltaSeconds;
				if (unsavedSeconds >= 5) {
					persistEpisode();
					unsavedSeconds = 0;
				}

				// Broadcast playback progress through to any hosts view
				Bundle extras = new Bundle();
				extras.putString("episode", currentEpisode.data.id);
				extras.putLong("playback_progress", positionMillis);
				extras.putLong("playback_length", durationMillis);
				// Sent through LocalBroadcastManager, so only receivers inside this process get
				// the progress updates.
				broadcast("NOTIFY_PLAYBACK_PROGRESS", extras);
			}
		}
	}

	//
	// Local Player Callbacks
	//

	@Override
	public void onPlayerPrepared(SimpleMediaPlayerInf inf) {
		Log.d(TAG, "Podcast player is prepared.");
		if (localPlayer != null) {
			// Take over the duration reported by the prepared player.
			if (currentEpisode == null || !currentEpisode.isActive()) {
				Log.e(TAG, "Player prepared, but no active play item found!");
				return;
			}
			long position = currentEpisode.data.position;
			long duration = localPlayer.getDuration();
			if (duration > 0 && duration != currentEpisode.data.duration) {
				currentEpisode.data.duration = duration;
			}

			// Reset stats position to current playback item so tracking is correct
			// when we seek through and change value in the process.
			currentEpisode.data.getStats().setSeconds((position / 1000));
			currentEpisode.progress.setPosition((position / 1000));

			// Seek to the saved position and start playing.
			restorePlaybackSettings();
			localPlayer.play();
		}
		refreshState();
	}

	@Override
	public void onPlayBuffering(SimpleMediaPlayerInf inf) {
		Log.d(TAG, "Buffering...");
		// State codes sent by this class: 0 stopped or paused, 1 playing, 2 buffering, 3 ended, -1
		// episode changed.
		sendStateBroadcast("NOTIFY_PLAYBACK_CHANGED", 2, listenedSeconds);
	}

	@Override
	public void onPrepareFailed(SimpleMediaPlayerInf inf) {
		Log.e(TAG, "Failed to prepare podcast player for playback.");
		// The failed player is released, so the next play() prepares a new one.
		stopPlayback();
		refreshState();
		sendStateBroadcast("NOTIFY_PLAYBACK_CHANGED", 0, listenedSeconds);
	}

	@Override
	public void onPlayStarted(SimpleMediaPlayerInf inf) {
		Log.d(TAG, "Podcast player is playing.");
		refreshState();
		// The ticker starts only once audio is actually playing, so buffering time before the
		// start is not reported.
		startProgressTimer();
		sendStateBroadcast("NOTIFY_PLAYBACK_CHANGED", 1, listenedSeconds);
	}

	@Override
	public void onPlayStopped(SimpleMediaPlayerInf inf) {
		Log.d(TAG, "Podcast player has stopped.");
		stopProgressTimer();
		// Read before saveProgress, which zeroes listenedSeconds; the ending flag is kept so the
		// broadcast can say 3 when the end was reached.
		long seconds = listenedSeconds;
		boolean ended = endingReached;
		saveProgress();
		refreshState();
		sendStateBroadcast("NOTIFY_PLAYBACK_CHANGED", (ended ? 3 : 0), seconds);
	}

	@Override
	public void onPlayEnded(SimpleMediaPlayerInf inf) {
		Log.d(TAG, "Podcast player has stopped from end of stream.");
		stopProgressTimer();
		long seconds = listenedSeconds;
		// Set before saveProgress so a changed episode is stored at position 0. The player is then
		// released so the next play() starts from a new prepare.
		endingReached = true;
		saveProgress();
		releaseLocalPlayer();
		refreshState();
		sendStateBroadcast("NOTIFY_PLAYBACK_CHANGED", 3, seconds);
	}

	@Override
	public void onPlayException(SimpleMediaPlayerInf inf, Exception e) {
		Log.e(TAG, "Caught player exception: " + e.getMessage());
		// Captured before stopPlayback. This path does not call saveProgress, so the counter keeps
		// its value until play() or a later save.
		long seconds = listenedSeconds;
		stopProgressTimer();
		stopPlayback();
        refreshState();
		sendStateBroadcast("NOTIFY_PLAYBACK_CHANGED", 0, seconds);
	}

	//
	// Remote Player Implementation
	//

	@Override
	public void a() {
		if (remotePlayer != null) {
			MediaStatus status = remotePlayer.h();
			if (status != null) {
				int state = status.b();
				int reason = status.c();
				Log.d(TAG, "Cast Session status changed to state: " + state + " reason: " + reason);
				if (state == MediaStatus.PLAYER_STATE_IDLE) {
					if (reason == MediaStatus.IDLE_REASON_FINISHED) {
						// The receiver finished the episode, so it was played to the end.
						long seconds = listenedSeconds;
						endingReached = true;
						saveProgress();
						refreshState();
						sendStateBroadcast("NOTIFY_PLAYBACK_CHANGED", 3, seconds);
					}
				} else if (state == MediaStatus.PLAYER_STATE_BUFFERING) {
					sendStateBroadcast("NOTIFY_PLAYBACK_CHANGED", 2, listenedSeconds);
				} else if (state == MediaStatus.PLAYER_STATE_PAUSED) {
					long seconds = listenedSeconds;
					boolean ended = endingReached;
					saveProgress();
					refreshState();
					sendStateBroadcast("NOTIFY_PLAYBACK_CHANGED", (ended ? 3 : 0), seconds);
				} else if (state == MediaStatus.PLAYER_STATE_PLAYING) {
					refreshState();
					sendStateBroadcast("NOTIFY_PLAYBACK_CHANGED", 1, listenedSeconds);
				} else {
					boolean playing = isPlaying();
					Log.d(TAG, "Session status updated to playing: " + playing);
					if (!playing) {
						saveProgress();
					}
					refreshState();
					sendStateBroadcast("NOTIFY_PLAYBACK_CHANGED", (playing ? 1 : 0), listenedSeconds);
				}
			}
		}
	}

	/**
	 * This callback and the four after it have empty bodies, so only a() reacts to the remote
	 * client's listener events.
	 */
	@Override
	public void b() { }

	@Override
	public void c() { }

	@Override
	public void d() { }

	@Override
	public void e() { }

	@Override
	public void f() { }

	//
	// Cast Support
	//

	@Override
	public void onCastSessionStarted() {
		Log.d(TAG, "Cast session started");
		refreshState();
		sendStateBroadcast("NOTIFY_PLAYBACK_CHANGED", 1, listenedSeconds);

		// Hand shake to new player mode.
		boolean playing = (localPlayer != null && localPlayer.isPlaying());
		releaseLocalPlayer();
		if (playing) {
			play();
		}
	}

	@Override
	public void onCastSessionStopped() {
		// Wake locks taken for casting are dropped here. A playing remote client is read directly,
		// and play() resumes through the local player at the stored position.
		Log.d(TAG, "Cast session stopped");
		refreshState();
		sendStateBroadcast("NOTIFY_PLAYBACK_CHANGED", 0, listenedSeconds);

		// Hand shake to new player mode.
		WakeLockHelper.releaseLocks(this);
		boolean playing = (remotePlayer != null && remotePlayer.m());
		releaseRemotePlayer();
		if (playing) {
			play();
		}
	}

	//
	// Service Initialization / Shutdown
	//

	private void initialize() {
		// Registers the cast listener, requests audio focus and sets up the media
		// session and the event receiver.
		GoogleCastHelper.sharedInstance(this).addSessionListener(this);
		requestAudioFocus();
		setupMediaSession();
		registerNoisyReceiver();
		refreshState();
	}

	/**
	 * Activation re-requests audio focus and sets the session flags again. Deactivation only marks
	 * the session inactive and keeps it for later reuse.
	 */
	private void setMediaSessionActive(boolean active) {
		if (active) {
			requestAudioFocus();
			if (mediaSession != null) {
				mediaSession.a(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
				mediaSession.b(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
				mediaSession.a(true);
			}
		} else {
			if (mediaSession != null) {
				mediaSession.a(false);
			}
		}
	}

	// Audio focus is requested before playback so other apps can interrupt us
	// and we get notified about it.
	private boolean requestAudioFocus() {
		boolean ret;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AudioManager manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			if (manager != null) {
				AudioAttributes attributes = new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_MEDIA)
						.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
						.build();
				AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
						.setAudioAttributes(attributes)
						.setAcceptsDelayedFocusGain(false)
						.setOnAudioFocusChangeListener(this)
						.setWillPauseWhenDucked(true)
						.build();
				audioFocusRequest = request;
				ret = (manager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
				Log.d(TAG, "Audio focus granted (api 26): " + ret);
			} else {
				ret = false;
			}
		} else {
			AudioManager manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			if (manager != null) {
				int rc = manager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				ret = (rc == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
				Log.d(TAG, "Audio focus granted (compat): " + ret);
			} else {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * On API 26 and later it needs the request kept by requestAudioFocus; if none was stored it
	 * returns false without calling the AudioManager.
	 */
	private boolean abandonAudioFocus() {
		boolean ret;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (audioFocusRequest != null && audioFocusRequest instanceof AudioFocusRequest) {
				AudioFocusRequest request = (AudioFocusRequest)audioFocusRequest;
				AudioManager manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				if (manager != null) {
					ret = (manager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
					Log.d(TAG, "Audio Focus released (api 26): " + ret);
				} else {
					ret = false;
				}
			} else {
				ret = false;
			}
		} else {
			AudioManager manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			if (manager != null) {
				ret = (manager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
				Log.d(TAG, "Audio Focus released (compat): " + ret);
			} else {
				ret = false;
			}
		}
		return ret;
	}

	// Listens for the notification's delete action, audio becoming noisy and dock events.
	private void registerNoisyReceiver() {
		if (eventReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.zenvira.playapod.ACTION_DELETE");
			filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			filter.addAction(Intent.ACTION_DOCK_EVENT);
			eventReceiver = new MediaEventReceiver();
			registerReceiver(eventReceiver, filter);
		}
	}

	private void unregisterNoisyReceiver() {
		if (eventReceiver != null) {
			unregisterReceiver(eventReceiver);
			eventReceiver = null;
		}
	}

	/**
	 * The ticker stops before the players are released, and progress is saved after release, while
	 * currentEpisode is still set.
	 */
	private void shutdown() {
		// Release players, save progress and give up audio focus, the media session
		// and all receivers.
		stopProgressTimer();
		releaseLocalPlayer();
		releaseRemotePlayer();
		saveProgress();
		GoogleCastHelper.sharedInstance(this).removeSessionListener(this);
		abandonAudioFocus();
		releaseMediaSession();
		unregisterNoisyReceiver();
		clearArtwork();
		stopForeground(true);
		WakeLockHelper.releaseLocks(this);
	}

	//
	// Media Session
	//

	private void setupMediaSession() {
		// Each callback builds a bundle and routes through handleAction, so media session commands
		// also pick up a changed episode selection. Pause and stop pass auto_play false; the other
		// callbacks pass true.
		Log.d(TAG, "Registering Media Session");
		mediaSession = new MediaSessionCompat(this, TAG);
		mediaSession.a(new MediaSessionCompat.Callback() {
			final String prefix = getPackageName() + ".";
			@Override
			public void onPlay() {
				super.onPlay();
				Log.d(prefix, "Media Session Play");
				Bundle bundle = new Bundle();
				bundle.putBoolean("auto_play", true);
				handleAction(prefix + "ACTION_PLAY", bundle);
			}

			@Override
			public void onPause() {
				super.onPause();
				Log.d(prefix, "Media Session Pause");
				Bundle bundle = new Bundle();
				bundle.putBoolean("auto_play", false);
				handleAction(prefix + "ACTION_PAUSE", bundle);
			}

			@Override
			public void onStop() {
				super.onStop();
				Log.d(prefix, "Media Session Stop");
				Bundle bundle = new Bundle();
				bundle.putBoolean("auto_play", false);
				handleAction(prefix + "ACTION_STOP", bundle);
			}

			@Override
			public void onSkipToNext() {
				super.onSkipToNext();
				Log.d(prefix, "Media Session Skip to Next");
				Bundle bundle = new Bundle();
				bundle.putBoolean("auto_play", true);
				handleAction(prefix + "ACTION_NEXT", bundle);
			}

			@Override
			public void onSkipToPrevious() {
				super.onSkipToPrevious();
				Log.d(prefix, "Media Session Skip to Previous");
				Bundle bundle = new Bundle();
				bundle.putBoolean("auto_play", true);
				handleAction(prefix + "ACTION_PREVIOUS", bundle);
			}

			@Override
			public void onRewind() {
				super.onRewind();
				Log.d(prefix, "Media Session rewind");
				Bundle bundle = new Bundle();
				bundle.putBoolean("auto_play", true);
				handleAction(prefix + "ACTION_REWIND", bundle);
			}

			@Override
			public void onFastForward() {
				super.onFastForward();
				Log.d(prefix, "Media Session fast forward");
				Bundle bundle = new Bundle();
				bundle.putBoolean("auto_play", true);
				handleAction(prefix + "ACTION_FAST_FORWARD", bundle);
			}

			@Override
			public void onSeekTo(long pos) {
				super.onSeekTo(pos);
				Log.d(prefix, "Media Session Seek To " + pos);
				Bundle bundle = new Bundle();
				bundle.putBoolean("auto_play", true);
				// The position is passed as "seek_pos", which handleAction reads and ignores when
				// negative.
				bundle.putLong("seek_pos", pos);
				handleAction(prefix + "ACTION_SEEK_TO", bundle);
			}
		});
		mediaSession.a(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
		mediaSession.b(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
		mediaSession.a(true);
	}

	/**
	 * Marks the session inactive before releasing it; the null keeps the update methods from using
	 * a released session.
	 */
	private void releaseMediaSession() {
		if (mediaSession != null) {
			Log.d(TAG, "Shutting down Media Session");
			mediaSession.a(false);
			mediaSession.b();
			mediaSession = null;
		}
	}

	/**
	 * Does nothing once the session is released. Album art is added only when a bitmap exists.
	 */
	private void updateMetadata(CharSequence title, CharSequence author, Bitmap artwork) {
		if (mediaSession != null) {
			MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
			builder.a(MediaMetadataCompat.METADATA_KEY_ARTIST, author);
			builder.a(MediaMetadataCompat.METADATA_KEY_TITLE, title);
			if (artwork != null) {
				builder.a(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artwork);
			}
			MediaMetadataCompat metadata = builder.a();
			mediaSession.a(metadata);
		}
	}

	/**
	 * Maps 0 to paused and 1 to playing; any other value gives STATE_NONE. Speed is 0 unless
	 * playing, so session clients do not advance the position while paused.
	 */
	private void updatePlaybackState(int state, long position) {
		if (mediaSession != null) {
			int transportState = PlaybackStateCompat.STATE_NONE;
			float playbackSpeed = 0;
			if (state == 0) {
				transportState = PlaybackStateCompat.STATE_PAUSED;
			} else if (state == 1) {
				transportState = PlaybackStateCompat.STATE_PLAYING;
				playbackSpeed = getPlaybackSpeed();
			}
			PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
			// Tell android to give us all the control supported in the player.
			builder.a(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE |
					PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_STOP |
					PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
			builder.a(transportState, position, playbackSpeed);
			mediaSession.a(builder.a());
		}
	}

	//
	// Notification Support
	//

	private void updateForeground(Bitmap artwork, boolean force) {

		Notification notification = buildNotification(artwork);
		if (!isPlaying() && !force) {
			Log.d(TAG, "Removing service from foreground.");
			stopForeground(false);	// Do not clear notification, we want the user to be able to start.
			if (isCasting()) {
				WakeLockHelper.releaseLocks(this);
			}

			// The notification stays in place while paused until it is swiped away.
			NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			if (nm != null) {
				if (notification == null) {
					nm.cancel(NOTIFICATION_ID);
				} else {
					nm.notify(NOTIFICATION_ID, notification);
				}
			}
		} else {
			if (notification != null) {
				Log.d(TAG, "Starting service in foreground with notification id: " + NOTIFICATION_ID);
				startForeground(NOTIFICATION_ID, notification);
			} else {
				Log.e(TAG, "Failed to start notification in foreground: Invalid notification!");
			}
			if (isCasting()) {
				WakeLockHelper.acquirePartialLock(this);
			}
		}
	}

	/**
	 * Returns null without an active episode. Each action uses its own request code, 10 to 16, so
	 * the PendingIntents do not replace one another. Previous and next use the FORCE actions, so
	 * these buttons always skip episodes even when remote controls are set to seek.
	 */
	private Notification buildNotification(Bitmap artwork) {

		Notification notification = null;

		if (currentEpisode != null && currentEpisode.isActive()) {

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "playapod_media");
			builder.setWhen(0);
			builder.setSmallIcon(R.drawable.ic_notification);
			if (artwork != null) {
				builder.setLargeIcon(artwork);
			}

			CharSequence episodeName = currentEpisode.data.displayTitle("");
			CharSequence showName = currentEpisode.show.getDisplayName();
			builder.setContentTitle(episodeName);
			builder.setContentText(showName);
			builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

			PendingIntent iPrevious = RemoteControlReceiver.createActionPendingIntent(this, 10, "ACTION_PREVIOUS_FORCE");
			PendingIntent iRewind = RemoteControlReceiver.createActionPendingIntent(this, 11, "ACTION_REWIND");
			PendingIntent iPlayPause = RemoteControlReceiver.createActionPendingIntent(this, 12, "ACTION_PLAY_PAUSE");
			PendingIntent iFastForward = RemoteControlReceiver.createActionPendingIntent(this, 13, "ACTION_FAST_FORWARD");
			PendingIntent iNext = RemoteControlReceiver.createActionPendingIntent(this, 14, "ACTION_NEXT_FORCE");

			int playPauseIcon = isPlaying() ? R.drawable.ic_stat_av_pause : R.drawable.ic_stat_av_play;
			String playPauseLabel = isPlaying() ? getString(R.string.pause) : getString(R.string.play);

			int previousIcon = currentEpisode.hasPrevious() ? R.drawable.ic_stat_av_prev : R.drawable.ic_stat_av_prev_disabled;
			int nextIcon = currentEpisode.hasNext() ? R.drawable.ic_stat_av_next : R.drawable.ic_stat_av_next_disabled;

			builder.addAction(previousIcon, getString(R.string.prev), iPrevious);
			builder.addAction(R.drawable.ic_stat_av_rewind, getString(R.string.rewind), iRewind);
			builder.addAction(playPauseIcon, playPauseLabel, iPlayPause);
			builder.addAction(R.drawable.ic_stat_av_ff, getString(R.string.fast_forward), iFastForward);
			builder.addAction(nextIcon, getString(R.string.next), iNext);

			int rc = 15;
			Intent intent = new Intent("com.zenvira.playapod.ACTION_DELETE");
			PendingIntent pStop = PendingIntent.getBroadcast(this, rc, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Swiping the notification away broadcasts the delete action, which MediaEventReceiver
			// handles by resetting playback and stopping the service.
			builder.setDeleteIntent(pStop);

			rc = 16;
			builder.setContentIntent(Utils.buildNowPlayingBackStack(this, currentEpisode).getPendingIntent(rc, PendingIntent.FLAG_UPDATE_CURRENT));

			android.support.v4.media.a.a.b style = new android.support.v4.media.a.a.b();
			if (mediaSession != null) {
				style.setMediaSession(mediaSession.c());
			}
			// Action indices follow the order added above: 1 rewind, 2 play/pause, 3 fast forward.
			style.setShowActionsInCompactView(1, 2, 3);
			builder.setStyle(style);

			notification = builder.build();
		}

		return notification;
	}

	//
	// Audio Support
	//

	public class MediaEventReceiver extends BroadcastReceiver {
		/**
		 * Registered in registerNoisyReceiver. The delete action resets and stops the service,
		 * while noisy audio and undocking pause playback only if it is running.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equalsIgnoreCase("com.zenvira.playapod.ACTION_DELETE")) {
					// Sent when the notification is dismissed; stops playback and
					// shuts the service down.
					Log.d(TAG, "Shutting down from delete action.");
					resetPlayback();
					stopForeground(true);
					stopSelf();
				} else if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
					// Begin handling audio disconnected events
					if (isPlaying()) {
						Log.d(TAG, "Pausing playback from audio becoming noisy");
						pause();
					}
				} else if (action.equalsIgnoreCase(Intent.ACTION_DOCK_EVENT)) {
					if (intent.hasExtra(Intent.EXTRA_DOCK_STATE)) {
						int state = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
						if (state == Intent.EXTRA_DOCK_STATE_UNDOCKED) {
							if (isPlaying()) {
								Log.d(TAG, "Pausing playback from undock event.");
								pause();
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		String focusState = "Unknown";
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				focusState = "AUDIOFOCUS_GAIN";
				break;
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
				focusState = "AUDIOFOCUS_GAIN_TRANSIENT";
				break;
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
				focusState = "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				focusState = "AUDIOFOCUS_LOSS";
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				focusState = "AUDIOFOCUS_LOSS_TRANSIENT";
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				focusState = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
				break;
		}
		Log.d(TAG, "AudioFocus changed to " + focusState + "(" + focusChange + ")");
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (resumeOnFocusGain) {
				Log.d(TAG, "Resuming playback from AudioFocus gain (playback was interrupted).");
				play();
			}
			if (duckedByFocus) {
				Log.d(TAG, "Raising volume for AudioFocus gain.");
				setVolume(1.0f);
			}
			resumeOnFocusGain = false;
			duckedByFocus = false;
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
				focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
				focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			boolean playing = isPlaying();
			if (playing) {
				Log.d(TAG, "Pausing playback from AudioFocus loss, transient loss, or transient loss can duck");
				resumeOnFocusGain = true;
				pause();
			}
		}
	}

	//
	// Artwork Loading
	//

	private void clearArtwork() {
		if (currentEpisode != null) {
			ArtworkHelper.recycle(currentEpisode.artworkRef);
			currentEpisode.artworkRef = null;
			currentEpisode.artwork = null;
			currentEpisode.artworkKey = null;
		}
	}

	/**
	 * Loads only when ArtworkHelper.needsReload says the cached bitmap does not match the URL. The
	 * key is set before loading starts. The size is 320 converted for screen density. Success and
	 * failure both end in refreshState so the notification picks up the new image.
	 */
	private void loadArtwork() {
		if (currentEpisode != null && currentEpisode.isActive()) {
			String url = ArtworkHelper.getArtworkUrl(this, currentEpisode);
			if (ArtworkHelper.needsReload(url, currentEpisode.artwork, currentEpisode.artworkKey)) {
				currentEpisode.artworkLoading = true;
				currentEpisode.artworkKey = url;
				final int size = (int) Utils.getPixelFontSizeForDensitySize(this, 320.0f);
				ArtworkHelper.load(url, size, size, new ArtworkHelper.ArtworkCallback() {
					@Override
					public void onArtworkLoaded(com.facebook.d.c<CloseableReference<com.facebook.imagepipeline.g.b>> result) {
						if (currentEpisode != null) {
							// clearArtwork also clears the key, so the key is set again
							// afterwards.
							clearArtwork(); // Releases artwork ref if set
							currentEpisode.artworkRef = result.d();
							currentEpisode.artwork = ArtworkHelper.toBitmap(result);
							currentEpisode.artworkKey = url;
							currentEpisode.artworkLoading = false;
							refreshState();
						}
					}

					@Override
					public void onArtworkFailed(Throwable throwable) {
						if (throwable != null) {
							Log.e(TAG, "Failed to load show artwork: " + throwable.getMessage());
						}
						if (currentEpisode != null) {
							clearArtwork(); // Releases artwork ref if set
							// The bundled default image stands in so the notification and session
							// still get a large icon.
							currentEpisode.artwork = BitmapFactory.decodeResource(getResources(), R.drawable.ic_show_default);
							currentEpisode.artworkKey = url;
							currentEpisode.artworkLoading = false;
							refreshState();
						}
					}
				});
			}
		}
	}

	//
	// Commands / notifications
	//

	private void refreshState() {

		Episode episode = currentEpisode;

		if (episode != null && episode.isActive()) {
			episode.playing = isPlaying();
			updatePlaybackState(episode.playing ? 1 : 0, getPlaybackPosition());
			updateMetadata(episode.data.displayTitle(""),
					episode.show.getAuthor(),
					episode.artwork);
			updateForeground(episode.artwork, false);
		} else {
			updateMetadata("", "", null);
			updatePlaybackState(0, 0);
			stopForeground(true);
			if (isCasting()) {
				WakeLockHelper.releaseLocks(this);
			}
		}

		PlaybackWidgetProvider.updateWidgets(this);
	}

	/**
	 * Passes whether playback is running right now, so PlaybackManager receives the play state
	 * along with the skip.
	 */
	private void skipNextForced() {
		PlaybackManager.getInstance(this).skipNext(isPlaying());
	}

	private void skipPreviousForced() {
		PlaybackManager.getInstance(this).skipPrevious(isPlaying());
	}

	/**
	 * With "remote_controls_seek" on, which is the default, previous and next from remote controls
	 * seek within the episode instead of changing episodes.
	 */
	private void skipPrevious() {
		if (AppSettings.get(this).getBool("remote_controls_seek", true)) {
			rewind();
		} else {
			skipPreviousForced();
		}
	}

	private void skipNext() {
		if (AppSettings.get(this).getBool("remote_controls_seek", true)) {
			fastForward();
		} else {
			skipNextForced();
		}
	}

	/**
	 * Example: 30 forward seconds at position 100,000 ms gives 130,000, which seekTo turns into
	 * 130,100 and clamps to the duration.
	 */
	private void fastForward() {
		PlaybackManager manager = PlaybackManager.getInstance(this);
		long ms = manager.getForwardSeconds(currentEpisode) * 1000L;
		seekTo(getPlaybackPosition() + ms);
	}

	/**
	 * Example: 15 rewind seconds at position 5,000 ms gives -10,000, which seekTo turns into
	 * -9,900 and then clamps to 0.
	 */
	private void rewind() {
		PlaybackManager manager = PlaybackManager.getInstance(this);
		long ms = (manager.getRewindSeconds(currentEpisode) * 1000L);
		seekTo(getPlaybackPosition() - ms);
	}

	//
	// Broadcasts
	//

	private void broadcast(String action, Bundle extras) {
		Intent intent = new Intent(action);
		if (extras != null) {
			intent.putExtras(extras);
		}
		LocalBroadcastManager.a(this).a(intent);
	}

	/**
	 * Every call in this class passes listened seconds, or a copy captured before saveProgress, as
	 * the value stored under "playback_duration".
	 */
	private void sendStateBroadcast(String action, int localPlaybackState, long playbackDuration) {
		Bundle bundle = new Bundle();
		bundle.putInt("playback_state", localPlaybackState);
		bundle.putLong("playback_duration", playbackDuration);
		broadcast(action, bundle);
	}
}
