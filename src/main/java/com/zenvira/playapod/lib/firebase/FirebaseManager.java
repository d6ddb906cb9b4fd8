package com.zenvira.playapod.lib.firebase;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zenvira.playapod.PodcastApp;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.lib.BackgroundTask;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.WakeLockHelper;
import com.zenvira.playapod.lib.settings.PreferenceStore;
import com.zenvira.playapod.model.PodcastEpisode;
import com.zenvira.playapod.model.PodcastFlags;
import com.zenvira.playapod.model.PodcastPlay;
import com.zenvira.playapod.model.PodcastSettings;
import com.zenvira.playapod.model.PodcastShow;
import com.zenvira.playapod.model.ProgressHistory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.ValueEventListener;

/**
 * FirebaseManager
 * <br/>
 * The FirebaseManager handles our realtime database synchronization logic with Google Firebase.
 * This class only controls sync for the logged in user.
 */
public class FirebaseManager implements LoginManager.LoginListener {
    public static final String TAG = "FirebaseManager";

    public static final int SHOW_QUERY_LIMIT = 1000;

    /**
     * FirebaseNodeListener
     * <br/>
     * Used to receive status updates when nodes have been queried and / or changed. Usually these
     * callbacks may be used to update the UI at the end of an asynchronous call.
     */
    public interface FirebaseNodeListener {
        /**
         * Called from addShowToNode only after updateChildren succeeds; when every field already
         * matches the stored node, no write is made and no callback of this listener fires at all.
         */
        public abstract void onShowUpdated(PodcastShow show, String node);
        /**
         * Receives the database error message from a failed write in addShowToNode or a failed
         * removal in removeShowFromNode; a cancelled read in addShowToNode is only logged and
         * never reaches this method.
         */
        public abstract void onShowUpdateFailed(PodcastShow show, String error);
        /**
         * Called from removeShowFromNode once removeValue completes without a database error.
         */
        public abstract void onShowRemoved(PodcastShow show, String node);
    }

    /**
     * FirebaseDeleteListener
     * <br/>
     * Used to monitor the completion of user data delete requests.
     */
    public interface FirebaseDeleteListener {
        /**
         * Gets null on success or the database error turned into an exception by toException(); it
         * is never called when no user is logged in or the user id is null or empty.
         */
        public abstract void onUserDataDeleteCompleted(Exception e);
    }

    /**
     * @return whether or not syncing should be performed based on build type.
     */
    public static boolean syncEnabled() {
        // no syncing on amazon builds
        return !Utils.isAmazonBuild();
    }

    /**
     * Root reference of the default database; every path in this class is resolved from it with
     * child(), so paths such as users/<id>/shows/<uid> are relative to the root.
     */
    private DatabaseReference _dbRef;
    /**
     * Starts true in the constructor; canSync() and most writers check it, so setting it false
     * stops topic changes, node edits and all user sync.
     */
    private boolean _enabled;
    /**
     * The application context is kept instead of the caller's, so this long-lived object holds no
     * Activity.
     */
    private Context _context;
    /**
     * Created once by getGlobalShowEventListener and reused, so sync() and onCancelled can detach
     * the very same object that was attached.
     */
    private ChildEventListener _showEventListener;
    /**
     * Set by sync() to the users/<id>/shows reference the shared listener is attached to; sync()
     * and onCancelled use it to detach that listener.
     */
    private DatabaseReference _showListenerRef;
    /**
     * Pending imports for restricted shows that could not be subscribed automatically; each map
     * holds the show's snapshot children plus a non-empty "uid", and addImport keeps uids unique.
     */
    private ArrayList<Map<String, Object>> _imports = new ArrayList<Map<String, Object>>();

    /**
     * Shared by every instance; true from the moment a keep_alive post is queued until the
     * runnable runs or the events are cancelled, which stops a second post being queued.
     */
    private static boolean _keepAliveScheduled = false;
    /**
     * Both created lazily on first use; a Handler built with the no-argument constructor binds to
     * the looper of the thread that first asks for it.
     */
    private static Handler mKeepAliveHandler = null;
    private static Runnable mKeepAliveRunnable = null;

    /**
     * Constructor
     * <br/>
     * Default constructor to create a firebase instance.
     *
     * @param context the application context
     */
    public FirebaseManager(Context context) {
        // A null context would fail later in getApplicationContext and in every PreferenceStore
        // call, so it is rejected up front.
        if(context == null) {
            throw new IllegalArgumentException("Cannot create FirebaseManager with null context.");
        }

        _context = context.getApplicationContext();
        _dbRef = FirebaseDatabase.getInstance().getReference();
        _enabled = true;

        // Each manager constructed registers itself, so the login callbacks at the end of this
        // class start the initial sync, count logins, keep the admin topic in step and clear the
        // sync mark on logout.
        LoginManager manager = LoginManager.sharedInstance(_context);
        manager.addLoginListener(this);
    }

    /**
     * Logs a "button" analytic event for the given category and name with an empty tag.
     *
     * @param category the event category, usually name of the module
     * @param name the event name, usually the name of the operation
     */
    public static void logButtonEvent(String category, String name) {
        // Passes an empty tag so the "button" event always carries all three keys.
        logButtonEvent(category, name, "");
    }

    /**
     * Logs a "button" analytic event based on a specific category, name, and tag.
     *
     * @param category the event category, usually name of the module
     * @param name the event name, usually the name of the operation
     * @param tag the event tag, usually set to error details of failed event
     */
    public static void logButtonEvent(String category, String name, String tag) {
        // An event without a name is dropped silently; null category and tag become empty strings
        // so the bundle always holds three string values.
        if(name == null || name.length() == 0) {
            return;
        }

        if(category == null) {
            category = "";
        }

        if(tag == null) {
            tag = "";
        }

        // Example: logButtonEvent("player", "skip", null) sends event "button" with name=skip,
        // category=player and tag set to "".
        Bundle b = new Bundle();
        b.putString("name", name);
        b.putString("category", category);
        b.putString("tag", tag);
        logEvent("button", b);
    }

    /**
     * Log a google analytic event for a a screen view or fragment that was just active.
     *
     * @param screenName the user friendly name of the screen
     * @param screenClass the class that implements the screen logic
     */
    public static void setCurrentScreen(String screenName, String screenClass) {
        // FirebaseAnalytics.setCurrentScreen needs an Activity, so with no top activity the call
        // only logs an error and records no screen.
        Activity activity = PodcastApp.getInstance().getTopActivity();
        if (activity == null) {
            Log.e(TAG, "Firebase - Failed to get top level activity for analytics tracking.");
            return;
        }

        Log.d(TAG, String.format(Locale.US, "Firebase - Set current screen to %s [%s]", screenName, screenClass));
        FirebaseAnalytics.getInstance(PodcastApp.getInstance()).setCurrentScreen(activity, screenName, screenClass);
    }

    /**
     * Schedules a session keep_alive event in ten minutes. The event reschedules itself until
     * the events are cancelled. Has no effect if an event is already scheduled.
     */
    public static void scheduleKeepAliveEvents() {
        // Repeated calls while a post is pending return here, so only one keep_alive runnable is
        // ever queued.
        if(_keepAliveScheduled) {
            return;
        }

        // Set before posting so that a call made while the post is pending already sees the flag.
        _keepAliveScheduled = true;

        // Always the same Runnable instance, which is what lets removeCallbacks in
        // cancelKeepAliveEvents find and drop the queued post.
        final Runnable r = getKeepAliveRunnable();

        // 1000 * 60 * 10 = 600000 ms, logged below as 600 seconds.
        final int delayMS = 1000 * 60 * 10;
        getKeepAliveHandler().postDelayed(r, delayMS);

        Log.d(TAG, "Scheduled session keep_alive event in " + (delayMS / 1000) + " seconds.");
    }

    /**
     * Cancels any keep_alive events that may be in the message queue. Has no effect if no
     * events are scheduled.
     */
    public static void cancelKeepAliveEvents() {
        if(!_keepAliveScheduled) {
            return;
        }

        // removeCallbacks matches by Runnable identity, so it relies on getKeepAliveRunnable
        // returning the single shared instance.
        final Runnable r = getKeepAliveRunnable();
        getKeepAliveHandler().removeCallbacks(r);
        _keepAliveScheduled = false;

        Log.d(TAG, "Canceled session keep_alive events.");
    }

