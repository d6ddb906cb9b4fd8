/*
 * Exercises PodcastDatabase on a database opened before each test and closed after it. The tests
 * write and read shows and episodes, merge a show, and apply a PodcastMerger's result with
 * mergeFeed. Episodes come from PodcastMergerTest.episode, and each test sets its own show uid on
 * them.
 */
package com.zenvira.playapod.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PodcastDatabaseTest {

    private PodcastDatabase db;

    @Before
    public void open() {
        db = new PodcastDatabase();
        assertTrue(db.open(RuntimeEnvironment.getApplication(), "test.db"));
    }

    @After
    public void close() {
        db.close();
    }

    static PodcastShow show(String uid, String title) {
        PodcastShow show = new PodcastShow();
        show.uid = uid;
        show.sourceUrl = "http://127.0.0.1/" + uid + ".xml";
        show.title = title;
        return show;
    }

    @Test
    public void showsAndEpisodesRoundTrip() {
        assertTrue(db.putShow(show("s1", "First Show")));
        PodcastEpisode ep = PodcastMergerTest.episode("e1", "Ep", "2024-01-01 10:00:00", "http://h/e1.mp3");
        ep.showUid = "s1";
        ep.mediaPos = 42;
        assertTrue(db.putEpisode(ep));

        assertEquals("First Show", db.getShow("s1").title);
        PodcastEpisode read = db.getEpisode("s1", "e1");
        assertNotNull(read);
        assertEquals(42L, read.mediaPos);
        assertEquals(1, db.getEpisodes("s1", 0L).size());
        // An unknown uid returns null from getShow.
        assertNull(db.getShow("missing"));
    }

    @Test
    public void mergeUpdatesAStoredShow() {
        db.putShow(show("s2", "Old Title"));

        // Merging a show whose uid is already stored replaces its title and adds no second show.
        assertTrue(db.merge(show("s2", "New Title")));

        assertEquals("New Title", db.getShow("s2").title);
        assertEquals(1, db.getShows().size());
    }

    @Test
    public void mergeFeedStoresAddsAndDropsRemovedEpisodes() {
        PodcastShow show = show("s3", "Feed Show");
        PodcastEpisode kept = PodcastMergerTest.episode("k", "Kept", "2024-01-01 10:00:00", "http://h/k.mp3");
        // dup differs from kept only in its uid, so the merger treats it as a copy of kept.
        PodcastEpisode dup = PodcastMergerTest.episode("d", "Kept", "2024-01-01 10:00:00", "http://h/k.mp3");
        kept.showUid = dup.showUid = "s3";
        db.putEpisodes(Arrays.asList(kept, dup));
        List<PodcastEpisode> stored = db.getEpisodes("s3", 0L);

        PodcastEpisode added = PodcastMergerTest.episode("a", "Added", "2024-01-02 10:00:00", "http://h/a.mp3");
        added.showUid = "s3";
        PodcastMerger merger = new PodcastMerger();
        // merge takes the feed's episodes first and the stored ones second. Here it adds "a" and
        // drops dup, so two episodes remain after mergeFeed.
        merger.merge(new ArrayList<>(Arrays.asList(added)), stored);

        assertTrue(db.mergeFeed(show, merger));
        assertEquals("Feed Show", db.getShow("s3").title);
        List<PodcastEpisode> now = db.getEpisodes("s3", 0L);
        assertEquals(2, now.size());
        assertNotNull(db.getEpisode("s3", "a"));
    }
}
