/*
 * Plays the current play item, which PodcastManager supplies, either on a local player
 * (text-to-speech or audio/video) or on a Google Cast remote client, and picks the target on every
 * call by checking whether a cast session is active. A play request goes through playWithRewind
 * into playLocalPlayer or playRemotePlayer; these create the player when needed, load the source,
 * then call preparePlayback to apply volume, rate, rewind on pause and the stored position.
 * Progress comes from a one-second timer that polls the local player, or from the cast progress
 * listener. Both feed updateProgress and the sleep timer, which update the episode, add up session
 * play time and quick-save every five seconds. Player state changes become local broadcasts
 * carrying a state and the session duration. save() writes completion flags, minutes listened and
 * position to the database and Firebase, then clears the session counters.
 */
package com.zenvira.playapod.model;

import com.google.android.gms.cast.MediaMetadata;

import com.facebook.imagepipeline.image.CloseableImage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.zenvira.playapod.PodcastApp;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.WakeLockHelper;
import com.zenvira.playapod.lib.cast.v3.GoogleCastHelper;
import com.zenvira.playapod.lib.media.SimpleAudioPlayer2;
import com.zenvira.playapod.lib.media.SimpleAudioSession;
import com.zenvira.playapod.lib.media.SimpleMediaPlayer;
import com.zenvira.playapod.lib.media.SimpleServiceUtils;
import com.zenvira.playapod.lib.media.SimpleTextPlayer;
import com.zenvira.playapod.lib.media.SimpleVideoPlayer;
import com.zenvira.playapod.utils.DownloadUtils;
import com.zenvira.playapod.utils.ImageUtils;
import com.zenvira.playapod.utils.WebUtils;
import com.zenvira.playapod.view.widget.PlaybackWidgetProvider;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements both the local player listener and the cast session listener, so state changes from
 * either path end up in the same handlePlayer* methods and broadcasts.
 */
public class PodcastPlayer implements SimpleMediaPlayer.PlayerListener, GoogleCastHelper.CastSessionListener {
	public static final String TAG = "PodcastPlayer";

	/**
	 * Broadcast actions sent through Utils.notifyApp; registerGlobalReceiver subscribes to all
	 * five of them on behalf of the registered listeners.
	 */
	public static final String NOTIFY_PLAYBACK_CHANGED = "NOTIFY_PLAYBACK_CHANGED";
	public static final String NOTIFY_EPISODE_CHANGED = "NOTIFY_EPISODE_CHANGED";
	public static final String NOTIFY_PLAYBACK_PROGRESS = "NOTIFY_PLAYBACK_PROGRESS";
	public static final String NOTIFY_REFRESH = "NOTIFY_REFRESH";
	public static final String NOTIFY_ARTWORK_LOADED = "ARTWORK_LOADED";


	/**
	 * Keys for the broadcast extras; the session duration value is _playTime, which counts seconds
	 * of play.
	 */
	public static final String EXTRA_EPISODE = "episode";
	public static final String EXTRA_PLAYBACK_STATE = "playback_state";
	public static final String EXTRA_PLAYBACK_PROGRESS = "playback_progress";
	public static final String EXTRA_PLAYBACK_LENGTH = "playback_length";
	public static final String EXTRA_PLAYBACK_SESSION_DURATION = "playback_duration";

	/**
	 * Values sent under EXTRA_PLAYBACK_STATE; STOPPED is -1, so PAUSED is 0 and a missing extra
	 * read with a default of 0 would look like paused.
	 */
	public static final int PLAYBACK_STATE_STOPPED = -1;
	public static final int PLAYBACK_STATE_PAUSED = 0;
	public static final int PLAYBACK_STATE_PLAYING = 1;
	public static final int PLAYBACK_STATE_BUFFERING = 2;
	public static final int PLAYBACK_STATE_ENDED = 3;

	/**
	 * Created lazily by sharedInstance. The previewer is kept apart from the main players, and
	 * every playWithRewind call releases it first.
	 */
	private static PodcastPlayer _sharedPlayer = null;
	private static SimpleMediaPlayer _previewer = null;

	private PlayerBroadcastReceiver _globalBroadcastReceiver;
	/**
	 * Listeners that receive the forwarded broadcasts; adding the first one registers the receiver
	 * and removing the last one unregisters it.
	 */
	private ArrayList<PlayerBroadcastListener> _broadcastListeners;

	public interface PlayerBroadcastListener {
		void onReceivePlayerCallback(Context context, Intent intent);
	}

	/**
	 * Passes every broadcast that has an action to each listener, in the order they were added;
	 * intents with no context or action are dropped.
	 */
	private class PlayerBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (context == null || intent == null || intent.getAction() == null)
				return;

