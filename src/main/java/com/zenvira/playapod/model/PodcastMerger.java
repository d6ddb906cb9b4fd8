/*
 * Reconciles freshly parsed episodes with the stored ones, then decides each episode's download
 * and cleanup flags. merge indexes stored episodes by uid, by title plus published date and by
 * url, folding stored duplicates into the first match. Each latest episode is then matched the
 * same way and either merged into its stored twin or marked NEW. The _add, _update and _remove
 * sets and the sorted _result list are what the accessors expose, and process then walks _result
 * to set FETCH, REMOVE and PURGE. Each merge call clears all state from the previous one.
 */
package com.zenvira.playapod.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of added, updated and removed episodes and generates a merged list.
 * Input can come from any source.
 */
public class PodcastMerger {

    public static final String TAG = "PodcastMerger";
    /**
     * One map holds all three key kinds; a later put under the same key replaces the earlier
     * episode.
     */
    private Map<String, PodcastEpisode> _lookup = null;
    /**
     * Stored uid mapped to the uid of the latest episode that matched it, when the two differ.
     */
    private Map<String, String> _remap = null;
    private Set<PodcastEpisode> _add = null;
    private Set<PodcastEpisode> _update = null;
    private Set<PodcastEpisode> _remove = null;
    private List<PodcastEpisode> _result = null;

    public PodcastMerger()
    {
        _lookup = new HashMap<>();
        _remap = new HashMap<>();
        _add = new HashSet<>();
        _update = new HashSet<>();
        _remove = new HashSet<>();
        _result = new ArrayList<>();
    }

    /**
     * Copies of the set, in no fixed order since it is a HashSet; remove() and update() work the
     * same way.
     */
    public List<PodcastEpisode> add() {
        ArrayList<PodcastEpisode> list = new ArrayList<>();
        list.addAll(_add);
        return list;
    }

    public boolean added() {
        return _add.size() > 0;
    }

    public boolean added(PodcastEpisode ep) {
        return _add.contains(ep);
    }

    public String describe()
    {
        return "Merger total: " + _result.size() + " added: " + _add.size() + " updated: " + _update.size() + " removed: " + _remove.size() + " remap: " + _remap.size();
    }

    private String bestUrl(PodcastEpisode ep, boolean short_) {
        String url = ep.mediaUrl;
        // Falls back to the website when there is no media url; if both are empty, add and find
        // skip the url key.
        if (url.length() <= 0) {
            url = ep.website;
        }

        return short_ ? shortUrl(url) : url;
    }

    private void add(PodcastEpisode ep, boolean short_) {

        _lookup.put(ep.uid, ep);

        // Episodes lacking a title or a published date get no combined key.
        if (ep.title.length() > 0 && ep.published.length() > 0) {
            _lookup.put(ep.title + " - " + ep.published, ep);
        }

        String bestUrl = bestUrl(ep, short_);
        if (bestUrl.length() > 0) {
            _lookup.put(bestUrl, ep);
        }
    }

    private PodcastEpisode find(String key) {
        return _lookup.get(key);
    }

    /**
     * Keys are tried as uid, then title with date, then url, and the first hit wins.
     */
    private PodcastEpisode find(PodcastEpisode ep, boolean short_) {

        PodcastEpisode result = find(ep.uid);
        if (result != null) {
            return result;
        }

        if (ep.title.length() > 0 && ep.published.length() > 0) {
            result = find(ep.title + " - " + ep.published);
            if (result != null) {
                return result;
            }
        }

        String bestUrl = bestUrl(ep, short_);
        if (bestUrl.length() > 0) {
            result = find(bestUrl);
        }
        return result;
    }

    private String shortUrl(String url) {
        int i = url.indexOf('?');
        // Requiring i > 0 leaves a url whose '?' is its first character unchanged; e.g.
        // "a.mp3?t=1" becomes "a.mp3".
        if (i > 0) {
            return url.substring(0, i);
        }
        return url;
    }

