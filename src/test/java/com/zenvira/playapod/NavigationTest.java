/*
 * Drives navigation from the user's entry points: each drawer row, the settings row, the
 * signed-out account popup, the footer link, launch links to a feed URL and to an app URI, and a
 * plain word typed into the subscriptions add dialog. Each check reads the nav host's current
 * destination and its arguments, or the next activity the shadow recorded. clickInDrawer opens the
 * drawer without animation, clicks, optionally picks a popup menu item, then steps the main looper
 * until the drawer is hidden, so the next lookup sees the new screen.
 */
package com.zenvira.playapod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.Navigation;

import com.sun.net.httpserver.HttpServer;
import com.zenvira.playapod.model.PodcastShow;
import com.zenvira.playapod.view.login.LoginActivity;
import com.zenvira.playapod.view.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * A one-item RSS 2.0 feed that the local server returns for /feed.xml, giving subscribeUrl a
     * channel with one episode to store.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
            + "<title>Linked Show</title><item><title>First</title><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://localhost/first.mp3\" length=\"1000\" type=\"audio/mpeg\"/></item></channel></rss>";

    private static int destination(Activity main) {
        return Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    /**
     * Reads the arguments of the fragment that the nav host's child fragment manager holds as
     * primary navigation fragment, which is the fragment for the current destination; a missing
     * host or primary fragment fails with a NullPointerException.
     */
    private static Bundle destinationArgs(Activity main) {
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment().getArguments();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call reads the next start; if
     * nothing was started the null result fails here.
     */
    private static String startedActivity(Activity main) {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    /** Clicks a view in the open drawer, then lets the drawer slide shut (Robolectric draws no frames). */
    private static void clickInDrawer(Activity main, View view, int menuPosition) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // false skips the opening animation, so the drawer is open before the click.
        drawer.openDrawer(GravityCompat.START, false);
        view.performClick();
        // A negative menuPosition means the click opens no popup; otherwise the latest popup's
        // content is the account menu, and the item at that position must be the sign-in label
        // before it is clicked.
        if (menuPosition >= 0) {
            ListView menu = (ListView) shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            assertEquals(main.getString(R.string.drawer_action_sign_in), menu.getAdapter().getItem(menuPosition).toString());
            menu.performItemClick(menu.getChildAt(menuPosition), menuPosition, 0);
        }
        // Each pass advances 16 ms of main-looper time and calls computeScroll so the drawer's
        // drag helper moves it; 200 passes allow up to 3.2 s, after which the loop simply stops.
        for (int i = 0; i < 200 && drawer.isDrawerVisible(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        // Runs whatever the close and the click left queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first direct child of the drawer list whose view tree has exactly the title's
     * text; only attached children are searched, and no match fails with an AssertionError.
     */
    private static View drawerRow(Activity main, int titleId) {
        ViewGroup rows = main.findViewById(R.id.navigation_list_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            AppStartTest.collectTexts(rows.getChildAt(i), texts);
            if (texts.contains(main.getString(titleId))) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no drawer row " + main.getString(titleId));
    }

    @Test
    public void everyDrawerItemOpensItsScreen() {
        Activity main = AppLauncher.launch(null);
        // Pairs of drawer title string id and expected destination id; the assertion compares
        // resource entry names instead of ids so a failure reads as names, with the title as its
        // message.
        int[][] items = {
                { R.string.drawer_action_queue, R.id.queue_fragment },
                { R.string.drawer_action_featured, R.id.web_podcast_layout_fragment },
                { R.string.drawer_action_popular, R.id.popular_layout_fragment },
                { R.string.drawer_action_categories, R.id.category_list_fragment },
                { R.string.drawer_action_recommended, R.id.recommend_detail_fragment },
                { R.string.drawer_action_search, R.id.search_fragment },
                { R.string.drawer_action_subscriptions, R.id.downloads_fragment },
                { R.string.drawer_action_playlist, R.id.playlist_fragment } };
        for (int[] item : items) {
            clickInDrawer(main, drawerRow(main, item[0]), -1);
            assertEquals(main.getString(item[0]), main.getResources().getResourceEntryName(item[1]),
                    main.getResources().getResourceEntryName(destination(main)));
        }
        // Settings starts its own activity instead of a nav destination, so it is checked through
        // the recorded intent.
        clickInDrawer(main, drawerRow(main, R.string.drawer_action_settings), -1);
        assertEquals(SettingsActivity.class.getName(), startedActivity(main));

        // Signed out, the account popup offers only sign-in, which opens the sign-in screen.
        clickInDrawer(main, main.findViewById(R.id.navigation_arrow_image), 0);
        assertEquals(LoginActivity.class.getName(), startedActivity(main));

        // The footer link (remote config footer_* defaults: a web page) opens inside the app.
        clickInDrawer(main, main.findViewById(R.id.main_footer_text), -1);
        assertEquals(R.id.show_detail_fragment, destination(main));
        assertNotNull(destinationArgs(main).getString("webLink"));
    }

    @Test
    public void feedAndAppLinksOpenTheirScreens() throws Exception {
        // Port 0 binds a free port on the loopback address; a backlog of 0 uses the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The URL is built from the same loopback address and the bound port, so launch, subscribe
        // and the later lookup all use the identical string.
        String feed = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/feed.xml";
        PodcastManager manager = PodcastManager.getInstance(RuntimeEnvironment.getApplication());
        PodcastShow show = null;
        try {
            // Launched with a feed URL, the main screen must open the show detail and carry the
            // URL unchanged as showLink.
            Activity main = AppLauncher.launch(feed);
            assertEquals(R.id.show_detail_fragment, destination(main));
            assertEquals(feed, destinationArgs(main).getString("showLink"));

            // The loop polls findShowByUrl up to 250 times, sleeping 20 ms and draining the main
            // looper on each pass, so about 5 s at most before the null check fails.
            manager.subscribeUrl(feed, true);
            for (int i = 0; i < 250 && (show = manager.findShowByUrl(feed)) == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull("feed not subscribed", show);

            // The app URI carries the show's uid as its last path segment and must land on the
            // episode list with that uid as the show argument.
            main = AppLauncher.launch("playapod://podcast/" + show.uid);
            assertEquals(R.id.episodeListFragment, destination(main));
            assertEquals(show.uid, destinationArgs(main).getString("show"));
        } finally {
            // Other tests start with no subscriptions.
            if (show != null) {
                manager.unsubscribeShow(show);
            }
            // stop(0) shuts the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void selectViewBroadcastOpensItsScreen() {
        Activity main = AppLauncher.launch(null);
        clickInDrawer(main, drawerRow(main, R.string.drawer_action_subscriptions), -1);
        // A plain word typed in the subscriptions add dialog is sent as a SELECT_VIEW search.
        main.findViewById(R.id.fab_add).performClick();
        // The latest dialog is cast to the AppCompat AlertDialog, since its input field and
        // positive button are read from it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_input)).setText("news");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drained so the navigation the button triggers runs before the destination is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The typed word must arrive unchanged as the catalog screen's search argument.
        assertEquals(R.id.catalogFragment, destination(main));
        assertEquals("news", destinationArgs(main).getString("search"));
    }
}
