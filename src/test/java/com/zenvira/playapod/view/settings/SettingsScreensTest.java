/*
 * Robolectric tests that reach each settings screen from a launched app and check that a change
 * made there lands in the settings stores and, where it applies, in the player or the episode
 * list. The helpers chain together: tapText clicks a drawer row, follow turns the intent the click
 * started into a running SettingsActivity, and currentScreen reads the fragment the navigation
 * host shows now. follow consumes the next started intent, so it has to come after the click that
 * started it, and only once per click. PodcastSettings, PodcastPlayer and FilterSettings are
 * shared singletons, so some tests put a value back before they end.
 */
package com.zenvira.playapod.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zenvira.playapod.AppLauncher.idle;
import static com.zenvira.playapod.AppLauncher.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.TwoStatePreference;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.model.FilterSettings;
import com.zenvira.playapod.model.JsonSettings;
import com.zenvira.playapod.model.PodcastPlayer;
import com.zenvira.playapod.model.PodcastSettings;
import com.zenvira.playapod.model.PodcastShow;
import com.zenvira.playapod.view.episodes.EpisodeListFragment;
import com.zenvira.playapod.view.settings.preferences.ThemedValuePreference;

import com.zenvira.playapod.AppLauncher;
import com.zenvira.playapod.AppStartTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings screens, each reached from the app's start: the drawer's settings item, its
 * subscriptions tab, and the subscriptions screen's filter action.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    static Activity launchApp() throws Exception {
        return AppLauncher.launch(null);
    }

    /**
     * Each collected text is a separate entry, and callers use contains on the list, so a check
     * matches only a view's whole text, newlines included.
     */
    static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        AppStartTest.collectTexts(activity.getWindow().getDecorView(), out);
        return out;
    }

    static void tapText(View root, String text) {
        List<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the given text, ignoring case,
        // and the first match is used; with no match, get(0) throws. The double cast only gets the
        // list past the ArrayList<View> parameter type.
        root.findViewsWithText((ArrayList<View>) (List<?>) found, text, View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        // The match is usually a label inside a row, so the loop climbs to the first clickable
        // ancestor, which gets the click.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // idle() runs after every tap here, before the caller reads the screen.
        idle();
    }

    static Fragment currentScreen(FragmentActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The host's child fragment manager has the fragment of the current destination as its
        // primary navigation fragment, so this follows every navigation.
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Starts the activity that the given screen asked for, as Android would. */
    static SettingsActivity follow(Activity from) {
        // getNextStartedActivity takes the intent off the shadow's queue; if the screen started
        // nothing it returns null and the next line fails.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the same intent, extras
        // included, that the app sent.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        idle();
        return settings;
    }

    static SettingsActivity openSettingsFromDrawer(Activity main) {
        tapText(main.findViewById(R.id.navigation_list_view), main.getString(R.string.drawer_action_settings));
        return follow(main);
    }

    static void confirm() {
        // Takes whichever dialog opened last, so call it right after the action that asks for
        // confirmation.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Subscribes through the app's PodcastManager to a feed served on the loopback address. */
    static PodcastShow subscribeLocalFeed(HttpServer server) throws Exception {
        // One item, so the subscribed show has exactly one episode.
        String rss = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>Settings Test Radio</title>"
                + "<description>A test show</description><item><title>Episode one</title><guid>one</guid>"
                + "<pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate>"
                + "<enclosure url=\"http://localhost/one.mp3\" length=\"1000\" type=\"audio/mpeg\"/></item></channel></rss>";
        server.createContext("/feed.xml", exchange -> {
            byte[] bytes = rss.getBytes(StandardCharsets.UTF_8);
            // The exact byte length goes in the header before the body is written.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        // The caller binds the server to port 0, so the URL on the next line is built from the
        // port the system actually gave it.
        server.start();
        String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/feed.xml";
        PodcastManager manager = PodcastManager.getInstance(RuntimeEnvironment.getApplication());
        manager.subscribeUrl(url, true);
        // A one-element array, because the lambda below cannot assign a local variable.
        PodcastShow[] show = new PodcastShow[1];
        // The condition rescans all shows on each call and keeps the one whose source URL equals
        // the served URL.
        waitFor("the subscribed show", () -> {
            for (PodcastShow s : manager.getAllShows()) {
                if (url.equals(s.sourceUrl)) {
                    show[0] = s;
                }
            }
            return show[0] != null;
        });
        return show[0];
    }

    @Test
    public void changedPlaybackRateReachesThePlayer() throws Exception {
        Activity main = launchApp();
        SettingsActivity settings = openSettingsFromDrawer(main);
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) currentScreen(settings);
        assertTrue(screen instanceof SettingsAppFragment);
        // Defines are checked in order until the first debug one; the loop assumes every define
        // after it is a debug one too.
        for (JsonSettings.Setting define : PodcastSettings.sharedInstance(settings).getDefines()) {
            if (define.debug) {
                break; // the service section stays hidden until the version row is tapped ten times
            }
            Preference row = screen.findPreference(define.isCommand() ? define.command : define.key);
            // The first matching check picks the widget: a boolean define needs a
            // TwoStatePreference, a list a ListPreference, a slider a SeekBarPreference, a string
            // a ThemedValuePreference, anything else a plain Preference.
            Class<?> widget = define.isBoolean() ? TwoStatePreference.class : define.isList() ? ListPreference.class
                    : define.isSlider() ? SeekBarPreference.class : define.isString() ? ThemedValuePreference.class : Preference.class;
            assertTrue(define.toString(), widget.isInstance(row));
            // Only descriptions that do not start with "$" are compared word for word with the
            // row's summary.
            if (!define.description.startsWith("$")) {
                assertEquals(define.description, row.getSummary().toString());
            }
        }

        // callChangeListener runs the app's listener as if the user had moved the slider, without
        // setting the widget itself.
        screen.findPreference("playback_rate").callChangeListener(137);
        idle();

        // The slider's step (5) rounds the value down before it is stored and applied.
        assertEquals(135, PodcastSettings.sharedInstance(settings).getInt("playback_rate"));
        // The stored value is the rate times 100: 135 reaches the player as 1.35.
        assertEquals(1.35f, PodcastPlayer.sharedInstance(settings).getPlaybackRate(), 0.001f);
        assertTrue(texts(settings).contains("Speed of audio and video episodes.\n\n1.35x"));
        // Sets the shared setting back to 100 (1.00x), so it does not stay at 1.35x in the shared
        // singleton.
        screen.findPreference("playback_rate").callChangeListener(100);
    }

    @Test
    public void showOverrideIsStoredUnderTheShowAndListedOnSubscriptions() throws Exception {
        Activity main = launchApp();
        // Port 0 on the loopback address lets the system pick a free port.
        PodcastShow show = subscribeLocalFeed(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));

        // The show dialog's settings button opens that show's own settings.
        tapText(main.findViewById(R.id.navigation_list_view), main.getString(R.string.drawer_action_subscriptions));
        View list = currentScreen((FragmentActivity) main).getView().findViewById(R.id.subscriptions);
        waitFor("the show's row", () -> texts(main).contains("Settings Test Radio"));
        List<View> rows = new ArrayList<>();
        list.findViewsWithText((ArrayList<View>) (List<?>) rows, "Settings Test Radio", View.FIND_VIEWS_WITH_TEXT);
        View row = rows.get(0);
        // The long-press listener sits on the row, not on its title, so the loop climbs to the
        // first long-clickable ancestor.
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        idle();
        // The dialog is looked up by tag in the fragment manager that hosts the current screen.
        Fragment dialog = currentScreen((FragmentActivity) main).getParentFragmentManager().findFragmentByTag("ShowDialogFragment");
        dialog.getView().findViewById(R.id.show_options_settings).performClick();
        SettingsActivity settings = follow(main);
        SettingsShowFragment showScreen = (SettingsShowFragment) currentScreen(settings);
        // Only the defines that a show can inherit are listed.
        assertNotNull(showScreen.findPreference("seek_back_seconds"));
        assertNull(showScreen.findPreference("sleep_timer"));
        PodcastSettings store = PodcastSettings.sharedInstance(settings);
        // A null group reads the global value; the show's uid reads that show's own value.
        int global = store.getInt(null, "seek_back_seconds");
        // With a global of 10, say, the show gets 40 and the global stays 10, as the two
        // assertions below check.
        showScreen.findPreference("seek_back_seconds").callChangeListener(global + 30);
        idle();

        assertEquals(global + 30, store.getInt(show.uid, "seek_back_seconds"));
        assertEquals(global, store.getInt(null, "seek_back_seconds"));
        // Opened for one show, the subscriptions tab keeps that show's settings.
        settings.findViewById(R.id.node_tab_settings_subs).performClick();
        idle();
        assertTrue(currentScreen(settings) instanceof SettingsShowFragment);

        // The subscriptions tab of the drawer's settings lists the show's overridden keys.
        settings = openSettingsFromDrawer(main);
        settings.findViewById(R.id.node_tab_settings_subs).performClick();
        idle();
        assertTrue(currentScreen(settings) instanceof SettingsSubscriptionsFragment);
        // A show row's summary is blank before its list of overridden settings.
        String listed = "\n" + settings.getString(R.string.preference_overrides_prefix) + " Skip Back";
        assertTrue(texts(settings).toString(), texts(settings).contains(listed));
        ((SettingsSubscriptionsFragment) currentScreen(settings)).findPreference("show_" + show.uid).performClick();
        idle();
        assertEquals(show.uid, ((SettingsShowFragment) currentScreen(settings)).getGroupKey());

        // Back on the list, its reset drops every show's overrides.
        settings.getOnBackPressedDispatcher().onBackPressed();
        idle();
        // The reset menu action only asks for confirmation; confirm() presses the dialog's
        // positive button.
        currentScreen(settings).onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_reset));
        confirm();
        assertFalse(store.getGroupEntryKeys(show.uid).contains("seek_back_seconds"));
        // Once no show has an override, the list shows the "none" text under the same leading
        // newline.
        assertTrue(texts(settings).contains("\n" + settings.getString(R.string.preference_subscribed_podcasts_none)));
    }

    @Test
    public void savingAFilterReturnsTheSavedViewToTheEpisodeList() throws Exception {
        Activity main = launchApp();
        tapText(main.findViewById(R.id.navigation_list_view), main.getString(R.string.drawer_action_subscriptions));
        shadowOf(main).clickMenuItem(R.id.action_filters);
        // peek leaves the request queued, so follow() can still take the intent; the request is
        // kept to pass back with the result.
        ShadowActivity.IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
        SettingsActivity settings = follow(main);
        SettingsFiltersFragment filters = (SettingsFiltersFragment) currentScreen(settings);

        // Turning "New" on turns off the filter it disables; the filters' reset restores both.
        filters.findPreference("media_listened").callChangeListener(true);
        filters.findPreference("media_new").callChangeListener(true);
        FilterSettings store = FilterSettings.sharedInstance(settings);
        // "listened" was switched on just before, and turning "New" on switched it off again.
        assertFalse(store.getBool("media_listened"));
        // Unlike the app settings, the filters' reset is not confirmed, so it applies as soon as
        // the item is chosen.
        filters.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_reset));
        assertFalse(store.getBool("media_new"));

        filters.findPreference("media_down").callChangeListener(true);
        shadowOf(settings).clickMenuItem(R.id.menu_save);
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // Delivers the saved result to the main activity, as Android does when the settings screen
        // closes.
        shadowOf(main).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idle();
        NavController nav = Navigation.findNavController(main, R.id.nav_host_fragment);
        assertEquals(R.id.episodeListFragment, nav.getCurrentDestination().getId());
        Bundle args = currentScreen((FragmentActivity) main).getArguments();
        assertTrue(currentScreen((FragmentActivity) main) instanceof EpisodeListFragment);
        // The episode list opens on the saved view and gets the filter as JSON, with the "down"
        // flag set above.
        assertEquals(R.id.podcasts_view_saved, args.getInt("select_view_id"));
        JsonObject filter = JsonParser.parseString(args.getString("filter_json")).getAsJsonObject();
        assertTrue(filter.toString(), filter.get("media_down").getAsBoolean());
        // Clears the saved "down" flag in the shared filter store.
        filters.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_reset));
    }

    @Test
    public void resetRestoresTheDefaults() throws Exception {
        Activity main = launchApp();
        SettingsActivity settings = openSettingsFromDrawer(main);
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) currentScreen(settings);
        PodcastSettings store = PodcastSettings.sharedInstance(settings);
        // The change listeners store the values directly; only screen_lock is read back before the
        // reset.
        screen.findPreference("screen_lock").callChangeListener(true);
        screen.findPreference("episode_order").callChangeListener("Ascending");
        assertTrue(store.getBool("screen_lock"));

        screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_reset));
        confirm();

        // The reset puts back the defaults: screen_lock off and episode_order "Descending".
        assertFalse(store.getBool("screen_lock"));
        assertEquals("Descending", store.getString("episode_order"));
        // The app starts again from its launcher.
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(settings.isFinishing());
    }
}