    public int merge(List<PodcastEpisode> latest, List<PodcastEpisode> existing) {

        // Each merge starts from empty state, so results of an earlier merge are lost.
        _lookup.clear();
        _add.clear();
        _update.clear();
        _remove.clear();
        _result.clear();
        _remap.clear();

        // Episodes are matched by uid, by title and published date, or by url through a lookup map.
        // An optimistic merge matches urls without their query string. It is only used when no two
        // of the latest episodes share such a url.
        boolean optimistic = true;
        Set<String> urlCheckCache = new HashSet<>();
        // Example: latest episodes ending "ep.mp3?id=1" and "ep.mp3?id=2" both shorten to
        // "ep.mp3", so optimistic turns off and full urls become the keys.
        for (PodcastEpisode ep : latest) {
            String bestUrl = bestUrl(ep, true);
            if (urlCheckCache.contains(bestUrl)) {
                // Duplicate url detected so turn off optimistic match and use full urls instead.
                optimistic = false;
                break;
            }
            else {
                urlCheckCache.add(bestUrl);
            }
        }

        // Build up lookup table. Start with existing so that matches from latest merge in.
        for (PodcastEpisode ep : existing) {

            PodcastEpisode item = find(ep, optimistic);
            if (item != null) {
                // strictMerge pulls the duplicate's data into the first copy, which counts as
                // updated only if that changed it.
                item.strictMerge(ep);
                if (item.changed()) {
                    _update.add(item);
                }

                // Existing episodes that match an earlier one are merged into it and removed.
                _remove.add(ep);
            }
            else {
                // Only non-duplicate existing episodes are indexed and kept in the result.
                add(ep, optimistic);
                _result.add(ep);
            }
        }

        // Now run through the latest list and find added or updated episodes.
        for(PodcastEpisode ep : latest) {
            // Latest episodes are matched only against existing ones, since they are never put in
            // the lookup map.
            PodcastEpisode item = find(ep, optimistic);
            if (item == null) {
                // Unmatched episodes are flagged NEW and put in the result; the sort below sets
                // their final position.
                ep.addFlag(PodcastFlags.NEW);
                _add.add(ep);
                _result.add(0, ep);
            }
            else {
                if (!ep.uid.equals(item.uid)) {
                    // E.g. stored uid "a" matched by title and date to latest uid "b" records a to
                    // b; item keeps its own uid.
                    _remap.put(item.uid, ep.uid);
                }
                // A non-empty new media url replaces the stored one and marks it changed before
                // merge runs, so the item lands in _update.
                if (!ep.mediaUrl.equals(item.mediaUrl) && ep.mediaUrl.length() > 0) {
                    item.mediaUrl = ep.mediaUrl;
                    item.setChanged();
                }

                item.merge(ep);
                if (item.changed()) {
                    _update.add(item);
                }
            }
        }

        // Sort newest first by published date.
        Collections.sort(_result, new Comparator<PodcastEpisode>() {
            @Override
            public int compare(PodcastEpisode item1, PodcastEpisode item2) {
                // published is compared as text, so the order is lexical; comparing item2 to item1
                // gives descending order.
                return item2.published.compareTo(item1.published);
            }
        });

        // Sum of the three set sizes; zero means the stored episodes need no change.
        return _add.size() + _update.size() + _remove.size();
    }

    /**
     * Adds before removing, so a bit named in both ends up cleared. E.g. an episode with PURGE
     * given addFlags REMOVE and removeFlags PURGE gains REMOVE, loses PURGE and returns true.
     */
    public boolean process(PodcastEpisode ep, long addFlags, long removeFlags) {

        boolean updated = false;

        // Handle adding first then removing so we can add and remove flags.
        if (addFlags > 0 && !ep.hasAllFlags(addFlags)) {
            ep.addFlag(addFlags);
            updated = true;
        }

        if (removeFlags > 0 && ep.hasAnyFlags(removeFlags)) {
            ep.delFlag(removeFlags);
            updated = true;
        }

        if (updated) {
            // Episodes already counted as added or updated are not put in _update again.
            if (!updated(ep) && !added(ep)) {
                _update.add(ep);
            }
        }

        return updated;
    }