    /**
     * Logs a "settings" analytic event with the provided group, key and value. Omitting the key
     * results in no event.
     *
     * @param group the setting group
     * @param key the setting key
     * @param value the setting value
     */
    public static void logSettingEvent(String group, String key, String value) {
        // The key is required; a null group or value becomes an empty string, so
        // logSettingEvent("audio", "speed", null) sends "settings" with group=audio, key=speed,
        // value="".
        if(key == null || key.length() == 0) {
            return;
        }

        if(value == null) {
            value = "";
        }

        if(group == null) {
            group = "";
        }

        Bundle b = new Bundle();
        b.putString("group", group);
        b.putString("key", key);
        b.putString("value", value);

        logEvent("settings", b);
    }

    /**
     * Logs a google analytic event with the provided parameters. Omitting the key results in
     * no parameters for the event.
     *
     * @param name the event name
     * @param key the event parameter name
     * @param value the event parameter value
     */
    public static void logEvent(String name, String key, String value) {
        if(name == null || name.length() == 0) {
            return;
        }

        // The bundle stays null when no key is given, so the event goes out with no parameters;
        // logEvent("session", "keep_alive", "") instead sends one parameter keep_alive with an
        // empty value.
        Bundle b = null;
        if(key != null && key.length() > 0) {
            if(value == null) {
                value = "";
            }

            b = new Bundle();
            b.putString(key, value);
        }

        logEvent(name, b);
    }

    // Logs a google analytic event with a bundle of parameters
    public static void logEvent(String name, Bundle params) {
        // Every analytics helper above ends here, so an empty or null name is the one case that
        // sends nothing.
        if(name == null || name.length() == 0) {
            return;
        }

        Log.d(TAG, "Firebase - Sending analytics event name=" + name + " values: " + (params != null ? params.toString() : "(null)"));
        FirebaseAnalytics.getInstance(PodcastApp.getInstance()).logEvent(name, params);
    }

    public void setEnabled(boolean enabled) {
        // Returns early when the value is unchanged, so a log line appears only on a real switch.
        if(_enabled == enabled) {
            return;
        }

        Log.d(TAG, "Firebase set enabled: " + enabled);
        _enabled = enabled;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public void refreshFeaturedHash() {
    }

    /**
     * Reads only the local "topics" set that subscribeTopic and unsubscribeTopic maintain, so it
     * reflects what this device recorded rather than the server's state.
     */
    public boolean isSubscribedTopic(String topicName) {
        PreferenceStore store = PreferenceStore.defaultStore(_context);
        return store.stringSetContains("topics", topicName);
    }

    public void subscribeTopic(String topicName) {
        // Topic calls only need the manager enabled, not a logged-in user, unlike the sync methods
        // gated by canSync().
        if(!_enabled || topicName == null) {
            return;
        }

        try {
            if(topicName.length() == 0) {
                return;
            }

            // Any exception thrown here is caught below and logged; the topic is then not added to
            // the local set because the store update comes after this call.
            FirebaseMessaging.getInstance().subscribeToTopic(topicName);
            Log.d(TAG, "Firebase subscribed to topic: " + topicName);

            // Recorded only once subscribeToTopic has returned without throwing, which
            // isSubscribedTopic relies on.
            PreferenceStore store = PreferenceStore.defaultStore(_context);
            store.putInStringSet("topics", topicName);
        } catch (Exception ex) {
            Log.e(TAG, "Firebase failed to subscribe to topic: " + topicName);
        }
    }

    public void unsubscribeTopic(String topicName) {
        if(!_enabled || topicName == null) {
            return;
        }

        try {
            if(topicName.length() == 0) {
                return;
            }

            // Same pattern as subscribeTopic: the local "topics" set loses the name only if this
            // call returns without throwing.
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName);
            Log.d(TAG, "Firebase unsubscribed from Topic: " + topicName);

            PreferenceStore store = PreferenceStore.defaultStore(_context);
            store.removeFromStringSet("topics", topicName);
        } catch (Exception ex) {
            Log.e(TAG, "Firebase failed to unsubscribe from topic: " + topicName);
        }
    }

    /**
     * Group shows are skipped; the show uid doubles as the messaging topic name, and the node
     * write below also needs canSync(), so a logged-out user still gets the topic.
     */
    public void subscribe(PodcastShow show) {
        // must be valid and not group
        if(!_enabled || show == null || !show.valid() || show.group()) {
            return;
        }

        subscribeTopic(show.uid);
        addShowToUserNode(show);
    }