			for (int i = 0; i < _broadcastListeners.size(); i++) {
				PlayerBroadcastListener listener = _broadcastListeners.get(i);
				listener.onReceivePlayerCallback(context, intent);
			}
		}
	}

	// Handle local or remote playback
	private Context _context;

	/**
	 * Each lock guards one player reference. The release methods are also synchronized on the
	 * instance, so they take the object monitor first and the player lock second.
	 */
	private final Object _localPlayerLock = new Object();
	private SimpleMediaPlayer _localPlayer;

	private final Object _remotePlayerLock = new Object();
	private RemoteMediaClient _remotePlayer;
	/**
	 * Created once by getRemoteCallback and getRemoteProgressListener, so the same instances that
	 * were registered can later be unregistered.
	 */
	private RemoteMediaClient.Callback _remoteCallback;
	private RemoteMediaClient.ProgressListener _remoteProgressListener;

	/**
	 * Applied to whichever player is active by setPlaybackRate; resetSession reloads it per show,
	 * and it is 1.0 for text episodes.
	 */
	private float _playbackRate = 1.0f;
	/**
	 * True when playing from the network URL instead of a readable downloaded file, or after a
	 * successful cast load; false after a failed load.
	 */
	private boolean _streaming = false;
	private String _textVoice = "";

	/**
	 * _playTime counts seconds actually played this session, _lastPlayTime holds the last rounded
	 * position in seconds, and _quickSaveTime counts seconds since the last quick save.
	 */
	private long _playTime = 0;
	private long _lastPlayTime = 0;
	private long _quickSaveTime = 0;
	/**
	 * Seconds left on the sleep timer; 0 means the timer is off.
	 */
	private int _stopTime = 0;

	// Reset session and track playback callbacks
	private boolean _resetSession;
	/**
	 * _resetSession is set when an episode ends, so the next play starts fresh counters.
	 * _playedEnding records that playback got within five seconds of the end, and save() uses it.
	 */
	private boolean _playedEnding;

	// Reference to current video view used by active player
	private StyledPlayerView _videoView;

	// Active player state tracking
	private Handler _mediaHandler;
	/**
	 * The timer thread only posts work to _mediaHandler, so every progress update runs on the main
	 * looper.
	 */
	private Timer _mediaTimer;

	/**
	 * Stops and releases any earlier previewer before checking the arguments, so a null show or
	 * episode still clears it and then returns null. A text episode gets a text player that reads
	 * "show title. episode title. description..."; any other episode gets an audio player prepared
	 * at position 0 from the media URL. This class is not set as the previewer's listener.
	 */
	public static SimpleMediaPlayer newPreviewPlayer(PodcastShow show, PodcastEpisode episode) {
		resetPreviewPlayer();

		if (show == null || episode == null)
			return null;

		String userAgent = WebUtils.getUserAgent(PodcastApp.getAppContext());
		if (episode.isText()) {
			String displayText = show.title + ". " + episode.title + ". " + episode.getDisplayDescription() + "...";
			_previewer = SimpleTextPlayer.newPlayer(PodcastApp.getAppContext(), displayText, userAgent);
		} else {
			_previewer = SimpleAudioPlayer2.newPlayer(PodcastApp.getAppContext(), userAgent);
			_previewer.prepare(episode.mediaUrl, 0);
		}

		return _previewer;
	}

	/**
	 * Stops the previewer only if it is playing, always releases it, and drops the reference so
	 * the next preview creates a new one.
	 */
	public static void resetPreviewPlayer() {
		if (_previewer != null) {
			if (_previewer.isPlaying())
				_previewer.stop();
			_previewer.release();
			_previewer = null;
		}
	}

	/**
	 * Creates the instance on the first call; later calls ignore the context argument.
	 */
	public static synchronized PodcastPlayer sharedInstance(Context context) {
		if (_sharedPlayer == null)
			_sharedPlayer = new PodcastPlayer(context);
		return _sharedPlayer;
	}

	/**
	 * Throws on a null context. It keeps only the application context and registers for cast
	 * session events for as long as the instance exists.
	 */
	private PodcastPlayer(Context context) {
		if (context == null)
			throw new IllegalArgumentException("Context must not be null.");

		_context = context.getApplicationContext();
		_broadcastListeners = new ArrayList<>();

		// Handler used for playback callbacks
		_mediaHandler = new Handler(Looper.getMainLooper());

		GoogleCastHelper.sharedInstance(_context).addSessionListener(this);
	}

	/**
	 * The video player serves audio episodes too. It reattaches a view that was set before the
	 * player existed, so a view from setVideoView is not lost when the player is recreated.
	 */
	private synchronized SimpleMediaPlayer createAudioVideoPlayer() {
		Log.d("PodcastPlayer", "Creating new local audio / video player");

		String userAgent = Utils.getAppName(_context);
		SimpleVideoPlayer videoPlayer = SimpleVideoPlayer.newPlayer(_context, userAgent);
		videoPlayer.setListener(this);

		videoPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(1).build());

		if (_videoView != null)
			videoPlayer.setPlayerView(_videoView);

		return videoPlayer;
	}

	/**
	 * Can return null when GoogleCastHelper has no media client. The shared callback and progress
	 * listener are only registered on a client that exists, with progress reported every 1000 ms.
	 */
	private synchronized RemoteMediaClient createRemotePlayer() {
		Log.d("PodcastPlayer", "Creating new remote player");

		RemoteMediaClient remoteClient = GoogleCastHelper.sharedInstance(_context).getMediaClient();
		if (remoteClient != null) {
			remoteClient.registerCallback(getRemoteCallback());
			remoteClient.addProgressListener(getRemoteProgressListener(), 1000);
		}

		return remoteClient;
	}

	private synchronized SimpleTextPlayer createTextPlayer(String displayText) {
		Log.d("PodcastPlayer", "Creating new local text player");

		String userAgent = Utils.getAppName(_context);
		SimpleTextPlayer textPlayer = SimpleTextPlayer.newPlayer(_context, displayText, userAgent);
		textPlayer.setListener(this);

		return textPlayer;
	}

	public boolean isGoogleCasting() {
		return GoogleCastHelper.sharedInstance(_context).isSessionActive();
	}

	public boolean isStreaming() {
		return _streaming;
	}

	public boolean isSleepTimerRunning() {
		// The sleep timer counts as running only while seconds remain; updateSleepTimer sets it
		// back to 0 when it fires.
		return (_stopTime > 0);
	}

	/**
	 * Returns false while casting, even if a local text player reference is still set.
	 */
	public boolean isSpeaking() {
		if (isGoogleCasting())
			return false;
		synchronized (_localPlayerLock) {
			return (_localPlayer instanceof SimpleTextPlayer);
		}
	}

	// region Progress handling

	private void startProgressTimer() {
		// Only one timer runs at a time, so repeated calls while it runs are ignored. Ticks start
		// at once and repeat every 1000 ms.
		if (_mediaTimer != null)
			return;

		_mediaTimer = new Timer();
		_mediaTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				// Runs on the main looper with the local player lock held. A negative position or
				// duration means the value is not known yet, and that tick is skipped, sleep timer
				// included. While casting there is no local player, so the timer cancels itself on
				// its first tick.
				_mediaHandler.post(() -> {
                    synchronized (_localPlayerLock) {
                        if (_localPlayer != null) {
                            long currentPos = _localPlayer.getCurrentPosition();
                            long duration = _localPlayer.getDuration();
                            if (currentPos < 0 || duration < 0)
                                return;
                            // The 1000 ms elapsed value matches the timer period, so each tick
                            // adds one second to the quick-save counter and takes one second off
                            // the sleep timer.
                            updateProgress(currentPos, duration, 1000);
                            updateSleepTimer(1);
                        } else {
                            stopProgressTimer();
                        }
                    }
                });

			}
		}, 0, 1000);
	}

	private void stopProgressTimer() {
		if (_mediaTimer != null) {
			_mediaTimer.cancel();
			_mediaTimer = null;
		}
	}

	// endregion

	// region Local player listener

	@Override
	public void onPlayBuffering(SimpleMediaPlayer simpleMediaPlayer) {
		handlePlayerBuffering();
	}

	/**
	 * Saves the episode as finished first, then releases the local player so the next play creates
	 * a new one.
	 */
	@Override
	public void onPlayEnded(SimpleMediaPlayer simpleMediaPlayer) {
		handlePlayerStopped(true, false);
		releaseLocalPlayer();
	}

	@Override
	public void onPlayException(SimpleMediaPlayer simpleMediaPlayer, Exception e) {
		Log.e(TAG, "Caught player exception: " + e.getMessage());
		handlePlayerException(e);
	}

	@Override
	public void onPlayStarted(SimpleMediaPlayer simpleMediaPlayer) {
		handlePlayerStarted();
	}

	@Override
	public void onPlayStopped(SimpleMediaPlayer simpleMediaPlayer) {
		// The player reports whether it stopped or paused, and that decides between STOPPED and
		// PAUSED in the broadcast.
		handlePlayerStopped(false, simpleMediaPlayer.isPaused());
	}

	private void handlePlayerBuffering() {
		notifyApp(NOTIFY_PLAYBACK_CHANGED, PLAYBACK_STATE_BUFFERING, _playTime);
	}

	/**
	 * Any player exception ends playback for the session: the player of the current mode is
	 * released and progress is fully saved.
	 */
	private void handlePlayerException(Exception e) {
		stopProgressTimer();

		// Unexpected exception, stop playback
		long sessionDuration = _playTime;
		// _playTime is read before save() sets it back to 0, so the broadcast still carries the
		// seconds played in this session.
		stop();

		// Save progress to database
		save();
		notifyApp(NOTIFY_PLAYBACK_CHANGED, PLAYBACK_STATE_STOPPED, sessionDuration);
	}

	private void handlePlayerStarted() {
		startProgressTimer();
		notifyApp(NOTIFY_PLAYBACK_CHANGED, PLAYBACK_STATE_PLAYING, _playTime);
	}

	/**
	 * An ending sets both flags and runs a full save, so listened marking and the reset to
	 * position 0 happen. A pause or stop only runs quickSave. The state is ENDED if ended, else
	 * PAUSED if paused, else STOPPED.
	 */
	private void handlePlayerStopped(boolean ended, boolean paused) {
		stopProgressTimer();
		// Captured before save() clears _playTime, so the broadcast reports the session's play
		// time.
		long playTime = _playTime;
		if (ended) {
			_playedEnding = true;
			_resetSession = true;
			save();
		} else {
			quickSave();
		}
		int state = PLAYBACK_STATE_STOPPED;
		if (ended) {
			state = PLAYBACK_STATE_ENDED;
		} else if (paused) {
			state = PLAYBACK_STATE_PAUSED;
		}

		notifyApp(NOTIFY_PLAYBACK_CHANGED, state, playTime);
	}

	/**
	 * Sends the state and session seconds under the keys that listeners read from
	 * NOTIFY_PLAYBACK_CHANGED.
	 */
	private void notifyApp(String msg, int playbackState, long playbackDuration) {
		Bundle extras = new Bundle();
		extras.putInt(EXTRA_PLAYBACK_STATE, playbackState);
		extras.putLong(EXTRA_PLAYBACK_SESSION_DURATION, playbackDuration);
		Utils.notifyApp(_context, msg, extras);
	}

	// endregion

	private PodcastPlay getPlayItem() {
		return PodcastManager.getInstance(_context).getPlay();
	}

	/**
	 * Maps cast player states onto the same handlers the local player uses. An IDLE state counts
	 * as an ending only when the idle reason is FINISHED; every other idle reason is ignored.
	 */
	private RemoteMediaClient.Callback getRemoteCallback() {
		if (_remoteCallback == null) {
			_remoteCallback = new RemoteMediaClient.Callback() {

				@Override
				public void onStatusUpdated() {
					super.onStatusUpdated();

					if (_remotePlayer != null) {
						MediaStatus status = _remotePlayer.getMediaStatus();
						if (status != null) {
                            int state = status.getPlayerState();
                            int idleReason = status.getIdleReason();
                            Log.d(TAG, "Cast Session status changed to state: " + describeRemoteMediaStatus(status));
                            switch (state) {
                                case MediaStatus.PLAYER_STATE_IDLE:
                                    if (idleReason == MediaStatus.IDLE_REASON_FINISHED) {
                                        handlePlayerStopped(true, false);
                                    }
                                    break;

                                case MediaStatus.PLAYER_STATE_BUFFERING:
                                    handlePlayerBuffering();
                                    break;
                                case MediaStatus.PLAYER_STATE_PAUSED:
                                    handlePlayerStopped(false, true);
                                    break;
                                case MediaStatus.PLAYER_STATE_PLAYING:
                                    handlePlayerStarted();
                                    break;
                                // For any other state, the result of isPlaying and isPaused
                                // decides what to broadcast, and progress is saved whenever the
                                // device is not playing.
                                default:
                                    boolean isPlaying = isPlaying();
                                    boolean isPaused = isPaused();
                                    Log.d(TAG, "Session status updated to playing: " + isPlaying);
                                    if (!isPlaying) {
                                        save();
                                    }

                                    int playState;
                                    if (isPlaying) {
                                        playState = PLAYBACK_STATE_PLAYING;
                                    } else if (isPaused) {
                                        playState = PLAYBACK_STATE_PAUSED;
                                    } else {
                                        playState = PLAYBACK_STATE_STOPPED;
                                    }
                                    notifyApp(NOTIFY_PLAYBACK_CHANGED, playState, _playTime);
                                    break;
                            }
                        }
					}
				}
			};
		}
		return _remoteCallback;
	}

	/**
	 * One callback is expected per second, matching the 1000 ms interval set in
	 * createRemotePlayer, so the sleep timer loses one second and elapsed is 1000 ms.
	 */
	private RemoteMediaClient.ProgressListener getRemoteProgressListener() {
		if (_remoteProgressListener == null) {
			_remoteProgressListener = new RemoteMediaClient.ProgressListener() {
				@Override
				public void onProgressUpdated(long progressMillis, long durationMillis) {
					updateSleepTimer(1);
					updateProgress(progressMillis, durationMillis, 1000);
				}
			};
		}
		return _remoteProgressListener;
	}

	// region Google Cast listener

	@Override
	public void onCastSessionStarted() {
		// Notes whether local playback was running, shuts down the local player and saves the
		// position, so the remote load starts from the stored mediaPos. play() then checks
		// isGoogleCasting again to choose the path.
		Log.d(TAG, "Cast session started");

		boolean wasPlaying;
		synchronized (_localPlayerLock) {
			wasPlaying = (_localPlayer != null && _localPlayer.isPlaying());
		}
		releaseLocalPlayer();
		save();
		if (wasPlaying)
			play();
	}

	@Override
	public void onCastSessionStopped() {
		// Does the reverse of onCastSessionStarted: it saves the remote position, then resumes
		// locally if the cast device was playing.
		Log.d(TAG, "Cast session stopped");

		boolean wasPlaying;
		synchronized (_remotePlayerLock) {
			wasPlaying = (_remotePlayer != null && _remotePlayer.isPlaying());
		}
		releaseRemotePlayer();
		save();
		if (wasPlaying)
			play();
	}

	// endregion

	// region Player functions

	public void play() {
		// A plain play always applies the rewind-on-pause setting when it resumes from a pause.
		playWithRewind(true);
	}

	/**
	 * Drops any preview, checks that the play item is valid, prepares external items, and starts
	 * the player for the current mode only if nothing is playing or buffering. setActive runs
	 * either way.
	 */
	public void playWithRewind(boolean rewind) {
		resetPreviewPlayer();

		PodcastPlay play = getPlayItem();
		if (play == null || !play.valid()) {
			Log.e(TAG, "Attempted to play invalid episode.");
			return;
		}

		// External items marked for purge are refused with a toast. For a text item, or one with
		// no media URL, an empty description is filled by reading the file at mediaUrl.
		if ("external".equals(play.episode.showUid)) {
			if (play.episode.hasFlag(PodcastFlags.PURGE)) {
				Log.e(TAG, "Failed to play external media that is missing and marked for purge or removal.");
				Utils.showLongToast(_context, R.string.toast_episode_missing);
				return;
			}

            boolean getDescriptionFromText = (play.episode.mediaUrl.length() == 0 || play.episode.hasFlag(PodcastFlags.TEXT));
			if (getDescriptionFromText && play.episode.description.length() == 0) {
				play.episode.description = Utils.fileReadAsString(_context, play.episode.mediaUrl);
			}
		}

		if (!isPlaying()) {
			Log.d(TAG, "Playing episode: " + play.episode.describe());
			// Set when an episode ended, so the first play after that clears counters and reloads
			// the rate and voice.
			if (_resetSession) {
				resetSession();
				_resetSession = false;
			}
			if (isGoogleCasting()) {
				playRemotePlayer(rewind);
				// Keeps the CPU awake while the cast session plays; releaseRemotePlayer and pause
				// release the lock.
				WakeLockHelper.acquirePartialLock(_context);
			} else {
				playLocalPlayer(rewind);
			}
			// While casting this timer cancels itself on its first tick, because there is no local
			// player; cast progress comes from the progress listener.
			startProgressTimer();
		}
		// Activate the audio session and playback service
		setActive(true);
	}

	/**
	 * Releases any remote player, then reuses or builds the local player. It prepares a new source
	 * only when the URL has changed, and always ends with preparePlayback and play().
	 */
	private void playLocalPlayer(boolean withRewind) {
		PodcastPlay play = getPlayItem();
		if (play == null || !play.valid()) {
			return;
		}

		releaseRemotePlayer();

		String mediaUrl;
		// A text player is created once and reused. New players seek to the stored mediaPos and
		// reset the progress history to mediaPos / 1000; for example, 90500 ms gives 90.
		if (play.episode.isText()) {
			synchronized (_localPlayerLock) {
				if (_localPlayer == null) {
					String displayText = play.show.title + ". " + play.episode.title + ". " + play.episode.getDisplayDescription() + "...";
					SimpleMediaPlayer textPlayer = createTextPlayer(displayText);
					_localPlayer = textPlayer;
					_streaming = false;
					long seekAmount = play.episode.mediaPos;
					textPlayer.seekTo(seekAmount);
					ProgressHistory history = play.episode.getProgressHistory();
					long seekPercent = seekAmount / 1000;
					history.reset(seekPercent);
					play.recent.reset(seekPercent);
					// A positive duration reported by the player replaces the stored length; 0 or
					// a negative value keeps the stored one.
					long playerDuration = _localPlayer.getDuration();
					if (playerDuration > 0) {
						if (playerDuration != play.episode.mediaLength)
							play.episode.mediaLength = playerDuration;
					}
				}
				preparePlayback(withRewind);
				_localPlayer.play();
			}
			// Text playback returns here, so the download and streaming logic below never runs for
			// it.
			return;
		} else {
			mediaUrl = play.episode.mediaUrl;
		}

		synchronized (_localPlayerLock) {
			if (_localPlayer == null) {
				_localPlayer = createAudioVideoPlayer();
			}
		}

		// Play the downloaded file when readable, otherwise stream
		if (play.episode.hasFlag(PodcastFlags.DOWNLOADED)) {
			DocumentFile ref = DownloadUtils.getDocumentEpisodeFile(_context, play.episode);
			if (ref != null && ref.exists() && ref.canRead()) {
				mediaUrl = ref.getUri().toString();
				_streaming = false;
			} else {
				// mediaUrl still holds the episode URL, so playback streams even though the
				// episode is flagged as downloaded.
				Log.w(TAG, "Episode marked as downloaded, but can't read path! Falling back to streaming Uri.");
				_streaming = true;
			}
		} else {
			_streaming = true;
		}

		// Only a prepared player reports a source, so an unprepared player always counts as a
		// changed file and is prepared.
		Uri currentUri = null;
		if (_localPlayer.isPrepared()) {
			currentUri = _localPlayer.getSourceUri();
		}

		// Example: the last session streamed the web URL and the file is now downloaded, so the
		// URLs differ and the player is stopped and prepared again.
		boolean fileChanged = (currentUri == null || !mediaUrl.equals(currentUri.toString()));

		if (fileChanged) {
			// busy is set while preparing and cleared on both the failure path and the success
			// path.
			play.busy = true;
			if (_localPlayer.isPlaying() || _localPlayer.isPaused()) {
				_localPlayer.stop();
			}

			Log.d(TAG, "Preparing local player with uri: " + mediaUrl);
			boolean prepared = _localPlayer.prepare(mediaUrl, 0);
			if (prepared) {
				Log.d(TAG, "Podcast player is prepared.");
			} else {
				Log.e(TAG, "Failed to prepare podcast player for playback.");
				// stop() releases the local player, so the next attempt builds a new one.
				stop();
				play.busy = false;
				notifyApp(NOTIFY_PLAYBACK_CHANGED, PLAYBACK_STATE_STOPPED, _playTime);
				return;
			}

			long seekAmount = play.episode.mediaPos;
			long playerDuration = _localPlayer.getDuration();
			if (playerDuration > 0) {
				if (playerDuration != play.episode.mediaLength)
					play.episode.mediaLength = playerDuration;
			}
			ProgressHistory history = play.episode.getProgressHistory();
			long seekPercent = seekAmount / 1000;
			history.reset(seekPercent);
			play.recent.reset(seekPercent);

			// Runs after prepare so the seek, rate and volume apply to the new source.
			preparePlayback(withRewind);
			_localPlayer.play();
			play.busy = false;
		} else {
			// Same source: only settings and position are applied again before resuming.
			Log.d(TAG, "Resuming local player.");
			preparePlayback(withRewind);
			_localPlayer.play();
		}
	}

	/**
	 * Releases the local player. If the cast device already holds this episode, it resumes it;
	 * otherwise it builds metadata and loads the episode's URL.
	 */
	private void playRemotePlayer(boolean withRewind) {
		PodcastPlay play = getPlayItem();
		if (play == null || !play.valid()) {
			return;
		}

		releaseLocalPlayer();

		synchronized (_remotePlayerLock) {
			if (_remotePlayer == null)
				_remotePlayer = createRemotePlayer();
		}
		// Resumes only when the device's current content ID equals the episode URL; any other
		// content is replaced by a new load.
		if (_remotePlayer.getCurrentItem() != null) {
			MediaInfo currentItem = _remotePlayer.getMediaInfo();
			if (currentItem != null && currentItem.getContentId().equals(play.episode.mediaUrl)) {
				Log.d(TAG, "Resuming remote player.");
				preparePlayback(withRewind);
				_remotePlayer.play();
				return;
			}
		}

		play.busy = true;

		// Title and subtitle come from the episode and the show. An image is added only when
		// ImageUtils returns a non-empty URL.
		MediaMetadata metaData = new MediaMetadata(3);
		metaData.putString("com.google.android.gms.cast.metadata.TITLE", play.episode.getDisplayTitle(""));
		metaData.putString("com.google.android.gms.cast.metadata.SUBTITLE", play.show.getDisplayTitle());
		String preferredImage = ImageUtils.preferredImageUrl(_context, play);
		if (preferredImage != null && preferredImage.length() > 0)
			metaData.addImage(new WebImage(Uri.parse(preferredImage)));

		// The stored mediaLength is sent as the stream duration.
		MediaInfo mediaInfo = new MediaInfo.Builder(play.episode.mediaUrl)
				.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
				.setContentType(play.episode.mediaType)
				.setStreamDuration(play.episode.mediaLength)
				.setMetadata(metaData)
				.build();

		Log.d(TAG, "Preparing remote player with uri: " + mediaInfo.getContentId());

		// Autoplay starts at the stored mediaPos with the current rate. preparePlayback is not
		// called on this path, so rewind on pause does not apply to a new load.
		MediaLoadOptions options = new MediaLoadOptions.Builder().setAutoplay(true).setPlayPosition(play.episode.mediaPos).setPlaybackRate(_playbackRate).build();
		// Runs after the load finishes. It clears busy and sets _streaming from the result, and
		// resets volume to full only on success.
		_remotePlayer.load(mediaInfo, options).setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
			@Override
			public void onResult(RemoteMediaClient.MediaChannelResult result) {
				play.busy = false;
				Status status = result.getStatus();
				if (status == null || !status.isSuccess()) {
					String statusText = (status == null ? "Unknown error (no status result received)." : status.getStatusMessage());
					Log.e(TAG, "Failed to prepare remote media client: " + statusText);
					_streaming = false;
				} else {
					Log.d(TAG, "Remote media client prepared successfully.");
					setVolume(1.0f);
					_streaming = true;
				}
			}
		});
	}

	/**
	 * Does nothing when there is no player. Otherwise it stops any active or paused playback
	 * before release and clears the reference, so the next play creates a new player.
	 */
	private synchronized void releaseLocalPlayer() {
		synchronized (_localPlayerLock) {
			if (_localPlayer != null) {
				Log.d(TAG, "Shutting down local player.");
				if (_localPlayer.isPlaying() || _localPlayer.isPaused()) {
					_localPlayer.stop();
				}
				_localPlayer.release();
				_localPlayer = null;
			}
		}
	}

	/**
	 * Unregisters the same callback and listener instances that were registered. Wake locks are
	 * released even when there was no remote player.
	 */
	private synchronized void releaseRemotePlayer() {
		synchronized (_remotePlayerLock) {
			if (_remotePlayer != null) {
				Log.d(TAG, "Shutting down remote player.");
				if (_remotePlayer.isPlaying() || _remotePlayer.isPaused()) {
					_remotePlayer.stop();
				}
				_remotePlayer.unregisterCallback(getRemoteCallback());
				_remotePlayer.removeProgressListener(getRemoteProgressListener());
				_remotePlayer = null;
			}
		}
		WakeLockHelper.releaseLocks();
	}

	/**
	 * Full teardown of both players, the progress timer and the artwork; progress is not saved
	 * here.
	 */
	public void release() {
		releaseLocalPlayer();
		releaseRemotePlayer();
		stopProgressTimer();
		releaseArtwork();
	}

	/**
	 * Stops the timer first so no progress tick runs during the pause. When casting, it also
	 * releases the wake lock. Position is saved later by the stopped or paused callback.
	 */
	public void pause() {
		stopProgressTimer();
		if (isGoogleCasting()) {
			synchronized (_remotePlayerLock) {
				if (_remotePlayer != null) {
					_remotePlayer.pause();
				}
			}
			WakeLockHelper.releaseLocks();
		} else {
			synchronized (_localPlayerLock) {
				if (_localPlayer != null) {
					_localPlayer.pause();
				}
			}
		}
	}

	/**
	 * The setting is in seconds and is converted to ms. Example: 30 s at 120000 ms calls
	 * seek(90000), which adds 100 ms and clamps at 0.
	 */
	public void rewind() {
		PodcastManager podcastManager = PodcastManager.getInstance(_context);

		PodcastPlay podcastPlay = podcastManager.getPlay();
		long seekBackAmount = (podcastManager.getSeekBackSeconds(podcastPlay) * 1000L);
		seek(getCurrentPos() - seekBackAmount);
	}

	/**
	 * Example: 30 s at 590000 ms on a 600000 ms file asks for 620100 after the offset, and seek
	 * clamps it to 600000.
	 */
	public void fastForward() {
		PodcastManager podcastManager = PodcastManager.getInstance(_context);

		PodcastPlay podcastPlay = podcastManager.getPlay();
		long seekAheadAmount = (podcastManager.getSeekForwardSeconds(podcastPlay) * 1000L);
		seek(getCurrentPos() + seekAheadAmount);
	}

	public boolean isBuffering() {
		if (isGoogleCasting()) {
			synchronized (_remotePlayerLock) {
				return (_remotePlayer != null && _remotePlayer.isBuffering());
			}
		} else {
			synchronized (_localPlayerLock) {
				return (_localPlayer != null && _localPlayer.isBuffering());
			}
		}
	}

	/**
	 * Buffering counts as playing, so playWithRewind does not restart a player that is still
	 * buffering.
	 */
	public boolean isPlaying() {
		if (isGoogleCasting()) {
			synchronized (_remotePlayerLock) {
				return (_remotePlayer != null
						&& (_remotePlayer.isPlaying()
						|| _remotePlayer.isBuffering()));
			}
		} else {
			synchronized (_localPlayerLock) {
				return (_localPlayer != null && (_localPlayer.isPlaying() || _localPlayer.isBuffering()));
			}
		}
	}

	public boolean isPaused() {
		if (isGoogleCasting()) {
			synchronized (_remotePlayerLock) {
				return (_remotePlayer != null && _remotePlayer.isPaused());
			}
		} else {
			synchronized (_localPlayerLock) {
				return (_localPlayer != null && _localPlayer.isPaused());
			}
		}
	}

	/**
	 * Turns the player position into whole seconds for the history, mediaPos, session play time
	 * and the ending check, quick-saves every five seconds, and broadcasts the raw values.
	 */
	private void updateProgress(long currentPos, long mediaLength, long elapsed) {
		PodcastPlay play = getPlayItem();
		if (play == null || !play.valid())
			return;

		if (currentPos >= 0 && mediaLength >= 0) {
			// Round current position to the nearest second
			// Play time is seconds, SimpleMediaPlayer uses milliseconds
			long playTime = (500 + currentPos) / 1000;
			// Example: 61499 ms gives (500 + 61499) / 1000 = 61, and 61500 ms gives 62.
			play.episode.getProgressHistory().mark(playTime);
			play.recent.mark(playTime);
			play.episode.updateMediaPos(playTime * 1000);
			play.episode.mediaLength = mediaLength;

			// Only forward steps of 1 to 5 seconds count as play time. A seek from 60 to 120 adds
			// nothing, and neither does a tick with no movement.
			long progressDelta = playTime - _lastPlayTime;
			if (progressDelta > 0 && progressDelta <= 5 ) {
				_playTime += progressDelta;
			}
			_lastPlayTime = playTime;

			// Check for played ending and update state
			if (currentPos > 0) {
				// Example: with a 300000 ms length, 295000 ms and later counts as the ending. Once
				// set, the flag stays true until a backward seek or a save clears it.
				boolean playedEnding = (currentPos + (5 * 1000) >= mediaLength);
				if (playedEnding != _playedEnding) {
					if (playedEnding)
						_playedEnding = true;
					Log.d(TAG, "Played ending status (current: " + playedEnding + " tracked: " + _playedEnding + ")");
				}
			}

			// Increment counter for quick save
			_quickSaveTime += (elapsed / 1000);
			// With 1000 ms per tick, a quick save runs on every fifth tick, and the counter then
			// starts again.
			if (_quickSaveTime >= 5) {
				quickSave();
				_quickSaveTime = 0;
			}

			// Send update to app
			Bundle extras = new Bundle();
			// The position is sent in raw ms rather than rounded, and the state is always PLAYING.
			extras.putString(EXTRA_EPISODE, play.episode.uid);
			extras.putLong(EXTRA_PLAYBACK_PROGRESS, currentPos);
			extras.putLong(EXTRA_PLAYBACK_LENGTH, mediaLength);
			extras.putInt(EXTRA_PLAYBACK_STATE, PLAYBACK_STATE_PLAYING);
			Utils.notifyApp(_context, NOTIFY_PLAYBACK_PROGRESS, extras);
		}
	}

	private void preparePlayback(boolean withRewind) {
		// Normal playback levels
		setVolume(1.0f);
		// Volume returns to full, which also undoes any sleep timer fade, and the stored rate is
		// applied to the current player.
		setPlaybackRate(_playbackRate);

		PodcastPlay play = getPlayItem();
		if (play != null && play.valid()) {
			// When resuming from pause, rewind by the Rewind on Pause setting
			if (isPaused()) {
				PodcastSettings podcastSettings = PodcastSettings.sharedInstance(_context);
				int pauseRewindAmount = podcastSettings.getPauseRewindAmount();
				// Applies only when resuming from a pause, withRewind is true and the amount is
				// positive; the amount is subtracted straight from mediaPos. Example: 10000 minus
				// 15000 gives -5000, which is clamped to 0.
				if (withRewind && pauseRewindAmount > 0) {
					long seekAmount = play.episode.mediaPos;
					long newAmount = seekAmount - pauseRewindAmount;
					if (newAmount < 0)
						newAmount = 0;
					Log.i(TAG, String.format(Locale.US, "Rewinding for resume from %d to %d for Rewind on Pause setting of %d", seekAmount, newAmount, pauseRewindAmount));
					play.episode.mediaPos = newAmount;
				}
			}
			// The seek always runs, so the player lands on the stored mediaPos plus seek's 100 ms
			// offset.
			seek(play.episode.mediaPos);
		}

		// Applied last; only a text player uses the voice.
		setTextVoice(_textVoice);
	}

	public float getPlaybackRate() {
		return _playbackRate;
	}
	/**
	 * The rate is stored even when no player exists, so the next preparePlayback applies it.
	 */
	public void setPlaybackRate(float value) {
		_playbackRate = value;

		if (isGoogleCasting()) {
			synchronized (_remotePlayerLock) {
				if (_remotePlayer != null) {
					Log.d(TAG, "Set episode playback speed on remote player to: " + value);
					_remotePlayer.setPlaybackRate(_playbackRate);
				}
			}
		} else {
			synchronized (_localPlayerLock) {
				if (_localPlayer != null) {
					Log.d(TAG, "Set episode playback speed on local player to: " + value);
					_localPlayer.setSpeed(_playbackRate);
				}
			}
		}
	}

	/**
	 * Stored for later use and applied at once only when the current local player is a text
	 * player.
	 */
	public void setTextVoice(String value) {
		_textVoice = value;

		if (_localPlayer instanceof SimpleTextPlayer) {
			((SimpleTextPlayer) _localPlayer).setTextVoice(value);
		}
	}

	/**
	 * The view is kept for players created later. An error is logged whenever the current player
	 * is not a video player, including when there is none.
	 */
	public void setVideoView(StyledPlayerView view) {
		synchronized (_localPlayerLock) {
			_videoView = view;
			if (_localPlayer instanceof SimpleVideoPlayer) {
				((SimpleVideoPlayer) _localPlayer).setPlayerView(view);
			} else {
				Log.e(TAG, "Attempted to attach PlayerView on unsupported player.");
			}
		}
	}

	/**
	 * Clamps to the range 0 to 1; for example, 1.3 becomes 1.0 and -0.2 becomes 0.
	 */
	public void setVolume(float value) {
		if (value < 0.0f) {
			value = 0.0f;
		} else if (value > 1.0f) {
			value = 1.0f;
		}

		if (isGoogleCasting()) {
			synchronized (_remotePlayerLock) {
				if (_remotePlayer != null)
					_remotePlayer.setStreamVolume(value);
			}
		} else {
			synchronized (_localPlayerLock) {
				if (_localPlayer != null)
					_localPlayer.setVolume(value);
			}
		}
	}

	/**
	 * Returns ms. It falls back to the stored mediaPos when no player exists or the player reports
	 * a negative value, and returns 0 when there is no valid play item.
	 */
	public long getCurrentPos() {
		PodcastPlay play = getPlayItem();
		if (play == null || !play.valid())
			return 0;

		long position;

		if (isGoogleCasting()) {
			synchronized (_remotePlayerLock) {
				if (_remotePlayer != null) {
					position = _remotePlayer.getApproximateStreamPosition();
					if (position < 0)
						position = play.episode.mediaPos;
				} else {
					position = play.episode.mediaPos;
				}
			}
		} else {
			synchronized (_localPlayerLock) {
				if (_localPlayer != null) {
					position = _localPlayer.getCurrentPosition();
					if (position < 0)
						position = play.episode.mediaPos;
				} else {
					position = play.episode.mediaPos;
				}
			}
		}

		return position;
	}

	/**
	 * Same fallbacks as getCurrentPos, using the stored mediaLength.
	 */
	public long getDuration() {
		PodcastPlay play = getPlayItem();
		if (play == null || !play.valid())
			return 0;

		long duration;

		if (isGoogleCasting()) {
			synchronized (_remotePlayerLock) {
				if (_remotePlayer != null) {
					duration = _remotePlayer.getStreamDuration();

					if (duration < 0)
						duration = play.episode.mediaLength;
				} else {
					duration = play.episode.mediaLength;
				}
			}
		} else {
			synchronized (_localPlayerLock) {
				if (_localPlayer != null) {
					duration = _localPlayer.getDuration();

					if (duration < 0)
						duration = play.episode.mediaLength;
				} else {
					duration = play.episode.mediaLength;
				}
			}
		}

		return duration;
	}

	public void seek(long seekAmount) {
		// The 100 ms is added before clamping. For example, seek(-500) becomes -400 and then 0. A
		// target past the end lands on the duration. When the duration is unknown (0), the target
		// is kept.
		seekAmount += 100;
		// Read after the offset is added, so the clamp below compares the shifted target.
		long fileLength = getDuration();

		if (seekAmount < 0)
			seekAmount = 0;
		if (fileLength > 0 && seekAmount > fileLength)
			seekAmount = fileLength;

		PodcastPlay play = getPlayItem();
		if (play != null && play.valid()) {
			// A backward seek from an ended position clears the ending flag, so save() neither
			// marks the episode listened nor resets it to 0 because of that earlier ending.
			if (seekAmount < play.episode.mediaPos && _playedEnding) {
				_playedEnding = false;
				Log.d(TAG, "Reset tracking of played ending");
			}

			play.episode.updateMediaPos(seekAmount);

			// A known duration replaces the stored length; an unknown one (0) keeps it.
			if (fileLength > 0) {
				if (fileLength != play.episode.mediaLength)
					play.episode.mediaLength = fileLength;
			}

			// Keep the progress history in sync with the seek position
			ProgressHistory history = play.episode.getProgressHistory();
			// Example: seekAmount 90100 resets the history to 90.
			long seekPercent = seekAmount / 1000;
			history.reset(seekPercent);
			play.recent.reset(seekPercent);
		}

		// Only the player for the current mode receives the seek; with no player, only the stored
		// position changes.
		if (isGoogleCasting()) {
			synchronized (_remotePlayerLock) {
				if (_remotePlayer != null)
					_remotePlayer.seek(seekAmount);
			}
		} else {
			synchronized (_localPlayerLock) {
				if (_localPlayer != null)
					_localPlayer.seekTo(seekAmount);
			}
		}
	}

	/**
	 * Loads artwork only when ImageUtils reports it is needed. The URL is stored as the tag before
	 * the request starts. Success and failure both update the widget and send
	 * NOTIFY_ARTWORK_LOADED.
	 */
	public void refreshArtwork() {
		PodcastPlay play = getPlayItem();
		if (play == null || !play.valid())
			return;

		final String imageUrl = ImageUtils.preferredImageUrl(_context, play);
		if (!ImageUtils.needsImage(imageUrl, play.artwork.bitmap(), play.artwork.tag()))
			return;

		Log.d(TAG, "Requesting session artwork from url: " + imageUrl);

		play.artworkLoading = true;
		play.artwork.setTag(imageUrl);

		// 320 is passed through Utils.getPixelSize, and the result is used for both width and
		// height.
		int artworkSize = (int) Utils.getPixelSize(_context, 320);
		ImageUtils.loadImageUrl(imageUrl, artworkSize, artworkSize, new ImageUtils.LoadImageCallback() {

			@Override
			public void onLoadComplete(DataSource<CloseableReference<CloseableImage>> dataSource) {
				play.artwork.setFromDataResult(imageUrl, dataSource);
				play.artworkLoading = false;

				PlaybackWidgetProvider.sendWidgetUpdateRequest(_context);
				Utils.notifyApp(_context, NOTIFY_ARTWORK_LOADED, null);
			}

			@Override
			public void onLoadFailed(Throwable t) {
				if (t != null)
					Log.e(TAG, "Failed to load show artwork: " + t.getMessage());

				// On failure the current artwork is released and the bundled default image is
				// stored under the requested URL.
				releaseArtwork();
				Bitmap artwork = BitmapFactory.decodeResource(_context.getResources(), R.drawable.default_artwork);
				play.artwork.set(imageUrl, artwork);
				play.artworkLoading = false;

				PlaybackWidgetProvider.sendWidgetUpdateRequest(_context);
				Utils.notifyApp(_context, NOTIFY_ARTWORK_LOADED, null);
			}
		});
	}

	public void releaseArtwork() {
		PodcastPlay play = getPlayItem();
		if (play == null || !play.valid())
			return;

		play.artwork.release();
	}

	/**
	 * Marks the episode listened when needed, writes history, bookmarks and minutes, stores any
	 * changed episode and show, then zeroes the session counters. It returns early and does
	 * nothing when the play item is invalid.
	 */
	public void save() {
		PodcastPlay play = getPlayItem();
		if (play == null || !play.valid()) {
            return;
        }

        Log.d(TAG, "Checking " + play.describe() + " for changes...");
        PodcastManager podcastManager = PodcastManager.getInstance(_context);
        PodcastSettings podcastSettings = PodcastSettings.sharedInstance(_context);

        // Post-playback completion actions
        if (play.episode.mediaLength > 0 && !play.episode.hasFlag(PodcastFlags.LISTENED)) {
            // mediaLength / 1000 is the length in seconds. Example: 600000 ms needs marked() of at
            // least 480, unless the ending was already reached.
            if (play.episode.getProgressHistory().marked() >= 0.8 * (play.episode.mediaLength / 1000) || _playedEnding) {
                Log.d(TAG, "Marking episode " + play.describeEpisode() + " as listened.");
                play.episode.addFlag(PodcastFlags.LISTENED);
				play.episode.delFlag(4L);

                if (podcastSettings.getBool("playlist_remove_listened")) {
                    play.removeFromPlaylist = true;
                }

                // Check if this episode should be deleted
                boolean autoDelete = podcastSettings.getBool(play.episode.showUid, "auto_delete_listened");
                // Downloaded episodes of regular shows get the REMOVE flag when the show's
                // auto_delete_listened setting is on; external episodes are left alone.
                if (play.episode.hasFlag(PodcastFlags.DOWNLOADED) && autoDelete) {
                    // Skip external episodes
                    if (!play.episode.showUid.equals("external")) {
                        Log.d(TAG, "Auto marking episode " + play.describeEpisode() + " for removal.");
                        play.episode.addFlag(PodcastFlags.REMOVE);
                    }
                }
            }
        }

		play.episode.updateProgressHistory();
		play.episode.updateBookmarks();

		podcastManager.markListened(play.episode);

		// Stats tracking and firebase sync
		long taskTime = _playTime / 60;
		// Only whole minutes are added. Example: 179 s adds 2 minutes; the leftover 59 s are
		// dropped when _playTime is zeroed below.
		if (taskTime >= 1) {
			play.episode.totalMinutes += taskTime;
			play.episode.setChanged();

			play.show.totalMinutes += taskTime;
			play.show.totalUpload += taskTime;
			play.show.setChanged();
		}

		PodcastDatabase database = podcastManager.getDatabase();
		if (play.episode.changed()) {
			// Only when the episode changed: an ended episode goes back to position 0 and the
			// ending flag is cleared, so the next play starts at the beginning.
			if (_playedEnding) {
				Log.d(TAG, "Playback has reached the end and will reset to beginning.");
				play.episode.mediaPos = 0;
				_playedEnding = false;
			}
			podcastManager.touchUpdated(play.episode);
			Log.d(TAG, "Changed episode updated date to: " + play.episode.updated + " and saving.");

			play.applyAll(play.episode);

			// clearChanged runs only after a successful write, so a failed write is tried again on
			// the next save.
			if (database.putEpisode(play.episode)) {
				Log.d(TAG, "Saved episode " + play.describeEpisode() + " to database. Syncing to Firebase.");
				podcastManager.getFirebase().syncEpisode(play.episode);
				play.episode.clearChanged();
			} else {
				Log.e(TAG, "Failed to save episode " + play.describeEpisode() + " to database!");
			}
		}

		if (play.show.changed()) {
			if (database.putShow(play.show)) {
				Log.d(TAG, "Saved show " + play.describeShow() + " to database. Syncing to Firebase.");
				podcastManager.getFirebase().syncShow(play.show);
				play.show.clearChanged();
			} else {
				Log.e(TAG, "Failed to save show " + play.describeShow() + " to database!");
			}
		}

		// These are zeroed even when nothing was written, so minutes played in the session are not
		// counted twice.
		_playTime = 0;
		_lastPlayTime = 0;
		_quickSaveTime = 0;
	}

	/**
	 * A lighter save for pauses, stops and the five-second ticks: no listened marking, no minutes
	 * and no Firebase sync, and the episode is written every time without checking whether it
	 * changed.
	 */
	private void quickSave() {
		PodcastPlay play = getPlayItem();
		if (play == null || !play.valid())
			return;

		PodcastManager podcastManager = PodcastManager.getInstance(_context);
		// As in reset(), progress is saved only while the show still exists in the manager.
		if (!podcastManager.hasShow(play.episode.showUid))
			return;

		play.episode.updateProgressHistory();
		play.episode.updateBookmarks();
		podcastManager.touchUpdated(play.episode);
		podcastManager.markListened(play.episode);

		PodcastDatabase database = podcastManager.getDatabase();
		if (!database.putEpisode(play.episode)) {
			Log.e(TAG, "QuickSave failed to save " + play.describe() + " to database!");
		}
	}

	/**
	 * Tears down playback, saves only if the episode's show is still known to the manager, then
	 * clears the session state.
	 */
	public void reset() {
		// Stop any active playback
		release();

		PodcastPlay play = getPlayItem();
		if (play != null && play.valid()) {
			// Save existing playback progress
			PodcastManager manager = PodcastManager.getInstance(_context);
			if (manager.hasShow(play.episode.showUid)) {
				save();
			}
		}

		// Reset our session counters
		resetSession();
	}

	/**
	 * Zeroes the counters and flags, then reloads settings. The rate is the default when there is
	 * no valid play item, 1.0 for text, and otherwise the show's own setting.
	 */
	public void resetSession() {
		_playTime = 0;
		_quickSaveTime = 0;
		_lastPlayTime = 0;
		_playedEnding = false;
		_resetSession = false;

		PodcastSettings settings = PodcastSettings.sharedInstance(_context);

		// Load playback speed
		PodcastPlay play = getPlayItem();
		if (play == null || !play.valid()) {
			_playbackRate = settings.getPlaybackRate(null);
		} else {
			play.resetRecent();

			if (play.episode.isText()) {
				_playbackRate = 1.0f;
			} else {
				_playbackRate = settings.getPlaybackRate(play.show.uid);
			}
		}

		// Load text to speech voice
		_textVoice = settings.getString("tts_voice");
	}

	/**
	 * 0 means the duration comes from the sleep_timer setting. The value is stored in seconds, so
	 * 15 minutes becomes 900. Volume is reset to full in case an earlier timer faded it.
	 */
	public void startSleepTimer(int durationMinutes) {
		if (durationMinutes == 0) {
			durationMinutes = PodcastSettings.sharedInstance(_context).getInt("sleep_timer");
		}

		_stopTime = durationMinutes * 60;
		setVolume(1.0f);
	}

	/**
	 * Runs once per progress tick. In the last minute the volume fades linearly; for example, 30 s
	 * left gives 0.5. At 0 playback stops and the timer is cleared.
	 */
	private void updateSleepTimer(int elapsedSeconds) {
		if (_stopTime > 0) {
			_stopTime -= elapsedSeconds;

			// Lower volume for last minute
			if (_stopTime < 60) {
				float volume = (float) _stopTime / 60.0f;
				setVolume(volume);
			}

			if (_stopTime <= 0) {
				stop();
				stopSleepTimer();
			}
		}
	}

	public int sleepTimeLeft() {
		return _stopTime;
	}

	public void stopSleepTimer() {
		_stopTime = 0;
		setVolume(1.0f);
	}

	private void setActive(boolean active) {
		// Turns the audio session and the playback service on or off together.
		SimpleAudioSession.sharedInstance(_context).setActive(active);
		SimpleServiceUtils.startService(_context, active);
	}

	/**
	 * Releases only the player for the current mode and does not save progress; callers such as
	 * handlePlayerException save afterwards.
	 */
	public void stop() {
		setActive(false);
		stopProgressTimer();
		if (isGoogleCasting()) {
			releaseRemotePlayer();
		} else {
			releaseLocalPlayer();
		}
	}

	/**
	 * Null and duplicate listeners are ignored; the receiver is registered only once.
	 */
	public void addPlayerCallbackListener(PlayerBroadcastListener listener) {
		if (listener == null)
			return;
		if (!_broadcastListeners.contains(listener))
			_broadcastListeners.add(listener);
		registerGlobalReceiver();
	}

	/**
	 * The shared receiver stays registered until the last listener is removed.
	 */
	public void removePlayerCallbackListener(PlayerBroadcastListener listener) {
		if (listener == null)
			return;
		_broadcastListeners.remove(listener);
		unregisterGlobalReceiver();
	}

	private void registerGlobalReceiver() {
		// Registers only when none is registered yet and at least one listener exists.
		if (_globalBroadcastReceiver == null && _broadcastListeners.size() > 0) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(NOTIFY_PLAYBACK_CHANGED);
			filter.addAction(NOTIFY_PLAYBACK_PROGRESS);
			filter.addAction(NOTIFY_EPISODE_CHANGED);
			filter.addAction(NOTIFY_REFRESH);
			filter.addAction(NOTIFY_ARTWORK_LOADED);

			_globalBroadcastReceiver = new PlayerBroadcastReceiver();
			LocalBroadcastManager.getInstance(_context).registerReceiver(_globalBroadcastReceiver, filter);
		}
	}

	private void unregisterGlobalReceiver() {
		if (_globalBroadcastReceiver != null && _broadcastListeners.size() <= 0) {
			LocalBroadcastManager.getInstance(_context).unregisterReceiver(_globalBroadcastReceiver);
			_globalBroadcastReceiver = null;
		}
	}

	/**
	 * Builds a log line with the name and raw number for both the player state and the idle
	 * reason; values it does not know show as UNKNOWN.
	 */
	private String describeRemoteMediaStatus(MediaStatus status) {
		if (status == null)
			return "UNKNOWN";

        String displayState = "UNKNOWN";
        String displayReason = "UNKNOWN";

		int playerState = status.getPlayerState();
		if (playerState != MediaStatus.PLAYER_STATE_UNKNOWN) {
			if (playerState == MediaStatus.PLAYER_STATE_IDLE) {
				displayState = "IDLE";
			} else if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
                displayState = "PLAYING";
            } else if (playerState == MediaStatus.PLAYER_STATE_PAUSED) {
                displayState = "PAUSED";
            } else if (playerState == MediaStatus.PLAYER_STATE_BUFFERING) {
				displayState = "BUFFERING";
			}
		}

		int idleReason = status.getIdleReason();
		if (idleReason == MediaStatus.IDLE_REASON_NONE) {
			displayReason = "NONE";
		} else if (idleReason == MediaStatus.IDLE_REASON_FINISHED) {
			displayReason = "FINISHED";
		} else if (idleReason == MediaStatus.IDLE_REASON_CANCELED) {
			displayReason = "CANCELED";
		} else if (idleReason == MediaStatus.IDLE_REASON_INTERRUPTED) {
			displayReason = "INTERRUPTED";
		} else if (idleReason == MediaStatus.IDLE_REASON_ERROR) {
			displayReason = "ERROR";
		}

		return String.format(Locale.US, "state: %s (%d) - idle reason: %s (%d)", displayState, playerState, displayReason, idleReason);
	}

}
