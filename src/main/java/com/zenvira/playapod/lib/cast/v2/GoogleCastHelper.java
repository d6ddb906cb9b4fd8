/*
 * Keeps one process-wide cast controller that finds cast routes through MediaRouter, shows or
 * hides the app's cast buttons as routes come and go, and starts a remote-display service when the
 * user selects a route. init must run first: discovery, button registration and route checks do
 * nothing useful until the router and selector it creates exist. A notification intent must also
 * be registered before a route is chosen, or the service is not started. Selecting a route records
 * the CastDevice, starts GoogleCastRemoteService and listens for local "NOTIFY_PLAYBACK_CHANGED"
 * broadcasts. When the service reports it was created, it gets the current PlaybackManager item,
 * and later broadcasts push updates to it.
 */
package com.zenvira.playapod.lib.cast.v2;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.common.api.Status;
import com.zenvira.playapod.PlaybackManager;
import com.zenvira.playapod.lib.Log;

/**
 * Serves both as the MediaRouter callback registered during discovery and as the callbacks object
 * handed to the remote display service, so route events and service events share the same fields.
 */
public class GoogleCastHelper extends MediaRouter.Callback implements CastRemoteDisplayLocalService.Callbacks {
    public static final String TAG = "GoogleCastHelper";

    /**
     * Created lazily by sharedInstance and never reset.
     */
    private static GoogleCastHelper mCastHelper = null;

    private Context mAppContext;
    private String mAppId;
    private MediaRouter mMediaRouter;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouteButton mCastButton;
    private MenuItem mCastMenuItem;
    private ServiceReceiver mServiceReceiver;
    private Intent mNotificationIntent;

    /**
     * Set only in onServiceCreated and cleared in stopRemoteDisplay, so the receiver and
     * isConnectedOrConnectingCast treat non-null as a running service.
     */
    private GoogleCastRemoteService mRemoteService;
    /**
     * Read from the selected route's extras and cleared again on unselect or on a session error.
     */
    private CastDevice mSelectedDevice;

    /**
     * Synchronized so two first calls cannot build two instances; after the first call the context
     * argument is ignored.
     */
    public static synchronized GoogleCastHelper sharedInstance(Context context) {
        if (mCastHelper == null) {
            mCastHelper = new GoogleCastHelper(context);
        }
        return mCastHelper;
    }

    /**
     * Holds the application context rather than the caller's, so the long-lived singleton does not
     * keep a shorter-lived context such as an Activity alive.
     */
    private GoogleCastHelper(Context context) {
        mAppId = "";

        if (context == null) {
            throw new IllegalArgumentException("Cannot create GoogleCastHelper with null context.");
        }

        mAppContext = context.getApplicationContext();
    }

    public void init(String appId) {
        mAppId = appId;

        final String VIDEO_CATEGORY = CastMediaControlIntent.a(mAppId);
        mMediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory(VIDEO_CATEGORY).build();
        mMediaRouter = MediaRouter.getInstance(mAppContext);

        Log.d(TAG, "Registered for chrome cast category: " + VIDEO_CATEGORY);
    }

    /**
     * CALLBACK_FLAG_REQUEST_DISCOVERY makes the router actively scan for matching routes until
     * stopDiscovery; before init this silently does nothing.
     */
    public void startDiscovery() {
        if (mMediaRouter != null) {
            Log.d(TAG, "Starting cast discovery");
            mMediaRouter.addCallback(mMediaRouteSelector, this, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        }
    }

    /**
     * Removing the callback also stops route selected and unselected events reaching this object,
     * not just scanning.
     */
    public void stopDiscovery() {
        if (mMediaRouter != null) {
            Log.d(TAG, "Stopping cast discovery.");
            mMediaRouter.removeCallback(this);
        }
    }

    /**
     * Needs both a selected device and a created service, so it stays false between
     * onRouteSelected and onServiceCreated.
     */
    public boolean isConnectedOrConnectingCast() {
        return mSelectedDevice != null && mRemoteService != null;
    }

    /**
     * The button is stored even before init, but it only gets the selector and a visibility update
     * once init has run; passing null stops refreshMediaButton from touching a button.
     */
    public void registerCastButton(MediaRouteButton castButton) {
        mCastButton = castButton;
        if (mCastButton != null && mMediaRouteSelector != null) {
            mCastButton.setRouteSelector(mMediaRouteSelector);
            refreshMediaButton();
        }
    }

    /**
     * A null menu or an id of 0 is ignored and leaves any previously stored item; visibility is
     * not set here but on the next route add, remove or change.
     */
    public void registerCastButton(Menu menu, int menuItemId) {
        if (menu != null && menuItemId != 0) {

            mCastMenuItem = menu.findItem(menuItemId);
            if (mCastMenuItem != null) {
                MediaRouteActionProvider mediaRouteActionProvider =
                        (android.support.v7.app.MediaRouteActionProvider) MenuItemCompat.getActionProvider(mCastMenuItem);

                if (mMediaRouteSelector != null) {
                    mediaRouteActionProvider.setRouteSelector(mMediaRouteSelector);
                }
            }

        }
    }

    /**
     * Needed by startRemoteDisplay to build the PendingIntent for the service's notification.
     */
    public void registerNotificationIntent(Intent intent) {
        mNotificationIntent = intent;
    }

    /**
     * Runs on route unselect and drops the playback receiver before the service is stopped.
     */
    private void shutdown() {
        unregisterServiceReceiver();
        stopRemoteDisplay();

        mSelectedDevice = null;
    }

    private void startRemoteDisplay() {
        if (mNotificationIntent != null) {
            // CLEAR_TOP with SINGLE_TOP makes a tap on the notification bring back an existing
            // instance of the target activity instead of stacking a new one.
            mNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(mAppContext, 1, mNotificationIntent, 0);

            CastRemoteDisplayLocalService.NotificationSettings options =
                    new CastRemoteDisplayLocalService.NotificationSettings.Builder().setNotificationPendingIntent(pendingIntent).build();

            // Passing this as the callbacks is what later delivers onServiceCreated and the
            // session callbacks here.
            CastRemoteDisplayLocalService.startService(mAppContext, GoogleCastRemoteService.class, mAppId, mSelectedDevice, options, this);
        } else {
            Log.e(TAG, "Failed to start remote display: Need to register a notification intent using registerNotificationIntent method.");
        }
    }

    private void stopRemoteDisplay() {
        // Clearing both fields afterwards makes isConnectedOrConnectingCast return false.
        CastRemoteDisplayLocalService.stopService();
        mRemoteService = null;

        mSelectedDevice = null;
    }

    /**
     * AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE keeps the device's own default route from counting,
     * so buttons show only when a matching remote route exists.
     */
    public boolean isRouteAvailable() {
        if (mMediaRouter != null && mMediaRouteSelector != null) {
            return mMediaRouter.isRouteAvailable(mMediaRouteSelector, MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE);
        }

        return false;
    }

    @Override
    public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
        // The service is started before the receiver is registered, and the current item reaches
        // the service in onServiceCreated; broadcasts before then are ignored because
        // mRemoteService is still null.
        mSelectedDevice = CastDevice.getFromBundle(route.getExtras());

        Log.d(TAG, "MediaSession selected audio route with id: " + route.getId());

        startRemoteDisplay();
        registerServiceReceiver();
    }