    // Adds the base meta data of the show to the logged in user's show node
    private void addShowToUserNode(final PodcastShow show) {
        // Writes only for a logged-in, verified user of a sync-enabled build; invalid and group
        // shows are ignored.
        if(!canSync() || show == null || !show.valid() || show.group()) {
            return;
        }

        final LoginManager lm = LoginManager.sharedInstance(_context);
        String path = String.format(Locale.US, "users/%s/shows/%s", lm.getUserId(), show.uid);
        final DatabaseReference showRef = _dbRef.child(path);

        // Reads the node once so that setBaseMetaIfNeeded adds only the fields that differ; if
        // nothing differs no write is made.
        showRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Map<String, Object> map = new HashMap<String, Object>();
                FirebaseManager.this.setBaseMetaIfNeeded(show, dataSnapshot, map);

                if(map.size() > 0) {
                    showRef.updateChildren(map, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if(databaseError != null) {
                                Log.e(TAG, "Firebase - add show to user node error: " + databaseError.getMessage());
                                return;
                            }

                            Log.d(TAG, "Firebase - Successfully added " + show.uid + " to user node " + lm.getUserId());
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Firebase - add show to user node error: " + databaseError.getMessage());
            }
        });
    }

    /**
     * Convenience overload with no listener and no extra values.
     */
    public void addShowToNode(PodcastShow show, String node) {
        addShowToNode(show, node, null);
    }

    public void addShowToNode(PodcastShow show, String node, final FirebaseNodeListener listener) {
        addShowToNode(show, node, null, listener);
    }

    /**
     * Reads the show's entry under the given top-level node once, then writes the fields that
     * differ with updateChildren, reporting the outcome to the optional listener; extra values
     * supplied by the caller are written along with the show fields.
     */
    public void addShowToNode(final PodcastShow show, final String node, final Map<String, Object> values, final FirebaseNodeListener listener) {
        if(show == null || !show.valid() || show.group()) {
            Log.e(TAG, "Failed to add show to node. Invalid show.");
            return;
        }

        if(node == null || node.length() == 0) {
            Log.e(TAG, "Failed to add show to node. Invalid node.");
            return;
        }

        if(!_enabled) {
            Log.e(TAG, "Failed to add show to " + node + ". Firebase is currently disabled.");
            return;
        }

        // The comparison ignores case, so "Incoming" also counts; that node needs only an enabled
        // manager, while any other node also needs canSync() and an admin user.
        if(!node.equalsIgnoreCase("incoming")) {
            // All nodes other than 'incoming' require the user to be an admin
            if(!canSync()) {
                Log.e(TAG, "Firebase failed to add show to node " + node + ". User cannot sync.");
                return;
            }

            LoginManager lm = LoginManager.sharedInstance(_context);
            if(!lm.isAdmin()) {
                Log.e(TAG, "Firebase failed to add show to " + node + ". User is not an admin.");
                return;
            }
        }

        // Add or update the show on the node
        String path = node + "/" + show.uid;
        // Path is <node>/<show uid>, a top-level node rather than the user's own tree.
        final DatabaseReference showRef = _dbRef.child(path);

        showRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Map<String, Object> map = new HashMap<String, Object>();

                // Caller values go in first; a helper call below for the same key replaces it only
                // when that helper puts a value.
                if(values != null) {
                    map.putAll(values);
                }

                // FirebaseHelper decides from the snapshot whether each key enters the map; keys
                // left out are not touched, since updateChildren changes only the keys it is
                // given.
                FirebaseHelper.putStringIfChangedAndNotEmpty(map, dataSnapshot, "rss", show.sourceUrl);
                FirebaseHelper.putStringIfChangedAndNotEmpty(map, dataSnapshot, "image", show.imageUrl);
                FirebaseHelper.putStringIfChangedAndNotEmpty(map, dataSnapshot, "name", show.title);
                FirebaseHelper.putStringIfChangedAndNotEmpty(map, dataSnapshot, "description", show.description);
                FirebaseHelper.putStringIfChangedAndNotEmpty(map, dataSnapshot, "category", show.category);
                FirebaseHelper.putStringIfChangedAndNotEmpty(map, dataSnapshot, "website", show.website);
                FirebaseHelper.putStringIfChangedAndNotEmpty(map, dataSnapshot, "owner", show.owner);
                FirebaseHelper.putStringIfChangedAndNotEmpty(map, dataSnapshot, "email", show.email);
                FirebaseHelper.putStringIfChangedAndNotEmpty(map, dataSnapshot, "mediatype", show.recentMediaType);

                // recentDate and recentTitle must be non-null here; they replace "recent" and
                // "latest" only when the stored date is empty or sorts lower as text, which orders
                // by time only for a fixed-width, largest-unit-first format.
                if(show.recentDate.length() > 0 && show.recentTitle.length() > 0) {
                    // Compare the new and old recent date to see if the "recent" and "latest" fields
                    // need to be overwritten
                    String oldRecent = FirebaseHelper.getStringFromSnapshotChild(dataSnapshot, "recent", "");
                    if(oldRecent == null || oldRecent.length() == 0 || show.recentDate.compareTo(oldRecent) > 0) {
                        FirebaseHelper.putStringIfChangedAndNotEmpty(map, dataSnapshot, "recent", show.recentDate);
                        FirebaseHelper.putStringIfChangedAndNotEmpty(map, dataSnapshot, "latest", show.recentTitle);
                    }
                }

                // The creator's id is stamped only when the node has no "user" yet, so a later
                // edit by someone else keeps the first user.
                LoginManager lm = LoginManager.sharedInstance(_context);
                if(lm.isLoggedIn()) {
                    FirebaseHelper.putStringIfMissingOrEmpty(map, dataSnapshot, "user", lm.getUserId());
                }

                // "created" is set once from the current GMT time and never refreshed.
                FirebaseHelper.putStringIfMissingOrEmpty(map, dataSnapshot, "created", Utils.getSQLGMTDate());

                // When nothing differs from the stored node, no write happens and the listener is
                // not called.
                if(map.size() > 0) {
                    showRef.updateChildren(map, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError == null) {
                                Log.d(TAG, "Firebase updated show " + show.title + " (" + show.uid + ") on node " + node);
                                if (listener != null) {
                                    listener.onShowUpdated(show, node);
                                }
                            } else {
                                Log.e(TAG, "Firebase failed to update show " + show.title + " (" + show.uid + ") on node " + node + ": " + databaseError.getMessage());
                                if (listener != null) {
                                    listener.onShowUpdateFailed(show, databaseError.getMessage());
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read is only logged; the listener hears nothing.
                Log.e(TAG, "Firebase failed to query database node " + node + ": " + databaseError.getMessage());
            }
        });
    }

    public void removeShowFromNode(PodcastShow show, String node) {
        removeShowFromNode(show, node, null);
    }

    public void removeShowFromNode(final PodcastShow show, final String node, final FirebaseNodeListener listener) {
        // This gate checks the build and, further down, only isAdmin for non-incoming nodes,
        // whereas addShowToNode checks canSync() as well; every early return here is silent.
        if(!_enabled || !syncEnabled() || !show.valid() || show.group()) {
            return;
        }

        if(node == null || node.length() == 0) {
            return;
        }

        if(!node.equalsIgnoreCase("incoming")) {
            // All nodes other than 'incoming' require the user to be an admin
            LoginManager lm = LoginManager.sharedInstance(_context);
            if(!lm.isAdmin()) {
                return;
            }
        }

        // Remove the show from the node
        String path = node + "/" + show.uid;
        DatabaseReference showRef = _dbRef.child(path);

        // removeValue deletes the show's whole entry under the node, including extra values
        // written by addShowToNode.
        showRef.removeValue(new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if(databaseError != null) {
                    Log.d(TAG, "Firebase failed to remove show " + show.title + " (" + show.uid + ") from node " + node + ": " + databaseError.getMessage());
                    if(listener != null) {
                        listener.onShowUpdateFailed(show, databaseError.getMessage());
                    }
                } else {
                    Log.d(TAG, "Firebase removed show " + show.title + " (" + show.uid + ") from node " + node);
                    if(listener != null) {
                        listener.onShowRemoved(show, node);
                    }
                }
            }
        });
    }

    // Returns whether or not the user can sync or return data. To use this method the firebase must
    // be enabled, the user must be logged in and verified, and amazon builds must be excluded.
    public boolean canSync() {
        // firebase must be enabled
        if(!isEnabled()) {
            // The cheap local checks run first; the login check is the last step.
            return false;
        }

        // Check if syncing should proceed based on build type.
        if(!syncEnabled()) {
            return false;
        }

        // user must be verified
        return LoginManager.sharedInstance(_context).isLoggedInAndVerified();
    }

    /**
     * Both checks use equals: contains() drops a map equal entry for entry to one already queued,
     * and the loop drops any map whose "uid" is already present, so {uid=a, rss=x} is refused once
     * another map with uid=a exists.
     */
    public void addImport(Map<String, Object> data) {
        if(data == null) {
            return;
        } else if(_imports.contains(data)) {
            return;
        }

        String uid = FirebaseHelper.getStringFromMap(data, "uid", "");
        // Maps without a uid are refused, as refreshImports and removeImport locate entries only
        // by uid.
        if(uid.length() == 0) {
            return;
        }

        // Check to see if this uid has already been added to the list of imports
        for(int i=0; i<_imports.size(); i++) {
            Map<String, Object> s = _imports.get(i);

            String importUid = FirebaseHelper.getStringFromMap(s, "uid", "");
            if(uid.equals(importUid)) {
                return;
            }
        }

        _imports.add(data);
    }

    /**
     * Synchronized lazy creation so concurrent callers still share one listener object.
     */
    private synchronized ChildEventListener getGlobalShowEventListener() {
        if(_showEventListener == null) {
            _showEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                    // Attaching a ChildEventListener replays onChildAdded for every existing
                    // child, so this runs for each show under users/<id>/shows at every sync() and
                    // for each show added later; the key is the show uid.
                    String showUid = dataSnapshot.getKey();
                    if(showUid == null || showUid.length() == 0) {
                        return;
                    }

                    String rssUrl = FirebaseHelper.getStringFromSnapshotChild(dataSnapshot, "rss", "");
                    if(rssUrl == null || rssUrl.length() == 0) {
                        return;
                    }

                    // Sanity check for key mismatch
                    String resultUid = Utils.generateUidFromUrl(rssUrl);
                    // The uid is rebuilt from the rss URL; if the stored key differs, the old
                    // entry is marked inactive, the same data is copied under the new uid, and the
                    // checks below use the new uid.
                    if(!resultUid.equals(showUid)) {
                        // Deactivate the old show on the user node
                        Log.d(TAG, String.format(Locale.US, "Firebase Show Uid Changed: %s -> %s", showUid, resultUid));
                        FirebaseManager.this.removeShowFromUserNode(showUid);

                        // Overwrite on the new uid
                        FirebaseManager.this.overwriteShowOnUserNode(resultUid, dataSnapshot);
                        showUid = resultUid;
                    }

                    // Entries without an "active" child count as active; entries marked false by
                    // removeShowFromUserNode are not re-subscribed.
                    boolean active = FirebaseHelper.getBoolFromSnapshotChild(dataSnapshot, "active", true);

                    Log.d(TAG, "Checking show " + showUid + " rss: " + rssUrl + " active: " + active);

                    PodcastManager podman = PodcastManager.getInstance(_context);
                    // Only shows missing locally are acted on; shows already in the local database
                    // are left as they are here.
                    if(!podman.hasShow(showUid)) {
                        if(active) {
                            boolean restricted = FirebaseHelper.getBoolFromSnapshotChild(dataSnapshot, "restricted", false);
                            if(restricted) {
                                // Cannot subscribe restricted url without authentication
                                Log.d(TAG, "Restricted feed cannot be auto imported (" + rssUrl + ")");
                                // The import map copies every child of the snapshot and sets "uid"
                                // to the corrected key, so addImport accepts it and later lookups
                                // match the local uid.
                                Map<String, Object> map = FirebaseHelper.createMapFromSnapshot(dataSnapshot);
                                map.put("uid", showUid);
                                FirebaseManager.this.addImport(map);
                            } else {
                                Log.d(TAG, "Adding missing show subscription to local database: " + rssUrl);
                                podman.subscribeUrl(rssUrl, false);
                            }
                        }
                    }

                    // Track this show
                    LoginManager lm = LoginManager.sharedInstance(_context);
                    // Raises the per-user "sync.<uid>" counter that sync() reads; once a show has
                    // passed through here, later syncs pull it instead of running the one-time
                    // push.
                    FirebaseManager.this.trackUserEvent(lm.getUserId(), "sync." + showUid);
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Any other error code is only logged and the listener stays registered.
                    int code = databaseError.getCode();

                    if(code == -3) { // permission denied, user logged out?
                        Log.d(TAG, "Firebase show sync listener has been cancelled. User logged out or permission revoked.");
                        // Detaches this listener from the reference it was added to; it is
                        // attached again only by the next sync().
                        _showListenerRef.removeEventListener(this);
                    } else {
                        Log.e(TAG, "Firebase sync error code: " + code + " Message: " + databaseError.getMessage());
                    }
                }
            };
        }

        return _showEventListener;
    }

    /**
     * Writes every child of the provided snapshot to the logged in user's show node with the
     * given uid.
     *
     * @param show the uid of the show to write
     * @param value the snapshot representing the show
     */
    private void overwriteShowOnUserNode(String show, DataSnapshot value) {
        // must be enabled
        if(!canSync()) {
            // Same gate as other user writes: enabled, sync-enabled build and a logged-in,
            // verified user.
            return;
        }

        if(show == null || show.length() == 0) {
            return;
        }

        LoginManager lm = LoginManager.sharedInstance(_context);
        String path = String.format(Locale.US, "users/%s/shows/%s", lm.getUserId(), show);

        DatabaseReference sref = _dbRef.child(path);

        // Add the values to the existing node
        Map<String, Object> map = new HashMap<String, Object>();
        // Copies each top-level child value as it stands; children already at the target that the
        // snapshot lacks stay in place, since updateChildren touches only the listed keys.
        for (DataSnapshot child : value.getChildren()) {
            String key = child.getKey();
            Object val = child.getValue();
            map.put(key, val);
        }

        final String uid = show;

        sref.updateChildren(map, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    Log.d(TAG, "Firebase - Failed to add show " + uid + " to user database: " + databaseError.getMessage());
                } else {
                    Log.d(TAG, "Firebase - Successfully added show " + uid + " to user database.");
                }
            }
        });
    }

    /**
     * Drops entries with no uid and entries whose show now exists locally, so the list keeps only
     * shows still missing; Iterator.remove is used so removal during the walk does not break the
     * iteration.
     */
    public void refreshImports() {
        Iterator<Map<String, Object>> it = _imports.iterator();
        PodcastManager podman = PodcastManager.getInstance(_context);

        while (it.hasNext()) {
            Map<String, Object> data = it.next();
            String uid = FirebaseHelper.getStringFromMap(data, "uid", "");
            if(uid.length() == 0) {
                // Remove invalid
                it.remove();
                continue;
            }

            PodcastShow s = podman.getShow(uid);
            if(s != null) {
                // Show already imported, remove it from imports list
                it.remove();
            }
        }
    }

    /**
     * Returns the live list itself, so a caller that changes it changes the manager's import
     * queue.
     */
    public List<Map<String, Object>> getImportData() {
        return _imports;
    }

    /**
     * Removes only the first entry with a matching uid and stops there, since addImport keeps uids
     * unique; with unsubscribe set it also drops the topic and marks the user's show entry
     * inactive.
     */
    public void removeImport(String uid, boolean unsubscribe) {
        if(uid == null || uid.length() == 0) { return; }

        for(int i=0; i<_imports.size(); i++) {
            Map<String, Object> data = _imports.get(i);
            String eachUid = FirebaseHelper.getStringFromMap(data, "uid", "");
            if(uid.equals(eachUid)) {
                _imports.remove(data);
                break;
            }
        }

        if(unsubscribe) {
            unsubscribe(uid);
        }
    }

    public void syncEpisode(com.zenvira.playapod.model.PodcastEpisode episode) {
        // showUid must be non-null because equals is called on it; episodes of the "external" show
        // are never synced.
        if(!canSync() || episode == null || !episode.valid() || episode.showUid.equals("external")) {
            return;
        }

        LoginManager lm = LoginManager.sharedInstance(_context);
        String episodePath = String.format(Locale.US, "users/%s/episodes/%s", lm.getUserId(), episode.uid);
        DatabaseReference eref = _dbRef.child(episodePath);

        // Reads the remote episode once; merge() pulls newer remote fields into episode and pushes
        // local fields, and only when it reports a local change is the local database updated.
        eref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                boolean result = FirebaseManager.this.merge(episode, dataSnapshot);
                if(result) {
                    // The copy carries the merged fields while the caller's episode keeps its
                    // showUid; the copy is also what the playing item is matched against.
                    PodcastEpisode backup = new PodcastEpisode(episode);
                    PodcastManager podman = PodcastManager.getInstance(_context);

                    // Clear the show field before merging
                    backup.showUid = "";

                    result = podman.getDatabase().merge(backup);
                    if(result) {
                        Log.d(TAG, "Firebase merged episode: " + episode.title + " (" + episode.uid + ")");
                        FirebaseManager.this.syncPlayItemIfNeeded(backup);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Firebase error syncing episode " + episode.title + "(" + episode.uid + "):" + databaseError.getMessage());
            }
        });
    }

    /**
     * Reads the user's show entry, pushes local show data, then pulls the entry back once the push
     * completes or had nothing to write, and finally counts the show as synced.
     */
    public void syncShow(PodcastShow show) {
        if(!canSync() || show == null || !show.valid() || show.group()) {
            return;
        }

        final String uid = show.uid;
        LoginManager lm = LoginManager.sharedInstance(_context);
        String path = String.format(Locale.US, "users/%s/shows/%s", lm.getUserId(), uid);

        _dbRef.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getKey returns the last path segment, the show uid, even when nothing is stored
                // there, so a first sync of a new show still goes ahead.
                String key = dataSnapshot.getKey();
                if (key == null || key.length() == 0) {
                    return;
                }

                LoginManager lm = LoginManager.sharedInstance(_context);

                // The pull runs from the push callback, so it happens after the write has finished
                // and reads the values just written.
                FirebaseManager.this.pushUserShow(show, dataSnapshot, new BackgroundTask.TaskListener() {
                    @Override
                    public void onTaskCompleted() {
                        FirebaseManager.this.pullUserShow(uid);
                    }

                    @Override
                    public void onTaskStarting() {

                    }
                });

                // Counted as soon as the read returns, before the push finishes, so a later sync()
                // pulls this show instead of pushing it again.
                FirebaseManager.this.trackUserEvent(lm.getUserId(), "sync." + key);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Firebase - Failed to add show to user node: " + databaseError.getMessage());
            }
        });
    }

    /**
     * The user's entry is marked inactive rather than deleted, so other devices stop
     * auto-subscribing it while its data stays.
     */
    public void unsubscribe(String uid) {
        if(!_enabled || uid == null || uid.length() == 0) {
            return;
        }

        unsubscribeTopic(uid);
        removeShowFromUserNode(uid);
    }

    public void pullRecentEpisodes() {
        if(!canSync()) {
            return;
        }

        LoginManager lm = LoginManager.sharedInstance(_context);
        String path = String.format(Locale.US, "users/%s/episodes", lm.getUserId());

        // The mark is stored in PreferenceStore under "sync.last" and cleared on logout, so the
        // first sync after a login reads with no lower bound.
        String last_sync = getLastSync();
        // Captured before the query runs, so changes made while it is in flight sort at or after
        // the mark and are returned again next time.
        final String current_sync = Utils.getSQLGMTDate();

        final int resultLimit = 100;

        // Episodes are ordered by their "updated" text; startAt is inclusive, so entries updated
        // exactly at the mark come back once more.
        Query q = _dbRef.child(path).orderByChild("updated");
        if(last_sync != null && last_sync.length() > 0) {
            q = q.startAt(last_sync);
            Log.d(TAG, "Performing recent episodes sync since " + last_sync);
        } else {
            Log.d(TAG, "Performing recent episodes sync for the first time");
        }

        // limitToLast keeps the 100 entries with the greatest "updated"; if more changed since the
        // mark, only those 100 arrive and the mark still moves to current_sync.
        q.limitToLast(resultLimit).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(!dataSnapshot.hasChildren()) {
                    return;
                }

                // Collect the results in reverse order
                ArrayList<DataSnapshot> eps = new ArrayList<>(resultLimit);

                // Children arrive in ascending "updated" order; inserting each at index 0 reverses
                // the list, so the newest episode is merged first.
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    String uid = child.getKey();
                    Object o = child.getValue();

                    // Entries with no key or no value are skipped and not counted.
                    if (uid == null || uid.length() <= 0 || o == null) {
                        continue;
                    }

                    eps.add(0, child);
                }

                Log.d(TAG, "Received " + eps.size() + " episodes");

                // The mark only advances when at least one episode came back; an empty result
                // keeps the old mark.
                if(eps.size() > 0) {
                    for(DataSnapshot child : eps) {
                        FirebaseManager.this.pullEpisode(child.getKey(), child);
                    }

                    // Save the current sync date so the next query only returns newer updates
                    FirebaseManager.this.setLastSync(current_sync);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Firebase error: " + databaseError.getMessage());
            }
        });
    }

    /**
     * Builds a fresh episode holding only the uid and, when stored, the show uid; with no local
     * "updated" date, pullSnapshotIntoEpisode treats the remote as newer and copies every tracked
     * field before the database merge.
     */
    private void pullEpisode(final String uid, final DataSnapshot dataSnapshot) {
        if(uid == null || uid.length() == 0 || dataSnapshot == null || !dataSnapshot.hasChildren()) {
            return;
        }

        Log.d(TAG, "Merging episode uid " + uid + " into db from firebase.");

        PodcastEpisode episode = new PodcastEpisode();
        episode.uid = uid;

        // Use the show uid stored with the episode when available
        final String show = FirebaseHelper.getStringFromSnapshotChild(dataSnapshot, "show", "");
        if(show != null && show.length() > 0) {
            episode.showUid = show;
        }

        // Nothing reaches the database unless the snapshot changed at least one field.
        if(pullSnapshotIntoEpisode(dataSnapshot, episode)) {
            PodcastManager podman = PodcastManager.getInstance(_context);
            boolean result = podman.getDatabase().merge(episode);

            if(result) {
                Log.d(TAG, "Firebase merged episode: " + episode.title + " (" + episode.uid + ")");
                syncPlayItemIfNeeded(episode);
            }
        }
    }

    // Updates the in-memory episode with the latest snapshot data, does not perform any network
    // requests. Returns true if changes detected.
    private boolean pullSnapshotIntoEpisode(final DataSnapshot snapshot, PodcastEpisode episode) {
        // Compares the remote "updated" date with the episode's own to decide which fields the
        // remote may overwrite.
        boolean changed = false;

        if(snapshot.getValue() == null || !snapshot.hasChildren()) {
            return changed;
        }

        // Only perform certain operations if remote values are newer than local items
        String updated = FirebaseHelper.getStringFromSnapshotChild(snapshot, "updated", "");
        Date remote_updated = (updated != null && updated.length() > 0) ? Utils.getSQLGMTDate(updated) : null;

        String local_updated_str = episode.updated;
        Date local_updated = (local_updated_str != null && local_updated_str.length() > 0) ? Utils.getSQLGMTDate(episode.updated) : null;
        // Remote wins unless the local date exists and the remote one is missing or not later:
        // local null gives true, local set with no remote gives false, remote later gives true,
        // equal dates give false.
        boolean remote_newer = (local_updated != null && (remote_updated == null || remote_updated.compareTo(local_updated) <= 0)) ? false : true;

        // Progress history is merged whenever the stored text differs, whichever side is newer,
        // and the episode's progress text is then refreshed from the merged history.
        String history = FirebaseHelper.getStringFromSnapshotChild(snapshot, "history", "");
        if(history != null && history.length() > 0 && !history.equals(episode.progress)) {
            // merge can be done regardless of remote_newer
            ProgressHistory history_rh = new ProgressHistory(history);
            episode.getProgressHistory().merge(history_rh);
            episode.updateProgressHistory();
            changed = true;
        }

        // The length is taken from the remote when the local one is unknown (zero or less) or the
        // remote is newer; a missing child keeps the current value and only a positive, different
        // length is applied.
        long media_length = episode.mediaLength;
        if(media_length <= 0 || remote_newer) {
            media_length = FirebaseHelper.getLongFromSnapshotChild(snapshot, "length", media_length);
            if(media_length > 0 && media_length != episode.mediaLength) {
                episode.mediaLength = media_length;
                changed = true;
            }
        }

        if(remote_newer) {
            // overwrite local trackable fields with remote source
            if(remote_updated != null) {
                // The parsed remote date is written back through the same formatter, keeping the
                // local "updated" in that format.
                episode.updated = Utils.getSQLGMTDate(remote_updated);
                changed = true;
            }

            // A missing "position" falls back to the local value and a negative one is ignored, so
            // neither changes the episode.
            long mediaPos = FirebaseHelper.getLongFromSnapshotChild(snapshot, "position", episode.mediaPos);
            if(mediaPos >= 0 && mediaPos != episode.mediaPos) {
                episode.mediaPos = mediaPos;
                changed = true;
            }

            // A null default means a missing child leaves bookmarks alone, while any differing
            // remote string, even empty, replaces them.
            String bookmarks = FirebaseHelper.getStringFromSnapshotChild(snapshot, "bookmarks", null);
            if(bookmarks != null && !bookmarks.equals(episode.bookmarks)) {
                episode.getBookmarks().fromString(bookmarks);
                episode.updateBookmarks();
                changed = true;
            }

            // The local flag is the default, so a missing "favorite" child never changes the
            // episode; a present child sets or clears the flag to match.
            boolean favorite_loc = episode.hasFlag(PodcastFlags.FAVORITE);
            boolean favorite_rem = FirebaseHelper.getBoolFromSnapshotChild(snapshot, "favorite", favorite_loc);
            if(favorite_loc != favorite_rem) {
                if(favorite_rem) {
                    episode.addFlag(PodcastFlags.FAVORITE);
                } else {
                    episode.delFlag(0x10);
                }

                changed = true;
            }
        }

        return changed;
    }

    /**
     * A null or empty show pulls the whole users/<id>/shows node and processes each child;
     * otherwise only that show's entry is read.
     */
    public void pullUserShow(String show) {
        if(!canSync()) {
            return;
        }

        LoginManager lm = LoginManager.sharedInstance(_context);
        String path = String.format(Locale.US, "users/%s/shows/", lm.getUserId());
        if(show != null && show.length() > 0) {
            path += show;
        }

        final String uid = show;
        _dbRef.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(uid != null && uid.length() > 0) {
                    // With a uid the snapshot is the show entry itself, even when empty;
                    // pullUserShowFromSnapshot then finds no remote fields and keeps local values.
                    FirebaseManager.this.pullUserShowFromSnapshot(snapshot);
                } else {
                    if(!snapshot.hasChildren()) {
                        return;
                    }

                    for (DataSnapshot child : snapshot.getChildren()) {
                        FirebaseManager.this.pullUserShowFromSnapshot(child);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Firebase - Syncing listened time for show " + uid + "  failed: " + databaseError.getMessage());
            }
        });
    }

    /**
     * Hands the snapshot to BackgroundTask.run; shows not in the local database are ignored, and
     * the show's flags, meta data and listened time are merged before its episodes are marked.
     */
    private void pullUserShowFromSnapshot(final DataSnapshot showSnapshot) {
        if(showSnapshot == null) {
            return;
        }

        BackgroundTask.run(new Runnable() {
            @Override
            public void run() {
                String showUid = showSnapshot.getKey();
                PodcastManager podman = PodcastManager.getInstance(_context);
                PodcastShow show = podman.getShow(showUid);

                if (show != null) {
                    boolean changes = false;
                    // The remote "favorite" wins in both directions when present; when absent the
                    // local flag is the default and nothing changes.
                    boolean fav_rs = FirebaseHelper.getBoolFromSnapshotChild(showSnapshot, "favorite", show.hasFlag(PodcastFlags.FAVORITE));
                    boolean fav_lc = show.hasFlag(PodcastFlags.FAVORITE);

                    if (fav_rs != fav_lc) {
                        changes = true;
                        if (fav_rs) {
                            show.addFlag(PodcastFlags.FAVORITE);
                        } else {
                            show.delFlag(0x10);
                        }
                    }

                    // The meta lock is only ever turned on from the remote, never cleared by it.
                    boolean ml_lc = show.hasFlag(PodcastFlags.METALOCK);
                    boolean flag = FirebaseHelper.getBoolFromSnapshotChild(showSnapshot, "metalock", ml_lc);
                    if (flag && !ml_lc) {
                        changes = true;
                        show.addFlag(PodcastFlags.METALOCK);
                    }

                    // A locked show takes a non-empty remote image and name, and any such value
                    // marks the show changed even when equal to the local one.
                    if (show.hasFlag(PodcastFlags.METALOCK)) {
                        String image = FirebaseHelper.getStringFromSnapshotChild(showSnapshot, "image", "");
                        if (image.length() > 0) {
                            show.imageUrl = image;
                            changes = true;
                        }

                        String name = FirebaseHelper.getStringFromSnapshotChild(showSnapshot, "name", "");
                        if (name.length() > 0) {
                            show.title = name;
                            changes = true;
                        }
                    }

                    // A missing or non-positive remote total counts as 0, and the local total only
                    // ever rises: remote 300 against local 250 gives 300, remote 200 leaves 250.
                    long listened = FirebaseHelper.getLongFromSnapshotChild(showSnapshot, "listened", -1);
                    if (listened <= 0) { listened = 0; }
                    if (listened > show.totalMinutes) {
                        show.totalMinutes = listened;
                        changes = true;
                    }

                    // The show is written to the local database only when a field changed above.
                    if (changes) {
                        podman.getDatabase().putShow(show);
                    }

                    Log.d(TAG, "Firebase - Syncing listened time from show: " + showUid);

                    // Check for any fields we need to update
                    String played = FirebaseHelper.getStringFromSnapshotChild(showSnapshot, "played", "");

                    List<PodcastEpisode> eps = podman.queryEpisodes(show.uid, -0x08, 0, 0);
                    // Episodes published at or before the remote "played" value, compared as text,
                    // get the listened flag; for example a played value equal to an episode's
                    // published value marks that episode.
                    if (played != null && played.length() > 0) {
                        for(int i=0; i<eps.size(); i++) {
                            PodcastEpisode ep = eps.get(i);

                            // An episode will be marked listened if it's published time matches
                            // or precedes the last played field.
                            if (ep.published != null && ep.published.length() > 0) {
                                if (played.compareTo(ep.published) >= 0) {
                                    Log.d(TAG, "Firebase - updating episode as listened published: " + ep.published + " show last played: " + played);
                                    ep.addFlag(PodcastFlags.LISTENED);
                                    ep.delFlag(0x04);
                                    // Written only when changed() reports a difference, so
                                    // episodes already marked cause no database write.
                                    if (ep.changed()) {
                                        podman.getDatabase().merge(ep);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Pulls newer remote fields into the episode first, then pushes local values that differ; the
     * return value tells only whether the local episode changed.
     */
    private boolean merge(PodcastEpisode episode, DataSnapshot snapshot) {
        // First check if we need to update any local cache fields
        boolean updated = false;
        updated |= pullSnapshotIntoEpisode(snapshot, episode);

        // Compare local and remote fields to see if any values need to be updated
        HashMap<String, Object> map = new HashMap<String, Object>();

        // Only push local progress and bookmarks if they were changed locally
        if(episode.mediaPos >= 0 && episode.progress.length() > 0 && episode.mediaLength > 0) {
            // Position, length, history and bookmarks are pushed together and only when the
            // position is not negative, progress text exists and the length is positive.
            FirebaseHelper.putValueIfChanged(map, snapshot, "position", episode.mediaPos);
            FirebaseHelper.putValueIfChanged(map, snapshot, "length", episode.mediaLength);
            FirebaseHelper.putStringIfChangedAndNotEmpty(map, snapshot, "history", episode.progress);
            FirebaseHelper.putStringIfChanged(map, snapshot, "bookmarks", episode.bookmarks);
        }

        // A local favorite writes true; a remote favorite without the local flag is deleted rather
        // than set false, unlike shows, where pushUserShow writes false.
        boolean rs_favorite_should_remove = false;
        boolean rs_favorite = snapshot.hasChild("favorite");

        boolean lc_favorite = episode.hasFlag(PodcastFlags.FAVORITE);
        if(lc_favorite) {
            FirebaseHelper.putValueIfChanged(map, snapshot, "favorite", lc_favorite);
        } else if(rs_favorite) {
            // We have a favorite remote, but not locally
            rs_favorite_should_remove = true;
        }

        // Remove any remote listened field
        boolean rs_listened_should_remove = snapshot.hasChild("listened");

        // A stored "listened" child on an episode is always deleted, so any episode that has one
        // causes a write.
        if(map.size() > 0 || rs_favorite_should_remove || rs_listened_should_remove) {
            LoginManager lm = LoginManager.sharedInstance(_context);
            final String node = String.format(Locale.US, "users/%s/episodes/%s", lm.getUserId(), episode.uid);
            DatabaseReference eref = _dbRef.child(node);

            if(rs_favorite_should_remove) {
                // Removals go out as separate removeValue calls with no completion listener,
                // before the updateChildren below.
                eref.child("favorite").removeValue();
            }

            if(rs_listened_should_remove) {
                eref.child("listened").removeValue();
            }

            final String nodePath = node;

            // Add the show uid only when missing
            FirebaseHelper.putStringIfMissingOrEmpty(map, snapshot, "show", episode.showUid);

            // Add the updated date if it changed
            FirebaseHelper.putStringIfChangedAndNotEmpty(map, snapshot, "updated", episode.updated);

            // "show" and "updated" join the map only after the write was decided, so they never
            // trigger a write on their own.
            final Map<String, Object> pushMap = map;

            eref.updateChildren(map, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if(databaseError != null) {
                        Log.e(TAG, "Failed to update episode to node:" + nodePath + " error: " + databaseError.getMessage());
                    } else {
                        Log.d(TAG, "Firebase pushed " + pushMap.size() + " change(s) for episode " + episode.title + " (" + episode.uid + ") to user episode node");
                    }
                }
            });
        }

        return updated;
    }

    /**
     * A null or empty value deletes the key; onUserLoggedOut passes null so the next login syncs
     * recent episodes from scratch.
     */
    private void setLastSync(String latest) {
        PreferenceStore store = PreferenceStore.defaultStore(_context);
        if(latest == null || latest.length() == 0) {
            store.remove("sync.last");
        } else {
            store.putString("sync.last", latest);
        }
    }

    private String getLastSync() {
        PreferenceStore store = PreferenceStore.defaultStore(_context);
        return store.getString("sync.last", null);
    }

    /**
     * Counters live under "user.<uid>.<name>", e.g. user.abc.sync.xyz; the stored count is read,
     * incremented and written back, so a first call stores and returns 1.
     */
    private long trackUserEvent(String uid, String name) {
        String evtName = "user." + uid + "." + name;

        PreferenceStore store = PreferenceStore.defaultStore(_context);
        long count = store.getLong(evtName, 0);
        ++count;
        store.putLong(evtName, count);

        Log.d(TAG, "User " + uid + " has performed event " + name + " a total of " + count + " times.");

        return count;
    }

    /**
     * Read-only counterpart of trackUserEvent; a key never stored gives 0.
     */
    private long getUserEvent(String uid, String name) {
        String evtName = "user." + uid + "." + name;
        PreferenceStore store = PreferenceStore.defaultStore(_context);
        return store.getLong(evtName, 0);
    }

    /**
     * Fills the map with base show fields that differ from the snapshot; "active" is always set
     * true, so pushing a show re-activates an entry that had been marked inactive.
     */
    private void setBaseMetaIfNeeded(PodcastShow show, DataSnapshot snapshot, Map<String, Object> map) {
        FirebaseHelper.putStringIfChangedAndNotEmpty(map, snapshot, "rss", show.sourceUrl);
        FirebaseHelper.putValueIfChanged(map, snapshot, "active", true);

        // Shows with locked meta data overwrite the remote name and image, other shows only
        // fill them in when missing.
        if(show.hasFlag(PodcastFlags.METALOCK)) {
            FirebaseHelper.putStringIfChangedAndNotEmpty(map, snapshot, "name", show.title);
            FirebaseHelper.putStringIfChangedAndNotEmpty(map, snapshot, "image", show.imageUrl);
            FirebaseHelper.putValueIfChanged(map, snapshot, "metalock", true);
        } else {
            FirebaseHelper.putStringIfMissingOrEmpty(map, snapshot, "name", show.title);
            FirebaseHelper.putStringIfMissingOrEmpty(map, snapshot, "image", show.imageUrl);
        }

        // Restricted feeds
        if(show.restrictedFlag() != 0) {
            // The username comes from per-show settings; restricted shows are flagged so other
            // devices queue them as imports instead of subscribing.
            String username = PodcastSettings.sharedInstance(_context).getString(show.uid, "username", "");
            FirebaseHelper.putStringIfChangedAndNotEmpty(map, snapshot, "username", username);

            FirebaseHelper.putValueIfChanged(map, snapshot, "restricted", true);
        }
    }

    /**
     * Builds one update for the user's show entry from local state: base meta, last played date,
     * favorite and pending listened minutes, writes it to the snapshot's own reference, and always
     * ends by calling the callback.
     */
    private void pushUserShow(final PodcastShow show, final DataSnapshot snapshot, final BackgroundTask.TaskListener callback) {
        if(show == null) {
            return;
        }

        HashMap<String, Object> map = new HashMap<String, Object>();
        setBaseMetaIfNeeded(show, snapshot, map);

        PodcastManager podman = PodcastManager.getInstance(_context);
        List<PodcastEpisode> eps = podman.queryEpisodes(show.uid, 0, 0, 0);

        String played = "";

        // walk backwards over the trailing listened episodes
        for(ListIterator<PodcastEpisode> it = eps.listIterator(eps.size()); it.hasPrevious(); ) {
            // Walks from the end of the list while episodes are listened, keeping the published
            // value of the last one visited: flags listened, unlistened, listened, listened give
            // the third episode's published value.
            PodcastEpisode ep = it.previous();
            if(ep.hasFlag(PodcastFlags.LISTENED)) {
                played = ep.published;
            } else {
                break;
            }
        }

        if(played != null && played.length() > 0) {
            FirebaseHelper.putStringIfChanged(map, snapshot, "played", played);
        }

        // Unlike merge() for episodes, a remote favorite the show no longer has is written false
        // rather than deleted.
        if(show.hasFlag(PodcastFlags.FAVORITE)) {
            FirebaseHelper.putValueIfChanged(map, snapshot, "favorite", true);
        } else {
            boolean should_remove = snapshot.hasChild("favorite");
            if(should_remove) {
                FirebaseHelper.putValueIfChanged(map, snapshot, "favorite", false);
            }
        }

        long listened = FirebaseHelper.getLongFromSnapshotChild(snapshot, "listened", -1);
        if(listened <= 0) { listened = 0; }

        // Captured before the write so only the amount sent is taken off later.
        final long uploaded = show.totalUpload;
        boolean changes = false;
        if(show.totalUpload > 0) {
            long listenUpdate = FirebaseHelper.getLongFromSnapshotChild(snapshot, "listenUpdate", -1);
            if(listenUpdate <= 0) { listenUpdate = 0; }

            // The pending local upload is added on top of both remote totals. Example: remote
            // listened 120 and totalUpload 15 gives 135, which is written only if greater than the
            // remote value. The uploaded amount is taken off totalUpload and saved locally only
            // once the write succeeds.
            listened += show.totalUpload;
            listenUpdate += show.totalUpload;

            FirebaseHelper.putValueIfGreater(map, snapshot, "listened", listened);
            FirebaseHelper.putValueIfGreater(map, snapshot, "listenUpdate", listenUpdate);

            // Set whenever an upload is pending, so the local show is merged even if the totals
            // below do not change.
            changes = true;
        }

        // listened already includes any pending upload, so the local total can rise before the
        // remote write completes.
        if(listened > show.totalMinutes) {
            show.totalMinutes = listened;
            changes = true;
        }

        if(changes) {
            podman.getDatabase().merge(show);
        }

        if(map.size() > 0) {
            // Writes to the same reference the snapshot came from, users/<id>/shows/<uid>.
            DatabaseReference sref = snapshot.getRef();
            sref.updateChildren(map, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if(databaseError != null) {
                        Log.e(TAG, "Firebase - Failed to add show " + show.title + " to user node: " + databaseError.getMessage());
                    } else {
                        Log.d(TAG, "Firebase - Successfully added show " + show.title + "  to user node.");
                        if(uploaded > 0) {
                            // Subtracts only the amount sent: with 15 pending at push time and 5
                            // added meanwhile, 20 - 15 leaves 5 for the next push; Math.max keeps
                            // it at 0 or above.
                            show.totalUpload = Math.max(0, show.totalUpload - uploaded);
                            PodcastManager.getInstance(_context).getDatabase().merge(show);
                        }
                    }

                    // The callback runs after the write whether or not it failed, so syncShow's
                    // pull still happens on error.
                    if(callback != null) {
                        callback.onTaskCompleted();
                    }
                }
            });
        } else if(callback != null) {
            callback.onTaskCompleted();
        }
    }

    /**
     * Marks the user's show entry inactive instead of deleting it; the shared show listener skips
     * inactive entries when deciding what to subscribe.
     */
    private void removeShowFromUserNode(String uid) {
        // must be enabled and logged in
        if(!isEnabled() || !canSync()) {
            return;
        }

        if(uid == null || uid.length() == 0) {
            return;
        }

        LoginManager lm = LoginManager.sharedInstance(_context);

        final Map<String, Object> values = new HashMap<>();
        final String path = String.format(Locale.US, "users/%s/shows/%s", lm.getUserId(), uid);
        final DatabaseReference sref = _dbRef.child(path);
        final String show = uid;

        sref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Only written when "active" is not already false, so repeated calls cause no
                // extra writes.
                FirebaseHelper.putValueIfChanged(values, snapshot, "active", false);
                if(values.size() > 0) {
                    sref.updateChildren(values, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError != null) {
                                Log.e(TAG, "Firebase - Failed to set show with uid " + show + " inactive from user node: " + databaseError.getMessage());
                            } else {
                                Log.d(TAG, "Firebase - Successfully set show with uid " + show + " inactive from user node.");
                            }
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Firebase - Cancelled show with uid " + show + " inactive from user node: " + databaseError.getMessage());
            }
        });
    }

    /**
     * Removes the whole users/<uid> subtree, covering shows, episodes and anything else stored for
     * the user.
     */
    public void deleteUserData(final FirebaseDeleteListener listener) {
        LoginManager lm = LoginManager.sharedInstance(_context);
        if(lm.isLoggedIn()) {
            final String uid = lm.getUserId();
            if(uid == null || uid.length() == 0) {
                return;
            }

            String path = String.format(Locale.US, "/users/%s/", uid);
            Log.d(TAG, "Deleting user data at node: " + path);

            _dbRef.child(path).removeValue(new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError firebaseError, DatabaseReference firebase) {
                    if (firebaseError != null) {
                        Log.e(TAG, "Failed to delete user data with error: " + firebaseError.getMessage());
                        if (listener != null) {
                            listener.onUserDataDeleteCompleted(firebaseError.toException());
                        }
                        return;
                    }

                    Log.d(TAG, "Successfully deleted user data with id: " + uid);
                    if (listener != null) {
                        listener.onUserDataDeleteCompleted(null);
                    }
                }
            });
        }
    }

    public void clearEpisodeProgress(PodcastEpisode episode) {
        // must be a valid episode that does not belong to an external show
        if(!canSync() || episode == null || episode.uid.length() == 0  || episode.showUid.equals("external")) {
            return;
        }

        LoginManager lm = LoginManager.sharedInstance(_context);
        String path = String.format(Locale.US, "users/%s/episodes/%s/history", lm.getUserId(), episode.uid);
        // Deletes only the "history" child; position, bookmarks and other fields stay, and no
        // completion listener is attached.
        _dbRef.child(path).removeValue();
    }

    /**
     * Applies merged data to the in-memory playing episode, matched by uid ignoring case, so the
     * player sees remote progress without reloading.
     */
    private void syncPlayItemIfNeeded(PodcastEpisode episode) {
        // synchronize any playing items just in case
        PodcastManager podman = PodcastManager.getInstance(_context);
        PodcastPlay play = podman.getPlay();
        if(play != null && play.valid()) {
            if(play.episode.uid.equalsIgnoreCase(episode.uid)) {
                boolean result = play.episode.strictMerge(episode);
                if(result) {
                    Log.d(TAG, "Firebase has updated the now playing episode.");
                }
            }
        }
    }

    /**
     * Synchronized lazy creation of the single Handler; it runs posts on the looper of the thread
     * that first called this method.
     */
    private static synchronized Handler getKeepAliveHandler() {
        if(mKeepAliveHandler == null) {
            mKeepAliveHandler = new Handler();
        }

        return mKeepAliveHandler;
    }

    /**
     * The runnable logs the event, clears the flag and reschedules itself, giving one keep_alive
     * every ten minutes until cancelKeepAliveEvents removes it.
     */
    private static synchronized Runnable getKeepAliveRunnable() {
        if(mKeepAliveRunnable == null) {
            mKeepAliveRunnable = new Runnable() {
                @Override
                public void run() {
                    logEvent("session", "keep_alive", "");
                    // Cleared before rescheduling, otherwise scheduleKeepAliveEvents would see the
                    // flag still set and return without posting.
                    _keepAliveScheduled = false;

                    // Renew the partial wake lock if one is currently held
                    if(WakeLockHelper.isLockHeld()) {
                        WakeLockHelper.releaseLocks();
                        WakeLockHelper.acquirePartialLock(PodcastApp.getInstance());
                    }

                    // Reposts the same runnable for another ten minutes.
                    scheduleKeepAliveEvents();
                }
            };
        }

        return mKeepAliveRunnable;
    }

    @Override
    public void onUserLoginStarted() {

    }

    @Override
    public void onUserLoggedIn() {
        // Without sync rights the login is neither counted nor followed by a sync.
        if(!canSync()) {
            Log.d(TAG, "User logged in, but sync is disabled.");
            return;
        }

        Log.d(TAG, "User logged in. Performing initial sync.");

        LoginManager lm = LoginManager.sharedInstance(_context);
        // Counts logins per user under the same "user.<uid>.<name>" scheme as show syncs.
        trackUserEvent(lm.getUserId(), "login");

        PodcastManager.getInstance(_context).syncInBackground();
    }

    @Override
    public void onUserRefreshed() {
        // The admin topic is refreshed on each refresh, so gaining or losing admin rights takes
        // effect here.
        if(!canSync()) {
            Log.d(TAG, "User refreshed, but firebase is disabled.");
            return;
        }

        Log.d(TAG, "User refreshed.");

        final LoginManager lm = LoginManager.sharedInstance(_context);

        if(lm.isAdmin()) {
            Log.d(TAG, "User is an administrator");
            subscribeTopic("admin");
        } else {
            // The topic is dropped only when this device recorded it, so non-admins who never
            // subscribed make no messaging call.
            if(isSubscribedTopic("admin")) {
                Log.d(TAG, "User is no longer an administrator");
                unsubscribeTopic("admin");
            }
        }
    }

    @Override
    public void onLoginException(Exception e, Map<String, Object> values) {

    }

    @Override
    public void onUserLoggedOut() {
        Log.d(TAG, "User logged out.");
        // Only the episode sync mark is cleared; the import list, per-user counters and any
        // attached show listener are left in place.
        setLastSync(null);
    }

    /**
     * Pushes or pulls each local show and then listens on the user's shows node for shows to
     * subscribe.
     */
    public void sync() {
        if(!canSync()) {
            return;
        }

        // Remove any previously registered show listener
        if(_showListenerRef != null) {
            // The same listener object is reattached below, so detaching it first keeps sync()
            // from registering it twice and getting each event double.
            _showListenerRef.removeEventListener(getGlobalShowEventListener());
        }

        LoginManager lm = LoginManager.sharedInstance(_context);
        String uid = lm.getUserId();

        // Loop through local shows, sync any missing shows to firebase
        PodcastManager podman = PodcastManager.getInstance(_context);
        List<PodcastShow> shows = podman.getAllShows();

        for(int i=0; i<shows.size(); i++) {
            final PodcastShow show = shows.get(i);
            if(!show.valid()) {
                continue;
            }

            // A zero count means this user never synced the show, so it gets the one-time push;
            // otherwise the remote entry is only pulled.
            long count = getUserEvent(uid, "sync." + show.uid);
            if(count <= 0) {
                Log.d(TAG, String.format(Locale.US, "Performing one-time sync to firebase: %s (%s)", show.title, show.uid));
                syncShow(show);
            } else {
                // Pull user show data for shows that are already synced
                pullUserShow(show.uid);
            }
        }

        // Listen for new shows added in the users database
        String path = String.format(Locale.US, "users/%s/shows", uid);
        // Attaching replays every existing remote show through onChildAdded, so shows missing
        // locally are picked up on every sync.
        _showListenerRef = _dbRef.child(path);
        _showListenerRef.addChildEventListener(getGlobalShowEventListener());
    }

    /**
     * With a uid only that episode's node is read, and its children are the fields; without one
     * every stored episode is read and merged, with no date filter or limit.
     */
    public void pullEpisodes(String uid) {
        if(!canSync()) {
            return;
        }

        LoginManager lm = LoginManager.sharedInstance(_context);
        String path = String.format(Locale.US, "users/%s/episodes", lm.getUserId());
        if(uid != null && uid.length() > 0) {
            path += "/" + uid;
        }

        _dbRef.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                // Nothing is stored there, so no background work is started.
                if(!dataSnapshot.hasChildren()) { return; }

                // Merging runs through BackgroundTask.run, with pullEpisode deciding per episode
                // whether the local database changes.
                BackgroundTask.run(new Runnable() {
                    @Override
                    public void run() {

                        if(uid != null && uid.length() > 0) {
                            // Pull the single episode if uid has been specified
                            FirebaseManager.this.pullEpisode(uid, dataSnapshot);
                        } else {
                            for (DataSnapshot child : dataSnapshot.getChildren()) {
                                // Pull every episode
                                FirebaseManager.this.pullEpisode(child.getKey(), child);
                            }
                        }
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Firebase sync error: " + databaseError.getMessage());
            }
        });
    }
}
