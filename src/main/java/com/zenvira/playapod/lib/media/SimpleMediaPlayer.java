/*
 * Contract for a playback engine: positions and durations as long, speed and volume as float,
 * boolean results from play and prepare, an int player state, and a PlayerListener that reports
 * buffering, start, stop, end and exceptions.
 */
package com.zenvira.playapod.lib.media;

import android.net.Uri;

public interface SimpleMediaPlayer {

    long getCurrentPosition();

    long getDuration();

    Uri getSourceUri();

    float getSpeed();

    float getVolume();

    boolean isBuffering();

    boolean isInitialized();

    boolean isPaused();

    boolean isPlaying();

    boolean isPrepared();

    boolean play();

    boolean prepare(String path, int loopCount);

    void pause();

    int getPlayerState();

    void setSpeed(float speed);

    // Set the volume of the player.
    void setVolume(float volume);

    void release();

    void seekTo(long pos);

    void setListener(PlayerListener listener);

    void stop();

    /**
     * Every callback receives the player that raised it, so one listener can serve several
     * players.
     */
    interface PlayerListener {
        void onPlayBuffering(SimpleMediaPlayer player);
        void onPlayEnded(SimpleMediaPlayer player);
        void onPlayException(SimpleMediaPlayer player, Exception ex);
        void onPlayStarted(SimpleMediaPlayer player);
        void onPlayStopped(SimpleMediaPlayer player);
    }

}
