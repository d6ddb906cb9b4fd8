/*
 * Builds the shared harness for the UI tests and uses it for three episode-list tests. FeedServer
 * serves a growing RSS feed and seeded random media over loopback. subscribe and unsubscribe go
 * through PodcastManager and wait until its task queue drains. Before rows are searched or
 * clicked, the view helpers lay out the window at 1080 by 1920 so the list's rows exist. waitFor
 * polls by idling the main looper and sleeping 20 ms per pass, so both background threads and
 * posted UI work advance, and it fails after ten seconds.
 */
package com.zenvira.playapod.view.episodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.model.PodcastEpisode;
import com.zenvira.playapod.model.PodcastShow;
import com.zenvira.playapod.view.nowplaying.NowPlayingActivity;

import com.zenvira.playapod.AppLauncher;
import com.zenvira.playapod.AppStartTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Episode lists from the app's start: a show's list reached from its subscription row, the
 * episode dialog, the playlist reached from the drawer, sort and search. The helpers (a local feed
 * and media server, subscribing, opening a show, tapping rows) also serve the download tests.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeListTest {

    /** A feed and its media files on a loopback HTTP server; media honours "Range: bytes=N-". */
    public static class FeedServer implements AutoCloseable {
        private final HttpServer server;
        /**
         * Item XML in feed order, newest at index 0. The test thread adds to it while server
         * handler threads read it, hence the synchronized list.
         */
        private final List<String> items = Collections.synchronizedList(new ArrayList<>());
        /**
         * Media bytes by name. Insertion order is kept, and the map is synchronized because
         * handlers read it from server threads.
         */
        private final Map<String, byte[]> media = Collections.synchronizedMap(new LinkedHashMap<>());
        /**
         * Names whose next request is cut short. The handler removes a name as it uses it, so only
         * one request fails per call to failOnce.
         */
        private final Set<String> failOnce = Collections.synchronizedSet(new HashSet<>());
        /** Each media request as "name range-header". */
        public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

        public FeedServer() throws IOException {
            // Port 0 lets the system choose a free port, so each test gets its own server; url()
            // reads the real port back.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/feed.xml", this::serveFeed);
            // The context path ends in a slash, so every /media/<name> request reaches serveMedia.
            server.createContext("/media/", this::serveMedia);
            server.start();
        }

        public String url(String path) {
            return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
        }

        /** Adds an item whose enclosure is size bytes served at /media/name. */
        public void addEpisode(String title, String pubDate, String name, int size) {
            byte[] bytes = new byte[size];
            // Seeding from the name's hash gives the same bytes for a name on every run. The tests
            // compare against bytes() and never recompute them.
            new Random(name.hashCode()).nextBytes(bytes);
            media.put(name, bytes);
            // Inserting at 0 puts each new item first, so episodes added in date order end up
            // newest first in the feed.
            items.add(0, "<item><title>" + title + "</title><description>About " + title + "</description>"
                    + "<pubDate>" + pubDate + "</pubDate><enclosure url=\"" + url("/media/" + name)
                    + "\" length=\"" + size + "\" type=\"audio/mpeg\"/></item>");
        }

        /**
         * Returns the exact array that is served, or null for a name that was never added.
         */
        public byte[] bytes(String name) {
            return media.get(name);
        }

        /** The next request for name gets its headers and half its bytes, then the connection drops. */
        public void failOnce(String name) {
            failOnce.add(name);
        }

        private void serveFeed(HttpExchange exchange) throws IOException {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
                    + "<title>Loopback Show</title><link>" + url("/") + "</link><description>Local feed</description>");
            // Iterating a synchronized list needs its lock. Without it, a concurrent addEpisode
            // could throw ConcurrentModificationException.
            synchronized (items) {
                for (String item : items) {
                    xml.append(item);
                }
            }
            xml.append("</channel></rss>");
            byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
            // The length is sent up front, so the body written next must be exactly these bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }

        private void serveMedia(HttpExchange exchange) throws IOException {
            // Takes the rest of the path after "/media/"; for example, "/media/two.mp3" gives
            // "two.mp3".
            String name = exchange.getRequestURI().getPath().substring("/media/".length());
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Recorded before the lookup, so 404 requests appear too. A request without a Range
            // header is recorded as "name null".
            requests.add(name + " " + range);
            byte[] bytes = media.get(name);
            if (bytes == null) {
                // A length of -1 means the response has no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            int from = 0;
            // Only the open form "bytes=N-" is honoured: "bytes=20000-" gives from = 20000. Any
            // other Range is ignored and the whole file is sent.
            if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
                from = Integer.parseInt(range.substring(6, range.length() - 1));
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            if (from > 0) {
                // For a 50000-byte file and from = 20000, this gives "bytes 20000-49999/50000".
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            }
            // The status is 206 only when resuming past byte 0. The declared length is what
            // remains: 30000 in that example.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, bytes.length - from);
            OutputStream out = exchange.getResponseBody();
            // remove returns true only for the first request after failOnce, so a retry is served
            // in full.
            if (failOnce.remove(name)) {
                // Writes half of what was promised; for a 50000-byte file from 0, that is 25000
                // bytes. The flush pushes them to the client before the handler throws.
                out.write(bytes, from, (bytes.length - from) / 2);
                out.flush();
                // A handler that throws makes the server close the connection under the body.
                throw new IOException("dropped");
            }
            out.write(bytes, from, bytes.length - from);
            // Closing the body completes the exchange.
            out.close();
        }

        @Override
        public void close() {
            // A delay of 0 stops the server without waiting for exchanges still running.
            server.stop(0);
        }
    }

    public static void idle() {
        // Advances the main looper's clock by 20 ms and runs what is due, so short delayed posts
        // also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Polls done until it returns true. On each miss it checks the ten-second deadline, idles the
     * looper and sleeps, so background threads make progress. A timeout fails with an
     * AssertionError naming what, and an interrupt fails the test too.
     */
    public static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /** Starts the app as Android would (AppLauncher) and returns the screen it ends on. */
    public static Activity launchApp() throws Exception {
        return AppLauncher.launch(null);
    }

    /** Subscribes to the server's feed the way the subscriptions screen's add button does. */
    public static PodcastShow subscribe(FeedServer server) {
        PodcastManager pm = PodcastManager.getInstance(RuntimeEnvironment.getApplication());
        String url = server.url("/feed.xml");
        pm.subscribeUrl(url, true);
        // The show uid is derived from the feed URL the way the app derives it. The wait also
        // needs the manager's task queue to be empty, so work queued by the subscription has
        // finished.
        waitFor("the subscription", () -> pm.hasShow(Utils.generateUidFromUrl(url)) && !pm.hasPendingTasks());
        return pm.getShow(Utils.generateUidFromUrl(url));
    }

    /** Unsubscribes the show again, so later tests start with no subscriptions. */
    public static void unsubscribe(PodcastShow show) {
        // show stays null when a test fails before subscribe returns, so finally blocks can always
        // call this.
        if (show == null) {
            return;
        }
        PodcastManager pm = PodcastManager.getInstance(RuntimeEnvironment.getApplication());
        pm.removeShow(show);
        waitFor("the unsubscribe", () -> !pm.hasShow(show.uid) && !pm.hasPendingTasks());
        // Runs the player reset that unsubscribing posts when the show was loaded.
        idle();
    }

    public static PodcastEpisode episode(PodcastShow show, String title) {
        PodcastManager pm = PodcastManager.getInstance(RuntimeEnvironment.getApplication());
        // Queries the stored episodes afresh on each call. A title with no exact match throws
        // AssertionError, which waitFor callers can catch as "not yet".
        for (PodcastEpisode episode : pm.queryEpisodes(show.uid, 0, 0, 0)) {
            if (title.equals(episode.title)) {
                return episode;
            }
        }
        throw new AssertionError("No episode " + title);
    }

    /**
     * Measures and lays out the whole window at exactly 1080 by 1920 pixels. The RecyclerView then
     * attaches rows for the items that fit before its children are searched.
     */
    public static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /**
     * True when any text collected under view contains part as a substring.
     */
    static boolean hasText(View view, String part) {
        List<String> texts = new ArrayList<>();
        AppStartTest.collectTexts(view, texts);
        for (String text : texts) {
            if (text.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** The drawer row or button showing text, clicked as a user would. */
    public static void clickText(View root, String text) {
        List<View> found = new ArrayList<>();
        findText(root, text, found);
        assertTrue("No view shows " + text, found.size() > 0);
        View view = found.get(0);
        // Climbs from the matched TextView to its nearest clickable ancestor, which takes the
        // click as it would from a finger.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static void findText(View view, String text, List<View> out) {
        // Matches the whole text exactly, unlike hasText. contentEquals lets the String compare
        // with spanned text as well.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            out.add(view);
        }
        // Depth first, so found.get(0) in clickText is the first match in view-tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findText(((ViewGroup) view).getChildAt(i), text, out);
            }
        }
    }

    /** The fragment the activity's nav host shows now. */
    public static Fragment currentFragment(Activity activity, int hostId) {
        FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
        // The visible destination is the primary navigation fragment in the nav host's child
        // manager, not in the activity's own manager.
        return fm.findFragmentById(hostId).getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The list row (laid out in the activity) whose text contains part. */
    public static View row(Activity activity, RecyclerView list, String part) {
        // Lays out first so rows for newly loaded items are attached. Returns the first attached
        // row whose texts contain part, or null.
        layout(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), part)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    public static View waitForRow(Activity activity, RecyclerView list, String part) {
        waitFor("a row with " + part, () -> row(activity, list, part) != null);
        // waitFor returns nothing, so the row is looked up again once it exists.
        return row(activity, list, part);
    }

    /** Opens the show's episode list from its row on the subscriptions screen. */
    public static EpisodeListFragment openShow(Activity main, PodcastShow show) {
        Fragment subscriptions = currentFragment(main, R.id.nav_host_fragment);
        RecyclerView rows = subscriptions.getView().findViewById(R.id.subscriptions);
        waitForRow(main, rows, show.title).performClick();
        idle();
        // After the click the nav host must show an EpisodeListFragment; otherwise the assertion
        // message names what it shows.
        Fragment shown = currentFragment(main, R.id.nav_host_fragment);
        assertTrue("Shown: " + shown, shown instanceof EpisodeListFragment);
        return (EpisodeListFragment) shown;
    }

    public static RecyclerView rows(Fragment list) {
        return list.getView().findViewById(R.id.feeds_list);
    }

    /** Taps the episode row; the one-time cellular question is answered with Allow. */
    public static void tapEpisode(Activity activity, Fragment list, String title) {
        // Kept to tell a dialog opened by this tap from one shown earlier.
        Dialog before = ShadowDialog.getLatestDialog();
        waitForRow(activity, rows(list), title).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a new, showing AlertDialog counts. It must be the cellular question and is answered
        // with the positive button; taps that open no dialog skip this block.
        if (dialog != before && dialog instanceof AlertDialog && dialog.isShowing()) {
            TextView question = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            assertEquals(activity.getString(R.string.download_over_cellular_title), question.getText().toString());
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    private static List<String> titles(Fragment list) {
        List<String> titles = new ArrayList<>();
        // Reads titles from the adapter, not from the laid-out rows, so items off screen are
        // included.
        EpisodeListAdapter adapter = (EpisodeListAdapter) rows(list).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private static AlertDialog latestAlert() {
        // Idles first so a dialog that was just requested has been shown.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    @Test
    public void episodeDialogMarksListenedAndFavorite() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PodcastManager pm = PodcastManager.getInstance(app);
        PodcastShow show = null;
        try (FeedServer server = new FeedServer()) {
            server.addEpisode("Alpha", "Mon, 01 Jan 2024 10:00:00 GMT", "alpha.mp3", 100);
            server.addEpisode("Beta", "Tue, 02 Jan 2024 10:00:00 GMT", "beta.mp3", 100);
            show = subscribe(server);
            Activity main = launchApp();
            EpisodeListFragment list = openShow(main, show);

            waitForRow(main, rows(list), "Beta").performLongClick();
            idle();
            DialogFragment dialog = (DialogFragment) list.getParentFragmentManager().findFragmentByTag("EpisodeDialogFragment");
            assertNotNull(dialog);
            View view = dialog.getView();
            TextView title = view.findViewById(R.id.text_view_title);
            assertEquals("Beta", title.getText().toString());
            // btn_next moves from Beta to the older Alpha, so the buttons after it act on Alpha.
            view.findViewById(R.id.btn_next).performClick();
            assertEquals("Alpha", title.getText().toString());

            TextView played = view.findViewById(R.id.btn_played);
            played.performClick();
            final String showUid = show.uid;
            // Flag 8 is polled through a freshly fetched show, since the change is stored after
            // the click returns.
            waitFor("Alpha listened", () -> episode(pm.getShow(showUid), "Alpha").hasFlag(8L));
            waitFor("the button to offer new", () -> app.getString(R.string.mark_as_new).contentEquals(played.getText()));

            view.findViewById(R.id.btn_episode_favorite).performClick();
            waitFor("Alpha favorite", () -> episode(pm.getShow(showUid), "Alpha").hasFlag(16L));
            // Beta, the episode the dialog opened on, has neither flag.
            assertTrue(!episode(show, "Beta").hasFlag(8L) && !episode(show, "Beta").hasFlag(16L));

            // A second tap undoes the first and clears flag 8 again.
            played.performClick();
            waitFor("Alpha new again", () -> !episode(pm.getShow(showUid), "Alpha").hasFlag(8L));
        } finally {
            unsubscribe(show);
        }
    }

    @Test
    public void playlistAddReorderAndClearFromTheDrawer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PodcastManager pm = PodcastManager.getInstance(app);
        PodcastShow show = null;
        try (FeedServer server = new FeedServer()) {
            server.addEpisode("First", "Mon, 01 Jan 2024 10:00:00 GMT", "first.mp3", 100);
            server.addEpisode("Second", "Tue, 02 Jan 2024 10:00:00 GMT", "second.mp3", 100);
            server.addEpisode("Third", "Wed, 03 Jan 2024 10:00:00 GMT", "third.mp3", 100);
            show = subscribe(server);
            Activity main = launchApp();
            EpisodeListFragment list = openShow(main, show);

            // Each episode's dialog button "Add to queue" adds it to the playlist, newest first.
            for (String name : new String[] { "Third", "Second", "First" }) {
                // Each pass opens the row's dialog by long press, checks that the queue button
                // flips to its remove text, and closes the dialog before moving to the next row.
                waitForRow(main, rows(list), name).performLongClick();
                idle();
                DialogFragment dialog = (DialogFragment) list.getParentFragmentManager().findFragmentByTag("EpisodeDialogFragment");
                TextView queue = dialog.getView().findViewById(R.id.btn_queue);
                assertEquals(app.getString(R.string.add_to_queue), queue.getText().toString());
                queue.performClick();
                assertEquals(app.getString(R.string.remove_from_queue), queue.getText().toString());
                dialog.getView().findViewById(R.id.btn_close).performClick();
                idle();
            }

            // The drawer's playlist item: with an episode loaded (adding to the playlist loads
            // one) it opens the now-playing screen on its playlist tab.
            clickText(main.findViewById(R.id.navigation_list_view), app.getString(R.string.drawer_action_playlist));
            // The drawer starts NowPlayingActivity through an intent that Robolectric records. The
            // test builds the activity from that intent itself.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(NowPlayingActivity.class.getName(), next.getComponent().getClassName());
            // setup takes the activity through create, start and resume.
            Activity screen = Robolectric.buildActivity(NowPlayingActivity.class, next).setup().get();
            List<Fragment> found = new ArrayList<>();
            waitFor("the playlist list", () -> {
                found.clear();
                // The playlist fragment sits in nested child managers, so findPlaylist walks all
                // of them; the list is cleared on each poll.
                findPlaylist(((AppCompatActivity) screen).getSupportFragmentManager(), found);
                return found.size() > 0 && found.get(0).getView() != null;
            });
            Fragment playlist = found.get(0);
            waitFor("three playlist rows", () -> titles(playlist).size() == 3);
            assertEquals(List.of("Third", "Second", "First"), titles(playlist));

            // Drag the first row's handle below the second row.
            RecyclerView rows = rows(playlist);
            View firstRow = waitForRow(screen, rows, "Third");
            View handle = firstRow.findViewById(R.id.editGroup);
            assertEquals(View.VISIBLE, handle.getVisibility());
            // Coordinates are relative to the RecyclerView: the row's left and top plus the
            // handle's centre.
            float x = firstRow.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
            float y = firstRow.getTop() + firstRow.getHeight() / 2f;
            long down = SystemClock.uptimeMillis();
            rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            // Ten moves of 0.15 row heights each bring the finger 1.5 rows down, past the middle
            // of the second row. Laying out before each move lets the list reposition rows during
            // the drag.
            for (int step = 1; step <= 10; step++) {
                layout(screen);
                rows.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, y + step * firstRow.getHeight() * 0.15f, 0));
                idle();
            }
            rows.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, y + firstRow.getHeight() * 1.5f, 0));
            idle();
            assertEquals(List.of("Second", "Third", "First"), titles(playlist));
            // The new order must reach PodcastManager's playlist, not only the adapter.
            assertEquals("Second", pm.getPlay().playlist.get(0).title);

            // Clear, with confirmation.
            shadowOf(screen).clickMenuItem(R.id.menu_feed_clear);
            // Clearing asks for confirmation first; the positive button confirms.
            AlertDialog confirm = latestAlert();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Both the manager's playlist and the shown list must be empty.
            waitFor("an empty playlist", () -> pm.getPlay().playlist.isEmpty() && titles(playlist).isEmpty());
        } finally {
            // Clears again in case an assertion failed before the clear ran.
            pm.clearPlaylist();
            unsubscribe(show);
        }
    }

    /**
     * Depth first through every child manager, collects each resumed EpisodeListFragment whose
     * "show" argument is "playlist".
     */
    private static void findPlaylist(FragmentManager fm, List<Fragment> out) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof EpisodeListFragment && f.isResumed() && "playlist".equals(f.getArguments().getString("show"))) {
                out.add(f);
            }
            findPlaylist(f.getChildFragmentManager(), out);
        }
    }

    @Test
    public void showListSortsAndSearches() throws Exception {
        PodcastShow show = null;
        try (FeedServer server = new FeedServer()) {
            server.addEpisode("January talk", "Mon, 01 Jan 2024 10:00:00 GMT", "jan.mp3", 100);
            server.addEpisode("February talk", "Thu, 01 Feb 2024 10:00:00 GMT", "feb.mp3", 100);
            server.addEpisode("March news", "Fri, 01 Mar 2024 10:00:00 GMT", "mar.mp3", 100);
            show = subscribe(server);
            Activity main = launchApp();
            EpisodeListFragment list = openShow(main, show);
            waitFor("three rows", () -> titles(list).size() == 3);
            // Newest first by default.
            assertEquals(List.of("March news", "February talk", "January talk"), titles(list));

            // Sort: oldest first.
            shadowOf(main).clickMenuItem(R.id.menu_feed_sort);
            AlertDialog sort = latestAlert();
            ((RadioButton) sort.findViewById(R.id.rb_dialog_sort_ascending_option)).setChecked(true);
            sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("ascending order", () -> titles(list).equals(List.of("January talk", "February talk", "March news")));

            // Search: one letter does not filter, two do.
            androidx.appcompat.widget.SearchView search = (androidx.appcompat.widget.SearchView)
                    shadowOf(main).getOptionsMenu().findItem(R.id.menu_feed_search).getActionView();
            // With submit false, only the query text changes. All three rows stay, so a single
            // letter does not filter.
            search.setQuery("t", false);
            idle();
            assertEquals(3, titles(list).size());
            search.setQuery("talk", false);
            idle();
            // "talk" leaves out March news, and the ascending order set above is kept.
            assertEquals(List.of("January talk", "February talk"), titles(list));
        } finally {
            unsubscribe(show);
        }
    }
}
