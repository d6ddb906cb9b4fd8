/*
 * Plays a text string through the Android TextToSpeech engine behind the SimpleMediaPlayer
 * interface, treating it like timed media by assuming 16 characters per second. The constructor
 * starts engine setup asynchronously, and a play() that arrives before onInit is stored in
 * mAutoPlay and run from onInit. play() cuts the text into chunks shorter than the engine limit,
 * starting from an offset estimated from mSeek. It queues each chunk with its starting character
 * offset as the utterance id, then queues an "end" utterance. Progress callbacks turn those ids
 * back into mPos and mSeek, and notifyListener relays engine events to the listener on the main
 * thread.
 */
package com.zenvira.playapod.lib.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.utils.TextToSpeechHelper;

public class SimpleTextPlayer implements SimpleMediaPlayer {
    public static final String TAG = "SimpleTextPlayer";

    // This is an estimate, however it doesn't have to be exact, it helps calculate the
    // duration and also determine the seek position.
    private static final int SPEECH_CHARS_PER_SECOND = 16;

    private Context mContext;
    private TextToSpeech mPlayer;

    private String mUserAgent = "";

    // State needed for all play/pause/stop/seek operations
    private boolean mReleased = false;
    /**
     * Set by onInit: mInitializing is true from construction until the callback runs, and
     * mInitialized becomes true only on success.
     */
    private boolean mInitializing = false;
    private boolean mInitialized = false;
    /**
     * Set when play() is called during initialization; onInit then calls play() and clears it, and
     * pause() or stop() cancel it.
     */
    private boolean mAutoPlay = false;
    private String mText;
    private int mPos = 0;       // The index position within mText which is currently being spoken.
    /**
     * Chunk size limit: play() never passes more than mMax - 1 characters to one speak() call.
     */
    private int mMax = 0;
    private double mSeek = 0;   // The approximate position in milliseconds from where to resume
                                // when play is next called.
    private double mDuration = 0;
    private boolean mStateEnded = false;
    /**
     * Set by pause() and cleared by play() and stop(); it counts as paused only while not playing.
     */
    private boolean mPaused = false;
    /**
     * True from seekTo()'s stop until the restarted speech fires onStart; it makes isPlaying()
     * report true and keeps onStop and play() from notifying the listener.
     */
    private boolean mRestarting = false;
    /**
     * Covers the time before and between engine speech; set by play() and cleared on pause, stop,
     * the final utterance, errors or a failed queue.
     */
    private boolean mPlaying = false;
    private float mVolume = 1.0f;
    private float mSpeed = 1.0f;
    /**
     * Display name from setTextVoice(); a null, empty or "default" value leaves the engine's voice
     * unchanged in play().
     */
    private String mTextVoice;
    private PlayerListener mListener;

    private SimpleTextPlayer(Context context, String text, String userAgent) {
        mContext = context.getApplicationContext();
        mText = text;
        if (mText == null || mText.length() == 0) {
            mText = " "; // Use a single space in place of empty text
        }

        mUserAgent = userAgent;

        // The duration is in seconds: 160 characters give 160 / 16 = 10.0 s, and anything under 16
        // characters is raised to the 1 s floor below.
        mDuration = mText.length() / (double) SPEECH_CHARS_PER_SECOND;
        if (mDuration < 1) {
            mDuration = 1;
        }

        // Falls back to 1000 characters if the engine reports a limit that is not positive.
        mMax = TextToSpeech.getMaxSpeechInputLength();
        if (mMax <= 0) {
            mMax = 1000;
        }

        mInitializing = true;

        // Without onRangeStart (API 26 and later) the position only moves at each chunk's onStart,
        // so smaller chunks give finer steps.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && mMax > 48) {
            // Earlier Android versions cannot handle progress callbacks so use a smaller
            // speech chunk size to allow a position to be calculated.
            mMax = 48;
            Log.i(TAG, "Android version does not support progress callbacks so using small chunk size of " + mMax);
        }

