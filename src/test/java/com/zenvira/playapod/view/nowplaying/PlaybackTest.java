package com.zenvira.playapod.view.nowplaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.media.MediaBrowserServiceCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.navigation.Navigation;

import com.sun.net.httpserver.HttpServer;
import com.zenvira.playapod.AppLauncher;
import com.zenvira.playapod.MainActivity;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.PodcastMediaService;
import com.zenvira.playapod.PodcastRemoteControlReceiver;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.media.SimpleAudioSession;
import com.zenvira.playapod.model.PodcastEpisode;
import com.zenvira.playapod.model.PodcastPlayer;
import com.zenvira.playapod.model.PodcastSettings;
import com.zenvira.playapod.model.PodcastShow;
import com.zenvira.playapod.view.widget.PlaybackWidgetProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Playback from the app's start against a local feed server. The episodes are MPEG audio frames
 * with silent payloads: Robolectric has no MP3 decoder, so ExoPlayer drops the audio track and
 * its clock (Robolectric's SystemClock) drives the position, advanced here by idling the main
 * looper for time. Android's part is done by hand: started service intents go to one
 * PodcastMediaService, the TextToSpeech engine reports that it is ready, and what a controller
 * sends to the media session is handed to the session's callback (Robolectric has no media
 * session service).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private HttpServer server;
    private String base;
    private Application app;
    private Activity main;
    private PodcastManager manager;
    private PodcastPlayer player;
    private ServiceController<PodcastMediaService> service;
    private int startId;
    private final List<String> commands = new ArrayList<>();

    /** MPEG-1 Layer III, 32 kbit/s, 44.1 kHz, mono: 104-byte frames of 1152 samples each. */
    static byte[] mp3(int seconds) {
        int frames = seconds * 44100 / 1152;
        byte[] out = new byte[frames * 104];
        for (int f = 0; f < frames; f++) {
            out[f * 104] = (byte) 0xFF;
            out[f * 104 + 1] = (byte) 0xFB;
            out[f * 104 + 2] = (byte) 0x10;
            out[f * 104 + 3] = (byte) 0xC4;
        }
        return out;
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Newest first in the show's list: the text episode, the short one, the long one.
        serve("/feed.xml", "application/rss+xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\"><channel><title>Loopback Radio</title><link>" + base + "/</link>"
                + "<description>Test show</description>"
                + item("Spoken Notes", "Mon, 03 Jun 2024 10:00:00 GMT", null)
                + item("Short Take", "Sun, 02 Jun 2024 10:00:00 GMT", "/short.mp3")
                + item("Long Talk", "Sat, 01 Jun 2024 10:00:00 GMT", "/long.mp3")
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        serve("/short.mp3", "audio/mpeg", mp3(4));
        serve("/long.mp3", "audio/mpeg", mp3(120));
        server.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // The app's singletons outlive one test: drop the show (which stops the player; an
        // ExoPlayer left for the next test never finishes its release there), let the service
        // see it, and end the service.
        if (manager != null) {
            for (PodcastShow show : manager.getAllShows()) {
                manager.unsubscribeShow(show);
            }
            manager.setQueue(new ArrayList<>());
            run(200);
        }
        if (service != null) {
            service.destroy();
        }
        PodcastSettings.sharedInstance(app).remove("playback_type");
        server.stop(0);
    }

    private String item(String title, String date, String media) {
        return "<item><title>" + title + "</title><guid>" + title + "</guid><pubDate>" + date + "</pubDate>"
                + "<description>" + title + " is a test episode.</description>"
                + (media == null ? "<link>" + base + "/notes.html</link>"
                        : "<enclosure url=\"" + base + media + "\" length=\"1000\" type=\"audio/mpeg\"/>")
                + "</item>";
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** Starts the app on Wi-Fi and subscribes to the feed. */
    private void subscribe() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        main = AppLauncher.launch(null);
        manager = PodcastManager.getInstance(app);
        player = manager.getPlayer();
        manager.subscribeUrl(base + "/feed.xml", false);
        long end = System.currentTimeMillis() + 10000;
        while (manager.getAllShows().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the app, subscribes to the feed, and opens the show's episode list. */
    private void openShow() throws Exception {
        subscribe();
        openList();
    }

    /** Opens the subscribed show's episode list. */
    private void openList() throws Exception {
        // Episode taps stream (the default setting downloads first).
        PodcastSettings.sharedInstance(app).putString("playback_type", "Stream");
        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(R.id.downloads_fragment);
        clickRow("Loopback Radio");
    }

    /** Taps the row of the current list that shows the text. */
    private void clickRow(String text) throws Exception {
        for (int i = 0; i < 50; i++) {
            run(20);
            View row = findRow(main.getWindow().getDecorView(), text);
            if (row != null) {
                row.performClick();
                run(100);
                return;
            }
        }
        throw new AssertionError("No row shows " + text);
    }

    private static View findRow(View root, String text) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        List<RecyclerView> lists = new ArrayList<>();
        collect(root, RecyclerView.class, lists);
        for (RecyclerView list : lists) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).toString().contains(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    private static <T> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    private static List<String> texts(View view) {
        List<TextView> views = new ArrayList<>();
        collect(view, TextView.class, views);
        List<String> out = new ArrayList<>();
        for (TextView t : views) {
            out.add(t.getText().toString());
        }
        return out;
    }

    /**
     * Lets time pass: the main looper runs for the given time in 100 ms steps, and as much real
     * time passes, since the player's progress timer (position saves, played ending) runs on the
     * wall clock. Started service intents reach the service.
     */
    private void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            long step = Math.min(100, millis - t);
            Thread.sleep(step);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(PodcastMediaService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
                commands.add(intent.getAction());
            }
        }
    }

    private void runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        for (long t = 0; t < millis && !done.getAsBoolean(); t += 100) {
            run(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The callback that the app's media session registered with Android. */
    private MediaSession.Callback sessionCallback() {
        MediaSessionCompat session = ReflectionHelpers.getField(SimpleAudioSession.sharedInstance(app), "_mediaSession");
        Object handler = ReflectionHelpers.getField(session.getMediaSession(), "mCallback");
        return ReflectionHelpers.getField(handler, "mCallback");
    }

    private List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat browser, String parent) throws Exception {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        boolean[] loaded = { false };
        browser.subscribe(parent, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                items.addAll(children);
                loaded[0] = true;
            }
        });
        runUntil(() -> loaded[0], 2000);
        browser.unsubscribe(parent);
        return items;
    }

    private static List<String> titles(List<MediaBrowserCompat.MediaItem> items) {
        List<String> out = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) {
            out.add(String.valueOf(item.getDescription().getTitle()));
        }
        return out;
    }

    private String playingTitle() {
        return manager.hasPlayingEpisode() ? manager.getPlay().episode.title : "";
    }

    /** Opens the now-playing screen with a tap on the media bar. */
    private Activity openNowPlaying() {
        Fragment bar = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("MediaBarFragment");
        View root = bar.getView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NowPlayingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NowPlayingActivity.class, intent).setup().get();
    }

    @Test
    public void playingAnEpisodeStartsTheServiceAndItsNotification() throws Exception {
        openShow();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widget = shadowOf(widgets).createWidget(PlaybackWidgetProvider.class, R.layout.widget_playback);
        clickRow("Long Talk");
        runUntil(() -> player.isPlaying(), 5000);
        assertEquals("Long Talk", playingTitle());

        // The media service runs in the foreground with the playback notification.
        assertNotNull(service);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Long Talk", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Loopback Radio", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(5, notification.actions.length);

        // The position advances with time, and the media bar shows the episode.
        long start = player.getCurrentPos();
        run(3000);
        assertTrue(player.getCurrentPos() + " after " + start, player.getCurrentPos() >= start + 2500);
        Fragment bar = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("MediaBarFragment");
        assertTrue(texts(bar.getView()).contains("Long Talk"));
        // The home-screen widget follows the player.
        assertTrue(texts(shadowOf(widgets).getViewFor(widget)).contains("Long Talk"));

        // Leaving the app stops a screen that shows the bar, and the bar goes with it.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        run(200);
        assertNotNull(screen.get().getSupportFragmentManager().findFragmentByTag("MediaBarFragment"));
        screen.pause().stop();
        run(200);
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("MediaBarFragment"));
    }

    @Test
    public void nowPlayingScreenPausesSeeksAndSetsTheSpeed() throws Exception {
        subscribe();
        // A place saved while the length was unknown (the feed gives none) is where play resumes.
        PodcastEpisode talk = manager.searchEpisodes("", "Long Talk").get(0);
        talk.mediaPos = 60000;
        manager.getDatabase().putEpisode(talk);
        openList();
        clickRow("Long Talk");
        runUntil(() -> player.isPlaying(), 5000);
        assertTrue(player.getCurrentPos() + " after resuming at 60000", player.getCurrentPos() >= 60000);
        run(2000);
        Activity screen = openNowPlaying();
        run(1000);
        List<String> shown = texts(screen.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Loopback Radio") && shown.toString().contains("Long Talk is a test episode."));

        screen.findViewById(R.id.playPauseButton).performClick();
        run(500);
        assertFalse(player.isPlaying());
        long paused = player.getCurrentPos();
        run(2000);
        assertEquals(paused, player.getCurrentPos());
        // The pause saved the position, as of the progress timer's last wall-clock tick.
        long saved = manager.searchEpisodes("", "Long Talk").get(0).mediaPos;
        assertTrue(saved + " saved at " + paused, saved > 0 && saved <= paused);

        // Skip forward by the 30 s setting, then play on from there.
        screen.findViewById(R.id.seekNextButton).performClick();
        assertEquals(paused + 30000, player.getCurrentPos(), 1000);
        screen.findViewById(R.id.playPauseButton).performClick();
        runUntil(() -> player.isPlaying(), 3000);
        run(2000);
        assertTrue(player.getCurrentPos() > paused + 30000);

        // The speed dialog's slider sets 1.5x.
        screen.findViewById(R.id.speedButton).performClick();
        run(100);
        SeekBar slider = ShadowDialog.getLatestDialog().findViewById(R.id.sb_seekbar_value);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(slider);
        slider.setProgress(150 - 50);
        drag.onStopTrackingTouch(slider);
        assertEquals(1.5f, player.getPlaybackRate(), 0.001f);
        run(1000);
        assertEquals("1.5x", ((TextView) screen.findViewById(R.id.speedLabel)).getText().toString());

        // The menu has the Cast button; with no Cast device found (none ever is here) it hides.
        MenuItem cast = shadowOf(screen).getOptionsMenu().findItem(R.id.castMenuItem);
        assertFalse(((MediaRouteActionProvider) MenuItemCompat.getActionProvider(cast)).isVisible());
    }

    @Test
    public void mediaButtonPausesAndTheNotificationActionPlays() throws Exception {
        openShow();
        clickRow("Long Talk");
        runUntil(() -> player.isPlaying(), 5000);

        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(app, PodcastRemoteControlReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        app.sendBroadcast(button);
        run(200);
        assertTrue(commands.contains(Intent.ACTION_MEDIA_BUTTON));
        // The service took the button and handed it to its media session's controller. Android's
        // media session service then calls the session; Robolectric has none, so that hop is here.
        sessionCallback().onMediaButtonEvent(button);
        runUntil(() -> player.isPaused(), 2000);

        // The notification's play/pause action goes through the receiver to the service.
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getNotification(3);
        assertEquals(app.getString(R.string.menu_label_play), notification.actions[2].title.toString());
        notification.actions[2].actionIntent.send();
        runUntil(() -> player.isPlaying(), 2000);
    }

    @Test
    public void textIsSpokenAndTheNextEpisodesFollowAtTheEnd() throws Exception {
        openShow();
        clickRow("Spoken Notes");
        run(500);
        assertTrue(player.isSpeaking());
        // The speech engine reports that it is ready; Robolectric's engine then speaks at once.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        run(500);
        assertTrue(shadowOf(tts).getSpokenTextList().toString().contains("Spoken Notes is a test episode."));

        // The queue is the show's list, so the short episode follows, and after it the long one.
        runUntil(() -> "Short Take".equals(playingTitle()) && player.isPlaying(), 5000);
        runUntil(() -> "Long Talk".equals(playingTitle()) && player.isPlaying(), 10000);
        // The finished episode was saved as listened.
        assertTrue(manager.searchEpisodes("", "Short Take").get(0).hasFlag(8L));
    }

    @Test
    public void mediaBrowserListsTheShowAndItsEpisodesAndPlaysThem() throws Exception {
        subscribe();
        // A car client binds the browser service.
        service = Robolectric.buildService(PodcastMediaService.class).create();
        ComponentName component = new ComponentName(app, PodcastMediaService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        runUntil(browser::isConnected, 2000);
        assertEquals("playapod", browser.getRoot());

        assertEquals(4, children(browser, "playapod").size());
        List<MediaBrowserCompat.MediaItem> shows = children(browser, "podcasts");
        int show = titles(shows).indexOf("Loopback Radio");
        assertTrue(titles(shows).toString(), show >= 0);
        List<MediaBrowserCompat.MediaItem> episodes = children(browser, shows.get(show).getMediaId());
        assertEquals("[Spoken Notes, Short Take, Long Talk]", titles(episodes).toString());

        // Playing from a media id and from a search, as the car's controls ask the session.
        sessionCallback().onPlayFromMediaId(episodes.get(2).getMediaId(), new Bundle());
        runUntil(() -> "Long Talk".equals(playingTitle()) && player.isPlaying(), 3000);
        sessionCallback().onPlayFromSearch("Short Take", new Bundle());
        runUntil(() -> "Short Take".equals(playingTitle()) && player.isPlaying(), 3000);
    }
}
