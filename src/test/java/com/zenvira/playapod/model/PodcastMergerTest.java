/*
 * Tests PodcastMerger on its own, with in-memory episodes. merge compares the feed's list with the
 * stored list and fills add, update and remove lists plus a newest-first result; process then sets
 * flags on the merged episodes. As the second and third tests show, episodes with the same title
 * and date can match even when their uids differ.
 */
package com.zenvira.playapod.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PodcastMergerTest {

    /**
     * Shared with PodcastDatabaseTest. Every episode starts under the show uid "show".
     */
    static PodcastEpisode episode(String uid, String title, String published, String mediaUrl) {
        PodcastEpisode ep = new PodcastEpisode();
        ep.uid = uid;
        ep.showUid = "show";
        ep.title = title;
        ep.published = published;
        ep.mediaUrl = mediaUrl;
        return ep;
    }

    @Test
    public void newEpisodesAreAddedAsNewAndSortedNewestFirst() {
        PodcastEpisode old = episode("1", "Old", "2024-01-01 10:00:00", "http://h/1.mp3");
        PodcastEpisode fresh = episode("2", "Fresh", "2024-01-02 10:00:00", "http://h/2.mp3");
        PodcastMerger merger = new PodcastMerger();

        // The feed holds a fresh copy of Old plus Fresh. Old matches by uid, so only Fresh is
        // added.
        merger.merge(Arrays.asList(episode("1", "Old", "2024-01-01 10:00:00", "http://h/1.mp3"), fresh),
                new ArrayList<>(Arrays.asList(old)));

        assertEquals(Arrays.asList(fresh), merger.add());
        assertTrue(fresh.hasFlag(PodcastFlags.NEW));
        assertFalse(merger.added(old));
        assertEquals(Arrays.asList(fresh, old), merger.result());
    }

    @Test
    public void episodeFoundUnderAnotherUidIsUpdatedNotAdded() {
        PodcastEpisode stored = episode("old-uid", "Same", "2024-01-01 10:00:00", "http://h/a.mp3");
        PodcastEpisode latest = episode("new-uid", "Same", "2024-01-01 10:00:00", "http://h/a.mp3?token=2");
        PodcastMerger merger = new PodcastMerger();

        // The stored episode keeps its uid but takes the feed's media URL. A changed query token
        // therefore does not create a second episode.
        merger.merge(Arrays.asList(latest), new ArrayList<>(Arrays.asList(stored)));

        assertFalse(merger.added());
        assertTrue(merger.updated(stored));
        assertEquals("http://h/a.mp3?token=2", stored.mediaUrl);
    }

    @Test
    public void duplicateStoredEpisodesAreRemoved() {
        PodcastEpisode first = episode("a", "Dup", "2024-01-01 10:00:00", "http://h/d.mp3");
        PodcastEpisode second = episode("b", "Dup", "2024-01-01 10:00:00", "http://h/d.mp3");
        PodcastMerger merger = new PodcastMerger();

        // With an empty feed and two identical stored episodes, the later one goes to the remove
        // list and the first is kept.
        merger.merge(new ArrayList<>(), new ArrayList<>(Arrays.asList(first, second)));

        assertEquals(Arrays.asList(second), merger.remove());
        assertEquals(Arrays.asList(first), merger.result());
    }

    @Test
    public void processMarksNewestForFetchAndPurgesPastTheMaximum() {
        PodcastEpisode newest = episode("n", "N", "2024-01-03 10:00:00", "http://h/n.mp3");
        PodcastEpisode listened = episode("l", "L", "2024-01-02 10:00:00", "http://h/l.mp3");
        listened.addFlag(PodcastFlags.LISTENED | PodcastFlags.DOWNLOADED);
        PodcastEpisode oldest = episode("o", "O", "2024-01-01 10:00:00", "http://h/o.mp3");
        oldest.addFlag(PodcastFlags.DOWNLOADED);
        PodcastMerger merger = new PodcastMerger();
        // Both stored episodes are downloaded, but only one has been listened to. The assertions
        // show that only the unlistened oldest gets PURGE on top of REMOVE.
        merger.merge(Arrays.asList(newest), new ArrayList<>(Arrays.asList(listened, oldest)));

        merger.process("", 1, true, false, 2);

        assertTrue(newest.hasFlag(PodcastFlags.FETCH));
        assertTrue(listened.hasFlag(PodcastFlags.REMOVE));
        assertTrue(oldest.hasFlag(PodcastFlags.PURGE));
        assertTrue(oldest.hasFlag(PodcastFlags.REMOVE));
        List<PodcastEpisode> updated = merger.update();
        assertTrue(updated.contains(listened) && updated.contains(oldest));
    }
}
