/*
 * Robolectric tests that use subscriptions from a launched app, with feeds served by a loopback
 * HTTP server and files offered through an in-memory content provider. Each test starts a fresh
 * server on a free port, and the URLs it uses are built from that port. The feed field is read by
 * the server's handler on each request, so reassigning it between refreshes changes what the next
 * fetch sees. The PodcastManager, ExternalMediaManager and FilterSettings singletons outlive a
 * test, so dropShows clears them both before and after each test. Helpers find views by exact
 * text, open the subscriptions screen and its dialogs, and read the list from its adapter.
 */
package com.zenvira.playapod.view.subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zenvira.playapod.AppLauncher.idle;
import static com.zenvira.playapod.AppLauncher.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.PersistableBundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sun.net.httpserver.HttpServer;
import com.zenvira.playapod.ExternalMediaManager;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.WorkerService;
import com.zenvira.playapod.model.FilterSettings;
import com.zenvira.playapod.model.PodcastEpisode;
import com.zenvira.playapod.model.PodcastShow;
import com.zenvira.playapod.view.login.EmailLoginActivity;
import com.zenvira.playapod.view.nowplaying.NowPlayingActivity;

import com.zenvira.playapod.AppLauncher;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subscribe, refresh, the show dialog, OPML import and external media, each from the app's start,
 * with feeds served by a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    private HttpServer server;
    /**
     * Volatile because the server's handler threads read it while the test thread reassigns it.
     */
    private volatile String feed = rss("Loopback Radio", "one");

    /**
     * Each episode name becomes the item's title suffix, guid and media file name; rss("X", "one",
     * "two") gives "Episode one" dated 01 Jan and "Episode two" dated 02 Jan.
     */
    static String rss(String title, String... episodes) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>")
                .append(title).append("</title><description>A test show</description>");
        int day = 1;
        for (String name : episodes) {
            b.append("<item><title>Episode ").append(name).append("</title><guid>").append(name)
                    .append("</guid><pubDate>Mon, 0").append(day++).append(" Jan 2024 10:00:00 GMT</pubDate>")
                    .append("<enclosure url=\"http://localhost/").append(name).append(".mp3\" length=\"1000\" type=\"audio/mpeg\"/></item>");
        }
        return b.append("</channel></rss>").toString();
    }

    /** The app's singletons outlive one test: drop the shows and imports other runs left. */
    private static void dropShows() throws Exception {
        // Waits until the manager has no pending tasks, so no fetch is still running while the
        // shows are removed.
        waitFor("pending fetches", () -> !manager().hasPendingTasks());
        for (PodcastShow show : manager().getAllShows()) {
            manager().unsubscribeShow(show);
        }
        manager().getDatabase().del("external");
        ExternalMediaManager.getInstance().clear();
        // The filter groups that the app made in earlier tests go too.
        FilterSettings filters = FilterSettings.sharedInstance(RuntimeEnvironment.getApplication());
        // Removes every filter group key that FilterSettings now holds, whatever made it.
        for (String group : filters.getGroupKeys()) {
            filters.remove(group);
        }
    }

    @Before
    public void startServer() throws Exception {
        // Runs here as well as after each test, since other test classes subscribe to shows
        // without removing them.
        dropShows();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler reads feed on every request, so a test that reassigns it changes the next
        // fetch.
        server.createContext("/feed.xml", exchange -> reply(exchange, 200, feed));
        server.createContext("/second.xml", exchange -> reply(exchange, 200, rss("Second Show", "a", "b")));
        server.createContext("/third.xml", exchange -> reply(exchange, 200, rss("Third Show", "c")));
        server.createContext("/page.html", exchange -> reply(exchange, 200, "<html><body>not a feed</body></html>"));
        // Any Authorization header is accepted without checking its value; a request without one
        // gets 401 with a Basic challenge and no body.
        server.createContext("/private.xml", exchange -> {
            if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"members\"");
                reply(exchange, 401, "");
            } else {
                reply(exchange, 200, rss("Members Only", "m"));
            }
        });
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        dropShows();
        server.stop(0);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // For HttpServer a length of -1 means no body; 0 would mean a chunked body of unknown
        // length, so an empty reply is sent as -1.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String url(String path) {
        // Built from the bound address, because the server was created on port 0.
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    /** A document provider such as a file manager offers: name, type and content of each file. */
    public static class DocsProvider extends ContentProvider {
        static final String AUTHORITY = "com.example.docs";
        /**
         * Static so the provider instance Robolectric creates sees the files a test put; entries
         * stay for the rest of the run. Each value is {type, content}.
         */
        static final Map<String, String[]> FILES = new HashMap<>();

        /**
         * Putting the same name again replaces the earlier file.
         */
        static Uri put(String name, String type, String content) {
            FILES.put(name, new String[] { type, content });
            return Uri.parse("content://" + AUTHORITY + "/" + name);
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String[] file = FILES.get(uri.getLastPathSegment());
            // With no projection the cursor gets name, type and size columns.
            String[] columns = projection != null ? projection : new String[] { OpenableColumns.DISPLAY_NAME, "mime_type", OpenableColumns.SIZE };
            MatrixCursor cursor = new MatrixCursor(columns);
            if (file != null) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // Size is the content's character count, which equals its UTF-8 byte count
                    // only for ASCII content. Columns it does not know stay null.
                    row[i] = columns[i].equals(OpenableColumns.DISPLAY_NAME) ? uri.getLastPathSegment()
                            : columns[i].equals("mime_type") ? file[0]
                            : columns[i].equals(OpenableColumns.SIZE) ? (Object) file[1].length() : null;
                }
                // An unknown name gives an empty cursor rather than null.
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            String[] file = FILES.get(uri.getLastPathSegment());
            return file == null ? null : file[0];
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Each open writes the content to a new temporary file and opens it read-only,
                // whatever mode was asked for.
                File tmp = File.createTempFile("doc", uri.getLastPathSegment());
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    out.write(FILES.get(uri.getLastPathSegment())[1].getBytes(StandardCharsets.UTF_8));
                }
                return ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.IOException e) {
                // Wrapped because openFile may only throw FileNotFoundException as a checked
                // exception.
                throw new IllegalStateException(e);
            }
        }

        /**
         * Writes are not supported: insert returns null and delete and update change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static Activity launchApp(String uri) throws Exception {
        return AppLauncher.launch(uri);
    }

    /** Opens a document with the app as Android does: a VIEW intent with the provider's type. */
    static Activity openWithApp(Uri uri) throws Exception {
        return AppLauncher.launch(uri.toString());
    }

    static View findText(View view, String text) {
        // Only an exact match of the whole text counts, unlike View.findViewsWithText, which
        // matches any text that contains the query, ignoring case.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth first in child order; the first match wins, and null means no view in the tree
            // has the text.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static Fragment currentScreen(Activity main) {
        NavHostFragment host = (NavHostFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Taps the drawer's subscriptions row and returns the screen it shows. */
    static SubscriptionsFragment openSubscriptions(Activity main) {
        View row = findText(main.findViewById(R.id.navigation_list_view), main.getString(R.string.drawer_action_subscriptions));
        // If the drawer has no such row, findText returns null and this line throws.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle();
        return (SubscriptionsFragment) currentScreen(main);
    }

    /** Presses the add button, types the text and confirms the input dialog. */
    static void addFromDialog(SubscriptionsFragment screen, String text) {
        screen.getView().findViewById(R.id.fab_add).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_input)).setText(text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Titles of the show rows in the subscriptions list, also those scrolled out of sight. */
    static List<String> listed(Fragment screen) {
        // Reads the adapter rather than the views, so rows that are not on screen count as well.
        RecyclerView list = screen.getView().findViewById(R.id.subscriptions);
        SubscriptionsAdapter adapter = (SubscriptionsAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Only podcast rows are kept; rows of other view types are skipped.
            if (adapter.getItem(i).type == SubscriptionsAdapter.VIEW_TYPE_PODCAST) {
                titles.add(adapter.getItem(i).show.title);
            }
        }
        return titles;
    }

    /**
     * Pulls the list down: the refresh listener the screen gave its SwipeRefreshLayout runs (the
     * layout calls it once its spinner animation ends, which the host does not play).
     */
    static void pullToRefresh(Fragment screen) throws Exception {
        SwipeRefreshLayout swipe = screen.getView().findViewById(R.id.swipe_refresh_layout);
        // The listener is in a private field, so reflection reads it and calls onRefresh directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle();
    }

    /** Long-presses the show's row and returns the show dialog it opens. */
    static View openShowDialog(SubscriptionsFragment screen, String title) {
        View row = findText(screen.getView().findViewById(R.id.subscriptions), title);
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        idle();
        // The dialog is found by tag in the fragment manager that hosts the screen, then checked
        // to belong to the long-pressed show.
        ShowDialogFragment dialog = (ShowDialogFragment) screen.getParentFragmentManager().findFragmentByTag("ShowDialogFragment");
        assertEquals(title, ((TextView) dialog.getView().findViewById(R.id.show_dialog_title)).getText().toString());
        return dialog.getView();
    }

    static PodcastManager manager() {
        return PodcastManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Always subscribes to /feed.xml, and the wait expects the title "Loopback Radio", so the feed
     * field must still carry that title.
     */
    private SubscriptionsFragment subscribeFromApp(Activity main) throws Exception {
        SubscriptionsFragment screen = openSubscriptions(main);
        addFromDialog(screen, url("/feed.xml"));
        waitFor("the new show in the list", () -> findText(screen.getView(), "Loopback Radio") != null);
        return screen;
    }

    private static PodcastShow show(String title) {
        // Returns the first show whose title matches exactly, or null if there is none.
        for (PodcastShow show : manager().getAllShows()) {
            if (show.title.equals(title)) {
                return show;
            }
        }
        return null;
    }

    @Test
    public void subscribeByUrlStoresAndListsTheShow() throws Exception {
        Activity main = launchApp(null);
        SubscriptionsFragment screen = subscribeFromApp(main);

        PodcastShow show = show("Loopback Radio");
        assertNotNull(show);
        assertEquals(url("/feed.xml"), show.sourceUrl);
        // The served feed has a single item, so exactly one episode is stored.
        assertEquals(1, manager().queryEpisodes(show.uid, 0, 0, 0).size());
        assertEquals(List.of("Loopback Radio"), listed(screen));
    }

    @Test
    public void addDialogReportsAPageThatIsNoFeedAndSearchesAPlainWord() throws Exception {
        Activity main = launchApp(null);
        SubscriptionsFragment screen = openSubscriptions(main);

        addFromDialog(screen, url("/page.html"));
        // The page is HTML, so no show is stored and the toast begins with the URL that failed.
        waitFor("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(url("/page.html")));
        assertEquals(0, manager().getAllShows().size());

        // Text that is not a URL opens the catalog, with the text as its search argument.
        addFromDialog(screen, "history");
        assertEquals(R.id.catalogFragment, Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId());
        assertEquals("history", currentScreen(main).getArguments().getString("search"));
    }

    @Test
    public void pullToRefreshAndTheRefreshJobPickUpNewEpisodes() throws Exception {
        Activity main = launchApp(null);
        SubscriptionsFragment screen = subscribeFromApp(main);
        PodcastShow show = show("Loopback Radio");

        // Takes effect on the next fetch, because the handler reads feed on each request.
        feed = rss("Loopback Radio", "one", "two");
        pullToRefresh(screen);
        // Waits for the count and for no pending tasks, so no fetch from this refresh is still
        // running when the next step changes the feed.
        waitFor("the second episode", () -> manager().queryEpisodes(show.uid, 0, 0, 0).size() == 2 && !manager().hasPendingTasks());

        // The app's start scheduled the background refresh as job 1 of WorkerService; the
        // system runs it, and once done it is scheduled again.
        JobScheduler scheduler = (JobScheduler) main.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // If job 1 were not scheduled, getPendingJob would return null and the next line would
        // fail.
        JobInfo job = scheduler.getPendingJob(1);
        assertEquals(WorkerService.class.getName(), job.getService().getClassName());
        feed = rss("Loopback Radio", "one", "two", "three");
        WorkerService service = Robolectric.buildService(WorkerService.class).create().get();
        // By the JobService contract, true means the work goes on in the background and
        // jobFinished comes later, which the wait below looks for.
        assertTrue(service.onStartJob(new JobParameters(null, null, 1, new PersistableBundle(), new Bundle(), null, 0,
                false, false, false, null, null, null)));
        waitFor("the third episode", () -> manager().queryEpisodes(show.uid, 0, 0, 0).size() == 3);
        waitFor("the job to finish", () -> shadowOf(service).getIsJobFinished());
        // Job 1 is pending again after the run finished.
        assertNotNull(scheduler.getPendingJob(1));
    }

    @Test
    public void showDialogUnsubscribes() throws Exception {
        Activity main = launchApp(null);
        SubscriptionsFragment screen = subscribeFromApp(main);

        View options = openShowDialog(screen, "Loopback Radio");
        // A plain public feed shows neither the admin buttons nor the login row.
        assertEquals(View.GONE, options.findViewById(R.id.show_options_admin_buttons).getVisibility());
        assertEquals(View.GONE, options.findViewById(R.id.show_options_login).getVisibility());
        // The text buttons take the primary colour, readable on the dialog's light page.
        assertEquals(main.getColor(R.color.colorPrimary), ((TextView) options.findViewById(R.id.show_options_unsubscribe)).getCurrentTextColor());

        options.findViewById(R.id.show_options_unsubscribe).performClick();
        // Unsubscribing is not instant, so the test waits until the adapter no longer lists the
        // show.
        waitFor("the show to leave the list", () -> !listed(screen).contains("Loopback Radio"));
        assertNull(show("Loopback Radio"));
    }

    @Test
    public void feedBehindBasicAuthAsksForALogin() throws Exception {
        Activity main = launchApp(null);
        SubscriptionsFragment screen = openSubscriptions(main);

        addFromDialog(screen, url("/private.xml"));
        // The 401 challenge makes the app start its login screen, with the feed URL and request
        // code 3001 as extras, and no show is stored.
        waitFor("the login screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(EmailLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(url("/private.xml"), login.getStringExtra("url"));
        assertEquals(3001, login.getIntExtra("request_code", 0));
        assertEquals(0, manager().getAllShows().size());

        // Subscribed with credentials (as the login screen does), the show is restricted; with no
        // credentials stored for it, its refresh reports that a login is needed.
        manager().subscribeUrlWithCredentials(url("/private.xml"), true, "member", "secret");
        waitFor("the members' show", () -> listed(screen).contains("Members Only") && !manager().hasPendingTasks());
        View options = openShowDialog(screen, "Members Only");
        assertEquals(View.VISIBLE, options.findViewById(R.id.show_options_login).getVisibility());
        options.findViewById(R.id.show_options_refresh).performClick();
        waitFor("the login error", () -> ShadowToast.getTextOfLatestToast() != null);
        // The toast is the show's title, a newline, then the app's login-required message.
        assertEquals("Members Only\n" + main.getString(R.string.refresh_error_login_required), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opmlOpenedWithTheAppOrPickedIsImported() throws Exception {
        Robolectric.setupContentProvider(DocsProvider.class, DocsProvider.AUTHORITY);
        Uri opml = DocsProvider.put("subs.opml", "text/x-opml", "<?xml version=\"1.0\"?><opml version=\"1.0\"><body>"
                + "<outline text=\"Loopback Radio\" type=\"rss\" xmlUrl=\"" + url("/feed.xml") + "\"/>"
                + "<outline text=\"Second Show\" type=\"rss\" xmlUrl=\"" + url("/second.xml") + "\"/></body></opml>");

        Activity main = openWithApp(opml);
        // Both outlines of the document are subscribed, and the wait also waits for their fetches
        // to end.
        waitFor("both feeds", () -> manager().getAllShows().size() == 2 && !manager().hasPendingTasks());
        Fragment screen = currentScreen(main);
        assertTrue(screen instanceof SubscriptionsFragment);
        waitFor("both shows in the list", () -> listed(screen).contains("Loopback Radio") && listed(screen).contains("Second Show"));

        // The import view (select_view_id through the SELECT_VIEW broadcast) opens the picker.
        Uri picked = DocsProvider.put("more.opml", "text/x-opml", "<?xml version=\"1.0\"?><opml version=\"1.0\"><body>"
                + "<outline text=\"Third Show\" type=\"rss\" xmlUrl=\"" + url("/third.xml") + "\"/></body></opml>");
        Intent select = new Intent("com.zenvira.playapod.SELECT_VIEW").putExtra("select_view_id", R.id.import_fragment);
        LocalBroadcastManager.getInstance(main).sendBroadcast(select);
        idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The picker's result comes back with the second document's URI, as a file picker would
        // return it.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor("the picked feed", () -> show("Third Show") != null);
    }

    @Test
    public void mediaFileOpenedWithTheAppIsImportedAndTheFolderRefreshed() throws Exception {
        Robolectric.setupContentProvider(DocsProvider.class, DocsProvider.AUTHORITY);
        // The content is not real audio; the import is checked only by the stored title, derived
        // from the name: "myTalk_ep12.mp3" becomes "My Talk Ep 12".
        Uri media = DocsProvider.put("myTalk_ep12.mp3", "audio/mpeg", "ID3 not really audio");

        Activity main = openWithApp(media);
        waitFor("the imported episode", () -> externalTitles().equals(List.of("My Talk Ep 12")));
        PodcastEpisode imported = manager().getDatabase().getExternalEpisodes().get(0);
        // The folder that holds the imported copy, read from the path of the episode's media URI;
        // the refreshes below scan it.
        File folder = new File(Uri.parse(imported.mediaUrl).getPath()).getParentFile();
        Fragment screen = currentScreen(main);
        assertTrue(screen instanceof SubscriptionsFragment);

        // The folder refresh (pull to refresh runs it) adds a file put there, flags it once it
        // is gone, and purges it when it is still gone on the next refresh.
        File extra = new File(folder, "extra.mp3");
        // A three-byte file named extra.mp3, which the next refresh lists as "Extra".
        Files.write(extra.toPath(), new byte[] { 1, 2, 3 });
        refreshFolder(screen);
        assertEquals(List.of("Extra", "My Talk Ep 12"), externalTitles());
        assertTrue(extra.delete());
        refreshFolder(screen);
        // After one refresh the deleted file's episode is still listed, with the flag the next
        // line checks.
        assertEquals(List.of("Extra", "My Talk Ep 12"), externalTitles());
        assertTrue(manager().getEpisode("external", "extra.mp3").hasFlag(1024L));
        refreshFolder(screen);
        assertEquals(List.of("My Talk Ep 12"), externalTitles());

        // Opened again, the file already in the folder plays.
        while (shadowOf(main).getNextStartedActivity() != null) {
            idle();
        }
        Activity again = openWithApp(media);
        waitFor("the now playing screen", () -> {
            Intent started = shadowOf(again).getNextStartedActivity();
            // The second open can show playback itself or start it; either the activity or the
            // intent it started must be NowPlayingActivity.
            return again instanceof NowPlayingActivity
                    || (started != null && NowPlayingActivity.class.getName().equals(started.getComponent().getClassName()));
        });
        // Opening the same file again adds no second episode.
        assertEquals(List.of("My Talk Ep 12"), externalTitles());
    }

    private static void refreshFolder(Fragment screen) throws Exception {
        // Waits for any refresh that is still running before pulling, then for the refresh the
        // pull started.
        waitFor("the folder refresh", () -> !ExternalMediaManager.getInstance().isRefreshing());
        pullToRefresh(screen);
        waitFor("the folder refresh", () -> !ExternalMediaManager.getInstance().isRefreshing());
    }

    private static List<String> externalTitles() {
        List<String> titles = new ArrayList<>();
        for (PodcastEpisode episode : manager().getDatabase().getExternalEpisodes()) {
            titles.add(episode.title);
        }
        // Sorted so the assertions do not depend on the order the database returns.
        Collections.sort(titles);
        return titles;
    }
}
