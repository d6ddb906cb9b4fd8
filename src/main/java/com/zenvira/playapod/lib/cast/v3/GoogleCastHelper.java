/*
 * Wraps the Cast framework as a process-wide singleton that tracks the current cast session and
 * passes its start and stop on to registered listeners. Callers get the instance from
 * sharedInstance, then call init so the helper fetches the shared CastContext and registers itself
 * with the SessionManager. Until that succeeds, isSessionActive, getMediaClient and
 * disconnectSession do nothing. Framework session callbacks feed into handleSessionStart or
 * handleSessionStop, which set the shared mCastSession field and notify listeners. The
 * registerCastButton overloads connect a toolbar button or a menu item to the framework's device
 * picker.
 */
package com.zenvira.playapod.lib.cast.v3;

import com.google.android.gms.cast.CastStatusCodes;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.zenvira.playapod.lib.Log;

import java.util.ArrayList;

/**
 * Implements the raw SessionManagerListener, so every callback receives the base Session type and
 * handleSessionStart has to check for CastSession itself.
 */
public class GoogleCastHelper implements SessionManagerListener {

    public static final String TAG = "GoogleCastHelper";

    /**
     * onCastSessionStarted fires when a cast session starts or resumes. onCastSessionStopped fires
     * when a session ends, fails to start or resume, or is suspended.
     */
    public interface CastSessionListener {
        void onCastSessionStarted();
        void onCastSessionStopped();
    }

    /**
     * Created lazily by sharedInstance and kept for the life of the process.
     */
    private static GoogleCastHelper mCastHelper;

    /**
     * add and remove keep this list free of nulls and duplicates, and callbacks run in
     * registration order.
     */
    private ArrayList<CastSessionListener> mSessionListeners;

    private Context mAppContext;
    private CastContext mCastContext;
    private SessionManager mSessionManager;
    /**
     * Set on session start or resume and cleared on every stop path; it can still be non-null
     * while disconnected, which is why isSessionActive also checks the connection state.
     */
    private CastSession mCastSession;
    private MediaRouteButton mCastButton;
    private MenuItem mCastMenuItem;

    /**
     * Synchronized so two first calls cannot build two instances; only the first caller's context
     * is used and later contexts are ignored.
     */
    public synchronized static GoogleCastHelper sharedInstance(Context context) {
        if (mCastHelper == null) {
            mCastHelper = new GoogleCastHelper(context);
        }
        return mCastHelper;
    }

    private GoogleCastHelper(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Cannot create GoogleCastHelper with null context.");
        }

