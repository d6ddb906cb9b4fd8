package com.zenvira.playapod.lib.media;

/**
 * Interface for a simple media player wrapper.
 */
public interface SimpleMediaPlayerInf {

    /**
     * Listener for the {@link SimpleMediaPlayerInf}
     */
    public interface PlayerListener {

        /**
         * Called when playback of ended (or will end to looping)
         */
        public abstract void onPlayEnded(SimpleMediaPlayerInf ref);

        /**
         * Called when a specific sound has started playing
         */
        public abstract void onPlayStarted(SimpleMediaPlayerInf ref);

        /**
         * Called when player is stopped
         */
        public abstract void onPlayStopped(SimpleMediaPlayerInf ref);

        /**
         * Called when playback is stalled and is buffering the stream.
         */
        public abstract void onPlayBuffering(SimpleMediaPlayerInf ref);

        /**
         * Called when the player is ready to playback
         */
        public abstract void onPlayerPrepared(SimpleMediaPlayerInf ref);

        /**
         * Called when a specific exception happens on the player.
         */
        public abstract void onPlayException(SimpleMediaPlayerInf ref, Exception ex);

        /**
         * Called when prepare was called but failed to prepare (not ready to playback).
         */
        public abstract void onPrepareFailed(SimpleMediaPlayerInf ref);

    }

    /**
     * Set the listener for this media player instance
     */
    public void setListener(PlayerListener listener);

    /**
     * Returns if this object is still around or was disposed.
     */
    public boolean isInitialized();

    /**
     * Returns if this player is prepared for playback
     */
    public boolean isPrepared();

    /**
     * Returns if the player is currently playing
     */
    public boolean isPlaying();

    /**
     * Returns if this player is currently paused
     */
    public boolean isPaused();

    /**
     * Returns the current state of the player
     */
    public int getPlayerState();

    /**
     * Get the current position/timestamp of playback in milliseconds
     */
    public long getCurrentPosition();

    /**
     * Get the duration in time of the playback stream in milliseconds
     */
    public long getDuration();

    /**
     * Prepare playback of the specified media path, repeating the sound the specified number of times.
     * Can specify SimpleMediaPlayerConstants.LOOP_FOREVER to repeat indefinitely or LOOP_NO_LOOP for
     * no repetition.
     */
    public boolean prepare(final String path, final int loopCount);

    /**
     * Play the media stream
     */
    public boolean play();

    /**
     * Stop the media stream
     */
    public void stop();

    /**
     * Pause the media stream
     */
    public void pause();

    /**
     * Release and dispose resources associated with this player. Call when player is no longer needed.
     */
    public void release();

    /**
     * Sets the speed/rate of playback. Values are 1.0f for normal speed, and greater than 1.0f for faster playback and a
     * range between 0.0f to 1.0f for slower playback speeds.
     */
    public void setSpeed(final float speed);

    /**
     * Returns the speed/rate of playback as a float value. A value of 1.0f represents normal playback speeds. Values greater
     * than 1.0f represent faster speeds and values between 0.0f to 1.0f represent slower playback speeds.
     */
    public float getSpeed();

    /**
     * Set the scalar value for volume output of the playback. Value should be between 0.0f for silence and 1.0f for full volume.
     */
    public void setVolume(final float volume);

    /**
     * The value of volume output between 0.0f for silence and 1.0f for full volume.
     */
    public float getVolume();

    /**
     * Seek to a specific timestamp in the stream
     */
    public void seekTo(final long pos);
}
