/*
 * Empty final class with no fields, methods or behavior of its own.
 */
package com.zenvira.playapod.lib.media;

public final class MediaMarkerOne {
}