    @Override
    public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
        shutdown();
    }

    @Override
    public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
        super.onRoutePresentationDisplayChanged(router, info);
        Log.d(TAG, "Media session presentation display changed.");
    }

    @Override
    public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo info) {
        super.onRouteVolumeChanged(router, info);
        Log.d(TAG, "Route volume changed: " + info.getVolume());
    }

    @Override
    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
        // Route add, remove and change each recompute button visibility from isRouteAvailable.
        super.onRouteAdded(router, info);
        Log.d(TAG, "Route added.");
        refreshMediaButton();
    }

    @Override
    public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
        super.onRouteRemoved(router, info);
        Log.d(TAG, "Route removed.");
        refreshMediaButton();
    }

    @Override
    public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) {
        super.onRouteChanged(router, info);
        refreshMediaButton();
    }

    @Override
    public void onServiceCreated(CastRemoteDisplayLocalService remoteDisplayService) {
        Log.d(TAG, "Remote Service Created");

        // This cast holds because startRemoteDisplay names GoogleCastRemoteService.class as the
        // service class.
        mRemoteService = (GoogleCastRemoteService) remoteDisplayService;

        // Get the latest media item from the playback manager
        final PlaybackManager playbackManager = PlaybackManager.getInstance(mAppContext);
        // Pushes the current item straight away, since the receiver only reacts to changes that
        // come later.
        mRemoteService.updateShowIfNeeded(playbackManager.getCurrentItem());

    }

    @Override
    public void onRemoteDisplaySessionStarted(CastRemoteDisplayLocalService remoteDisplayService) {
        Log.d(TAG, "Remote Display Session Started");
    }

    @Override
    public void onRemoteDisplaySessionError(Status errorReason) {
        Log.d(TAG, "Remote Display Session Error: " + errorReason);
        // The receiver stays registered until onRouteUnselected, and its onReceive does nothing
        // while mRemoteService is null.
        stopRemoteDisplay();
    }

    private void refreshMediaButton() {
        if (mCastButton != null) {
            // GONE rather than INVISIBLE, so the button takes no layout space when no route
            // exists.
            mCastButton.setVisibility(isRouteAvailable() ? View.VISIBLE : View.GONE);
        }

        if (mCastMenuItem != null) {
            mCastMenuItem.setVisible(isRouteAvailable());
        }
    }

    private void registerServiceReceiver() {
        // The null check keeps repeated route selections from registering a second receiver.
        if (mServiceReceiver == null) {
            mServiceReceiver = new ServiceReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction("NOTIFY_PLAYBACK_CHANGED");

            LocalBroadcastManager.getInstance(mAppContext).registerReceiver(mServiceReceiver, filter);
        }
    }

    private void unregisterServiceReceiver() {
        if (mServiceReceiver != null) {
            LocalBroadcastManager.getInstance(mAppContext).unregisterReceiver(mServiceReceiver);
            // Nulling it lets the next route selection register a fresh receiver.
            mServiceReceiver = null;
        }
    }

    /**
     * A non-static inner class, so it reads the helper's current mRemoteService at delivery time.
     */
    private class ServiceReceiver extends BroadcastReceiver {
        public static final String TAG = "ServiceReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The action is compared case-insensitively, and any other action is ignored.
            if (action != null && action.equalsIgnoreCase("NOTIFY_PLAYBACK_CHANGED")) {
                if (mRemoteService != null) {
                    PlaybackManager playbackManager = PlaybackManager.getInstance(context);
                    mRemoteService.updateShowIfNeeded(playbackManager.getCurrentItem());
                }
            }
        }
    }

}
