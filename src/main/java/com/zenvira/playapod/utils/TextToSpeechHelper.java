/*
 * Keeps one process-wide list of text-to-speech voices, sorted by name, and plays voice samples.
 * refreshVoices creates a temporary TextToSpeech engine, copies its voices into the static list
 * when it initializes, notifies the caller, then shuts the engine down. A second refresh started
 * while one is running is skipped. playSample pauses the main podcast player if it is playing,
 * speaks the text through a single sample player, and resumes the main player when the sample ends
 * or fails. All of this state is static and shared across calls.
 */
package com.zenvira.playapod.utils;

import android.annotation.TargetApi;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.zenvira.playapod.PodcastApp;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.media.SimpleMediaPlayer;
import com.zenvira.playapod.lib.media.SimpleTextPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@TargetApi(21)
public class TextToSpeechHelper {
	public static final String TAG = "TextToSpeechHelper";
	/**
	 * These accessors let the anonymous listener in playSample read and reset the resume flag and
	 * release the player.
	 */
	static boolean wasMediaPlaying() { return _mediaWasPlaying; }
	static void setMediaWasPlaying(boolean wasPlaying) {
		_mediaWasPlaying = wasPlaying;
	}
	static void clearSamplePlayer() { releaseSamplePlayer(); }
	/**
	 * refreshVoices refills this list in place, and getVoices returns this same list, so callers
	 * holding it see later refreshes.
	 */
	private static List<Voice> _voices = new ArrayList<>();
	/**
	 * Non-null only while a refresh is running, so it also serves as the in-progress flag. It is
	 * guarded by _engineLock.
	 */
	private static TextToSpeech _speechEngine = null;
	private static final Object _engineLock = new Object();
	private static SimpleTextPlayer _samplePlayer = null;
	/**
	 * Records whether the main player should resume once the sample finishes.
	 */
	private static boolean _mediaWasPlaying = false;

	/**
	 * For a name such as "abc#female_two-local", the part after '#' and before the next '-' is
	 * "female_two". Underscores become spaces and the result goes through Utils.capitalizeString.
	 * The output is the locale display name followed by that text in brackets. A name without '#'
	 * is used whole.
	 */
	public static String getDisplayName(final Voice voice) {
		if (voice == null ) {
			return "";
		}

		String rawName = voice.getName();
		int ind = rawName.indexOf("#");
		if (ind >= 0) {
			rawName = rawName.substring(ind + 1);
			ind = rawName.indexOf("-");
			if (ind >= 0) {
				rawName = rawName.substring(0, ind);
			}
			rawName = Utils.capitalizeString(rawName.replace("_", " "));
		}
		return String.format("%s [%s]", voice.getLocale().getDisplayName(), rawName);
	}

	/**
	 * Does a linear search over formatted names, so it finds nothing before voices are loaded. If
	 * two voices format the same way, the first in sorted order wins.
	 */
	public static Voice getVoiceWithDisplayName(final String displayName) {
		if (displayName == null || displayName.length() == 0) {
			return null;
		}

		for (int i = 0; i < _voices.size(); i ++) {
			final Voice voice = _voices.get(i);
			if (getDisplayName(voice).equals(displayName)) {
				return voice;
			}
		}

		return null;
	}

	public static List<Voice> getVoices() {
		return _voices;
	}

	public static boolean haveVoices() {
		return _voices.size() > 0;
	}

