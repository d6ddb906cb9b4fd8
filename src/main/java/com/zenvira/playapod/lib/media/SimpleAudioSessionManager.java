/*
 * Wraps Android audio focus, a media session and a runtime broadcast receiver in one object, and
 * turns their callbacks into plain Intents for registered AudioSessionEventListener objects.
 * startAudioSession requests music focus, then sets up the receiver and the session.
 * stopAudioSession abandons focus and tears both down, so the two calls are meant to be used as a
 * pair. Focus changes, session transport callbacks and received broadcasts all go through
 * notifyListeners, and each produces an Intent whose action is one of the unprefixed SESSION_
 * constants. The _ignoreRemoteEvents flag mutes the session and receiver paths but not focus
 * events.
 */
package com.zenvira.playapod.lib.media;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.zenvira.playapod.lib.Log;

import java.util.ArrayList;

public class SimpleAudioSessionManager implements AudioManager.OnAudioFocusChangeListener {
    public static final String TAG = "SimpleAudioSessionManager";

    /**
     * Receives every event as an Intent whose action is one of the SESSION_ constants below. Seek
     * events carry a long extra under SESSION_EXTRA_SEEK_POSITION, and dock events carry an int
     * extra under SESSION_EXTRA_DOCK_STATE.
     */
    public static interface AudioSessionEventListener {
        public void onReceiveAudioSessionEvent(Intent intent);
    }

    public final static String SESSION_SHOULD_DUCK = "AUDIO_SESSION_SHOULD_DUCK";
    public final static String SESSION_INTERRUPTED = "AUDIO_SESSION_INTERRUPTED";
    public final static String SESSION_STARTED = "AUDIO_SESSION_STARTED";
    public final static String SESSION_STOPPED = "AUDIO_SESSION_STOPPED";
    public final static String SESSION_RESUMED = "AUDIO_SESSION_RESUMED";
    public final static String SESSION_BECOMING_NOISY = "AUDIO_SESSION_BECOMING_NOISY";
    public final static String SESSION_DOCK_EVENT = "AUDIO_SESSION_DOCK_EVENT";

    public final static String SESSION_EXTRA_DOCK_STATE = "AUDIO_SESSION_DOCK_STATE";
    public static final String SESSION_EXTRA_SEEK_POSITION = "EXTRA_SEEK_POSITION";

    /**
     * These names are used in two forms: prefixed with the package name and a dot as broadcast
     * actions the receiver matches, and bare as the action of Intents handed to listeners. For a
     * package named a.b, the broadcast action is a.b.ACTION_PLAY while listeners see ACTION_PLAY.
     */
    public final static String SESSION_ACTION_NEXT = "ACTION_NEXT";
    public final static String SESSION_ACTION_PREVIOUS = "ACTION_PREVIOUS";
    public final static String SESSION_ACTION_PLAY_PAUSE = "ACTION_PLAY_PAUSE";
    public final static String SESSION_ACTION_PLAY = "ACTION_PLAY";
    public final static String SESSION_ACTION_PAUSE = "ACTION_PAUSE";
    public final static String SESSION_ACTION_STOP = "ACTION_STOP";
    public final static String SESSION_ACTION_DELETE = "ACTION_DELETE";
    public final static String SESSION_ACTION_SEEK_TO = "ACTION_SEEK_TO";

    private Context _context;
    private AudioManager _audioManager;
    private ArrayList<AudioSessionEventListener> _audioSessionListeners;

    /**
     * Non-null only between registerServiceReceiver and unregisterServiceReceiver, and that null
     * check is what prevents a second registration.
     */
    private RemoteControlReceiver _remoteControlReceiver;

    /**
     * Null before startAudioSession and after stopAudioSession. Every method that touches it
     * checks for null first, so calls made outside a session are silently ignored.
     */
    private MediaSessionCompat _mediaSession;

    /**
     * Set on full or transient focus loss and cleared on regain. Together with _volumeLowered it
     * decides whether a focus gain produces SESSION_RESUMED.
     */
    private boolean __sessionInterrupted;
    private boolean _volumeLowered;
    /**
     * Read by both the receiver and the session callbacks. Focus changes are reported regardless
     * of this flag.
     */
    private boolean _ignoreRemoteEvents = false;

    public SimpleAudioSessionManager(Context context) {
        _context = context;
        _audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        _audioSessionListeners = new ArrayList<>();
    }

