/*
 * Runs the app end to end under Robolectric against a local Python directory server, covering
 * search, featured shows, categories, recommendations, show and episode info pages, and sharing
 * through short links. Before each test a server process is started and its address is stored in
 * the app settings under service_dev_host, so the app's directory requests go to it. After each
 * test, subscriptions, sign-in and settings are undone, because the app's singletons outlive a
 * test. Each test launches MainActivity and drives it by finding on-screen text and clicking the
 * nearest clickable ancestor. It uses waitFor, which alternates real sleeps with advancing the
 * paused main looper, until network-backed content shows up.
 */
package com.zenvira.playapod.view.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.zenvira.playapod.AppLauncher;
import com.zenvira.playapod.MainActivity;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.model.PodcastSettings;
import com.zenvira.playapod.model.PodcastShow;
import com.zenvira.playapod.view.featured.FeaturedAdapter;
import com.zenvira.playapod.view.nowplaying.NowPlayingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The directory jobs from the app's start, against the directory stand-in
 * (stubs/directory/server.py) reached through the app's service_dev_host setting.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {

    /**
     * The server process for the current test; stopDirectory destroys it.
     */
    private Process directory;
    /**
     * Scheme, host and port of the server with no path; feed, image and short-link URLs are built
     * from or checked against it.
     */
    private String base;

    @Before
    public void startDirectory() throws Exception {
        // The port is not fixed, so the test reads it from the server's first output line; the
        // server's stderr is inherited, so its errors show in the test output.
        directory = new ProcessBuilder("python3", new File("stubs/directory/server.py").getPath(), "--port", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The server's first line: "Directory service on http://127.0.0.1:PORT".
        String line = new BufferedReader(new InputStreamReader(directory.getInputStream(), StandardCharsets.UTF_8)).readLine();
        base = line.substring(line.indexOf("http://"));
        // Set before any launch so the app picks up the server address from its first request; the
        // assert confirms the value reads back unchanged.
        PodcastSettings settings = PodcastSettings.sharedInstance(RuntimeEnvironment.getApplication());
        settings.putString("service_dev_host", base);
        assertEquals(base, settings.getString("service_dev_host"));
    }

    /**
     * Teardown order matters: settle fetches, drop subscriptions, then stop the server that any
     * later fetch would need.
     */
    @After
    public void stopDirectory() {
        // The app's singletons outlive one test: drop what this test subscribed and signed in.
        PodcastManager mgr = PodcastManager.getInstance(RuntimeEnvironment.getApplication());
        // Waits until no fetch is still running, so the unsubscribes below do not race a
        // subscription still being written.
        waitFor("pending fetches", () -> !mgr.hasPendingTasks());
        // getAllShows covers shows added by subscribe() and by the menu's add action alike.
        for (PodcastShow show : mgr.getAllShows()) {
            mgr.unsubscribeShow(show);
        }
        // Lets the main-thread work queued by the unsubscribes run before the next test.
        idle();
        // Harmless when no one signed in; only recommendationsForASubscription signs a user up.
        FirebaseAuth.getInstance().signOut();
        PodcastSettings settings = PodcastSettings.sharedInstance(RuntimeEnvironment.getApplication());
        settings.remove("service_dev_host");
        // Set only by shareSheetOfThePlayingEpisode; removed for every test so a stream setting
        // never leaks.
        settings.remove("playback_type");
        directory.destroy();
    }

    /**
     * Search screen: an empty result, then a trend tap that runs a search and opens a result's
     * show page.
     */
    @Test
    public void searchTrendOpensResultShowPage() {
        MainActivity main = launch();
        click(main.findViewById(R.id.navigation_list_view), main.getString(R.string.drawer_action_search));
        assertEquals(R.id.search_fragment, nav(main).getCurrentDestination().getId());

        // A term no show's name holds finds nothing; clearing it brings back the trends.
        SearchView field = main.findViewById(R.id.searchView);
        // The second argument submits the query, so the search runs rather than only filling the
        // field.
        field.setQuery("gardening", true);
        TextView empty = current(main).getView().findViewById(android.R.id.empty);
        waitFor("no results", () -> empty.getText().toString().equals(main.getString(R.string.no_search_results_format, "gardening")));
        // Cleared without submitting; the trend list coming back is what the next click relies on.
        field.setQuery("", false);

        // Tapping a trend searches it.
        View list = main.findViewById(R.id.recyclerView);
        // A trend is found by its text in the same list that later shows the results.
        click(list, "circuit");
        waitFor("results", () -> texts(list).contains("Open Circuit"));
        // The tapped trend is copied into the search field as the query.
        assertEquals("circuit", field.getQuery().toString());
        assertTrue(texts(list).contains("Circuit Breakers Weekly"));
        // Only shows matching the term are listed.
        assertFalse(texts(list).contains("Star Field Notes"));

        click(list, "Circuit Breakers Weekly");
        assertEquals(R.id.show_fragment, nav(main).getCurrentDestination().getId());
        WebView page = main.findViewById(R.id.webView);
        // The show page is HTML loaded into the WebView and decoded by page().
        waitFor("show page", () -> page(page).contains("Inside a Power Supply"));
        assertTrue(page(page).contains("Fixing a Toaster"));
        // Not subscribed yet, so the toolbar offers the add action.
        assertNotNull(menu(main).findItem(R.id.action_add));
    }

    /**
     * Featured screen: the first tab's shows, a show page preview, a declined offer, then
     * subscribing from the menu.
     */
    @Test
    public void featuredShowPagePreviewsAndSubscribes() {
        MainActivity main = launch();
        click(main.findViewById(R.id.navigation_list_view), main.getString(R.string.drawer_action_featured));
        assertEquals(R.id.web_podcast_layout_fragment, nav(main).getCurrentDestination().getId());
        View tabs = main.findViewById(R.id.tabLayout);
        // Both tab titles must be present, not one or the other.
        assertTrue(texts(tabs).contains("Podcasts") && texts(tabs).contains("News"));

        waitFor("featured shows", () -> texts(tabList(main)).contains("Star Field Notes"));
        assertTrue(texts(tabList(main)).contains("Open Circuit"));
        // A show on the other tab is absent while the first tab is resumed.
        assertFalse(texts(tabList(main)).contains("Morning Wire"));
        click(tabList(main), "Open Circuit");
        assertEquals(R.id.show_detail_fragment, nav(main).getCurrentDestination().getId());
        WebView page = main.findViewById(R.id.webView);
        waitFor("show page", () -> page(page).contains("Resistors Explained"));

        // The page's preview link of the first episode plays it and offers to subscribe.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "preview://0");
        // Calls the WebView client directly because no real engine follows links under
        // Robolectric.
        idle();
        // The preview loads an image into the page; the message argument shows the actual URL on
        // failure.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("tm-img-0"));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(offer);
        // Declining the offer leaves the show unsubscribed, so the subscription below comes only
        // from the menu action.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        menu(main).performIdentifierAction(R.id.action_add, 0);
        // The same uid the app derives for a subscribed feed URL, so hasShow can find it.
        String uid = Utils.generateUidFromUrl(base + "/rss/open-circuit.xml");
        PodcastManager mgr = PodcastManager.getInstance(main);
        // Both conditions are polled because the subscription lands before the toolbar swaps add
        // for open.
        waitFor("subscription", () -> mgr.hasShow(uid) && menu(main).findItem(R.id.action_open) != null);
        assertNull(menu(main).findItem(R.id.action_add));
        // Zeros for all three bounds here return every stored episode of the show; the feed has
        // two.
        assertEquals(2, mgr.queryEpisodes(uid, 0L, 0L, 0L).size());

        menu(main).performIdentifierAction(R.id.action_open, 0);
        idle();
        // The open action goes to the subscribed show's episode list.
        assertEquals(R.id.nav_details, nav(main).getCurrentDestination().getId());
    }

    /**
     * Categories screen: audio tab's categories, one category's shows, and a grid turning into a
     * list.
     */
    @Test
    public void categoriesTabListsCategoriesAndOpensOne() {
        MainActivity main = launch();
        click(main.findViewById(R.id.navigation_list_view), main.getString(R.string.drawer_action_categories));
        assertEquals(R.id.category_list_fragment, nav(main).getCurrentDestination().getId());
        View tabs = main.findViewById(R.id.tabLayout);
        assertTrue(texts(tabs).contains("Audio") && texts(tabs).contains("Video"));

        waitFor("categories", () -> texts(tabList(main)).contains("Technology"));
        assertTrue(texts(tabList(main)).contains("Science"));
        click(tabList(main), "Technology");
        assertEquals(R.id.featured_fragment, nav(main).getCurrentDestination().getId());

        // The category's shows are in a nested recycler inside the current fragment, not in
        // tabList().
        View nested = current(main).getView().findViewById(R.id.recycler);
        waitFor("category shows", () -> texts(nested).contains("Open Circuit"));
        assertTrue(texts(nested).contains("Circuit Breakers Weekly"));
        // Audio shows of the category only.
        assertFalse(texts(nested).contains("Workshop Hour"));
        // Both the video show and the show from another category are excluded.
        assertFalse(texts(nested).contains("Star Field Notes"));

        // A later answer whose shows share one image turns the grid into a list under a header,
        // as the screen's fetch hands it on.
        JsonObject one = new JsonObject();
        // One result whose image is the only image among the results, matching the single-image
        // case.
        one.addProperty("name", "Open Circuit");
        one.addProperty("image", base + "/images/open-circuit.png");
        ((FeaturedAdapter) ((RecyclerView) nested).getAdapter()).setResults(Collections.singletonList(new FeaturedAdapter.ResultItem(one)));
        // Called by name through reflection, the way the screen's own fetch would after handing
        // results on.
        ReflectionHelpers.callInstanceMethod(current(main), "refreshView");
        idle();
        // Position 0 of the redrawn list carries the header view.
        assertNotNull(((RecyclerView) nested).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.header));
    }

    /**
     * Recommendations need a signed-in user and at least one subscription.
     */
    @Test
    public void recommendationsForASubscription() {
        // The sign-up's task is not awaited; later waits give it time, and teardown signs out.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("listener@example.com", "secret1");
        subscribe("open-circuit.xml");
        MainActivity main = launch();
        click(main.findViewById(R.id.navigation_list_view), main.getString(R.string.drawer_action_recommended));
        assertEquals(R.id.recommend_detail_fragment, nav(main).getCurrentDestination().getId());

        // The detail screen lists the user's subscriptions; picking one asks for shows like it.
        click(current(main).getView().findViewById(R.id.podcast_list), "Open Circuit");
        assertEquals(R.id.recommend_search_fragment, nav(main).getCurrentDestination().getId());

        View found = current(main).getView().findViewById(R.id.podcast_list);
        waitFor("recommendations", () -> texts(found).contains("Circuit Breakers Weekly"));
        // The same category, less what is subscribed already.
        assertTrue(texts(found).contains("Workshop Hour"));
        // The subscribed show itself is left out of its own recommendations.
        assertFalse(texts(found).contains("Open Circuit"));
        assertFalse(texts(found).contains("Star Field Notes"));

        click(found, "Workshop Hour");
        assertEquals(R.id.show_detail_fragment, nav(main).getCurrentDestination().getId());
        WebView page = main.findViewById(R.id.webView);
        waitFor("show page", () -> page(page).contains("Building a Bench"));
    }

    /**
     * Show info page from the long-press dialog, a link opened in the in-app browser, then an
     * episode's info page.
     */
    @Test
    public void showAndEpisodeInfoPagesAndTheirLinks() {
        subscribe("open-circuit.xml");
        MainActivity main = launch();
        longClick(current(main).getView().findViewById(R.id.subscriptions), "Open Circuit");
        // Dialogs are found by tag in the manager that holds the current destination fragment.
        DialogFragment options = (DialogFragment) current(main).getParentFragmentManager().findFragmentByTag("ShowDialogFragment");
        options.getView().findViewById(R.id.show_options_info).performClick();
        idle();
        assertEquals(R.id.show_detail_fragment, nav(main).getCurrentDestination().getId());
        WebView page = current(main).getView().findViewById(R.id.webView);
        // Content is already present without waiting, as the show is stored locally.
        assertTrue(page(page).contains("Electronics on the bench"));
        assertTrue(page(page).contains("Resistors Explained") && page(page).contains("Soldering Without Smoke"));

        // Once the page has loaded (the web engine's callback), its links open as web pages.
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        // True means the app takes the URL itself instead of letting the WebView load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://bench-lab.example/"));
        idle();
        assertEquals(R.id.nav_web, nav(main).getCurrentDestination().getId());
        WebView web = current(main).getView().findViewById(R.id.webView);
        assertEquals("http://bench-lab.example/", shadowOf(web).getLastLoadedUrl());
        assertNotNull(menu(main).findItem(R.id.action_open));

        // Back to the show page, whose toolbar open action leads to the episode list.
        nav(main).popBackStack();
        idle();
        menu(main).performIdentifierAction(R.id.action_open, 0);
        idle();
        assertEquals(R.id.nav_details, nav(main).getCurrentDestination().getId());
        View episodes = current(main).getView().findViewById(R.id.feeds_list);
        longClick(episodes, "Resistors Explained");
        DialogFragment episode = (DialogFragment) current(main).getParentFragmentManager().findFragmentByTag("EpisodeDialogFragment");
        episode.getView().findViewById(R.id.btn_episode_info).performClick();
        idle();
        assertEquals(R.id.episodeInfo, nav(main).getCurrentDestination().getId());
        // The episode info page holds only that episode, so another episode's title must not
        // appear.
        String info = page(current(main).getView().findViewById(R.id.webView));
        assertTrue(info, info.contains("The first episode of Open Circuit."));
        assertFalse(info.contains("Soldering Without Smoke"));
    }

    /**
     * Share a subscribed show and the app; each shared text ends in a short link served by the
     * directory.
     */
    @Test
    public void shareAShowAndTheAppWithShortLinks() throws Exception {
        PodcastShow show = subscribe("star-field-notes.xml");
        MainActivity main = launch();
        // With a subscription stored, the app starts on the downloads screen where subscriptions
        // are listed.
        assertEquals(R.id.downloads_fragment, nav(main).getCurrentDestination().getId());

        longClick(current(main).getView().findViewById(R.id.subscriptions), "Star Field Notes");
        DialogFragment options = (DialogFragment) current(main).getParentFragmentManager().findFragmentByTag("ShowDialogFragment");
        options.getView().findViewById(R.id.show_options_share).performClick();
        String text = sharedText(main);
        assertTrue(text, text.startsWith("Listen to Star Field Notes with "));
        // The short link is the last space-separated word; resolving it must give the show's feed
        // page with its uid.
        assertEquals("https://podcastapp.example/feed/" + show.uid, resolve(text.substring(text.lastIndexOf(' ') + 1)));

        menu(main).performIdentifierAction(R.id.action_share_app, 0);
        text = sharedText(main);
        assertTrue(text, text.startsWith("Listen to podcasts with "));
        // Same pattern for the app link: text prefix, then a short link to the app page.
        assertEquals("https://podcastapp.example/app", resolve(text.substring(text.lastIndexOf(' ') + 1)));
    }

    /**
     * Share sheet of the now playing screen for a streamed episode.
     */
    @Test
    public void shareSheetOfThePlayingEpisode() throws Exception {
        PodcastShow show = subscribe("open-circuit.xml");
        // Streaming avoids a download before playback can begin.
        PodcastSettings.sharedInstance(RuntimeEnvironment.getApplication()).putString("playback_type", "Stream");
        // The device is on Wi-Fi.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Marks the active network as Wi-Fi so the app's network check allows streaming.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        MainActivity main = launch();
        click(current(main).getView().findViewById(R.id.subscriptions), "Open Circuit");
        click(current(main).getView().findViewById(R.id.feeds_list), "Resistors Explained");
        PodcastManager mgr = PodcastManager.getInstance(main);
        // Playback starts asynchronously after the episode tap.
        waitFor("playing", mgr::hasPlayingEpisode);

        // A tap on the media bar opens the now playing screen.
        View bar = main.getSupportFragmentManager().findFragmentByTag("MediaBarFragment").getView();
        // Down and up at the same point 50 ms apart form a tap rather than a drag or long press.
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Robolectric only records started intents, so the now playing activity is built from the
        // recorded one.
        NowPlayingActivity playing = Robolectric.buildActivity(NowPlayingActivity.class, intent).setup().get();
        idle();
        ((Toolbar) playing.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.shareMenuItem, 0);
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView items = sheet.findViewById(R.id.listview);
        assertEquals("Open Circuit: Resistors Explained", ((TextView) sheet.findViewById(R.id.share_sheet_title)).getText().toString());
        // Row 1 of the sheet is the share-episode option; its title is checked before clicking it.
        assertEquals(playing.getString(R.string.bsf_share_episode), ((TextView) items.getChildAt(1).findViewById(R.id.tv_share_title)).getText().toString());
        // Position 1 and id 1 match the row clicked.
        items.performItemClick(items.getChildAt(1), 1, 1);
        String text = sharedText(playing);
        assertTrue(text, text.startsWith("Listen to Open Circuit: Resistors Explained with "));
        String episode = mgr.getPlay().episode.uid;
        // startsWith, because the resolved URL may carry more after the episode uid.
        assertTrue(resolve(text.substring(text.lastIndexOf(' ') + 1)).startsWith("https://podcastapp.example/feed/" + show.uid + "?play=" + episode));
    }

    // Helpers

    private PodcastShow subscribe(String feed) {
        // Subscribes through the manager rather than the UI, then waits until the show is stored
        // and no fetch is pending.
        PodcastManager mgr = PodcastManager.getInstance(RuntimeEnvironment.getApplication());
        String url = base + "/rss/" + feed;
        mgr.subscribeUrl(url, true);
        // Pending tasks must also be done so episodes are stored before a test lists them.
        waitFor("subscription", () -> mgr.hasShow(Utils.generateUidFromUrl(url)) && !mgr.hasPendingTasks());
        return mgr.getShow(Utils.generateUidFromUrl(url));
    }

    /** The text the share chooser was started with once the short link came back. */
    private static String sharedText(android.app.Activity main) {
        // A one-element array lets the lambda record the intent; getNextStartedActivity removes it
        // from the queue, so it is read only once.
        Intent[] started = new Intent[1];
        waitFor("share chooser", () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        // The chooser wraps the send intent, which holds the text.
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Where the directory's short link leads. */
    private String resolve(String link) throws Exception {
        // Only the directory's own short links are resolved.
        assertTrue(link, link.startsWith(base + "/s/"));
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        // Redirects are not followed, so the 302 and its Location header are read instead of the
        // target page.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    /** The app's start, as Android starts it. */
    static MainActivity launch() {
        // Launched with no intent data, as a plain start from the launcher.
        return (MainActivity) AppLauncher.launch(null);
    }

    /**
     * The controller of the activity's nav host; destination ids are compared against it.
     */
    static NavController nav(MainActivity main) {
        return Navigation.findNavController(main, R.id.nav_host_fragment);
    }

    static Fragment current(MainActivity main) {
        // The primary navigation fragment of the host's child manager is the current destination.
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The list of the tab page on show in a tab host screen. */
    static View tabList(MainActivity main) {
        // Tab pages live in the current fragment's child manager; the resumed one with a view is
        // the one shown.
        for (Fragment page : current(main).getChildFragmentManager().getFragments()) {
            if (page.isResumed() && page.getView() != null) {
                return page.getView().findViewById(R.id.recycler);
            }
        }
        // An empty view, not null, so texts() yields nothing and waitFor keeps polling.
        return new View(main);
    }

    static android.view.Menu menu(MainActivity main) {
        // The main toolbar's menu; actions are run with performIdentifierAction and checked with
        // findItem.
        return ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu();
    }

    static String page(WebView web) {
        // Empty string before any load so contains() checks in waitFor stay false instead of
        // failing.
        if (shadowOf(web).getLastLoadData() == null) {
            return "";
        }
        // The loaded HTML is passed Base64-encoded, so it is decoded to read its text.
        return new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /**
     * Texts of all visible, non-empty text views, depth first, parent before children.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out, null);
        return out;
    }

    /** The text view showing text, alone or as its first line. */
    static View find(View root, String text) {
        // Candidates come in depth-first order, so the first match in that order wins.
        List<View> found = new ArrayList<>();
        collect(root, new ArrayList<>(), found);
        for (View v : found) {
            // Only the first line is compared, so a title above a description still matches; null
            // when nothing matches.
            if (((TextView) v).getText().toString().split("\n")[0].equals(text)) {
                return v;
            }
        }
        return null;
    }

    static void longClick(View root, String text) {
        // Polls because lists fill asynchronously after network answers.
        waitFor(text, () -> find(root, text) != null);
        View view = find(root, text);
        // Climbs parents until one accepts long presses, as list rows usually take them rather
        // than the text view.
        while (!view.isLongClickable()) {
            view = (View) view.getParent();
        }
        view.performLongClick();
        idle();
    }

    /** Clicks the nearest clickable view around the shown text. */
    static void click(View root, String text) {
        // Same wait and climb as longClick, for plain clicks.
        waitFor(text, () -> find(root, text) != null);
        View view = find(root, text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Lets the navigation or dialog started by the click settle.
        idle();
    }

    private static void collect(View view, List<String> out, List<View> views) {
        // A hidden or gone view skips its whole subtree, so off-screen tab pages add nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are skipped, which keeps find() from matching blank labels.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
            // views is null when only strings are wanted, as in texts().
            if (views != null) {
                views.add(view);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out, views);
            }
        }
    }

    static void idle() {
        // Advances the paused main looper's clock by 50 ms, running everything due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static void waitFor(String what, BooleanSupplier done) {
        // Ten seconds of real time; each loop sleeps 20 ms so server threads can work, then idles
        // 50 ms of looper time.
        long end = System.currentTimeMillis() + 10000;
        // A condition already true returns at once without idling.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop with the given description.
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }
}