	public static void playSample(final String voiceName, final String text) {
		if (text == null || text.length() == 0) {
			Log.e(TAG, "Failed to sample invalid text: null or 0 length.");
			return;
		}

		final PodcastManager manager = PodcastManager.getInstance(PodcastApp.getAppContext());
		// When a new sample replaces one still playing, the earlier flag is kept. The main player
		// was already paused by that earlier sample and now reports not playing, so without this
		// it would never resume.
		_mediaWasPlaying = (_samplePlayer != null && _mediaWasPlaying) || manager.getPlayer().isPlaying();
		if (_mediaWasPlaying) {
			manager.getPlayer().pause();
		}

		// Only one sample plays at a time, so the previous one is stopped and released first.
		releaseSamplePlayer();

		_samplePlayer = SimpleTextPlayer.newPlayer(PodcastApp.getAppContext(), text, "");
		_samplePlayer.setTextVoice(voiceName);
		_samplePlayer.setListener(new SimpleMediaPlayer.PlayerListener() {
			@Override
			public void onPlayStarted(SimpleMediaPlayer player) {
				Log.d(TAG, "Sample player play started.");
			}

			@Override
			public void onPlayBuffering(SimpleMediaPlayer player) {

			}

			@Override
			public void onPlayStopped(SimpleMediaPlayer player) {
				Log.d(TAG, "Sample player play stopped.");
				// A stop releases the sample but does not resume the main player. Only a natural
				// end or an exception does.
				clearSamplePlayer();
			}

			@Override
			public void onPlayEnded(SimpleMediaPlayer player) {
				Log.d(TAG, "Sample player play ended.");
				clearSamplePlayer();

				if (wasMediaPlaying()) {
					setMediaWasPlaying(false);
					manager.getPlayer().play();
				}
			}

			@Override
			public void onPlayException(SimpleMediaPlayer player, Exception ex) {
				Log.e(TAG, "Sample player failed with exception: " + ex.getMessage());
				clearSamplePlayer();

				if (wasMediaPlaying()) {
					setMediaWasPlaying(false);
					manager.getPlayer().play();
				}
			}
		});

		_samplePlayer.play();
	}

	public static void refreshVoices(final TextToSpeech.OnInitListener listener) {
		Log.i(TAG, "Refreshing text-to-speech voices...");

		synchronized (_engineLock) {
			if (_speechEngine != null) {
				Log.w(TAG, "Skipping refresh while a refresh is already in progress.");
				return;
			}

			final boolean[] finished = { false };
			// A report of no voices leaves the previous list untouched. The listener gets the
			// engine status, or ERROR if reading voices threw.
			_speechEngine = new TextToSpeech(PodcastApp.getAppContext(), status -> {
				try {
					if (status == TextToSpeech.SUCCESS) {
						final Set<Voice> set = _speechEngine.getVoices();
						if (set == null || set.isEmpty() == true) {
							Log.i(TAG, "No voices for text-to-speech were found.");
						} else {
							_voices.clear();
							_voices.addAll(set);

							// Sorting by raw name keeps the list order stable across refreshes.
							Collections.sort(_voices, (v1, v2) -> v1.getName().compareTo(v2.getName()));

							Log.i(TAG, "Refresh text-to-speech voices complete with " + _voices.size() + " voices.");
						}
					} else {
						Log.w(TAG, "Failed to query text-to-speech voices.");
					}

					if (listener != null) {
						listener.onInit(status);
					}
				} catch (Exception e) {
					Log.e(TAG, "Exception thrown when getting voices: " + e.getMessage());
					if (listener != null) {
						listener.onInit(TextToSpeech.ERROR);
					}
				}

				// The engine is shut down after every initialization, so each refresh starts a
				// fresh engine and a later refresh is allowed.
				synchronized (_engineLock) {
					finished[0] = true;
					if (_speechEngine != null) {
						_speechEngine.shutdown();
						_speechEngine = null;
					}
				}
			}, "com.google.android.tts");
			// If the callback ran before the constructor returned, _speechEngine was still null
			// inside it, so the engine is shut down here instead.
			if (finished[0]) {
				_speechEngine.shutdown();
				_speechEngine = null;
			}
		}
	}

	private static void releaseSamplePlayer() {
		if (_samplePlayer != null) {
			Log.d(TAG, "Releasing sample player.");
			_samplePlayer.stop();
			_samplePlayer.release();
			_samplePlayer = null;
		}
	}
}
