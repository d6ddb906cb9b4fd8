/*
 * Static helpers that find the app's media service and start, bind, stop or unbind it. Each Intent
 * is built by createServiceIntent, which takes the service class name from the application
 * meta-data key "simple_media_service" and falls back to SimpleMediaService when the key is
 * missing or empty. sendAction and startService both go through sendIntent, which picks a
 * foreground or a plain start and records that choice in the "startForeground" extra. Failures are
 * logged and returned as false.
 */
package com.zenvira.playapod.lib.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;

public class SimpleServiceUtils {
    public static final String TAG = "SimpleServiceUtils";

    // Immediately stop the service
    public static final String ACTION_STOP_SERVICE = "STOP_SERVICE";

    // Extra telling whether the service was started in the foreground.
    public static final String EXTRA_START_FOREGROUND = "startForeground";


    /**
     * Binds with the package-prefixed ACTION_REFRESH action. A false result means either the
     * platform refused the binding or the attempt threw.
     */
    public static boolean bindService(Context context, ServiceConnection connection) {
        if ((context == null) || connection == null) {
            Log.e(TAG, "Failed to bind service: invalid context or connection.");
            return false;
        }
        try {
            Intent intent = createServiceIntent(context, context.getPackageName() + ".ACTION_REFRESH", null);
            // BIND_AUTO_CREATE creates the service if it is not already running, so binding alone
            // is enough to bring it up.
            int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
            Log.d(TAG, "Binding to service with name: " + intent.getComponent() + " flags: " + flags);
            if (!context.bindService(intent, connection, flags)) {
                Log.e(TAG, "Failed to bind service: " + intent.getComponent());
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to bind service: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * A null context gives a bare Intent with no component, which sendIntent then rejects because
     * the context is null. A null action becomes "", which SimpleMediaService.handleCommand treats
     * as an empty command: it only refreshes the service.
     */
    private static Intent createServiceIntent(Context context, String action, Bundle extras) {
        Intent intent = new Intent();
        if (context != null) {
            String sName = getServiceName(context);

            // Fallback to safe constant
            if ((sName == null) || (sName.length() == 0)) {
                // This branch also covers a failed lookup, because getServiceName returns "" on
                // any exception.
                Log.w(TAG, "Service name not found in manifest meta data. Please register simple_media_service meta data with the class name of the service in the manifest.");
                sName = SimpleMediaService.class.getName();
            }

            intent.setComponent(new ComponentName(context, sName));
            intent.setAction(((action != null) ? action : ""));
            if (extras != null){
                intent.putExtras(extras);
            }
        }

        return intent;
    }

    /**
     * Returns "" rather than null on every failure, for example when the application has no
     * meta-data bundle and metaData.getString throws.
     */
    private static String getServiceName(Context context){
        if (context == null){
            return "";
        }

        try {
            // Attempt to get the name of the lib media service defined in the manifest as a meta-data bundle resource.
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            return metaData.getString("simple_media_service","");
        } catch (Exception e){
            return "";
        }
    }

    /**
     * One flag drives both the "auto_play" extra and the foreground start. For example,
     * sendAction(ctx, pkg + ".ACTION_NEXT", true) makes handleCommand skip and then start playback
     * if nothing is playing. The play, pause and stop actions clear autoPlay themselves.
     */
    public static boolean sendAction(Context context, String action, boolean startForeground) {
        Bundle extras = new Bundle();
        extras.putBoolean("auto_play", startForeground);

        Intent intent = createServiceIntent(context,action, extras);
        Log.d(TAG, "Starting service with Name: " + intent.getComponent() + " Action: " + action + " Foreground: " + startForeground);
        return sendIntent(context, intent, startForeground);
    }

    /**
     * Writes the "startForeground" extra onto the caller's Intent. It returns false only on null
     * input or when a start call throws, for example when the platform refuses a background start.
     */
    public static boolean sendIntent(Context context, Intent intent, boolean startForeground) {
        if (context == null || intent == null) {
            Log.e(TAG, "Failed to start service: invalid context or intent.");
            return false;
        }
        try {
            boolean started = false;

            // Only start foreground services when the app is not background restricted.
            if (startForeground && !Utils.isBackgroundRestricted(context)) {
                Log.d(TAG, "Starting service in foreground: " + intent);
                intent.putExtra("startForeground",true);
                ContextCompat.startForegroundService(context, intent);
                started = true;
            } else if (startForeground) {
                Log.w(TAG, "WARNING: Attempted to startForegroundService while background restricted.");
            }

            // Also reached when a foreground start was requested while the app is background
            // restricted. In that case the service starts normally with the extra set to false.
            if (!started) {
                Log.d(TAG, "Starting service: " + intent);
                intent.putExtra("startForeground",false);
                context.startService(intent);
                started = true;
            }
            return started;
        } catch (Exception e) {
            // Log the failure and fail silently.
            Log.e(TAG, "Failed to start service at this time: " + e.getMessage());
        }

        return false;
    }

    /**
     * The action has no package prefix. handleCommand still accepts it through its separate
     * unprefixed ACTION_REFRESH branch.
     */
    public static boolean startService(Context context, boolean startForeground) {
        Intent intent = createServiceIntent(context,"ACTION_REFRESH", null);
        return sendIntent(context, intent, startForeground);
    }

    public static boolean stopService(Context context) {
        if (context == null) {
            Log.e(TAG, "Failed to unbind service: invalid context.");
            return false;
        }

        // The empty action does not equal ACTION_STOP_SERVICE, so the two-argument overload stops
        // the service through context.stopService.
        Intent intent = createServiceIntent(context, "", null);
        return stopService(context, intent);
    }

    /**
     * Unbinding a connection that is not currently bound throws IllegalArgumentException, which is
     * caught here and returned as false.
     */
    public static boolean unbindService(Context context, ServiceConnection connection) {
        if ((context == null) || connection == null) {
            Log.e(TAG, "Failed to unbind service: invalid context or connection.");
            return false;
        }
        try {
            Log.d(TAG, "Unbind from service: " + connection);
            context.unbindService(connection);
        } catch (Exception e) {
            Log.e(TAG, "Failed to unbind service: " + e.getMessage());
            return false;
        }
        return true;
    }

    public static boolean stopService(Context context, Intent intent) {
        if (context == null || intent == null) {
            Log.e(TAG, "Failed to stop service: invalid context or intent.");
            return false;
        }
        try {
            Log.d(TAG, "Stopping service: " + intent);

            // An ACTION_STOP_SERVICE intent is sent to the service so it stops itself;
            // anything else is stopped through the context.
            String action = intent.getAction();
            // This is an exact, case-sensitive match on the unprefixed action, which is the same
            // string SimpleMediaService.onStartCommand compares against before calling stopSelf.
            if (action != null && action.equals(ACTION_STOP_SERVICE)){
                Log.d(TAG, "Stopping service via a ACTION_STOP_SERVICE command");
                return sendIntent(context, intent, false);
            } else {
                Log.d(TAG, "Stopping service via context stopService.");
                context.stopService(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop service: " + e.getMessage());
            return false;
        }
        return true;
    }
}
