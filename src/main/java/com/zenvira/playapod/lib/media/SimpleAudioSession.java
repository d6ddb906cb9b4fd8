/*
 * Wraps Android audio focus, a MediaSessionCompat and a noisy-audio broadcast receiver behind one
 * process-wide instance, and turns their events into Intents delivered to registered listeners.
 * startSession requests focus and, only if it is granted, announces SESSION_STARTED and then
 * creates the media session and the receiver. stopSession abandons focus and, only if that
 * succeeds, announces SESSION_STOPPED and tears both down. Remote transport commands from the
 * media session become package-prefixed ACTION_* intents, but only after
 * setIgnoreRemoteEvents(false), because remote events are ignored by default. Focus changes and
 * headphone or dock events become unprefixed SESSION_* intents, and the interruption and ducking
 * flags they set are cleared on the next focus gain.
 */
package com.zenvira.playapod.lib.media;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.R;

import java.util.ArrayList;

import androidx.media.session.MediaButtonReceiver;

/**
 * Registers itself as the focus listener in both the API 26+ and the legacy request paths, so
 * onAudioFocusChange receives changes for whichever request was made.
 */
public class SimpleAudioSession implements AudioManager.OnAudioFocusChangeListener {
    public static final String TAG = "SimpleAudioSession";

    /**
     * Lazily created singleton, guarded by the class lock in sharedInstance.
     */
    private static SimpleAudioSession _sessionManager;

    /**
     * Receives every dispatched Intent, and the action tells which event occurred: remote commands
     * carry the app package name as a prefix, while SESSION_* actions do not.
     */
    public interface AudioSessionEventListener {
        public void onReceiveAudioSessionEvent(Intent intent);
    }

    private Context _context;
    /**
     * Listeners in registration order, with no nulls or duplicates; dispatch iterates over a copy
     * of this list.
     */
    private ArrayList<AudioSessionEventListener> _audioSessionListeners;

    /**
     * Null until startSession succeeds and again after stopSession, which is why the setters check
     * it first.
     */
    private MediaSessionCompat _mediaSession;
    private NoisyReceiver _noisyReceiver;
    /**
     * Only written and read through the public accessors; nothing in this class sets it.
     */
    private boolean _playbackInterrupted = false;
    /**
     * True by default, so every transport callback dispatches nothing and onMediaButtonEvent
     * reports keys as unhandled until a client calls setIgnoreRemoteEvents(false).
     */
    private boolean _ignoreRemoteEvents = true;
    /**
     * Set on a transient or permanent focus loss and cleared on focus gain; together with
     * _volumeLowered it decides whether a gain emits SESSION_RESUMED.
     */
    private boolean _sessionInterrupted = false;
    /**
     * Set on a can-duck focus loss and cleared on the next gain.
     */
    private boolean _volumeLowered = false;
    private AudioManager _audioManager;

    /**
     * Holds the AudioFocusRequest built on API 26+, so releaseAudioFocus can abandon that same
     * request object; it is declared as Object and cast only inside the API 26+ branch.
     */
    @SuppressLint("NewApi")
    private Object _focusRequestCompat; // Audio Focus Request

    private SimpleAudioSession(Context context) {
        if (context == null) {
            // A null context on the first sharedInstance call throws here, and no instance is
            // stored.
            throw new IllegalArgumentException("Context must not be null.");
        }
        // Keeping the application context means the process-wide singleton holds no reference to
        // the caller's Activity or Service, and the receiver is registered and unregistered on one
        // stable context.
        _context = context.getApplicationContext();
        // May be null; both focus methods check it and report false in that case.
        _audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        _audioSessionListeners = new ArrayList<AudioSessionEventListener>();
    }

