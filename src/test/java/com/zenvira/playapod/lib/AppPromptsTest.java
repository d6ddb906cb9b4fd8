/*
 * Exercises four prompts end to end under Robolectric. A push message given to the messaging
 * service must post a notification whose tap starts the splash screen, which starts the main
 * screen, which opens the show's episode list. A Resources shadow swaps in remote config defaults
 * so launch shows an update dialog, the rater must count subscriptions-screen visits and ask after
 * two, and the help pager must show each page of the raw help JSON and finish after the last.
 * Helpers draw frames so pager scrolls advance, read dialog text by view id, tap a drawer row by
 * its text, find the page aligned with the pager's scroll and send a synthetic tap.
 */
package com.zenvira.playapod.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.zenvira.playapod.AppLauncher.idle;
import static com.zenvira.playapod.AppLauncher.waitFor;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.zenvira.playapod.AppLauncher;
import com.zenvira.playapod.MainActivity;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.SplashActivity;
import com.zenvira.playapod.lib.firebase.FirebaseNotificationReceiver;
import com.zenvira.playapod.view.help.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Push messages, the remote config kill switch, the app rater and the help pager, each from where
 * the user meets it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPromptsTest {

    /**
     * Gives the remote config stand-in, when it reads the app's res/xml/remote_config_defaults,
     * defaults that turn the kill switch on; every other resource reads as usual.
     */
    @Implements(Resources.class)
    public static class KillSwitchDefaults extends ShadowResources {
        /**
         * One defaultsMap entry, kill_switch set to true, in the key/value entry form of an XML
         * defaults resource.
         */
        static final String XML = "<defaultsMap><entry><key>kill_switch</key><value>true</value></entry></defaultsMap>";

        /**
         * The Resources object this shadow stands behind, so calls for other ids can reach its
         * real method.
         */
        @RealObject private Resources real;

        @Implementation
        protected XmlResourceParser getXml(int id) throws Exception {
            // Any other id goes through the @Direct reflector to the framework's own getXml,
            // bypassing this shadow, so layouts and other XML resources read as usual.
            if (id != R.xml.remote_config_defaults) {
                return reflector(ResourcesReflector.class, real).getXml(id);
            }
            // A plain pull parser reads the string; it is not an XmlResourceParser, so a dynamic
            // proxy adapts it below.
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(XML));
            // The proxy answers close with null and forwards every other call to the XmlPullParser
            // method with the same name and parameter types; a method that exists only on
            // AttributeSet has no such counterpart, and getMethod would throw for it.
            return (XmlResourceParser) Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(),
                    new Class<?>[] { XmlResourceParser.class }, (proxy, method, args) -> method.getName().equals("close")
                            ? null : XmlPullParser.class.getMethod(method.getName(), method.getParameterTypes()).invoke(parser, args));
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            XmlResourceParser getXml(int id);
        }
    }

    static Activity launchApp() throws Exception {
        return AppLauncher.launch(null);
    }

    /** Lets the screen draw its frames for a while, so animations (pager scrolls) run. */
    static void drawFrames(Activity activity) {
        // One 320x480 bitmap is reused as the drawing target; 60 passes of 16 ms advance 960 ms of
        // main-looper time and draw the decor view each time, so scrolls that move during drawing
        // keep progressing.
        Bitmap bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        }
    }

    /**
     * Returns the text of the view with that id, or null when the dialog has none; a view that is
     * not a TextView fails with a ClassCastException.
     */
    static String dialogText(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void pushMessageNotifiesAndItsTapOpensTheShow() throws Exception {
        // A one-episode feed returned for /push.xml, so the show the push message names can be
        // subscribed first.
        String rss = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>Pushed Show</title>"
                + "<description>A test show</description><item><title>Episode one</title><guid>one</guid>"
                + "<pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate>"
                + "<enclosure url=\"http://localhost/one.mp3\" length=\"1000\" type=\"audio/mpeg\"/></item></channel></rss>";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/push.xml", exchange -> {
            byte[] bytes = rss.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            // Closing the response body stream also ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            launchApp();
            Context app = RuntimeEnvironment.getApplication();
            // The show uid is derived from this exact URL, so the string subscribed and the one
            // hashed must match.
            String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/push.xml";
            String uid = Utils.generateUidFromUrl(url);
            PodcastManager manager = PodcastManager.getInstance(app);
            manager.subscribeUrl(url, true);
            // The message refers to the show by this uid, so the wait ensures the show is stored
            // before the message is delivered.
            waitFor("the subscribed show", () -> manager.hasShow(uid));

            // The messaging service receives a notification message for the show.
            Bundle message = new Bundle();
            // The gcm.n.* keys form the message's notification part with its title and body; from
            // names a topic built from the uid, and uid travels as a data entry.
            message.putString("from", "/topics/" + uid);
            message.putString("gcm.n.e", "1");
            message.putString("gcm.n.title", "Pushed Show");
            message.putString("gcm.n.body", "A new episode is out");
            message.putString("uid", uid);
            // The service is created through Robolectric so it has a context, then called directly
            // with the message.
            FirebaseNotificationReceiver service = Robolectric.buildService(FirebaseNotificationReceiver.class).create().get();
            service.onMessageReceived(new RemoteMessage(message));

            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification posted = null;
            // Every posted notification is scanned and the last one whose title matches is kept,
            // so notifications left by other code don't interfere.
            for (Notification each : shadowOf(notifications).getAllNotifications()) {
                if ("Pushed Show".equals(each.extras.getString(Notification.EXTRA_TITLE))) {
                    posted = each;
                }
            }
            assertNotNull(posted);
            assertEquals("A new episode is out", posted.extras.getString(Notification.EXTRA_TEXT));

            // The tap starts the launcher, which hands on to the main screen, which opens the show.
            posted.contentIntent.send();
            // Sending the content intent is recorded as an activity start on the application's
            // shadow.
            Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
            // Robolectric records starts instead of running them, so each activity in the chain is
            // built from the intent the previous one started.
            Activity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
            Intent next = shadowOf(splash).getNextStartedActivity();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            idle();
            NavController nav = Navigation.findNavController(main, R.id.nav_host_fragment);
            assertEquals(R.id.episodeListFragment, nav.getCurrentDestination().getId());
            assertEquals(uid, nav.getCurrentBackStackEntry().getArguments().getString("show"));
            // Removes the show so later tests start without it; this runs only when every
            // assertion above passed.
            manager.removeShow(manager.getShow(uid));
        } finally {
            server.stop(0);
        }
    }

    /**
     * The app starts in a process of its own (a sandbox of its own: the stand-in package is
     * instrumented) whose remote config defaults have the kill switch on.
     */
    @Test
    @Config(shadows = KillSwitchDefaults.class, instrumentedPackages = "com.google.firebase.remoteconfig")
    public void killSwitchSetByRemoteConfigPromptsForAnUpdate() throws Exception {
        // Under KillSwitchDefaults the remote config defaults hold kill_switch true, and the
        // update dialog must already be showing when launch returns.
        Activity main = launchApp();

        // The title is read through AppCompat's alertTitle id and the message through
        // android.R.id.message, which fits the AppCompat AlertDialog cast used for the button
        // below.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.kill_switch_title), dialogText(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals(main.getString(R.string.kill_switch_message), dialogText(dialog, android.R.id.message));

        // Update now opens the app's page and closes the app.
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Update now must start an ACTION_VIEW intent for the app's page and leave the main
        // activity finishing.
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://player.example/app", page.getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void raterAsksOnceItsEventsAreCounted() throws Exception {
        Activity main = launchApp();
        // The rater is shared, so reset runs before the thresholds drop to 1 day and 2 events; the
        // check of 1 below expects counting to start from zero.
        AppRater rater = AppRater.sharedInstance(main);
        rater.reset();
        rater.setDaysRequired(1);
        rater.setEventsRequired(2);
        // The expected title is the rating title format filled with the app name.
        String title = String.format(main.getString(R.string.app_rating_title_format), Utils.getAppName(main));

        // Each visit to the subscriptions screen is an event.
        View drawerList = main.findViewById(R.id.navigation_list_view);
        // Going to search first makes the subscriptions tap a new visit; after one visit the count
        // must be 1 and no dialog with the rating title may be showing yet.
        tapDrawerItem(drawerList, main.getString(R.string.drawer_action_search));
        tapDrawerItem(drawerList, main.getString(R.string.drawer_action_subscriptions));
        assertEquals(1, rater.totalEvents());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Passes when no AlertDialog exists yet or the latest one has another title.
        assertTrue(dialog == null || !title.equals(shadowOf(dialog).getTitle().toString()));

        // The second visit brings the count to two, and the rating dialog must then be the latest
        // one shown.
        tapDrawerItem(drawerList, main.getString(R.string.drawer_action_search));
        tapDrawerItem(drawerList, main.getString(R.string.drawer_action_subscriptions));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.isShowing());

        // Rate it opens the store page; this version is then rated and asks no more.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The store intent's data must be the rating URL from Utils, and haveRated must turn true
        // after the positive button.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Utils.getRatingURL(main), store.getDataString());
        assertTrue(rater.haveRated());
    }

    /** Taps the drawer row that shows the text. */
    static void tapDrawerItem(View list, String text) {
        // findViewsWithText matches case-insensitively on contained text, and the first match is
        // taken; no match fails with IndexOutOfBoundsException.
        ArrayList<View> found = new ArrayList<>();
        list.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        // Climbs from the matching text view to the nearest clickable ancestor, the row itself; if
        // none is clickable the climb reaches the window root and the cast fails.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle();
    }

    @Test
    public void helpPagerShowsTheHelpPagesAndClosesAfterTheLast() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JsonObject help;
        // The same raw help resource is parsed here, so the expected page count, titles and texts
        // come from the resource instead of being copied into the test.
        try (InputStreamReader reader = new InputStreamReader(app.getResources().openRawResource(R.raw.help), StandardCharsets.UTF_8)) {
            help = JsonParser.parseReader(reader).getAsJsonObject();
        }
        JsonArray items = help.getAsJsonArray("items");

        // Registered in the manifest; nothing in the app opens it yet.
        Intent intent = new Intent().setClassName(app, HelpActivity.class.getName());
        // A non-null resolve shows the activity is declared in the manifest even though no screen
        // starts it.
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(items.size(), pager.getAdapter().getCount());

        // Each tap on the page moves to the next one; a tap on the last closes the help.
        for (int i = 0; i < items.size(); i++) {
            // Frames are drawn before each check so the scroll from the previous tap settles and
            // the current page sits at the scroll offset.
            drawFrames(activity);
            assertEquals(i, pager.getCurrentItem());
            JsonObject item = items.get(i).getAsJsonObject();
            View page = currentPage(pager);
            assertEquals(item.get("title").getAsString(), ((TextView) page.findViewById(R.id.textTitle)).getText().toString());
            assertEquals(item.get("text").getAsString(), ((TextView) page.findViewById(R.id.textView)).getText().toString());
            // The dismiss button must be visible on every page, the last included.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.btnDismiss).getVisibility());
            tap(pager);
        }
        // The tap on the last page must finish the activity instead of moving on.
        assertTrue(activity.isFinishing());
    }

    /**
     * The page in view is the child whose left edge equals the pager's horizontal scroll; with a
     * 320-pixel page and no margin, page 1 sits at left 320 and is current when scrollX is 320.
     */
    static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX()) {
                return child;
            }
        }
        throw new AssertionError("No page in view");
    }

    static void tap(View view) {
        // DOWN and UP land on the same point (20, 20) with UP 50 ms after DOWN, well under the
        // long-press timeout, so the pager sees a tap; idle then runs what the tap posted.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        idle();
    }
}
