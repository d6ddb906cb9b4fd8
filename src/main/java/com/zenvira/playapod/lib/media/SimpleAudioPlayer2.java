/*
 * Wraps one ExoPlayer behind the SimpleMediaPlayer interface and forwards the player's events to a
 * single PlayerListener. Usual order: newPlayer builds and configures the player, prepare(uri,
 * freq) attaches an HTTP-capable source, then play starts it. A seekTo before playback is kept in
 * mPendingSeek and applied by play. After release, isInitialized is false and the public calls
 * return early or return cached or neutral values. Volume and speed are clamped and cached so the
 * getters still answer when the player is unavailable.
 */
package com.zenvira.playapod.lib.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.zenvira.playapod.lib.Log;

public class SimpleAudioPlayer2 implements SimpleMediaPlayer, Player.Listener {
  public static final String TAG = "SimpleAudioPlayer";
  protected ExoPlayer mPlayer;
  private String mUserAgent = "";
  private boolean mStateEnded = false;
  private MediaSource mAudioSource;
  private Uri mSourceUri;
  private boolean mPaused = false, mReleased = false;
  private SimpleMediaPlayer.PlayerListener mListener;
  private final Context mContext;
  private long mPendingSeek = -1;
  private float mVolume = 1.0f;
  private float mSpeed = 1.0f;
  protected SimpleAudioPlayer2(Context context, String userAgent) {
    mContext = context.getApplicationContext();
    mUserAgent = userAgent;
    // The player registers this object as its listener, so state and error callbacks arrive in the
    // onXxx methods below.
    mPlayer = buildExoPlayer();
    setVolume(mVolume);
    setSpeed(mSpeed);
    mReleased = false;
  }
  private ExoPlayer buildExoPlayer() {
    DefaultTrackSelector trackSelector = new DefaultTrackSelector(mContext);
    DefaultLoadControl loadControl = new DefaultLoadControl();
    DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(mContext);
    ExoPlayer result = new ExoPlayer.Builder(mContext)
        .setTrackSelector(trackSelector)
        .setLoadControl(loadControl)
        .setRenderersFactory(renderersFactory)
        .build();
    result.addListener(this);
    return result;
  }
  public static SimpleAudioPlayer2 newPlayer(Context appContext, String userAgent) {
    return new SimpleAudioPlayer2(appContext, userAgent);
  }
  /**
   * freq sets looping: a value above 0 plays the source that many times (3 means three plays), a
   * negative value loops without end, and 0 plays once. Returns null for an empty URI or on any
   * exception. HTTP connect and read time out after 8 seconds each.
   */
  private MediaSource prepareMediaSource(String uri, int freq) {
    try {
      if (uri == null || uri.length() == 0) {
        Log.e(TAG, "Failed to prepare invalid path.");
        return null;
      }
      String userAgent = Util.getUserAgent(mContext, mUserAgent);
      DefaultHttpDataSource.Factory config = new DefaultHttpDataSource.Factory()
          .setUserAgent(userAgent)
          .setConnectTimeoutMs(8000)
          .setReadTimeoutMs(8000);
      mSourceUri = Uri.parse(uri);
      DefaultDataSource.Factory dataSource = new DefaultDataSource.Factory(mContext, config);
      MediaItem mediaItem = new MediaItem.Builder()
          .setUri(mSourceUri)
          .build();
      ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSource)
          .createMediaSource(mediaItem);
      if (freq > 0) {
        return new LoopingMediaSource(mediaSource, freq);
      } else if (freq < 0) { // Loop indefinitely
        return new LoopingMediaSource(mediaSource);
      }
      return mediaSource;
    } catch (Exception ex) { Log.e(TAG, "Failed to prepare audio source: "+ex.getMessage()); }
    return null;
  }
  private String stringForPlayerState(int state) {
    switch (state) {
      case Player.STATE_IDLE:
        return "IDLE";
      case Player.STATE_BUFFERING:
        return "BUFFERING";
      case Player.STATE_READY:
        return "READY";
      case Player.STATE_ENDED:
        return "ENDED";
      default:
        return "UNKNOWN";
    }
  }
  private boolean tryPrepare() {
    if (mAudioSource != null && mPlayer != null) {
      mPlayer.setMediaSource(mAudioSource);
      mPlayer.prepare();
      return true;
    }
    return false;
  }
  @Override
  public synchronized long getCurrentPosition() {
    if (!isInitialized()) { return 0; }
    if (mPendingSeek >= 0) {
      // Reports the target of a stored seek, so a seekTo(30000) before play reads back as 30000.
      return mPendingSeek;
    }
    // No seek is pending, so the player's own position is reported.
    return mPlayer.getCurrentPosition();
  }
  @Override
  public synchronized long getDuration() {
    if (!isInitialized()) { return 0; }
    return mPlayer.getDuration();
  }
  @Override
  public int getPlayerState() {
    // Returns -1 when the player is missing or released, otherwise one of the Player.STATE_
    // constants.
    return (isInitialized()) ? mPlayer.getPlaybackState() : -1;
  }
  @Override
  public synchronized Uri getSourceUri() { return mSourceUri; }
  @Override
  public synchronized float getSpeed() {
    if (!isInitialized()) { return mSpeed; }
    return mPlayer.getPlaybackParameters().speed;
  }
  @Override
  public synchronized float getVolume() {
    if (!isInitialized()) { return mVolume; }
    return mPlayer.getVolume();
  }
  @Override
  public synchronized boolean isBuffering() {
    if (!isInitialized()) { return false; }
    return mPlayer.getPlaybackState() == Player.STATE_BUFFERING;
  }
  @Override
  public synchronized boolean isInitialized() {
    return (mPlayer != null && !mReleased);
  }
  @Override
  public synchronized boolean isPaused() {
    // mPaused is set only by pause() and cleared by play() and stop().
    return (!isPlaying() && mPaused);
  }
  @Override
  public synchronized boolean isPlaying() {
    if (!isInitialized()) { return false; }
    return mPlayer.isPlaying();
  }
  @Override
  public synchronized boolean isPrepared() { return (isInitialized() && mAudioSource != null); }
  @Override
  public void onIsLoadingChanged(boolean isLoading) {

  }
  @Override
  public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
    Log.d(TAG, "Player state changed: "+stringForPlayerState(reason)+" ("+reason+") Play when ready: "+playWhenReady);
    if (mListener != null) {
      if (playWhenReady) {
        mListener.onPlayStarted(this);
      } else {
        mListener.onPlayStopped(this);
      }
    }
  }
  @Override
  public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
  }
  @Override
  public void onPlaybackStateChanged(int state) {
    Log.d(TAG, "Player state changed: "+stringForPlayerState(state)+" ("+state+") ");
    if (state != Player.STATE_ENDED) { mStateEnded = false; }
    if (state == Player.STATE_IDLE) {
      mStateEnded = false;
      return;
    } else if (state == Player.STATE_BUFFERING) {
      if (mListener != null) { mListener.onPlayBuffering(this); }
    } else if (state == Player.STATE_READY) {
      if (mListener != null) {
        if (mPlayer.getPlayWhenReady()) {
          mListener.onPlayStarted(this);
        } else {
          mListener.onPlayStopped(this);
        }
      }
    } else if (state == Player.STATE_ENDED) {
      // mStateEnded makes sure ENDED is handled once until some other state resets it. stop()
      // leaves the player IDLE, and play() re-prepares from that state.
      if (!mStateEnded) {
        mStateEnded = true;
        stop();
        if (mListener != null) { mListener.onPlayEnded(this); }
      }
    }
  }
  @Override
  public void onPlayerError(PlaybackException error) {
    Log.e(TAG, "Play error: " + error.getMessage());
    if (mListener != null) {
      mListener.onPlayException(this, error);
    }
  }
  @Override
  public void onRepeatModeChanged(int repeatMode) {
  }
  @Override
  public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
  }
  @Override
  public synchronized void pause() {
    if (!isInitialized()) { return; }
    // Only marks paused when playback had been requested, so pausing an idle or stopped player
    // leaves isPaused false.
    if (mPlayer.getPlayWhenReady()) { mPaused = true; mPlayer.pause(); }
  }
  @Override
  public synchronized boolean play() {
    if (!isInitialized()) {
      Log.e(TAG, "Failed to start playback. ExoPlayer is not initialized or has been released.");
      return false;
    }
    if (!isPrepared()) {
      Log.e(TAG, "Failed to start playback. ExoPlayer has not prepared a data source.");
      return false;
    }
    // After stop() or a playback error the player sits IDLE, so the stored source is attached
    // again before starting.
    if (mPlayer.getPlaybackState() == Player.STATE_IDLE) {
      Log.i(TAG, "Playback state is idle, attempting to re-prepare media source.");
      tryPrepare();
    }
    mPaused = false;
    mPlayer.play();
    if (mPendingSeek >= 0) {
      mPlayer.seekTo(mPendingSeek);
      mPendingSeek = -1;
    }
    // ExoPlayer reports isPlaying only once READY, so this is often false right after starting
    // while the source buffers; the listener reports the actual start.
    return isPlaying();
  }
  @Override
  public synchronized boolean prepare(String uri, int freq) {
    if (!isInitialized()) {
      Log.e(TAG, "Failed to prepare AudioPlayer. ExoPlayer is not initialized or has been released.");
      return false;
    }
    // A failed build stores null, which makes isPrepared false until a later prepare succeeds.
    mAudioSource = prepareMediaSource(uri, freq);
    if (tryPrepare()) {
      Log.d(TAG, "AudioPlayer prepared a data source for Uri: " + uri);
    } else {
      Log.e(TAG, "AudioPlayer failed to create a data source for Uri: " + uri);
      return false;
    }
    return true;
  }
  @Override
  public void release() {
    stop();
    releaseDataSource();
    releasePlayer();
  }
  public synchronized void releaseDataSource() {
    if (mAudioSource != null) {
      stop();
      mAudioSource.releaseSource(null);
      mSourceUri = null;
      mAudioSource = null;
    }
  }
  public synchronized void releasePlayer() {
    if (isInitialized()) {
      stop();
      mPlayer.release();
      // mPlayer keeps its reference; the flag alone marks the player as unusable.
      mReleased = true;
    }
  }
  @Override
  public synchronized void seekTo(long positionMillis) {
    if (!isInitialized()) { return; }
    // A seek takes effect immediately only once playback has been started. Otherwise it is stored
    // and applied by the next play().
    if (mPlayer.getPlayWhenReady()) {
      mPlayer.seekTo(positionMillis);
    } else {
      mPendingSeek = positionMillis;
    }
  }
  @TargetApi(21)
  public void setAudioAttributes(AudioAttributes audioAttributes) {
    // Passing false for handleAudioFocus leaves audio focus to the caller.
    if (mPlayer != null) { mPlayer.setAudioAttributes(audioAttributes, false); }
  }
  @Override
  public synchronized void setListener(SimpleMediaPlayer.PlayerListener listener) {
    mListener = listener;
  }
  @Override
  public synchronized void setSpeed(float playbackSpeed) {
    // Clamped to 0.5 to 2.0, so 3.0 becomes 2.0. The value is cached even when the player is
    // unavailable.
    if (playbackSpeed < 0.5f) { playbackSpeed = 0.5f; }
    else if (playbackSpeed > 2.0f) { playbackSpeed = 2.0f; }
    mSpeed = playbackSpeed;
    if (!isInitialized()) { return; }
    // A pitch of 1.0 keeps the original pitch at any speed.
    PlaybackParameters param = new PlaybackParameters(playbackSpeed, 1.0f);
    mPlayer.setPlaybackParameters(param);
  }
  @Override
  public synchronized void setVolume(float volume) {
    // Clamped to 0.0 to 1.0, so 1.5 becomes 1.0, and cached for getVolume.
    if      (volume > 1.0f) { volume = 1.0f; }
    else if (volume < 0.0f) { volume = 0.0f; }
    mVolume = volume;
    if (isInitialized()) {
      mPlayer.setVolume(volume);
    }
  }
  @Override
  public synchronized void stop() {
    if (!isInitialized()) { return; }
    // Only acts while started (playing or buffering) or paused. A player that was prepared but
    // never started is left untouched.
    if (mPlayer.getPlayWhenReady() || isPaused()) {
      mPaused = false;
      // Leaves the player IDLE with its source kept, which play() handles by preparing again.
      mPlayer.stop();
      mPlayer.setPlayWhenReady(false);
    }
  }
}