    /**
     * Listeners hear SESSION_STARTED only if focus was granted, yet the receiver and the media
     * session are set up either way. Remote controls can therefore still reach listeners when
     * focus was refused. The return value reflects only the focus result.
     */
    public boolean startAudioSession() {
        int requestResult = _audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        boolean granted = (requestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        Log.d(TAG, "Audio focus granted: " + granted);

        if (granted) {
            notifyListeners(new Intent(SESSION_STARTED));
        }

        registerServiceReceiver();
        registerMediaSession();

        return granted;
    }

    /**
     * Mirrors startAudioSession: teardown happens even if abandoning focus was not granted, and
     * SESSION_STOPPED is sent only when it was.
     */
    public boolean stopAudioSession() {

        boolean released = (_audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        Log.d(TAG, "Audio Focus released: " + released);

        if (released) {
            notifyListeners(new Intent(SESSION_STOPPED));
        }

        // Both teardown helpers check for null, so a second stop, or a stop without a start, only
        // repeats the focus abandon call.
        unregisterMediaSession();
        unregisterServiceReceiver();

        return released;
    }

    public void setIgnoreRemoteEvents(boolean ignore) {
        _ignoreRemoteEvents = ignore;
    }

    public boolean isSessionInterrupted() {
        return __sessionInterrupted;
    }

    /**
     * Uses the standard Android media metadata key strings for artist, title and album art.
     * Nothing is stored when no session exists, so values set before startAudioSession are lost.
     */
    public void setSessionMetaInfo(CharSequence songTitle, CharSequence songArtist, Bitmap albumArt) {
        if (_mediaSession != null) {
            MediaMetadataCompat.a_2 builder = new MediaMetadataCompat.a_2();
            builder.a("android.media.metadata.ARTIST", songArtist);
            builder.a("android.media.metadata.TITLE", songTitle);
            builder.a("android.media.metadata.ALBUM_ART", albumArt);

            MediaMetadataCompat tempCompat = builder.a();
            _mediaSession.a(tempCompat);
        }
    }

    /**
     * Has an effect only while a media session exists. Calls made before startAudioSession or
     * after stopAudioSession are dropped without error.
     */
    public void setSessionPlaybackState(int state, int position, long actualPosition, long actualDuration) {
        if (_mediaSession != null) {
            // This is the reported state of the player.
            PlaybackStateCompat.a_2 playbackStateBuilder = new PlaybackStateCompat.a_2();

            playbackStateBuilder.a(actualDuration);

            playbackStateBuilder.a(state, actualPosition, position);
            _mediaSession.a(playbackStateBuilder.a());
        }

    }

    /**
     * Returns null outside a started session, so callers must check the result before passing the
     * token on.
     */
    public MediaSessionCompat.Token getMediaSessionToken() {
        if (_mediaSession != null) {
            return _mediaSession.c();
        }

        return null;
    }

    /**
     * Null and already-present listeners are ignored, so a listener added twice still receives
     * each event once.
     */
    public void addSessionEventListener(AudioSessionEventListener listener) {
        if (listener != null && !_audioSessionListeners.contains(listener)) {
            _audioSessionListeners.add(listener);
        }
    }

    /**
     * Removing null or a listener that was never added does nothing.
     */
    public void removeSessionEventListener(AudioSessionEventListener listener) {
        if (listener != null && _audioSessionListeners.contains(listener)) {
            _audioSessionListeners.remove(listener);
        }
    }

    private void registerServiceReceiver() {

        if (_remoteControlReceiver == null) {

            // Custom actions are namespaced with the package name, so a broadcast carrying only
            // the bare name does not match. ACTION_PAUSE and ACTION_SEEK_TO are not added here, so
            // those reach listeners only through the media session or a remapped media button.
            final String packageName = _context.getPackageName() + ".";
            IntentFilter filter = new IntentFilter();
            filter.addAction(packageName + SESSION_ACTION_DELETE);
            filter.addAction(packageName + SESSION_ACTION_STOP);
            filter.addAction(packageName + SESSION_ACTION_PREVIOUS);
            filter.addAction(packageName + SESSION_ACTION_NEXT);
            filter.addAction(packageName + SESSION_ACTION_PLAY_PAUSE);
            filter.addAction(packageName + SESSION_ACTION_PLAY);

            // Media button and system events
            filter.addAction(Intent.ACTION_MEDIA_BUTTON);
            // The system's becoming-noisy and dock broadcasts go through the same receiver and
            // become SESSION_BECOMING_NOISY and SESSION_DOCK_EVENT.
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            filter.addAction(Intent.ACTION_DOCK_EVENT);

            _remoteControlReceiver = new RemoteControlReceiver();
            _context.registerReceiver(_remoteControlReceiver, filter);
        }

    }

    private void unregisterServiceReceiver() {
        if (_remoteControlReceiver != null) {
            _context.unregisterReceiver(_remoteControlReceiver);
            // Clearing the reference lets a later registerServiceReceiver register again.
            _remoteControlReceiver = null;
        }
    }

    private void registerMediaSession() {

        // Any existing session is torn down first, so calling startAudioSession twice replaces the
        // session instead of leaving two active.
        unregisterMediaSession();
        Log.d(TAG, "Registering Media Session");
        ComponentName mediaButtonComponent = new ComponentName(_context.getPackageName(), RemoteControlReceiver.class.getName());
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // The pending intent broadcasts ACTION_MEDIA_BUTTON. FLAG_CANCEL_CURRENT cancels any
        // earlier pending intent with the same request code 0 before creating this one.
        PendingIntent mediaButtonPendingIntent = PendingIntent.getBroadcast(_context, 0, mediaButtonIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        _mediaSession = new MediaSessionCompat(_context, TAG, mediaButtonComponent, mediaButtonPendingIntent);
        // Handles media buttons and transport controls
        _mediaSession.a(3);
        // Each callback first calls the base implementation and logs. Then, unless remote events
        // are ignored, it forwards the matching bare SESSION_ACTION_ constant to listeners.
        _mediaSession.a(new MediaSessionCompat.a_2() {
            @Override
            public void onPlay() {
                super.onPlay();

                Log.d(TAG, "Session Play");

                if (!_ignoreRemoteEvents) {
                    notifyListeners(new Intent(SESSION_ACTION_PLAY));
                }
            }

            @Override
            public void onPause() {
                super.onPause();

                Log.d(TAG, "Session Pause");

                if (!_ignoreRemoteEvents) {
                    notifyListeners(new Intent(SESSION_ACTION_PAUSE));
                }
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();

                Log.d(TAG, "Session Skip to Next");

                if (!_ignoreRemoteEvents) {
                    notifyListeners(new Intent(SESSION_ACTION_NEXT));
                }
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();

                Log.d(TAG, "Session Skip to Previous");

                if (!_ignoreRemoteEvents) {
                    notifyListeners(new Intent(SESSION_ACTION_PREVIOUS));
                }
            }

            @Override
            public void onStop() {
                super.onStop();

                Log.d(TAG, "Session Stop");

                if (!_ignoreRemoteEvents) {
                    notifyListeners(new Intent(SESSION_ACTION_STOP));
                }
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);

                Log.d(TAG, "Session seek to pos: " + pos);

                if (!_ignoreRemoteEvents) {
                    // The position is stored as a long, so listeners must read it with
                    // getLongExtra; reading it as an int returns the default value.
                    final Intent intent = new Intent(SESSION_ACTION_SEEK_TO);
                    intent.putExtra(SESSION_EXTRA_SEEK_POSITION, pos);
                    notifyListeners(intent);
                }
            }
        });
        _mediaSession.b(3);
        _mediaSession.a(true);
    }

    private void unregisterMediaSession() {
        if (_mediaSession != null) {
            Log.d(TAG, "Shutting down Media Session");
            _mediaSession.a(false);
            _mediaSession.b();
            // Nulling the field makes the other methods treat the manager as sessionless. It also
            // makes the leading unregister in registerMediaSession a no-op.
            _mediaSession = null;
        }
    }

    private void notifyListeners(final Intent intent) {
        // Iterates over a snapshot, so a listener that adds or removes listeners during its
        // callback does not change who receives this intent.
        ArrayList<AudioSessionEventListener> listeners = new ArrayList<AudioSessionEventListener>(_audioSessionListeners);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onReceiveAudioSessionEvent(intent);
        }
    }

    @Override
    public void onAudioFocusChange(int focus) {

        // The name is used only in the log. Unmatched values log as Unknown, with the numeric code
        // still printed beside it.
        final String convertStr =
                (focus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) ? "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK" :
                        (focus == AudioManager.AUDIOFOCUS_LOSS) ? "AUDIOFOCUS_LOSS" :
                                (focus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) ? "AUDIOFOCUS_LOSS_TRANSIENT" :
                                        (focus == AudioManager.AUDIOFOCUS_GAIN) ? "AUDIOFOCUS_GAIN" :
                                                (focus == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) ? "AUDIOFOCUS_GAIN_TRANSIENT" :
                                                        (focus == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) ? "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK" :
                                                                "Unknown";

        Log.d(TAG, "AudioFocus changed to " + convertStr + "(" + focus + ")");

        // Worked case: a ducking loss sets _volumeLowered and sends SESSION_SHOULD_DUCK. The
        // following gain sends SESSION_RESUMED and clears both flags, and a further gain sends
        // nothing. A gain with neither flag set, such as right after start, is silent.
        if (focus == AudioManager.AUDIOFOCUS_GAIN) {
            // We have regained focus.

            if (__sessionInterrupted || _volumeLowered) {
                Log.d(TAG, "Resuming playback from AudioFocus gain (playback was interrupted or volume lowered).");
                notifyListeners(new Intent(SESSION_RESUMED));
            }

            __sessionInterrupted = false;
            _volumeLowered = false;

        } else if (focus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Lost focus but we can duck volume if we need.
            _volumeLowered = true;
            notifyListeners(new Intent(SESSION_SHOULD_DUCK));
        } else if (focus == AudioManager.AUDIOFOCUS_LOSS ||
                focus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // Focus lost; the session is interrupted.
            __sessionInterrupted = true;
            // Permanent and transient loss are handled alike. The transient gain codes fall
            // through every branch and only reach the log.
            notifyListeners(new Intent(SESSION_INTERRUPTED));
        }

    }

    /**
     * An inner, non-static class, so it can read the manager's context, ignore flag and listener
     * list.
     */
    public class RemoteControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {

                // Rebuilt on each broadcast. It is used both to remap key codes and to match the
                // prefixed custom actions.
                final String packageName = _context.getPackageName() + ".";

                if (_ignoreRemoteEvents) {
                    // Remote events are currently ignored.
                    Log.d(TAG, "Ignoring remote event: " + action);
                } else {

                    String remapped = action;

                    // Handling ends if the key event is missing. Only key-up events pass, so one
                    // press and release yields one event rather than two.
                    if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)) {
                        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        if (keyEvent == null)
                            return;

                        if (keyEvent.getAction() != KeyEvent.ACTION_UP) {
                            return;
                        }

                        try {
                            final int keyCode = keyEvent.getKeyCode();
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_MEDIA_PLAY:
                                    remapped = packageName + SESSION_ACTION_PLAY;
                                    break;

                                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                    remapped = packageName + SESSION_ACTION_PAUSE;
                                    break;

                                // The stop key is remapped to the pause action, not to stop.
                                case KeyEvent.KEYCODE_MEDIA_STOP:
                                    remapped = packageName + SESSION_ACTION_PAUSE;
                                    break;

                                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                    remapped = packageName + SESSION_ACTION_PLAY_PAUSE;
                                    break;

                                case KeyEvent.KEYCODE_MEDIA_NEXT:
                                    remapped = packageName + SESSION_ACTION_NEXT;
                                    break;

                                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                    remapped = packageName + SESSION_ACTION_PREVIOUS;
                                    break;

                                // An unrecognised key leaves remapped equal to
                                // ACTION_MEDIA_BUTTON. That value matches none of the branches
                                // below, so nothing is sent.
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Exception handling remote media button event: " + e.getMessage());
                        }
                    }

                    Log.d(TAG, "Received RemoteControl action: " + action + " and resolved to: " + remapped);

                    // Matching ignores case, and a prefixed action becomes the bare constant; for
                    // package a.b, a.b.ACTION_NEXT is delivered as ACTION_NEXT. Any other action
                    // falls through without notifying anyone.
                    if (remapped.equalsIgnoreCase(packageName + SESSION_ACTION_PLAY_PAUSE)) {
                        notifyListeners(new Intent(SESSION_ACTION_PLAY_PAUSE));
                    } else if (remapped.equalsIgnoreCase(packageName + SESSION_ACTION_PLAY)) {
                        notifyListeners(new Intent(SESSION_ACTION_PLAY));
                    } else if (remapped.equalsIgnoreCase(packageName + SESSION_ACTION_PAUSE)) {
                        notifyListeners(new Intent(SESSION_ACTION_PAUSE));
                    } else if (remapped.equalsIgnoreCase(packageName + SESSION_ACTION_PREVIOUS)) {
                        notifyListeners(new Intent(SESSION_ACTION_PREVIOUS));
                    } else if (remapped.equalsIgnoreCase(packageName + SESSION_ACTION_NEXT)) {
                        notifyListeners(new Intent(SESSION_ACTION_NEXT));
                    } else if (remapped.equalsIgnoreCase(packageName + SESSION_ACTION_DELETE)) {
                        notifyListeners(new Intent(SESSION_ACTION_DELETE));
                    } else if (remapped.equalsIgnoreCase(packageName + SESSION_ACTION_STOP)) {
                        notifyListeners(new Intent(SESSION_ACTION_STOP));
                    } else if (remapped.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                        notifyListeners(new Intent(SESSION_BECOMING_NOISY));
                    } else if (remapped.equalsIgnoreCase(Intent.ACTION_DOCK_EVENT)) {
                        // Dock event was fired. Get the extra.
                        final Intent revisedIntent = new Intent(SESSION_DOCK_EVENT);
                        // A dock broadcast that lacks the state extra is reported as undocked.
                        revisedIntent.putExtra(SESSION_EXTRA_DOCK_STATE, intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED));
                        notifyListeners(revisedIntent);
                    }
                }
            }
        }
    }
}
