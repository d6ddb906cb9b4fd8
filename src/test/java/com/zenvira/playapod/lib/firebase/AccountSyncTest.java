/*
 * Runs account flows through LoginManager, PodcastManager and the Firebase auth, database and
 * remote config APIs: email registration, then sign-in with a wrong and a right password;
 * verification by the code the auth log reports; a subscribed show mirrored under the user's node,
 * subscribed again by sync after local deletion, then marked inactive on unsubscribe; and remote
 * config reading its XML defaults. Recorder counts LoginManager callbacks, waitFor polls a
 * condition while draining the main looper with a 10 s limit, and read turns a one-shot database
 * listener into a blocking call. The login tests sign out first and, in finally, remove their
 * listeners and sign out again, so tests share no session.
 */
package com.zenvira.playapod.lib.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.model.PodcastEpisode;
import com.zenvira.playapod.model.PodcastShow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {

    /**
     * Password for every account the tests register; each test uses a fresh address from newEmail.
     */
    private static final String PASSWORD = "secret123";

    /** Counts what LoginManager reports to its listeners. */
    static class Recorder implements LoginManager.LoginListener {
        int loggedIn;
        int refreshed;
        /**
         * Every login exception in arrival order; the tests count refusals by its size.
         */
        final List<Exception> errors = new ArrayList<>();

        @Override public void onUserLoginStarted() { }
        @Override public void onUserLoggedIn() { loggedIn++; }
        @Override public void onUserLoggedOut() { }
        @Override public void onLoginException(Exception ex, Map<String, Object> info) { errors.add(ex); }
        @Override public void onUserRefreshed() { refreshed++; }
    }

    /**
     * Checks done first, then the 10 s wall-clock limit, then drains the main looper and sleeps 10
     * ms, so posted callbacks run between checks; a timeout or an interrupt fails with an
     * AssertionError.
     */
    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /**
     * register true asks LoginManager to create the account and false to sign in to an existing
     * one, as the tests below use it.
     */
    static Bundle credentials(String email, String password, boolean register) {
        Bundle extras = new Bundle();
        extras.putString(LoginManager.EXTRAS_USERNAME, email);
        extras.putString(LoginManager.EXTRAS_PASSWORD, password);
        extras.putBoolean(LoginManager.EXTRAS_REGISTRATION, register);
        return extras;
    }

    /**
     * nanoTime makes each address new, so registrations in the same process don't meet an existing
     * account.
     */
    static String newEmail() {
        return "listener" + System.nanoTime() + "@example.com";
    }

    /**
     * The single-value listener stores the snapshot and waitFor drains the main looper until it
     * arrives; a cancelled read throws an AssertionError from inside the listener.
     */
    static DataSnapshot read(DatabaseReference ref) {
        AtomicReference<DataSnapshot> result = new AtomicReference<>();
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { result.set(snapshot); }
            @Override public void onCancelled(DatabaseError error) { throw new AssertionError(error.getMessage()); }
        });
        waitFor("a read of " + ref, () -> result.get() != null);
        return result.get();
    }

    @Test
    public void emailRegisterThenSignInNeedsTheRightPassword() {
        LoginManager lm = LoginManager.sharedInstance(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder rec = new Recorder();
        lm.addLoginListener(rec);
        try {
            // Signing out first keeps a session left by another test from counting as this login.
            lm.logOut();
            String email = newEmail();

            lm.login(activity, LoginManager.LOGIN_TYPE_EMAIL, credentials(email, PASSWORD, true));
            // Waits for either outcome, so a failed registration shows up as its error instead of
            // as a timeout.
            waitFor("registration", () -> rec.loggedIn > 0 || !rec.errors.isEmpty());
            assertEquals(Collections.emptyList(), rec.errors);
            assertTrue(lm.isLoggedIn());

            lm.logOut();
            assertFalse(lm.isLoggedIn());

            // Only loggedIn is reset: the wrong password must add one error and no login, and the
            // later check that errors still holds one entry shows the right password added none.
            rec.loggedIn = 0;
            lm.login(activity, LoginManager.LOGIN_TYPE_EMAIL, credentials(email, "wrong-password", false));
            waitFor("the refusal", () -> !rec.errors.isEmpty());
            assertEquals(0, rec.loggedIn);
            assertFalse(lm.isLoggedIn());

            lm.login(activity, LoginManager.LOGIN_TYPE_EMAIL, credentials(email, PASSWORD, false));
            waitFor("sign-in", () -> rec.loggedIn > 0);
            assertEquals(1, rec.errors.size());
            assertTrue(lm.isLoggedIn());
        } finally {
            lm.removeLoginListener(rec);
            lm.logOut();
        }
    }

    @Test
    public void subscribedShowSyncsToTheUserTreeAndUnsubscribeDeactivatesIt() {
        Application app = RuntimeEnvironment.getApplication();
        LoginManager lm = LoginManager.sharedInstance(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder rec = new Recorder();
        lm.addLoginListener(rec);
        PodcastManager podman = PodcastManager.getInstance(app);
        // A synchronized list, iterated below while holding its lock as synchronizedList requires
        // for iteration.
        List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<>());
        PodcastManager.PodcastUpdateListener updates = events::add;
        try {
            // A verified email account: register, then follow the verification mail's code.
            lm.logOut();
            String email = newEmail();
            lm.login(activity, LoginManager.LOGIN_TYPE_EMAIL, credentials(email, PASSWORD, true));
            waitFor("registration", () -> rec.loggedIn > 0);
            // Must report true for the freshly registered, unverified account; the code is then
            // taken from the FirebaseAuth log message that names this address.
            assertTrue(lm.requestEmailVerificationIfNeeded());
            String code = null;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAuth")) {
                if (item.msg.startsWith("Verification email sent to " + email + " with code ")) {
                    // The code is the text after the last space, and the last matching message
                    // wins.
                    code = item.msg.substring(item.msg.lastIndexOf(' ') + 1);
                }
            }
            assertNotNull(code);
            // Applying the code verifies the account; refreshUser reloads it, and onUserRefreshed
            // signals when isLoggedInAndVerified can see the change.
            FirebaseAuth.getInstance().applyActionCode(code);
            lm.refreshUser();
            waitFor("the user refresh", () -> rec.refreshed > 0);
            assertTrue(lm.isLoggedInAndVerified());

            // Subscribing stores the show and writes it under the user's shows.
            String url = "http://feeds.example.invalid/sync-" + System.nanoTime() + ".xml";
            PodcastShow show = new PodcastShow();
            show.uid = Utils.generateUidFromUrl(url);
            show.sourceUrl = url;
            show.title = "Synced Show";
            PodcastEpisode ep = new PodcastEpisode();
            ep.uid = "ep1";
            ep.showUid = show.uid;
            ep.title = "First";
            ep.published = "2024-01-01 10:00:00";
            ep.mediaUrl = "http://feeds.example.invalid/ep1.mp3";
            List<PodcastEpisode> episodes = new ArrayList<>();
            episodes.add(ep);
            // The show and its episode list are handed over directly, so no feed is fetched for
            // this subscription.
            podman.subscribeShow(show, episodes);

            DatabaseReference node = FirebaseDatabase.getInstance().getReference()
                    .child("users").child(lm.getUserId()).child("shows").child(show.uid);
            // read runs again on each poll until rss equals the source URL; each read has its own
            // 10 s wait inside the outer one.
            waitFor("the show on the user node", () -> url.equals(FirebaseHelper.getStringFromSnapshotChild(read(node), "rss", "")));
            assertTrue(FirebaseHelper.getBoolFromSnapshotChild(read(node), "active", false));
            waitFor("the local show", () -> podman.hasShow(show.uid));

            // A device without the show finds it through the app's sync and subscribes its feed.
            podman.getDatabase().del(show.uid);
            podman.addListener(updates);
            podman.getFirebase().sync();
            waitFor("the synced subscribe", () -> {
                synchronized (events) {
                    for (Map<String, Object> event : events) {
                        if (url.equals(event.get("url")) && Boolean.TRUE.equals(event.get("subscribing"))) {
                            return true;
                        }
                    }
                    return false;
                }
            });

            // Unsubscribing keeps the node but marks it inactive.
            podman.removeShow(show);
            // The default of true makes a missing active child count as still active, so the wait
            // ends only on an explicit false.
            waitFor("the show marked inactive", () -> !FirebaseHelper.getBoolFromSnapshotChild(read(node), "active", true));
            // rss must still hold the URL after the show turns inactive.
            assertEquals(url, FirebaseHelper.getStringFromSnapshotChild(read(node), "rss", ""));
        } finally {
            // Listeners are removed before signing out, so the sign-out reaches neither this
            // test's recorder nor its update list.
            podman.removeListener(updates);
            lm.removeLoginListener(rec);
            lm.logOut();
        }
    }

    @Test
    public void remoteConfigReadsTheXmlDefaults() {
        RemoteConfigHelper config = RemoteConfigHelper.sharedInstance(RuntimeEnvironment.getApplication());
        // PodcastApp opens the config at start; its fetch and activate finish on the main looper.
        waitFor("the activated config", config::isRemoteConfigAvailable);

        // trends_url must come from the XML defaults, while a key absent there returns the
        // caller's fallback.
        assertEquals("https://api.service.example/trends", config.stringForKey("trends_url", "fallback"));
        assertEquals("fallback", config.stringForKey("no_such_key", "fallback"));
    }
}
