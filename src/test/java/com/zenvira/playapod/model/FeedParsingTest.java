/*
 * Tests feed handling in two ways. PodcastFetcher fetches over HTTP from a loopback HttpServer
 * that is started and stopped around each test. PodcastParser2 and PodcastParser read XML straight
 * from memory. The fetch path idles the main looper while it waits, because the listener callbacks
 * arrive there; the parse path runs synchronously. The RSS, Atom and RDF constants cover three
 * feed formats, and an HTML page checks that a non-feed fails the fetch.
 */
package com.zenvira.playapod.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FeedParsingTest {

    /**
     * Items are listed oldest first, so the newest-first test can tell the parser's order from the
     * file's order. Only Episode One carries an itunes:duration.
     */
    static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Loopback Radio</title><link>http://127.0.0.1/show</link><description>A test show</description>"
            + "<item><title>Episode One</title><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://127.0.0.1/one.mp3\" length=\"1000\" type=\"audio/mpeg\"/><itunes:duration>01:30</itunes:duration></item>"
            + "<item><title>Episode Two</title><pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://127.0.0.1/two.mp3\" length=\"2000\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    /**
     * The timestamps end in Z; atomFeedIsParsed checks that Z is read as UTC.
     */
    static final String ATOM = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Atom Show</title><updated>2024-01-03T10:00:00Z</updated>"
            + "<entry><title>Atom Entry</title><updated>2024-01-03T10:00:00Z</updated><id>urn:a1</id>"
            + "<link rel=\"enclosure\" type=\"audio/mpeg\" href=\"http://127.0.0.1/atom.mp3\"/></entry></feed>";

    /**
     * RDF items sit beside the channel, not inside it, and carry dc:date instead of pubDate.
     */
    static final String RDF = "<?xml version=\"1.0\"?>\n"
            + "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns=\"http://purl.org/rss/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
            + "<channel rdf:about=\"http://127.0.0.1/rdf\"><title>RDF Show</title><link>http://127.0.0.1/rdf</link><description>rdf</description></channel>"
            + "<item rdf:about=\"http://127.0.0.1/rdf/1\"><title>RDF Item</title><link>http://127.0.0.1/rdf/1</link><dc:date>2024-01-04T10:00:00Z</dc:date></item>"
            + "</rdf:RDF>";

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port. url() reads the port back, so no test
        // hard-codes one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/feed.xml", RSS);
        serve("/page.html", "<html><body>not a feed</body></html>");
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once and frees its port.
        server.stop(0);
    }

    private void serve(String path, String body) {
        // Every request to the path gets the same UTF-8 body, with status 200 and the body's exact
        // byte length.
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs one fetch through PodcastFetcher's queue and waits for its listener. */
    private Object[] fetch(String url) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Slot 0 takes the completed task and slot 1 the exception. The caller tells success from
        // failure by which slot is non-null.
        final Object[] result = new Object[2];
        PodcastFetcher fetcher = new PodcastFetcher(context);
        fetcher.addTaskToQueue(fetcher.newFetchTask(url, false, new PodcastFetcher.PodcastFetchListener() {
            @Override
            public void onFetchCompleted(PodcastFetcher.FetchTask task) {
                result[0] = task;
            }

            @Override
            public void onFetchFailed(PodcastFetcher.FetchTask task, PodcastFetcher.FetchException ex) {
                result[1] = ex;
            }
        }));
        // Waits up to ten seconds. On timeout both slots stay null, and the calling test's
        // assertion reports it.
        long end = System.currentTimeMillis() + 10000;
        while (result[0] == null && result[1] == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Each pass runs the main looper's queued work, which is where the listener gets
            // called.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    /**
     * Parses the XML as if it had been fetched from url, and fails the test when parse returns
     * false.
     */
    private static PodcastParser2 parse(String url, String xml) throws Exception {
        PodcastParser2 parser = new PodcastParser2(url, 100);
        assertTrue(parser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
        return parser;
    }

    @Test
    public void rssFeedIsFetchedAndParsedNewestFirst() throws Exception {
        // The feed lists Episode One first, but the task must list Episode Two first. Sizes come
        // from the enclosure's length attribute, and each episode takes the show's uid.
        Object[] result = fetch(url("/feed.xml"));
        PodcastFetcher.FetchTask task = (PodcastFetcher.FetchTask) result[0];
        assertNotNull("fetch did not complete: " + result[1], task);
        assertEquals("Loopback Radio", task.outShow.title);
        List<PodcastEpisode> episodes = task.outEpisodes;
        assertEquals(2, episodes.size());
        assertEquals("Episode Two", episodes.get(0).title);
        assertEquals("http://127.0.0.1/two.mp3", episodes.get(0).mediaUrl);
        assertEquals(1000L, episodes.get(1).mediaSize);
        assertEquals(task.outShow.uid, episodes.get(0).showUid);
    }

    @Test
    public void pageThatIsNoFeedFailsTheFetch() throws Exception {
        // The HTML page is served with status 200, so the failure must come from reading the body,
        // not from HTTP.
        Object[] result = fetch(url("/page.html"));
        assertEquals(null, result[0]);
        assertNotNull(result[1]);
    }

    @Test
    public void atomFeedIsParsed() throws Exception {
        // The Z of an ISO date is UTC, whatever zone the device is in.
        TimeZone zone = TimeZone.getDefault();
        // Tokyo is nine hours ahead of UTC. A parser that used the default zone would store 19:00
        // instead of 10:00.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        PodcastParser2 parser;
        try {
            parser = parse("http://127.0.0.1/atom", ATOM);
        } finally {
            // The default zone is JVM-wide, so it is restored even when parsing throws.
            TimeZone.setDefault(zone);
        }
        assertEquals("Atom Show", parser.show().title);
        List<PodcastEpisode> episodes = parser.episodes();
        assertEquals(1, episodes.size());
        assertEquals("Atom Entry", episodes.get(0).title);
        assertEquals("http://127.0.0.1/atom.mp3", episodes.get(0).mediaUrl);
        // The expected text shows the stored "yyyy-MM-dd HH:mm:ss" form, with the hour left
        // unshifted.
        assertEquals("2024-01-03 10:00:00", episodes.get(0).published);
    }

    @Test
    public void rdfFeedIsParsed() throws Exception {
        PodcastParser2 parser = parse("http://127.0.0.1/rdf", RDF);
        assertEquals("RDF Show", parser.show().title);
        assertEquals(1, parser.episodes().size());
        assertEquals("RDF Item", parser.episodes().get(0).title);
    }

    @Test
    public void opmlListsEachFeedOnce() {
        // Three outlines: two point at a.xml through xmlUrl, and one names b.xml through url
        // instead. The result keeps first-seen order and drops the repeat.
        String opml = "<?xml version=\"1.0\"?><opml version=\"1.0\"><head><title>subs</title></head><body>"
                + "<outline text=\"A\" type=\"rss\" xmlUrl=\"http://127.0.0.1/a.xml\"/>"
                + "<outline text=\"B\" url=\"http://127.0.0.1/b.xml\"/>"
                + "<outline text=\"A again\" xmlUrl=\"http://127.0.0.1/a.xml\"/>"
                + "</body></opml>";
        InputStream in = new ByteArrayInputStream(opml.getBytes(StandardCharsets.UTF_8));
        List<String> urls = PodcastParser.parseOPMLFeed(in);
        assertEquals(2, urls.size());
        assertEquals("http://127.0.0.1/a.xml", urls.get(0));
        assertEquals("http://127.0.0.1/b.xml", urls.get(1));
    }
}
