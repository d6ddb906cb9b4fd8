/*
 * Creates PendingIntent objects through the platform factory methods and runs every flags value
 * through setMutable first, so each result carries a mutability flag where the platform needs one.
 * Each four-argument overload passes isMutable as false, so the default is an immutable
 * PendingIntent. Overloads that take isMutable let callers ask for mutability explicitly, for
 * example when another component must fill in the intent. getStackIntent returns null for a null
 * builder; the other methods pass their arguments straight to the platform.
 */
package com.zenvira.playapod.lib;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;

public class PendingIntentCompat {

    /**
     * On S and later the caller's choice decides. Below S, an immutable request adds FLAG_IMMUTABLE
     * and a mutable one adds no flag. Callers should not put a mutability flag in flags themselves, because one
     * is OR'd on here.
     */
    private static int setMutable(int flags, boolean mutable) {
        // Example: FLAG_UPDATE_CURRENT with mutable false gives FLAG_UPDATE_CURRENT |
        // FLAG_IMMUTABLE on any version; with mutable true it gains FLAG_MUTABLE on S and later
        // and stays unchanged below S.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= mutable ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE;
        } else if (!mutable) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    /**
     * Defaults to an immutable PendingIntent, which launches all the given intents as one activity
     * stack.
     */
    public static PendingIntent getActivities(Context context, int requestCode, @NonNull Intent[] intents, int flags) {
        return PendingIntentCompat.getActivities(context, requestCode, intents, flags, false);
    }
    public static PendingIntent getActivities(Context context, int requestCode, @NonNull Intent[] intents, int flags, boolean isMutable) {
        return PendingIntent.getActivities(context,requestCode,intents,PendingIntentCompat.setMutable(flags,isMutable));
    }

    /**
     * Defaults to an immutable PendingIntent.
     */
    public static PendingIntent getActivity(Context context, int requestCode, @NonNull Intent intent, int flags) {
        return PendingIntentCompat.getActivity(context, requestCode, intent, flags, false);
    }
    public static PendingIntent getActivity(Context context, int requestCode, @NonNull Intent intent, int flags, boolean isMutable) {
        return PendingIntent.getActivity(context,requestCode,intent,PendingIntentCompat.setMutable(flags,isMutable));
    }

    /**
     * Defaults to an immutable PendingIntent.
     */
    public static PendingIntent getBroadcast(Context context, int requestCode, @NonNull Intent intent, int flags) {
        return PendingIntentCompat.getBroadcast(context, requestCode, intent, flags, false);
    }
    public static PendingIntent getBroadcast(Context context, int requestCode, @NonNull Intent intent, int flags, boolean isMutable) {
        return PendingIntent.getBroadcast(context,requestCode,intent,PendingIntentCompat.setMutable(flags,isMutable));
    }

    public static PendingIntent getForegroundService(Context context, int requestCode, @NonNull Intent intent, int flags) {
        return PendingIntentCompat.getForegroundService(context, requestCode, intent, flags, false);
    }
    /**
     * PendingIntent.getForegroundService exists only from API 26 and this wrapper adds no version
     * check, so callers on older devices must use getService.
     */
    public static PendingIntent getForegroundService(Context context, int requestCode, @NonNull Intent intent, int flags, boolean isMutable) {
        return PendingIntent.getForegroundService(context,requestCode,intent,PendingIntentCompat.setMutable(flags,isMutable));
    }

    /**
     * Defaults to an immutable PendingIntent.
     */
    public static PendingIntent getService(Context context, int requestCode, @NonNull Intent intent, int flags) {
        return PendingIntentCompat.getService(context, requestCode, intent, flags, false);
    }
    public static PendingIntent getService(Context context, int requestCode, @NonNull Intent intent, int flags, boolean isMutable) {
        return PendingIntent.getService(context,requestCode,intent,PendingIntentCompat.setMutable(flags,isMutable));
    }

    public static PendingIntent getStackIntent(TaskStackBuilder stackBuilder, int requestCode, int flags) {
        return PendingIntentCompat.getStackIntent(stackBuilder,requestCode,flags,false);
    }
    /**
     * A null builder gives null instead of a throw, so callers must check the result.
     */
    public static PendingIntent getStackIntent(TaskStackBuilder stackBuilder, int requestCode, int flags, boolean isMutable) {
        if (stackBuilder == null) {
            return null;
        }
        return stackBuilder.getPendingIntent(requestCode,PendingIntentCompat.setMutable(flags,isMutable));
    }

}
