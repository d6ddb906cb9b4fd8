package com.zenvira.playapod.lib.media;

/**
 * The constants for media player instances.
 */
public class SimpleMediaPlayerConstants {

    /**
     * The default player state
     */
    public static final int PLAYER_STATE_NORMAL = 0;
    /**
     * The exception/error state
     */
    public static final int PLAYER_STATE_ERROR = -1;
    /**
     * THe unknown player state
     */
    public static final int PLAYER_STATE_UNKNOWN = -2;

    /**
     * The number of times to repeat a prepared sound.
     * No loop/repeat
     */
    public static final int LOOP_NO_LOOP = 0;
    /**
     * Loop/repeat sound forever
     */
    public static final int LOOP_FOREVER = -1;

}