    /**
     * Walks _result in its current order, so i is each episode's rank from newest after merge's
     * sort. The first rule that applies sets the flags, and the return value counts episodes whose
     * flags changed.
     */
    public int process(String showUid, int limit, boolean deleteListened_, boolean deleteOldDownloads_, int maxCount) {

        int updateCount = 0;

        for (int i=0; i < _result.size(); i++)
        {
            PodcastEpisode ep = _result.get(i);

            boolean update = false;
            // An entry whose uid equals showUid, and any favorite, is never purged or removed;
            // only PURGE and REMOVE are cleared.
            if (!ep.uid.equals(showUid) && !ep.hasFlag(PodcastFlags.FAVORITE)) {
                // Past maxCount, when it is set, the episode is marked for purge, and also for
                // removal if downloaded; e.g. maxCount 50 covers indexes 50 and up.
                if (maxCount > 0 && i >= maxCount)
                {
                    update = process(ep, PodcastFlags.PURGE, 0);

                    if (ep.hasFlag(PodcastFlags.DOWNLOADED)) {
                        update |= process(ep, PodcastFlags.REMOVE, 0);
                    }
                }
                else if (deleteListened_ && ep.hasFlag(PodcastFlags.LISTENED) && ep.hasFlag(PodcastFlags.DOWNLOADED))
                {
                    update = process(ep, PodcastFlags.REMOVE, PodcastFlags.PURGE);
                }
                else if (limit > 0 && i < limit && ep.mediaUrl.length() > 0 && ep.hasFlag(PodcastFlags.NEW) && !ep.hasFlag(PodcastFlags.LISTENED) && !ep.hasFlag(PodcastFlags.DOWNLOADED))
                {
                    // Within the first limit entries, a new, unplayed, undownloaded episode with a
                    // media url is marked to fetch; e.g. limit 3 covers indexes 0 to 2.
                    update = process(ep, PodcastFlags.FETCH, PodcastFlags.PURGE | PodcastFlags.REMOVE);
                }
                else if (deleteOldDownloads_ && i > 0 && i >= limit && ep.hasFlag(PodcastFlags.DOWNLOADED))
                {
                    // Downloads beyond the limit are marked for removal, but never index 0; with a
                    // limit of 0 or less this covers every later downloaded episode.
                    update = process(ep, PodcastFlags.REMOVE, PodcastFlags.PURGE);
                }
                else
                {
                    // No rule applies, so any earlier PURGE or REMOVE mark is withdrawn.
                    update = process(ep, 0, PodcastFlags.PURGE | PodcastFlags.REMOVE);
                }
            }
            else
            {
                update = process(ep, 0, PodcastFlags.PURGE | PodcastFlags.REMOVE);
            }

            if (update)
            {
                updateCount ++;
            }
        }

        return updateCount;
    }

    public boolean removed() {
        return _remove.size() > 0;
    }

    public boolean removed(PodcastEpisode ep) {
        return _remove.contains(ep);
    }

    public List<PodcastEpisode> remove() {
        ArrayList<PodcastEpisode> list = new ArrayList<>();
        list.addAll(_remove);
        return list;
    }

    /**
     * Returns the live list, not a copy, so changes the caller makes affect later process calls.
     */
    public List<PodcastEpisode> result() {
        return _result;
    }

    public boolean updated() {
        return _update.size() > 0;
    }

    public boolean updated(PodcastEpisode ep) {
        return _update.contains(ep);
    }

    public List<PodcastEpisode> update() {
        ArrayList<PodcastEpisode> list = new ArrayList<>();
        list.addAll(_update);
        return list;
    }
}