        // Holds only the application context, so the long-lived singleton never keeps an Activity
        // alive.
        mAppContext = context.getApplicationContext();
        mSessionListeners = new ArrayList<>();
    }

    public void startDiscovery() {
    }

    public void stopDiscovery() {
    }

    public void registerNotificationIntent(Intent intent) {
    }

    /**
     * A listener added twice is stored once, so it gets one callback per event and a single remove
     * detaches it.
     */
    public synchronized void addSessionListener(CastSessionListener listener) {
        if (listener != null && !mSessionListeners.contains(listener)) {
            mSessionListeners.add(listener);
        }
    }

    public synchronized void removeSessionListener(CastSessionListener listener) {
        if (listener != null && mSessionListeners.contains(listener)) {
            mSessionListeners.remove(listener);
        }
    }

    public boolean isInitialized() {
        return mCastContext != null && mSessionManager != null;
    }

    /**
     * Returns early once both fields are set. If any step throws, both fields are reset to null,
     * so isInitialized stays false and a later init call tries again.
     */
    public void init(String appId) {
        if (mCastContext != null && mSessionManager != null) {
            return;
        }

        try {
            mCastContext = CastContext.getSharedInstance(mAppContext);
            mSessionManager = mCastContext.getSessionManager();
            // This registration routes all the session callbacks below into the helper; without it
            // mCastSession never changes.
            mSessionManager.addSessionManagerListener(this);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to initialize GoogleCastHelper: " + ex.getMessage());
            mCastContext = null;
            mSessionManager = null;
        }
    }

    /**
     * Returns null unless init succeeded and a session is connected or connecting, so callers must
     * null-check the result.
     */
    public RemoteMediaClient getMediaClient() {
        RemoteMediaClient client = null;
        if (isInitialized() && isSessionActive()) {
            client = mCastSession.getRemoteMediaClient();
        }
        return client;
    }

    private void handleSessionStart(Session session) {
        if (session instanceof CastSession) {
            mCastSession = (CastSession)session;
            for (int i = 0; i < mSessionListeners.size(); i++) {
                mSessionListeners.get(i).onCastSessionStarted();
            }
        }
    }

    private void handleSessionStop() {
        mCastSession = null;
        for (int i = 0; i < mSessionListeners.size(); i++) {
            mSessionListeners.get(i).onCastSessionStopped();
        }
    }

    /**
     * A session that is still connecting counts as active, so getMediaClient can hand out a client
     * before the connection completes.
     */
    public boolean isSessionActive() {
        if (!isInitialized()) {
            return false;
        }
        return mCastSession != null && (mCastSession.isConnected() || mCastSession.isConnecting());
    }

    public void disconnectSession() {
        if (isSessionActive()) {
            // Passing true asks the framework to stop the receiver application as well as end the
            // session.
            mSessionManager.endCurrentSession(true);
        }
    }

    private void refreshMediaButton() {

    }

    /**
     * Turns a suspension reason into a log label; only 1 and 2 have names, and every other value
     * logs as UNKNOWN.
     */
    private String describeSuspendReason(int reason) {
        switch (reason) {
            case 1:
                return "DISCONNECTED";
            case 2:
                return "NETWORK_LOST";
        }

        return "UNKNOWN";
    }

    /**
     * Uses CastStatusCodes to turn the numeric code into a readable name for the log lines below.
     */
    private String describeCastErrorCode(int code) {
        return CastStatusCodes.getStatusCodeString(code);
    }


    /**
     * Google Cast Session events.
     */

    @Override
    public void onSessionEnded(Session session, int i) {
        Log.d(TAG, "Session ended: " + describeCastErrorCode(i) + " (" + i + ")");
        handleSessionStop();
    }

    @Override
    public void onSessionEnding(Session session) {
        Log.d(TAG, "Session ending");
    }

    @Override
    public void onSessionResumeFailed(Session session, int i) {
        Log.d(TAG, "Session resume failed: " + describeCastErrorCode(i) + " (" + i + ")");
        handleSessionStop();
    }

    @Override
    public void onSessionResumed(Session session, boolean b) {
        Log.d(TAG, "Session resumed: " + b);
        handleSessionStart(session);
    }

    @Override
    public void onSessionResuming(Session session, String s) {
        Log.d(TAG, "Session resuming: " + s);
    }

    @Override
    public void onSessionStartFailed(Session session, int i) {
        Log.d(TAG, "Session start failed: " + describeCastErrorCode(i) + " (" + i + ")");
        handleSessionStop();
    }

    @Override
    public void onSessionStarted(Session session, String s) {
        Log.d(TAG, "Session Started: " + s);
        handleSessionStart(session);
    }

    @Override
    public void onSessionStarting(Session session) {
        Log.d(TAG, "Session Starting");
    }

    @Override
    public void onSessionSuspended(Session session, int i) {
        // Suspension is handled like a stop, so listeners see stopped and later started again if
        // the framework reports onSessionResumed.
        Log.d(TAG, "Session suspended: " + describeSuspendReason(i) + " (" + i + ")");
        handleSessionStop();
    }

    /**
     * Attaches the cast button from this activity to trigger the cast device selection dialog.
     * @param button reference to a MediaRouteButton.
     */
    public void registerCastButton(MediaRouteButton button) {
        // Attaches the MediaRouter button, used to trigger the cast device selection dialog.

        try {
            // The field is assigned before setup, so passing null clears any earlier button. A
            // setup failure also clears it.
            mCastButton = button;
            if (mCastButton != null) {
                CastButtonFactory.setUpMediaRouteButton(mAppContext, mCastButton);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to register cast button: " + ex.getMessage());
            mCastButton = null;
        }
    }

    /**
     * Adds a cast button to a menu.
     * @param menu the menu to attach the button to.
     * @param menuId the menu resource id.
     */
    public void registerCastButton(Menu menu, int menuId) {
        // A null menu or menuId 0 is ignored and the previous mCastMenuItem is kept; a setup
        // failure clears it.
        if (menu != null && menuId != 0) {
            try {
                mCastMenuItem = CastButtonFactory.setUpMediaRouteButton(mAppContext, menu, menuId);
            } catch (Exception ex) {
                Log.e(TAG, "Failed to register cast MenuItem: " + ex.getMessage());
                mCastMenuItem = null;
            }
        }
    }

}
