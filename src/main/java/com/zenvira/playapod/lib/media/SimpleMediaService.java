package com.zenvira.playapod.lib.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.PendingIntentCompat;
import com.zenvira.playapod.lib.Utils;

import java.util.List;

/**
 * Base for the media playback service. Subclasses supply playback and notifications. This class
 * routes command intents, reacts to audio session events, and moves the service in and out of the
 * foreground whenever isForegroundNeeded changes.
 */
public abstract class SimpleMediaService extends MediaBrowserServiceCompat implements SimpleAudioSession.AudioSessionEventListener {

    public static final String TAG = "SimpleMediaService";

    /**
     * Fires when the loading notification is dismissed, and stops the service. The action must be
     * the package name, a dot and ACTION_DELETE, matched case-insensitively.
     */
    protected class DeleteReceiver extends BroadcastReceiver {
        public static final String ACTION_DELETE = "ACTION_DELETE";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null){
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // This prefix must match the one used in registerDeleteReceiver and
            // buildLoadingNotification, or a dismissal is ignored.
            String packageName = context.getPackageName() + '.';
            if (action.equalsIgnoreCase(packageName + ACTION_DELETE)){
                Log.d(TAG, "Shutting down from delete action.");
                stopForegroundCompat(getNotificationId(), true);
                stopSelf();
            }
        }
    }

    /**
     * Shared by startForeground and NotificationManager, so the foreground notification is
     * replaced in place. setNotificationId accepts only positive values.
     */
    private int _notificationId = SimpleMediaConstants.DEFAULT_NOTIFICATION_ID;
    /**
     * True only after startForeground succeeds. While it is false, refreshNotification cancels
     * instead of posting.
     */
    private boolean _notificationVisible = false;
    /**
     * Set only on a successful startForeground and cleared by every stopForegroundCompat call.
     */
    private boolean _inForeground = false;
    private DeleteReceiver _deleteReceiver;
    private Handler _lockHandler;
    private Runnable _lockRunnable;

    /**
     * True during the short window started by lockInForegroundIfNeeded. It alone makes
     * isForegroundNeeded true.
     */
    private boolean _lockForeground = false;

    private void registerDeleteReceiver(){
        // Guards against a second registration, which would leave the first receiver registered
        // with nothing to unregister it.
        if (_deleteReceiver != null){
            return;
        }
        IntentFilter filter = new IntentFilter();
        String packageName = this.getPackageName() + '.';
        filter.addAction(packageName + DeleteReceiver.ACTION_DELETE);
        _deleteReceiver = new DeleteReceiver();

        // Not exported, so the action only arrives from this app, such as the notification's
        // delete PendingIntent.
        ContextCompat.registerReceiver(this, _deleteReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterDeleteReceiver(){
        if (_deleteReceiver == null){
            return;
        }
        // unregisterReceiver throws for a receiver that is not registered. Clearing the field
        // makes repeated calls no-ops.
        unregisterReceiver(_deleteReceiver);
        _deleteReceiver = null;
    }

    /**
     * Build a simple notification while waiting for MediaSession metadata to become available.
     * Since not all calls to {@link ContextCompat#startForegroundService(Context, Intent)} will want a
     * media style notification, this is a shorthand until the full media notification can replace
     * it.
     */
    protected Notification buildLoadingNotification(){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "playapod_media");

        String title = this.getString(R.string.lib_song_unknown);
        String artist = this.getString(R.string.lib_artist_unknown);

        builder.setShowWhen(false);
        builder.setSmallIcon(R.drawable.ic_noti_mono);
        builder.setContentTitle(title);
        builder.setSubText(artist);
        builder.setVisibility(1);
        builder.setPriority(2);
        builder.setContentInfo("");

        Intent displayIntent = Utils.getLauncherIntent(this);
        if (displayIntent != null){
            // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds and
            // updates its extras.
            PendingIntent displayPendingIntent = PendingIntentCompat.getActivity(this, 1, displayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(displayPendingIntent);
        }

        String packageName = this.getPackageName() + '.';
        Intent deleteIntent = new Intent(packageName + DeleteReceiver.ACTION_DELETE);
        // No component is set. The dynamically registered DeleteReceiver matches it by action.
        // FLAG_CANCEL_CURRENT replaces the previous delete PendingIntent on every build.
        PendingIntent pi = PendingIntentCompat.getBroadcast(this, 5, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setDeleteIntent(pi);

        return builder.build();
    }

    // Cancel the lock foreground callback if it exists.
    protected void cancelLockForegroundCallback(){
        // Clearing both fields keeps only one unlock pending at a time and makes repeated calls
        // harmless.
        if (_lockHandler != null && _lockRunnable != null){
            _lockHandler.removeCallbacks(_lockRunnable);
            _lockHandler = null;
            _lockRunnable = null;
        }
    }

    protected int getNotificationId() {
        return _notificationId;
    }

    /**
     * Returns true for recognised actions. A null or empty action only refreshes and returns
     * false, which makes onStartCommand stop the service. Actions carry the package prefix: for
     * package "p" the next command is "p.ACTION_NEXT".
     */
    protected boolean handleCommand(Intent intent) {
        String action = null;
        Bundle extras = null;
        if (intent != null) {
            action = intent.getAction();
            extras = intent.getExtras();
        }

        if (action == null || action.length() == 0) {
            // If we are given an empty intent to process, then just refresh the media playback notification.
            refreshService();
            return false;
        }

        // Start playback after the command if the sender requested it.
        boolean autoPlay = false;
        // SimpleServiceUtils.sendAction sets this extra from its startForeground argument.
        if (extras != null && extras.getBoolean("auto_play", false)) {
            autoPlay = true;
        }

        boolean result = true;
        String actionPrefix = getPackageName() + '.';
        if (action.equalsIgnoreCase(actionPrefix + "ACTION_PLAY_PAUSE")) {
            onSessionTogglePlay();
            // These actions decide the play state themselves, so auto play must not override them.
            // Without this, a pause with auto_play would restart playback.
            autoPlay = false;
        } else if (action.equalsIgnoreCase(actionPrefix + "ACTION_PLAY")) {
            onSessionPlay(extras);
            autoPlay = false;
        } else if (action.equalsIgnoreCase(actionPrefix + "ACTION_PAUSE")) {
            onSessionStop(true);
            autoPlay = false;
        } else if (action.equalsIgnoreCase(actionPrefix + "ACTION_STOP")) {
            onSessionStop(false);
            autoPlay = false;
        } else if (action.equalsIgnoreCase(actionPrefix + "ACTION_PREVIOUS")) {
            onSessionSkipPrevious();
        } else if (action.equalsIgnoreCase(actionPrefix + "ACTION_NEXT")) {
            onSessionSkipNext();
        } else if (action.equalsIgnoreCase(actionPrefix + "ACTION_REWIND")) {
            onSessionRewind();
        } else if (action.equalsIgnoreCase(actionPrefix + "ACTION_FAST_FORWARD")) {
            onSessionFastForward();
        } else if (action.equalsIgnoreCase(actionPrefix + "ACTION_SEEK_TO")) {
            // A missing or negative seek_pos is ignored, but the action still counts as handled.
            long pos = -1;
            if (extras != null){
                pos = extras.getLong("seek_pos",-1);
            }
            if(pos >= 0) {
                onSessionSeekTo(pos);
            }
        } else if (action.equalsIgnoreCase(actionPrefix + "ACTION_REFRESH")) {
            // Got a request to refresh the session.
            result = true;
        } else if (action.equalsIgnoreCase("ACTION_REFRESH")) {
            // Got a request to refresh the session.
            result = true;
        } else {
            // Unknown intent action was ignored.
            result = false;
        }

        // Auto play if result is success and auto play was requested.
        if (result && autoPlay && !isSessionPlaying()) {
            // Skipped when already playing, so a running episode is not restarted.
            onSessionPlay(extras);
        }

        // Runs for every non-empty action, including unknown ones, so the foreground state and
        // notification follow the new state.
        refreshService();
        refreshSessionMeta();
        return result;
    }

    // Return whether or not we are currently force locking into the foreground service.
    protected boolean isForegroundLocked(){
        return _lockForeground;
    }

    // Returns true if the service needs to exist in the foreground.
    protected boolean isForegroundNeeded(){
        // Any one condition keeps the foreground notification. An interruption counts so a paused
        // session stays alive until focus returns.
        return isSessionPlaying() || isSessionInterrupted() || overrideSessionForeground() || isForegroundLocked();
    }

    // Return true if the current audio state indicates that it is interrupted (most likely by another player).
    protected boolean isSessionInterrupted(){
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
        return (session.isSessionInterrupted() || session.isPlaybackInterrupted());
    }

    protected abstract Notification buildMediaNotification();
    protected abstract boolean isSessionPlaying();
    protected abstract void onSessionFastForward();
    protected abstract boolean onSessionInterrupted(int flags);
    protected abstract boolean onSessionInterruptedDuck();
    protected abstract boolean onSessionInterruptionEnded();
    protected abstract void onSessionPlay(Bundle extras);
    protected abstract void onSessionRewind();
    protected abstract void onSessionSeekTo(long pos);
    protected abstract void onSessionSkipNext();
    protected abstract void onSessionSkipPrevious();
    protected abstract void onSessionStop(boolean shouldDuck);
    protected abstract void onSessionTogglePlay();
    protected abstract boolean overrideSessionForeground();
    protected abstract void refreshSessionPlaybackState();
    protected abstract void refreshSessionMeta();

    // On Android 8.0+, keep the service in the foreground for a few seconds, then unlock it.
    protected void lockInForegroundIfNeeded(){
        // After startForegroundService the service must call startForeground within a few seconds
        // or the system fails it. The lock makes refreshService post a notification now even when
        // nothing plays. The unlock runs 6000 ms later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(TAG, "ForegroundFix -- Locking service in foreground for at least 5 seconds.");
            // Drops any earlier pending unlock, so a new start command restarts the full window.
            cancelLockForegroundCallback();
            _lockForeground = true;
            // Must follow setting the flag, so that isForegroundNeeded sees it.
            refreshService();
            // Main looper, so the unlock runs on the thread that runs the service callbacks.
            _lockHandler = new Handler(Looper.getMainLooper());
            _lockRunnable = () -> {
                Log.i(TAG, "ForegroundFix -- Unlocking service from foreground.");
                _lockForeground = false;
                refreshService();
            };
            _lockHandler.postDelayed(_lockRunnable,6000);
        }
    }

    /**
     A {@link MediaBrowserServiceCompat} is a bound service, similar to a plain Service
     * This method must be overridden in order to return an {@link IBinder} for clients to interact
     * with this service.
     *
     * @param intent The Intent that was used to bind to this service,
     *               as given to {@link android.content.Context#bindService
     *               Context.bindService}.  Note that any extras that were included with
     *               the Intent at that point will <em>not</em> be seen here.
     * @return Return an IBinder through which clients can call on to the
     * service.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        final String action = intent.getAction();
        // Only the media browser interface gets a binder. Binds with any other action receive
        // null.
        if (SERVICE_INTERFACE.equals(action)) {
            return super.onBind(intent);
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Service created.");

        // The session is shared. This service subscribes here and must unsubscribe in onDestroy.
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
        session.addSessionEventListener(this);
        session.startSession();

        // Store the session token for browsing clients.
        MediaSessionCompat.Token compatToken = session.getSessionToken();
        // setSessionToken is called only once a token exists.
        if (compatToken != null) {
            setSessionToken(compatToken);
        }

        refreshSessionMeta();
        refreshSessionPlaybackState();
        registerDeleteReceiver();

        // On O+ devices lock the service into the foreground at start.
        lockInForegroundIfNeeded();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Service destroyed.");
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
        session.stopSession();
        session.removeSessionEventListener(this);
        unregisterDeleteReceiver();
        // Removes the notification with the foreground state.
        stopForegroundCompat(_notificationId, true);

        // No longer locking service foreground.
        cancelLockForegroundCallback();
        _lockForeground = false;
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // A null root rejects every browsing client, so onLoadChildren is never asked for content.
        return null;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
    }

    // MARK: Audio Session Listeners
    @Override
    public void onReceiveAudioSessionEvent(Intent intent) {
        if (intent == null){
            return;
        }

        String action = intent.getAction();
        if (action == null){
            return;
        }

        // Goes through the same path as start commands, including auto_play and the refresh.
        if (SimpleAudioSession.isPlaybackIntent(intent)){
            // Playback intents are handled as service commands.
            handleCommand(intent);
        } else if (action.equalsIgnoreCase("AUDIO_SESSION_INTERRUPTED")) {
            // Our service loses Audio Focus
            if (onSessionInterrupted(intent.getIntExtra("EXTRA_EXTRA_INTERRUPTION_FLAG", 0))) {
                return;
            }
            if (isSessionPlaying()) {
                // Set before stopping, so isSessionInterrupted keeps the service in the foreground
                // and AUDIO_SESSION_RESUMED can resume playback.
                SimpleAudioSession.sharedInstance(this).setPlaybackInterrupted(true);
                onSessionStop(true);
            }
        } else if (action.equalsIgnoreCase("AUDIO_SESSION_BECOMING_NOISY")) {
            // "Becoming Noisy" happens when the headset is unplugged or Bluetooth device is disconnected.
            if (isSessionPlaying()) {
                // No interrupted flag is set, so playback is not resumed later.
                onSessionStop(true);
            }
        } else if (action.equalsIgnoreCase("AUDIO_SESSION_SHOULD_DUCK")) {
            // Another application has requested that we 'duck' our audio output.
            onSessionInterruptedDuck();
        } else if (action.equalsIgnoreCase("AUDIO_SESSION_RESUMED")) {
            if (onSessionInterruptionEnded()) {
                return;
            }
            // Continue playing interrupted audio when the interruption ends.
            SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
            if (session.isPlaybackInterrupted()) {
                // Cleared before playing, so a repeated resume event does not play again.
                session.setPlaybackInterrupted(false);
                // Resume playback
                onSessionPlay(intent.getExtras());
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start command with intent: " + intent + " flags: " + flags + " startId: " + startId);
        // Runs before every early return, so every start path meets the foreground deadline.
        lockInForegroundIfNeeded();
        // A non-null result means the session took it as a media button intent.
        if (SimpleAudioSession.sharedInstance(this).handleMediaIntent(intent) != null) {
            // Media button commands are handled by the audio session.
            Log.d(TAG, "Received start command from MediaButton and will be handled by MediaButtonReceiver.");
            refreshService();
            return START_STICKY;
        }
        // Redelivered intents are not replayed. The service leaves the foreground and is not
        // restarted.
        if ((flags & START_FLAG_REDELIVERY) != 0) {
            Log.d(TAG, "Received redelivered intent in start command. Stopping foreground service.");
            // clear notifications
            stopForeground(true);
            return START_NOT_STICKY;
        }

        // Used only for logging. A null intent, as on a sticky restart, makes handleCommand return
        // false, so the service stops below.
        String action = "(null)";
        if (intent != null){
            action = intent.getAction();
        }

        // This action has no package prefix, unlike the other commands.
        if (SimpleServiceUtils.ACTION_STOP_SERVICE.equals(action)) {
            // Stop this service.
            Log.d(TAG, "Received intent to stop service in start command. Stopping foreground service.");
            stopForegroundCompat(getNotificationId(), true);
            stopSelf();
            return START_NOT_STICKY;
        }

        boolean result = handleCommand(intent);
        if (result) {
            // Command was successful
            Log.d(TAG, "Received and handled start command: "+action);
            return START_STICKY;
        }
        // Command was unknown, ignore and let the service exit.
        Log.w(TAG, "Unhandled start command: "+action + " Stopping service.");

        // Ensure we remove and stop.
        stopForegroundCompat(getNotificationId(), true);
        stopSelf();

        return START_NOT_STICKY;
    }

    /**
     * Posts only while _notificationVisible. A null notification, or the hidden state, cancels the
     * id instead.
     */
    protected void refreshNotification(int id, Notification notification) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null){
            return;
        }
        if (notification == null || !_notificationVisible) {
            notificationManager.cancel(id);
            return;
        }
        notificationManager.notify(id, notification);
    }

    /**
     * Force the service into the foreground and add it to the notification center if not already visible.
     * This allows us to re-use the service for short request that still require foreground services,
     * like loading and automatically reporting a state to the lockscreen via the media style notification.
     *
     * When we are no longer needed in the foreground, this method restores its normal state and
     * removes any visible notifications.
     *
     */
    protected void refreshService(){

        // Set the foreground flag, either from a service command or to stop regular playback.
        boolean startForeground = isForegroundNeeded();

        // If we need to start in foreground but no media style notification is available yet,
        // fall back to a simple loading notification.
        Notification notification = buildMediaNotification();
        // The loading notification is used only when the foreground is needed. Otherwise a null
        // media notification cancels the id.
        if (startForeground && notification == null){
            notification = buildLoadingNotification();
        }

        if (!startForeground || notification == null){
            // Normal stopping behavior.
            stopForegroundCompat(getNotificationId(), false);

            // refresh the notification if needed.
            refreshNotification(getNotificationId(), notification);
            return;
        }

        // Start foreground.
        startForegroundCompat(getNotificationId(), notification);
    }

    /**
     * Returns false for null, or when sending throws, for example on a cancelled PendingIntent.
     */
    protected boolean sendPendingIntent(PendingIntent pending){
        if (pending == null){
            return false;
        }
        try {
            pending.send();
        } catch (Exception e) {
            Log.e(TAG,"Failed to launch pending intent: "+e.getMessage());
            return false;
        }
        return true;
    }

    protected void setNotificationId(int notificationId){
        // startForeground rejects id 0, so non-positive ids keep the current one.
        if (notificationId <= 0){
            return;
        }
        _notificationId = notificationId;
    }

    protected void startForegroundCompat(int id, Notification notification) {
        if (notification != null) {
            // On the first start, startForeground posts the notification itself.
            if (!_inForeground) {
                Log.d(TAG, "Starting foreground service with notification id: " + id);
                // Start foreground service to avoid unexpected kill
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        // On Android 10+ the type must be one declared for this service in the
                        // manifest.
                        startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                    } else {
                        startForeground(id, notification);
                    }
                    // Set only on success. After a failure, the next refreshService tries
                    // startForeground again.
                    _inForeground = true;
                    _notificationVisible = true;
                } catch (Exception e){
                    Log.logException(TAG, "Failed to start service in foreground.", e);
                }
                return;
            }
            // Already in the foreground, so only refresh the notification.
            refreshNotification(id, notification);
        } else {
            Log.e(TAG, "Failed to start service in foreground: Invalid notification!");
            // Reset so later refreshes cancel rather than post.
            _notificationVisible = false;
            refreshNotification(id, null);
        }
    }

    protected void stopForegroundCompat(int id, boolean removeNotification) {
        Log.d(TAG, "Removing service from foreground.");

        // Stop foreground service, removing or detaching the notification.
        ServiceCompat.stopForeground(this, (removeNotification) ? ServiceCompat.STOP_FOREGROUND_REMOVE : ServiceCompat.STOP_FOREGROUND_DETACH);

        // Set our service state to a non-foreground service.
        _inForeground = false;

        // Remove the notification if requested and it is visible.
        if (removeNotification && _notificationVisible){
            Log.d(TAG, "Removing notification");
            refreshNotification(id, null);
            _notificationVisible = false;
        }
    }

    protected void refreshNotification(){
        // Build the notification for the audio session.
        Notification notification = buildMediaNotification();

        // Use our current notification id to refresh the notification.
        refreshNotification(getNotificationId(), notification);
    }
}
