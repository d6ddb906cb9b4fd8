/*
 * Bit values for episode and show flag fields, plus helpers to test them; each value except NONE
 * is a single distinct bit, so values combine with |.
 */
package com.zenvira.playapod.model;

/**
 * Bitwise flags that can be combined.
 */
public class PodcastFlags {

    public static final int NONE = 0;
    public static final int FETCH = 1;
    public static final int DOWNLOADED = 2;
    public static final int NEW = 4;
    public static final int LISTENED = 8;
    public static final int FAVORITE = 16;
    public static final int BOOKMARKS = 32;
    public static final int PLAYLIST = 64;
    public static final int ERROR = 256;
    public static final int REMOVE = 512;
    public static final int PURGE = 1024;
    public static final int METALOCK = 2048;

    // Show level flags.
    public static final int RESTRICTED1 = 1<<19;
    public static final int RESTRICTED2 = 1<<20;

    // Media Types
    public static final int AUDIO = 1<<16;
    public static final int VIDEO = 1<<17;
    public static final int TEXT = 1<<18;

    public static int mediaFlags() {
        return AUDIO | VIDEO | TEXT;
    }

    public static boolean hasAllFlags(long flags, long test) {
        // Every bit of test must be set, and a test of 0 gives true; e.g. flags 12 (NEW|LISTENED)
        // with test 6 gives false.
        return (flags & test) == test;
    }

    public static boolean hasAnyFlags(long flags, long test) {
        // At least one bit of test must be set; flags 12 with test 6 share bit 4, giving true.
        return (flags & test) > 0;
    }

    public static boolean hasFlag(long flags, long test) {
        return (flags & test) > 0;
    }

}