    /**
     * Registers the media session components for the application.
     */
    private void registerMediaSession() {

        Log.d(TAG, "Registering Media Session");

        // The session and its callback are built once and reused across start calls until
        // unregisterMediaSession releases the session and nulls it.
        if (_mediaSession == null){
            _mediaSession = new MediaSessionCompat(_context, TAG);
            _mediaSession.setCallback(new MediaSessionCompat.Callback() {

                // Prefix for the actions of intents sent to listeners.
                final String PKG_TAG = _context.getPackageName() + ".";

                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

                    Log.d(TAG, "Received Session Media Button Event (ignoring: " + isIgnoringRemoteEvents() + ")");

                    // The superclass turns a media-button key into calls such as onPlay or
                    // onPause; returning false while ignoring leaves the key unhandled, so a
                    // button press never reaches those callbacks.
                    if (!isIgnoringRemoteEvents()) {
                        return super.onMediaButtonEvent(mediaButtonEvent);
                    }

                    return false;
                }

                @Override
                public void onPause() {
                    super.onPause();
                    Log.d(TAG, "Session Pause (ignoring: " + isIgnoringRemoteEvents() + ")");
                    if (!isIgnoringRemoteEvents()) {
                        // Pause, stop and previous send EXTRA_AUTO_PLAY false, while play,
                        // play-from-id, play-from-search and next send true.
                        Intent intent = new Intent(PKG_TAG + SimpleMediaConstants.ACTION_PAUSE);
                        intent.putExtra(SimpleMediaConstants.EXTRA_AUTO_PLAY, false);
                        dispatchToListeners(intent);
                    }
                }

                @Override
                public void onPlay() {
                    super.onPlay();
                    Log.d(TAG, "Session Play (ignoring: " + isIgnoringRemoteEvents() + ")");
                    if (!isIgnoringRemoteEvents()) {
                        Intent intent = new Intent(PKG_TAG + SimpleMediaConstants.ACTION_PLAY);
                        intent.putExtra(SimpleMediaConstants.EXTRA_AUTO_PLAY, true);
                        dispatchToListeners(intent);
                    }
                }

                @Override
                public void onPlayFromMediaId(String mediaId, Bundle extras) {
                    super.onPlayFromMediaId(mediaId, extras);

                    Log.d(TAG, "Session Play From Media Id: " + mediaId + " (ignoring: " + isIgnoringRemoteEvents() + ")");

                    if (!isIgnoringRemoteEvents()) {
                        Intent intent = new Intent(PKG_TAG + SimpleMediaConstants.ACTION_PLAY);
                        intent.putExtra(SimpleMediaConstants.EXTRA_AUTO_PLAY, true);
                        intent.putExtra(SimpleMediaConstants.EXTRA_MEDIA_ID, mediaId);
                        // Caller-supplied extras are merged after the fixed keys, so an extras
                        // bundle that contains auto_play or media_id overrides the values set
                        // above.
                        intent.putExtras(extras);
                        dispatchToListeners(intent);
                    }
                }

                @Override
                public void onPlayFromSearch (String query, Bundle extras) {
                    super.onPlayFromSearch(query, extras);

                    Log.d(TAG, "Session Play From Search: " + query + " (ignoring: " + isIgnoringRemoteEvents() + ")");

                    if (!isIgnoringRemoteEvents()) {

                        Intent intent = new Intent(PKG_TAG + SimpleMediaConstants.ACTION_PLAY);
                        intent.putExtra(SimpleMediaConstants.EXTRA_AUTO_PLAY, true);
                        // Follows the same merge order as the media-id case, with the raw query
                        // stored under EXTRA_QUERY.
                        intent.putExtra(SimpleMediaConstants.EXTRA_QUERY, query);
                        intent.putExtras(extras);
                        dispatchToListeners(intent);

                    }
                }

                @Override
                public void onSeekTo(long pos) {
                    super.onSeekTo(pos);

                    Log.d(TAG, "Session seek to pos: " + pos + " (ignoring: " + isIgnoringRemoteEvents() + ")");

                    if (!isIgnoringRemoteEvents()) {

                        Intent intent = new Intent(PKG_TAG + SimpleMediaConstants.ACTION_SEEK_TO);
                        // The position is forwarded unchanged as a long, in whatever units the
                        // controller sent.
                        intent.putExtra(SimpleMediaConstants.EXTRA_SEEK_POS, pos);
                        dispatchToListeners(intent);

                    }

                }

                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                    Log.d(TAG, "Session Skip to Next (ignoring: " + isIgnoringRemoteEvents() + ")");
                    if (!isIgnoringRemoteEvents()) {
                        Intent intent = new Intent(PKG_TAG + SimpleMediaConstants.ACTION_NEXT);
                        intent.putExtra(SimpleMediaConstants.EXTRA_AUTO_PLAY, true);
                        dispatchToListeners(intent);
                    }
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                    Log.d(TAG, "Session Skip to Previous (ignoring: " + isIgnoringRemoteEvents() + ")");
                    if (!isIgnoringRemoteEvents()) {
                        Intent intent = new Intent(PKG_TAG + SimpleMediaConstants.ACTION_PREVIOUS);
                        intent.putExtra(SimpleMediaConstants.EXTRA_AUTO_PLAY, false);
                        dispatchToListeners(intent);
                    }
                }

                @Override
                public void onStop() {
                    super.onStop();
                    Log.d(TAG, "Session Stop (ignoring: " + isIgnoringRemoteEvents() + ")");
                    if (!isIgnoringRemoteEvents()) {
                        Intent intent = new Intent(PKG_TAG + SimpleMediaConstants.ACTION_STOP);
                        intent.putExtra(SimpleMediaConstants.EXTRA_AUTO_PLAY, false);
                        dispatchToListeners(intent);
                    }
                }



            });
        }

        // Flags and local music-stream playback are applied on every registration, including when
        // an existing session is reused.
        _mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        _mediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);

        // Note: Setting the session to active will start sending media session events to your app.
        setActive(true);

    }

    private void registerNoisyReceiver() {
        // A second start keeps the existing receiver, so it is registered at most once until
        // unregisterNoisyReceiver clears it.
        if (_noisyReceiver == null){

            IntentFilter filter = new IntentFilter();
            // Covers audio becoming noisy (for example, headphones being unplugged) and dock
            // changes; NoisyReceiver maps both to SESSION_BECOMING_NOISY.
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            filter.addAction(Intent.ACTION_DOCK_EVENT);

            _noisyReceiver = new NoisyReceiver();
            _context.registerReceiver(_noisyReceiver, filter);

        }
    }

    /**
     * Classifies an action by suffix, so both bare names and the package-prefixed ones from the
     * session callback match: p.ACTION_SEEK_TO gives true, while ACTION_REFRESH, any SESSION_*
     * action, a null intent or a null action gives false.
     */
    public static boolean isPlaybackIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        String action = intent.getAction();
        boolean result = false;
        if (action != null) {
            result =    action.endsWith(SimpleMediaConstants.ACTION_PLAY) ||
                        action.endsWith(SimpleMediaConstants.ACTION_PAUSE) ||
                        action.endsWith(SimpleMediaConstants.ACTION_PLAY_PAUSE) ||
                        action.endsWith(SimpleMediaConstants.ACTION_STOP) ||
                        action.endsWith(SimpleMediaConstants.ACTION_NEXT) ||
                        action.endsWith(SimpleMediaConstants.ACTION_PREVIOUS) ||
                        action.endsWith(SimpleMediaConstants.ACTION_NEXT_FORCE) ||
                        action.endsWith(SimpleMediaConstants.ACTION_PREVIOUS_FORCE) ||
                        action.endsWith(SimpleMediaConstants.ACTION_FAST_FORWARD) ||
                        action.endsWith(SimpleMediaConstants.ACTION_REWIND) ||
                        action.endsWith(SimpleMediaConstants.ACTION_SEEK_TO);
        }

        return result;
    }

    @SuppressLint("NewApi")
    private boolean acquireAudioFocus() {

        boolean granted = false;

        // API 26+ builds an AudioFocusRequest, and older releases use the stream-based call in the
        // else branch; both request full AUDIOFOCUS_GAIN with this object as the listener.
        if (Build.VERSION.SDK_INT >= VERSION_CODES.O) {

            try {

                if (_audioManager != null) {

                    AudioAttributes attr = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();

                    // Refusing delayed gain makes the call answer granted or failed at once, and
                    // pausing when ducked makes the system send CAN_DUCK to onAudioFocusChange
                    // instead of lowering the volume itself.
                    AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(attr)
                            .setAcceptsDelayedFocusGain(false)
                            .setOnAudioFocusChangeListener(this)
                            .setWillPauseWhenDucked(true)
                            .build();

                    // Stored before the result is known, so even a denied request is the one
                    // releaseAudioFocus will later abandon.
                    _focusRequestCompat = focusRequest;

                    // Any result other than granted counts as false.
                    granted = _audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

                    Log.d(TAG, "Audio focus granted (api " + VERSION_CODES.O + "): " + granted);
                }

            } catch (Exception ex) {
                // Any exception is logged and treated as a denial, so startSession then registers
                // nothing.
                granted = false;
                Log.e(TAG, "Failed to acquire audio focus: " + ex.getMessage());
            }

        } else {

            // Legacy Audio Focus Request for API < 26
            try {

                if (_audioManager != null) {

                    granted = _audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                    Log.d(TAG, "Audio focus granted (compat): " + granted);

                }

            } catch (Exception ex) {
                granted = false;
                Log.e(TAG, "Failed to acquire audio focus: " + ex.getMessage());
            }

        }

        // Also false when _audioManager is null.
        return granted;

    }

    private void dispatchToListeners(Intent intent) {
        // Iterates over a snapshot, so a listener that adds or removes listeners while handling an
        // event does not disturb this loop; such changes take effect from the next dispatch.
        ArrayList<AudioSessionEventListener> listeners = new ArrayList<AudioSessionEventListener>(_audioSessionListeners);
        for(int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onReceiveAudioSessionEvent(intent);
        }
    }

    @SuppressLint("NewApi")
    private boolean releaseAudioFocus() {
        boolean released = false;

        if (Build.VERSION.SDK_INT >= VERSION_CODES.O) {

            try {

                // On API 26+ there is nothing to abandon until acquireAudioFocus has stored a
                // request, so released stays false and stopSession does no teardown.
                if (_focusRequestCompat != null && _focusRequestCompat instanceof AudioFocusRequest) {

                    AudioFocusRequest focusRequest = (AudioFocusRequest) _focusRequestCompat;

                    if (_audioManager != null) {

                        // Only AUDIOFOCUS_REQUEST_GRANTED counts as released; any other result
                        // leaves the flag false.
                        released = _audioManager.abandonAudioFocusRequest(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                        Log.d(TAG, "Audio Focus released (api " + VERSION_CODES.O + "): " + released);

                    }
                }

            } catch(Exception ex) {
                released = false;
                Log.e(TAG, "Failed to release audio focus: " + ex.getMessage());
            }

        } else {

            // Legacy Audio Focus Request for API < 26
            try {

                if (_audioManager != null) {

                    // The legacy call abandons focus by listener identity, which works because the
                    // request registered this same object.
                    released = _audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                    Log.d(TAG, "Audio Focus released (compat): " + released);

                }

            } catch(Exception ex) {
                released = false;
                Log.e(TAG, "Failed to release audio focus: " + ex.getMessage());
            }

        }

        return released;
    }

    /**
     * Shared pool instance of the audio session manager.
     *
     * @param context Context used to instantiate the object.
     *
     * @return Pooled instance of the audio session manager.
     */
    public static SimpleAudioSession sharedInstance(Context context) {
        // The class lock makes concurrent first calls create a single instance; the context of the
        // first call is kept, and later contexts are ignored.
        synchronized(SimpleAudioSession.class) {
            if (_sessionManager == null) {
                _sessionManager = new SimpleAudioSession(context);
            }
        }
        return _sessionManager;
    }


    private void unregisterMediaSession() {

        if (_mediaSession != null) {
            Log.d(TAG, "Shutting down Media Session");
            // Deactivated before release, then nulled, so getSessionToken returns null in the
            // meantime and the next registerMediaSession builds a fresh session.
            _mediaSession.setActive(false);
            _mediaSession.release();
            _mediaSession = null;
        }

    }

    private void unregisterNoisyReceiver() {
        if (_noisyReceiver != null) {
            _context.unregisterReceiver(_noisyReceiver);
            // Nulled after unregistering, so a later start can register again and a repeated stop
            // does nothing here.
            _noisyReceiver = null;
        }
    }

    /**
     * Registers an event listener.
     *
     * @param listener AudioSessionEventListener instance.
     */
    public void addSessionEventListener(AudioSessionEventListener listener) {

        // Null listeners and listeners already in the list are skipped; contains compares with
        // equals.
        if (listener != null && !_audioSessionListeners.contains(listener)) {
            _audioSessionListeners.add(listener);
        }
    }

    public MediaSessionCompat.Token getSessionToken() {
        // Null before startSession succeeds and after stopSession.
        return _mediaSession != null ? _mediaSession.getSessionToken() : null;
    }

    public KeyEvent handleMediaIntent(Intent intent) {
        // Forwards the key from a media-button intent to the session callback, so
        // onMediaButtonEvent and the remote-event gate apply; returns null when there is no
        // session or the intent carries no media key.
        return MediaButtonReceiver.handleIntent(_mediaSession, intent);
    }

    /**
     * Flag to specify if the session should ignore remote events emitted by playing clients.
     *
     * @return True if ignoring remote media events, false if otherwise.
     */
    public boolean isIgnoringRemoteEvents() {
        return _ignoreRemoteEvents;
    }

    /**
     * Flag specifying if playback was marked as interrupted.
     *
     * @return True if playback was marked as interrupted, false if otherwise.
     */
    public boolean isPlaybackInterrupted() {
        return _playbackInterrupted;
    }

    /**
     * Flag specifying if the session currently has an interruption from another application.
     *
     * @return True if another app has audio focus, False if otherwise.
     */
    public boolean isSessionInterrupted() {
        return _sessionInterrupted;
    }

    /**
     * Handles processing audio focus events for the application.
     *
     * @param focusChange Audio focus state from the system.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

        // This first switch only builds a log label; values not listed are logged as Unknown.
        String changeDesc = "Unknown";
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                changeDesc = "AUDIOFOCUS_LOSS";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                changeDesc = "AUDIOFOCUS_LOSS_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                changeDesc = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                changeDesc = "AUDIOFOCUS_GAIN";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                changeDesc = "AUDIOFOCUS_GAIN_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                changeDesc = "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
                break;
        }

        Log.d(TAG, "AudioFocus changed to " + changeDesc + "(" + focusChange + ")");

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN: {

                // We have focus again!  Let's emit a resume event.
                if (_sessionInterrupted || _volumeLowered) {
                    Log.d(TAG, "Resuming playback from AudioFocus gain (playback was interrupted or volume lowered).");
                    Intent intent = new Intent(SimpleMediaConstants.SESSION_RESUMED);
                    dispatchToListeners(intent);
                }

                // Both flags are cleared on every gain, so a duck followed by a transient loss and
                // then a gain produces one SESSION_RESUMED, and a gain with no earlier loss
                // produces none.
                _sessionInterrupted = false;
                _volumeLowered = false;

                break;
            }

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:{

                // Temporary session interruptions (i.e. phone call).
                _sessionInterrupted = true;

                // A transient loss carries EXTRA_INTERRUPTION_FLAG set to
                // INTERRUPTION_FLAG_TRANSIENT; the permanent loss below sends the same action
                // without it, which is how listeners tell the two apart.
                Intent intent = new Intent(SimpleMediaConstants.SESSION_INTERRUPTED);
                intent.putExtra(SimpleMediaConstants.EXTRA_INTERRUPTION_FLAG, SimpleMediaConstants.INTERRUPTION_FLAG_TRANSIENT);
                dispatchToListeners(intent);

                break;
            }

            case AudioManager.AUDIOFOCUS_LOSS: {

                // Permanent loss of audio focus.
                _sessionInterrupted = true;

                // This case sets the same flag as the transient case, so a later AUDIOFOCUS_GAIN
                // still emits SESSION_RESUMED.
                Intent intent = new Intent(SimpleMediaConstants.SESSION_INTERRUPTED);
                dispatchToListeners(intent);

                break;
            }

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {

                // Only lower volume levels during this time.
                _volumeLowered = true;

                // Only the flag and the event are handled here; lowering the volume is left to
                // listeners.
                Intent intent = new Intent(SimpleMediaConstants.SESSION_SHOULD_DUCK);
                dispatchToListeners(intent);

                break;
            }

            // These gain-transient values dispatch nothing and leave both flags unchanged.
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                break;
        }

    }

    /**
     * Removes an old event listener.
     *
     * @param listener Instance to remove.
     */
    public void removeSessionEventListener(AudioSessionEventListener listener) {
        // Null or unregistered listeners are ignored; removal uses equals, like the contains
        // check.
        if (listener != null && _audioSessionListeners.contains(listener)) {
            _audioSessionListeners.remove(listener);
        }
    }

    /**
     * The current active state of the session.
     *
     * @param active True if session is active, false if session is invalid.
     */
    public void setActive(boolean active) {
        // Activating re-requests focus and ignores the result, then reapplies the flags and local
        // stream before marking the session active; deactivating only marks it inactive and keeps
        // both audio focus and the receiver.
        if (active) {
            acquireAudioFocus();
            if (_mediaSession != null) {
                _mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
                _mediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
                _mediaSession.setActive(true);
            }
        } else {
            if (_mediaSession != null) {
                _mediaSession.setActive(false);
            }
        }
    }

    /**
     * Flag to specify if the session should ignore remote events emitted by playing clients.
     *
     * @param ignoreRemoteEvents True to ignore all remote playback events, false if otherwise
     */
    public void setIgnoreRemoteEvents(boolean ignoreRemoteEvents) {
        _ignoreRemoteEvents = ignoreRemoteEvents;
    }

    public void setPlaybackInterrupted(boolean interrupted) {
        // Only stores the flag for isPlaybackInterrupted; nothing else here reads it.
        _playbackInterrupted = interrupted;
    }

    /**
     * Sets up the playback state for the current MediaSession.
     *
     * @param errMessage Message describing the error condition.
     */
    public void setSessionErrorState(String errMessage) {
        if (_mediaSession != null) {
            // A null message falls back to the library's generic player-error string resource.
            String message = errMessage != null ? errMessage : _context.getString(R.string.media_unknown_player_error);
            PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
            // The error state reports position 0 at speed 0.
            builder.setState(PlaybackStateCompat.STATE_ERROR, 0, 0);
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, message);
            Log.d(TAG, "Setting MediaSession state to ERROR: " + message);
            _mediaSession.setPlaybackState(builder.build());
        }
    }

    /**
     * Sets the current metadata for the playing audio track.
     *
     * @param metadata Meta info about the current track.
     */
    public void setSessionMetaInfo(MediaMetadataCompat metadata) {
        if (_mediaSession != null && metadata != null) {
            _mediaSession.setMetadata(metadata);
        }
    }

    /**
     * Sets the current playback state for the session.
     *
     * @param state State of the current session.
     * @param speed Speed that the audio should be emitted.
     * @param pos Current playback position.
     * @param actions PlaybackStateCompat actions the session accepts (media buttons, controllers).
     */
    public void setSessionPlaybackState(int state, float speed, long pos, long actions) {
        if (_mediaSession != null) {
            PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
            builder.setActions(actions);
            // The builder takes position before speed, the reverse of this method's parameter
            // order.
            builder.setState(state, pos, speed);
            _mediaSession.setPlaybackState(builder.build());
        }
    }

    public boolean startSession() {

        // Nothing is registered unless focus is granted, so a denied start leaves getSessionToken
        // null and the receiver unregistered.
        boolean started = acquireAudioFocus();
        Log.d(TAG, "Audio focus granted: " + started);

        if (started) {

            // Listeners hear SESSION_STARTED before the media session exists, so on a first start
            // getSessionToken returns null during this dispatch.
            Intent intent = new Intent(SimpleMediaConstants.SESSION_STARTED);
            dispatchToListeners(intent);

            // registerMediaSession ends with setActive(true), which requests audio focus a second
            // time.
            registerMediaSession();
            registerNoisyReceiver();
        }

        return started;
    }

    public boolean stopSession() {
        // Teardown depends on the release result; if abandoning focus fails, the session and
        // receiver stay registered and false is returned.
        boolean stopped = releaseAudioFocus();

        Log.d(TAG, "Audio Focus released: " + stopped);

        if (stopped) {

            // SESSION_STOPPED is sent while the session still exists, before it is released.
            Intent intent = new Intent(SimpleMediaConstants.SESSION_STOPPED);
            dispatchToListeners(intent);

            unregisterMediaSession();
            unregisterNoisyReceiver();
        }

        return stopped;
    }

    /**
     * Unlike the MediaMetadataCompat overload, null fields go straight to the builder, and the
     * result replaces all previous metadata.
     */
    public void setSessionMetaInfo(CharSequence title, CharSequence album, CharSequence artist, Bitmap albumArt) {
        if (_mediaSession != null) {
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
            builder.putText(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
            builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, title);
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);
            MediaMetadataCompat trackMetaData = builder.build();
            _mediaSession.setMetadata(trackMetaData);
        }
    }

    /**
     * Registered by registerNoisyReceiver and unregistered by unregisterNoisyReceiver; it
     * dispatches synchronously to listeners on the thread that delivers the broadcast.
     */
    private class NoisyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                // Actions are compared case-insensitively.
                if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    dispatchToListeners(new Intent(SimpleMediaConstants.SESSION_BECOMING_NOISY));
                } else if (action.equalsIgnoreCase(Intent.ACTION_DOCK_EVENT)) {
                    // Undocking is treated like the audio becoming noisy.
                    if (intent.hasExtra(Intent.EXTRA_DOCK_STATE)) {
                        // A missing value reads as -1 and never matches; 0 is the undocked state,
                        // and every docked state is ignored.
                        if (intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1) == 0) {
                            dispatchToListeners(new Intent(SimpleMediaConstants.SESSION_BECOMING_NOISY));
                        }
                    }
                }
            }
        }
    }


}