        // Initialization finishes later in onInit, which may run after the constructor returns;
        // the engine is requested by its package name.
        mPlayer = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // On failure mInitialized stays false, so play() then returns false and a pending
                // autoplay never runs.
                if (status != TextToSpeech.SUCCESS) {
                    Log.e(TAG, "Failed to initialize TextToSpeech");
                    mInitializing = false;
                    return;
                }

                mPlayer.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    // Converts an utterance id plus a character range within that chunk into an
                    // absolute index of mText. Id "96" with range 10..20 gives mPos = 96 + 10 + 5
                    // = 111, and mSeek = 111 * 1000 / 16 = 6937 ms (integer division), so a later
                    // play() resumes near there.
                    private void parse(String utteranceId, int start, int end) {
                        if (mText == null) {
                            return;
                        }
                        int length = mText.length();
                        if (length == 0) {
                            return;
                        }

                        if (utteranceId.equals("end")) {
                            mPos = length;
                        } else {
                            // The id is the chunk's start offset that play() wrote with
                            // Utils.intToStr.
                            int offset = Utils.strToInt(utteranceId);
                            mPos = offset + start + ((end - start) / 2);
                            if (mPos > length) {
                                mPos = length;
                            }
                        }

                        mSeek = ((mPos * 1000) / SPEECH_CHARS_PER_SECOND);

                        Log.d(TAG, "Progress: " + utteranceId + " mPos: " + mPos + " / " + length);
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        Log.d(TAG, "onDone: " + utteranceId);
                        // Only the trailing "end" utterance means the whole text was spoken;
                        // finished chunks are ignored.
                        if (utteranceId.equals("end")) {
                            mPlaying = false;
                            // Trigger playback callbacks
                            notifyListener(4, false, null);
                        }
                    }

                    @Override
                    public void onError(String utteranceId) {
                        Log.e(TAG, "onError: " + utteranceId);
                    }

                    @Override
                    public void onRangeStart(String utteranceId, int start, int end, int frame) {
                        parse(utteranceId, start, end);
                    }

                    @Override
                    public void onStart(String utteranceId) {

                        Log.d(TAG, "onStart: " + utteranceId);
                        // A chunk start puts mPos at the chunk's first character and ends a seek
                        // restart, since the new speech has begun.
                        parse(utteranceId, 0, 0);

                        mRestarting = false;
                    }

                    @Override
                    public void onStop(String utteranceId, boolean interrupted) {
                        Log.d(TAG, "onStop: " + utteranceId + " interrupted: " + interrupted + " restarting: " + mRestarting);
                        // The engine reports onStop for pause(), stop() and seek restarts alike;
                        // only the restart is kept from the listener.
                        if (!mRestarting) {
                            notifyListener(3, false, null);
                        }
                    }

                    @Override
                    public void onError(String utteranceId, int errorCode) {
                        Log.e(TAG, "onError: " + utteranceId + " code: " + errorCode);
                        mPlaying = false;
                        // Errors reach the listener as onPlayException instead of as a state
                        // change.
                        notifyListener(0, false, new Exception("TextToSpeech error code: " + errorCode));
                    }
                });
                Log.i(TAG, "Initialized TextToSpeech with Text Length: " + (mText != null ? mText.length() : 0) + " Max Text: " + mMax);

                mInitialized = true;
                mInitializing = false;

                // mInitializing was cleared above, so this play() queues speech instead of setting
                // mAutoPlay again.
                if (mAutoPlay) {
                    play();
                    mAutoPlay = false;
                }
            }
        }, "com.google.android.tts");
        mReleased = false;
    }

    public static SimpleTextPlayer newPlayer(Context context, String text, String userAgent) {
        return new SimpleTextPlayer(context, text, userAgent);
    }

    /**
     * Posts to the main looper so the listener runs on the UI thread. State 4 means ended, 2
     * buffering and 3 ready, where playing picks started or stopped, and an exception overrides
     * the state. mListener is read when the post runs, not when it is queued.
     */
    private void notifyListener(final int state, final boolean playing, final Exception exception) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    if (exception != null) {
                        // Errors are reported instead of any state change
                        mListener.onPlayException(SimpleTextPlayer.this, exception);
                    } else {
                        if (state == 4) { // ended
                            mListener.onPlayEnded(SimpleTextPlayer.this);
                        } else if (state == 2) { // buffering
                            mListener.onPlayBuffering(SimpleTextPlayer.this);
                        } else if (state == 3) { // ready
                            if (playing) {
                                mListener.onPlayStarted(SimpleTextPlayer.this);
                            } else {
                                mListener.onPlayStopped(SimpleTextPlayer.this);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public synchronized long getCurrentPosition() {
        // Before initialization the last seek position is the best known position.
        if (!isInitialized()) {
            return (long)mSeek;
        }

        // Estimate the position from the index of the text being spoken.
        long pos = 0;
        if (mPos >= mText.length()) {
            pos = (long)(mDuration * 1000);
        } else {
            // Scales the fraction of characters passed by the estimated duration: 160 characters
            // (10 s) with mPos 40 give 10 * 0.25 * 1000 = 2500 ms.
            pos = (long)(mDuration * ((double)mPos / (double)mText.length()) * 1000);
        }

        return pos;
    }

    @Override
    public synchronized long getDuration() {
        return (long)(mDuration * 1000);
    }

    @Override
    public int getPlayerState() {
        // Returns -1 until the engine is ready and text is present, and 0 afterwards, whether
        // playing or not.
        if (!isInitialized() || !isPrepared()) {
            return -1;
        }

        return 0;
    }

    @Override
    public synchronized Uri getSourceUri() {
        return null;
    }

    @Override
    public synchronized float getSpeed() {
        return mSpeed;
    }

    @Override
    public synchronized float getVolume() {
        return mVolume;
    }

    @Override
    public synchronized boolean isBuffering() {
        return false;
    }

    @Override
    public synchronized boolean isInitialized() {
        return mPlayer != null && !mReleased && mInitialized;
    }

    public synchronized boolean isInitializing() {
        return mPlayer != null && !mReleased && mInitializing;
    }

    @Override
    public synchronized boolean isPaused() {
        // A stopped engine counts as paused only if pause() stopped it, because stop() clears
        // mPaused.
        return !isPlaying() && mPaused;
    }

    @Override
    public synchronized boolean isPlaying() {
        // During a seek restart the player reports playing, so seekTo's stop() still stops the
        // engine and the UI sees no gap.
        if (mRestarting) {
            return true;
        }
        if (isInitializing()) {
            // When player is still initializing and in autoplay mode
            // and user presses Play. Indicate to UI player is playing while it initializes
            // which is much more responsive for user.
            return mAutoPlay;
        }

        if (!isInitialized()) {
            return false;
        }

        // mPlaying covers the moment before the engine starts speaking newly queued text.
        return mPlayer.isSpeaking() || mPlaying;
    }

    @Override
    public synchronized boolean isPrepared() {
        return isInitialized() && mText != null;
    }

    @Override
    public synchronized void pause() {
        // A play() that is still waiting for the engine is called off too.
        mAutoPlay = false;
        // The engine drops its queue on stop, but mSeek still holds the last progress position, so
        // the next play() resumes near there (or from the start when under 1 s).
        if (!isInitialized()) {
            return;
        }

        if (isPlaying()) {
            mPlaying = false;
            mPaused = true;
            mPlayer.stop();
        }
    }

    @Override
    public synchronized boolean play() {
        // Before onInit, play only records the request and reports success.
        if (isInitializing()) {
            mAutoPlay = true;
            return true;
        }

        if (!isInitialized()) {
            Log.e(TAG, "Failed to start playback. TextToSpeech is not initialized or has been released.");
            return false;
        }

        if (!isPrepared()) {
            Log.e(TAG, "Failed to start playback. TextToSpeech has not prepared text.");
            return false;
        }

        // Each play(), including a seek restart, resets the speech rate to normal and overrides an
        // earlier setSpeed().
        mSpeed = 1.0f;
        mPlayer.setSpeechRate(mSpeed);

        if (mTextVoice != null && mTextVoice.length() > 0 && !mTextVoice.equalsIgnoreCase("default")) {
            Log.d(TAG, "Looking for user selected voice: " + mTextVoice);
            Voice voice = TextToSpeechHelper.getVoiceWithDisplayName(mTextVoice);
            // If no voice matches, the engine keeps whichever voice it already had.
            if (voice != null) {
                Log.d(TAG, "Found matching voice: " + voice.getName());
                mPlayer.setVoice(voice);
            } else {
                Log.e(TAG, "Failed to find voice matching name: " + mTextVoice);
            }
        }

        mPaused = false;
        mPlaying = true;

        // flush makes the first chunk replace anything still queued in the engine. endFlush
        // records whether every chunk was queued, which decides both the "end" marker and the
        // return value.
        boolean flush = true;
        boolean endFlush = true;
        String text = mText;
        mPos = 0;

        boolean skipSpace = false;

        // When seeking, estimate the character position from the seek time, move forward to the
        // next space and start speaking from there.
        if (mSeek >= 1000) {
            // For example, mSeek 6937 ms gives 6937 * 16 / 1000 = 110 (truncated), and the scan
            // then moves on to the next space.
            mPos = (int)((mSeek * SPEECH_CHARS_PER_SECOND) / 1000);
            while (mPos < mText.length()) {
                if (mText.charAt(mPos) == ' ') {
                    break;
                }
                mPos++;
            }

            // A seek that reaches the end of the text without finding a space, including one
            // estimated past the end, restarts from the first character.
            if (mPos > 0 && mPos < mText.length()) {
                text = text.substring(mPos);
            } else {
                mPos = 0;
            }
        }

        // offset is the absolute index in mText of the next chunk's first character and becomes
        // the utterance id that parse() reads back.
        int offset = mPos;
        while (text.length() > 0) {
            int legalEnd = text.length();
            String subText;

            skipSpace = false;
            // Only remaining text of at least mMax characters is split; shorter text is sent
            // whole.
            if (text.length() >= mMax) {
                legalEnd = mMax - 1;

                // Look backwards for the last sentence delimiter within the maximum length
                int i = legalEnd;
                // The scan stops at index 1, so a delimiter at index 0 is never used as a break.
                while (i > 0) {
                    if (text.charAt(i) == '.' ||
                        text.charAt(i) == '!' ||
                        text.charAt(i) == '?')
                    {
                       break;
                    }
                    i--;
                }

                if (i <= 0) {
                    // No sentence ending found, so look backwards for the last space instead
                    i = legalEnd;
                    while (i > 0 && (text.charAt(i) != ' ')) {
                        i--;
                    }
                }

                // Cutting after the delimiter keeps it in this chunk: with mMax 48 and a '.' at
                // index 30, the chunk is the first 31 characters.
                if (i > 0) {
                    legalEnd = i+1;

                    if (legalEnd > text.length()) {
                        legalEnd = text.length();
                    }

                    // A break at index mMax - 1 would give mMax characters, so this cap pushes
                    // that last character into the next chunk.
                    if (legalEnd > mMax - 1) {
                        legalEnd = mMax - 1;
                    }
                } else {
                    // No break point found, so drop this chunk and speak a single space in its place
                    skipSpace = true;
                    legalEnd = mMax - 1;
                }
            }

            subText = text.substring(0, legalEnd);
            text = text.substring(legalEnd);

            if (skipSpace) {
                subText = " ";
            }
            Bundle bundle = new Bundle();
            // The same offset string is both the bundle's utterance id and the speak() id
            // argument.
            bundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, Utils.intToStr(offset));
            int result = mPlayer.speak(subText, (flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD), bundle, Utils.intToStr(offset));
            flush = false;

            // Skipped chunks still advance offset by their full length, so later ids stay true
            // indices into mText; starting at 110 with a 31-character chunk, the next id is 141.
            offset += legalEnd;

            // A rejected chunk stops queuing: no "end" marker is added and play() returns false.
            if (result != TextToSpeech.SUCCESS) {
                Log.e(TAG, "Failed to add to player queue for subtext: " + subText);
                mPlaying = false;
                endFlush = false;
                break;
            }
        }

        // A single space tagged "end" follows the last chunk so onDone and parse can detect
        // completion.
        if (endFlush) {
            Bundle bundle = new Bundle();
            bundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "end");
            mPlayer.speak(" ", TextToSpeech.QUEUE_ADD, bundle, "end");

            if (!mRestarting) {
                // A restart after seeking does not notify listeners again
                notifyListener(3, true, null);
            }
        }

        return endFlush;
    }

    @Override
    public synchronized boolean prepare(String mediaUriStr, int durationHintInSeconds) {
        // Always ready to play. (No async loading required)
        return true;
    }

    /**
     * Stops speech, drops the text, then shuts the engine down; afterwards isInitialized() and
     * isInitializing() return false, so later calls fail or do nothing.
     */
    @Override
    public void release() {
        stop();
        releaseDataSource();
        releasePlayer();
    }

    public synchronized void releaseDataSource() {
        if (mText != null) {
            Log.d(TAG, "Releasing data source");
            stop();
            // Without text isPrepared() is false and play() fails, while the engine stays alive.
            mText = null;
        }
    }

    public synchronized void releasePlayer() {
        if (mPlayer != null && !mReleased) {
            Log.d(TAG, "Releasing player");
            stop();
            mPlayer.shutdown();
            // mReleased, not a null mPlayer, marks the engine as gone, and the guard above makes a
            // second release a no-op.
            mReleased = true;
        }
    }

    @Override
    public synchronized void seekTo(long timeMs) {
        // Stored even when not playing or not initialized, so the next play() starts from it.
        mSeek = timeMs;

        if (isInitialized()) {
            // While playing, speech is stopped and re-queued from the new position, and
            // mRestarting hides the stop and start from the listener.
            if (isPlaying()) {
                Log.d(TAG, "Restarting...");
                mRestarting = true;
                stop();
                play();
            }
        }
    }

    @Override
    public synchronized void setListener(PlayerListener listener) {
        mListener = listener;
    }

    @Override
    public synchronized void setSpeed(float speed) {
        // Clamps to 0.5..2.0 (3.0 becomes 2.0) and applies it to the engine at once, though the
        // next play() resets it to 1.0.
        if (speed < 0.5f) {
            speed = 0.5f;
        } else if (speed > 2.0f) {
            speed = 2.0f;
        }
        mSpeed = speed;
        if (mPlayer != null) {
            mPlayer.setSpeechRate(mSpeed);
        }
    }

    @TargetApi(21)
    public void setTextVoice(String voiceName) {
        // The voice is switched mid-speech only when an earlier name existed and differs; a first
        // name is only used from the next play(). Here an unmatched name falls back to the
        // engine's default voice, while play() keeps the current one.
        boolean voiceChanged = false;
        if (mTextVoice != null && !mTextVoice.equals(voiceName)) {
            voiceChanged = true;
        }
        mTextVoice = voiceName;

        if (voiceChanged && isPlaying()) {
            Voice voice = TextToSpeechHelper.getVoiceWithDisplayName(mTextVoice);
            if (voice == null) {
                voice = mPlayer.getDefaultVoice();
            }

            if (voice != null) {
                mPlayer.setVoice(voice);
            }
        }
    }

    @Override
    public synchronized void setVolume(float rate) {
        // Clamped to 0..1, so 1.5 becomes 1.0, and stored for getVolume().
        if (rate > 1.0f) {
            rate = 1.0f;
        } else if (rate < 0.0f) {
            rate = 0.0f;
        }
        mVolume = rate;
    }

    @Override
    public synchronized void stop() {
        // A play() that is still waiting for the engine is called off too.
        mAutoPlay = false;
        if (!isInitialized()) {
            return;
        }

        // Unlike pause(), stop also clears mPaused; mSeek is left unchanged, so a later play()
        // still resumes from the last progress position.
        if (isPlaying() || isPaused()) {
            mPlaying = false;
            mPaused = false;
            mPlayer.stop();
        }
    }
}
