/*
 * Holds one podcast episode's metadata, listening state and bit flags, and tracks whether any of
 * it changed. Listening progress and bookmarks are stored as strings. They are parsed on demand
 * into cached ProgressHistory objects, and updateProgressHistory or updateBookmarks must be called
 * after editing those objects to write the strings back. merge and strictMerge fold another copy
 * of the same episode into this one, and changed reports whether anything moved. Gson turns
 * instances to and from JSON; the transient caches and dirty flag are left out, so a parsed
 * episode starts clean.
 */
package com.zenvira.playapod.model;

import android.text.Html;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;

import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class PodcastEpisode {

    public static final String TAG = "PodcastEpisode";

    public String uid = "";
    public String showUid = "";
    public String title = "";
    public String description = "";
    public String website = "";
    public String imageUrl = "";
    public String mediaUrl = "";
    public String mediaType = "";
    public long mediaSize = 0L;
    /**
     * Milliseconds: demo and getDisplayDuration divide it by 1000 to get seconds.
     */
    public long mediaLength = 0L;

    public String published = "";
    public String updated = "";
    public String listened = "";
    public long totalMinutes = 0L;
    /**
     * Playback position in milliseconds; demo sets it to a range stop (seconds) times 1000.
     */
    public long mediaPos = 0L;
    public long flags = 0L;
    /**
     * String form of the progress ProgressHistory; parsed lazily by getProgressHistory and
     * rewritten by updateProgressHistory.
     */
    public String progress = "";
    /**
     * Comma-separated bookmark seconds, as read by describeBookmarks; mirrors the cached bookmark
     * history after updateBookmarks.
     */
    public String bookmarks = "";

    /**
     * Dirty flag set by every mutator that alters a value; only clearChanged resets it.
     */
    private transient boolean _changed;
    private transient ProgressHistory _progressHistory;
    private transient ProgressHistory _bookmarkHistory;
    private transient Date _publishedDate;

    public PodcastEpisode() {
    }

    /**
     * Copies only the stored fields, so edits made to the source's cached histories but not yet
     * written back by updateProgressHistory or updateBookmarks are not carried over. A null source
     * yields an empty episode.
     */
    public PodcastEpisode(PodcastEpisode episode) {
        if (episode != null) {
            uid = episode.uid;
            showUid = episode.showUid;
            title = episode.title;
            description = episode.description;
            website = episode.website;
            imageUrl = episode.imageUrl;
            mediaUrl = episode.mediaUrl;
            mediaType = episode.mediaType;
            mediaSize = episode.mediaSize;
            mediaLength = episode.mediaLength;

            published = episode.published;
            updated = episode.updated;
            listened = episode.listened;
            totalMinutes = episode.totalMinutes;
            mediaPos = episode.mediaPos;
            flags = episode.flags;
            progress = episode.progress;
            bookmarks = episode.bookmarks;

            _changed = episode.changed();
            // Caches are left null so the copy parses its own histories from the copied strings
            // instead of sharing mutable objects with the source.
            _progressHistory = null;
            _bookmarkHistory = null;
            _publishedDate = null;
        }
    }

    /**
     * Returns null both for a null argument and when Gson fails to map the object; failures are
     * logged, not thrown.
     */
    public static PodcastEpisode fromJson(JsonObject json) {
        if (json == null) {
            return null;
        }

        try {
            GsonBuilder builder = new GsonBuilder();
            return builder.create().fromJson(json, PodcastEpisode.class);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to serialize episode to json: " + ex.getMessage());
        }

        return null;
    }

    /**
     * Ors the given bits into flags, then enforces exclusions based on the bits being added.
     * Example: flags 4, addFlag(8) gives 12, then bit 4 is cleared, leaving 8. If flag carries
     * both 8 and 4, bit 8 wins.
     */
    public void addFlag(long flag) {
        long newMask = flags;
        newMask |= flag;

        // Flags 8 and 4 exclude each other
        if (PodcastFlags.hasFlag(flag, 8L)) {
            newMask &= ~4L;
        } else if (PodcastFlags.hasFlag(flag, 4L)) {
            newMask &= ~8L;
        }

        // Adding bit 2 clears bits 1 and 256, even if they were passed in the same call.
        if (PodcastFlags.hasFlag(flag, 2L)) {
            newMask &= ~0x101L;
        }

        // Only a real change to the mask marks the episode dirty.
        if (newMask != flags) {
            this.flags = newMask;
            _changed = true;
        }
    }

    public boolean changed() {
        return _changed;
    }

    public void clearChanged() {
        _changed = false;
    }

    /**
     * Clears the given bits; no exclusion rules apply, and the dirty flag is set only if a bit was
     * actually set before.
     */
    public void delFlag(long flag) {
        long newMask = flags;
        newMask &= ~flag;

        if (newMask != flags) {
            this.flags = newMask;
            _changed = true;
        }
    }

    /**
     * Fills empty identity fields with sample values, then replaces progress and bookmarks with
     * random data and writes both back to their strings.
     */
    public void demo() {

        Random rand = new Random();

        if (title.length() == 0) {
            title = "My Podcast";
        }

        if (mediaUrl.length() == 0) {
            mediaUrl = "https://podcast.example/episode-1.mp3";
        }

        if (uid.length() == 0) {
            uid = String.valueOf(rand.nextInt());
        }

        if (showUid.length() == 0) {
            showUid = String.valueOf(rand.nextInt());
        }

        if (mediaLength == 0) {
            mediaLength = (60 + rand.nextInt(6000)) * 1000L; // 1 min - 100 minutes
        }

        ProgressHistory history = getProgressHistory();
        history.clear();

        // Segment bounds in seconds. Example: mediaLength 1,800,000 ms gives length 1800, min 600
        // (not above the 600 cap), max 3600 clamped to length/2 = 900.
        int length = (int) (mediaLength / 1000);
        int min = length / 3;
        if (600 < min)
        {
            min = 600;
        }
        int max = min * 6;
        if (max > (length / 2))
        {
            max = (length / 2);
        }

        int count = Utils.randInt(rand, 5, 10);

        // Occasionally use shorter segments
        if (Utils.randInt(rand, 0, 100) > 70) {
            min /= 2;
            max /= 2;
        }

        int pos = 0;
        // About three times in ten, listening starts a little after the beginning instead of at
        // zero.
        if (Utils.randInt(rand, 0, 100) > 70) {
            pos = Utils.randInt(rand, 0, min);
        }

        while (pos <= length) {
            int segLength = Utils.randInt(rand, min, max);
            int end = pos + segLength;

            if (end > length) {
                end = length;
            }

            history.addRange(pos, end);
            // The gap to the next segment is a random segment length divided by count, at least
            // one second. The last segment is clamped to length, and the loop stops once pos
            // passes it.
            pos = end + Math.max(1, Utils.randInt(rand, min, max) / count);
        }

        // The resume position is the end of a randomly chosen segment, converted back to
        // milliseconds.
        int index = Utils.randInt(rand, 0, (history.size() - 1));
        mediaPos = history.get(index).stop() * 1000L;

        ProgressHistory marks = getBookmarks();
        marks.clear();

        // A count of zero skips the loop, so the division below never divides by zero.
        int markCount = Utils.randInt(rand, 0, 3);
        for (int mi = 0; mi < markCount; ++mi) {
            // Each bookmark falls in its own equal slice of the episode, kept at least 60 seconds
            // before the slice end; slices too short for that get no mark.
            int incr = length / markCount;
            int markStart = incr * mi;
            int markEnd = incr * (mi + 1) - 60;
            if (markEnd > markStart) {
                marks.addMark(Utils.randInt(rand, markStart, markEnd));
            }
        }

        updateProgressHistory();
        updateBookmarks();
    }

    public String describe() {
        return String.format(Locale.US, "%s (%s)", title, uid);
    }

    /**
     * Returns an empty string when there are no bookmarks.
     */
    public String describeBookmarks() {
        StringBuilder str = new StringBuilder();
        if (bookmarks.length() == 0) {
            return str.toString();
        }

        // Example: "0,90,abc,3600" yields two entries, for 90 and 3600; zero is skipped and "abc"
        // is logged and skipped.
        String[] parts = bookmarks.split(",");
        int len = parts.length;
        for (int k = 0; k < len; ++k) {
            try {
                int seconds = Integer.parseInt(parts[k]);
                if (seconds > 0) {
                    if (str.length() > 0) {
                        str.append(" ");
                    }
                    str.append(Utils.convertTimeToString(seconds));
                }
            } catch (Exception ex) {
                Log.e(TAG, "Failed to parse bookmark: " + ex.getMessage());
            }
        }

        return str.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PodcastEpisode that = (PodcastEpisode) o;

        // Identity is uid plus showUid only, matching hashCode; the other fields do not count.
        return uid.equals(that.uid) && showUid.equals(that.showUid);
    }

    /**
     * Parses the bookmark string once and reuses the result; edits to it stay in memory until
     * updateBookmarks.
     */
    public ProgressHistory getBookmarks() {
        if (_bookmarkHistory == null) {
            _bookmarkHistory = new ProgressHistory(bookmarks);
        }
        return _bookmarkHistory;
    }

    public String getDisplayDescription() {
        return getDisplayDescription(0);
    }

    public String getDisplayDuration() {
        if (mediaLength > 0) {
            long seconds = mediaLength / 1000;
            return Utils.convertTimeToString(seconds);
        }
        return "";
    }

    /**
     * Strips a leading show prefix and any following spaces, dashes, commas or colons. Example:
     * prefix "Show", title "Show - Ep 5" gives "Ep 5".
     */
    public String getDisplayTitle(String prefix) {
        if (title == null || title.length() == 0) {
            return "";
        }

        if (prefix != null && prefix.length() > 0) {
            if (title.startsWith(prefix)) {
                String trim = title.substring(prefix.length());
                while (trim.length() > 0) {
                    if (trim.startsWith(" ") || trim.startsWith("-") ||
                            trim.startsWith(",") || trim.startsWith(":")) {
                        trim = trim.substring(1);
                    } else {
                        break;
                    }
                }

                // Nothing left, show the full title
                if (trim.length() == 0) {
                    trim = title;
                }

                return trim;
            }
        }

        return title;
    }

    /**
     * Renders the description's HTML markup as styled text, or an empty string if there is none.
     */
    public CharSequence getHtmlDescription() {
        if (description == null || description.length() == 0) {
            return "";
        }

        return Html.fromHtml(description);
    }

    public CharSequence getHtmlTitle(String prefix) {
        return Html.fromHtml(getDisplayTitle(prefix).toString());
    }

    public ProgressHistory getProgressHistory() {
        if (_progressHistory == null) {
            _progressHistory = new ProgressHistory(progress);
        }
        return _progressHistory;
    }

    /**
     * Parses published once and caches it. If parsing fails, the current time is cached, so later
     * calls return that same moment until merge clears the cache.
     */
    public Date getPublishedDate() {
        if (_publishedDate != null) {
            return _publishedDate;
        }

        _publishedDate = Utils.getSQLGMTDate(published);

        // Default to current time if there is some sort of error creating the date
        if (_publishedDate == null) {
            _publishedDate = new Date();
        }

        return _publishedDate;
    }

    public boolean hasAllFlags(long mask) {
        return PodcastFlags.hasAllFlags(flags, mask);
    }

    public boolean hasAnyFlags(long mask) {
        return PodcastFlags.hasAnyFlags(flags, mask);
    }

    public boolean hasFlag(long flag) {
        return PodcastFlags.hasFlag(flags, flag);
    }

    @Override
    public int hashCode() {
        int result = uid.hashCode();
        result = 31 * result + showUid.hashCode();
        return result;
    }

    /**
     * Media needs at least one bit of the 196608 mask and a non-empty mediaUrl.
     */
    public boolean isMedia() {
        return hasAnyFlags(196608L) && mediaUrl.length() > 0;
    }

    public boolean isPlayable() {
        return (isMedia() || isText());
    }

    /**
     * Flag 262144 forces text; otherwise an episode with no media URL counts as text if it has a
     * title or description.
     */
    public boolean isText() {
        return hasFlag(262144L) || (mediaUrl.length() == 0 &&
                (title.length() > 0 || description.length() > 0));
    }

    /**
     * Merges only when uid or title match; otherwise it logs an error and returns false. The
     * result is the accumulated dirty flag, so it can be true from edits made before this call.
     */
    public boolean merge(PodcastEpisode other) {
        if (other == null || !(uid.equals(other.uid) || title.equals(other.title))) {
            Log.e(TAG, "Illegal merge operation attempted!");
            return false;
        }

        // Same show: each catalogue field takes the other value when Utils.acceptMerge allows it.
        // Then user data is merged strictly, and the other's flags are added through addFlag, so
        // its exclusion rules apply.
        if (showUid.equals(other.showUid)) {

            _changed |= Utils.acceptMerge(title, other.title);
            if (Utils.acceptMerge(title, other.title)) {
                title = other.title;
            }

            _changed |= Utils.acceptMerge(description, other.description);
            if (Utils.acceptMerge(description, other.description)) {
                description = other.description;
            }

            _changed |= Utils.acceptMerge(website, other.website);
            if (Utils.acceptMerge(website, other.website)) {
                website = other.website;
            }

            _changed |= Utils.acceptMerge(imageUrl, other.imageUrl);
            if (Utils.acceptMerge(imageUrl, other.imageUrl)) {
                imageUrl = other.imageUrl;
            }

            _changed |= Utils.acceptMerge(mediaUrl, other.mediaUrl);
            if (Utils.acceptMerge(mediaUrl, other.mediaUrl)) {
                mediaUrl = other.mediaUrl;
            }

            _changed |= Utils.acceptMerge(mediaType, other.mediaType);
            if (Utils.acceptMerge(mediaType, other.mediaType)) {
                mediaType = other.mediaType;
            }

            _changed |= Utils.acceptMerge(mediaSize, other.mediaSize);
            if (Utils.acceptMerge(mediaSize, other.mediaSize)) {
                mediaSize = other.mediaSize;
            }

            _changed |= Utils.acceptMerge(published, other.published);
            if (Utils.acceptMerge(published, other.published)) {
                published = other.published;
            }

            _changed |= Utils.acceptMerge(totalMinutes, other.totalMinutes);
            if (Utils.acceptMerge(totalMinutes, other.totalMinutes)) {
                totalMinutes = other.totalMinutes;
            }

            // Always strict merge user data
            _changed |= strictMerge(other);

            // Allow new flags to merge into this instance
            addFlag(other.flags);
        } else {
            // Different show: only fill in fields that are empty here

            if (imageUrl.length() == 0 && Utils.acceptMerge(imageUrl, other.imageUrl)) {
                imageUrl = other.imageUrl;
                _changed = true;
            }

            if (website.length() == 0 && Utils.acceptMerge(website, other.website)) {
                website = other.website;
                _changed = true;
            }

            _changed |= strictMerge(other);
        }

        // The published string may have changed, so the cached Date is dropped and
        // getPublishedDate re-parses it.
        if (_changed) {
            _publishedDate = null;
        }

        return _changed;
    }

    /**
     * Case-insensitive substring match on title, then description; a null or empty term never
     * matches. Lowercasing uses the default locale.
     */
    public boolean search(String term) {
        if (term != null && term.length() != 0) {

            term = term.toLowerCase();

            String compareTitle = title.toLowerCase();
            if (compareTitle.contains(term)) {
                return true;
            }

            String compareDescr = description.toLowerCase();
            if (compareDescr.contains(term)) {
                return true;
            }
        }
        return false;
    }

    public void setChanged() {
        _changed = true;
    }

    /**
     * Merges listening data. Progress ranges are combined whenever accepted; the remaining fields
     * are taken only when the other copy's updated value is newer.
     */
    public boolean strictMerge(PodcastEpisode other) {
        if (other == null || !(uid.equals(other.uid) || title.equals(other.title))) {
            Log.e(TAG, "Illegal strict merge operation attempted!");
            return false;
        }

        // Combines both copies' ranges rather than replacing them, then writes the result back to
        // progress.
        if (Utils.acceptMerge(progress, other.progress) && other.progress.length() > 0) {
            ProgressHistory hist = getProgressHistory();
            hist.merge(other.getProgressHistory());
            updateProgressHistory();
        }

        if (other.updated.length() > 0) {
            // updated values are compared as strings with compareTo, so newer means
            // lexicographically greater; an empty local value always loses to a non-empty one.
            if (updated.length() == 0 || updated.compareTo(other.updated) < 0) {
                updated = other.updated;
                _changed = true;

                if (Utils.acceptMerge(listened, other.listened)) {
                    listened = other.listened;
                }

                // mediaLength is only filled in when unknown here; a known length is never
                // overwritten.
                if (Utils.acceptMerge(mediaLength, other.mediaLength, (long) 1)) {
                    if (mediaLength == 0) {
                        mediaLength = other.mediaLength;
                    }
                }

                if (Utils.acceptMerge(mediaPos, other.mediaPos, (long) 0)) {
                    mediaPos = other.mediaPos;
                }

                // Bookmarks are replaced wholesale by the newer copy's set, and not combined like
                // progress.
                if (Utils.acceptMerge(bookmarks, other.bookmarks, 0)) {
                    getBookmarks().fromString(other.bookmarks);
                    updateBookmarks();
                }

                // Makes bit 16 here match the other copy's favorite state, setting or clearing it
                // as needed.
                boolean thisHasFlag = hasFlag(16L);
                boolean otherHasFlag = other.hasFlag(PodcastFlags.FAVORITE);
                if (thisHasFlag != otherHasFlag) {
                    if (otherHasFlag) {
                        addFlag(16L);
                    } else {
                        delFlag(16L);
                    }
                }
            }
        }

        return _changed;
    }

    /**
     * Returns null if Gson fails. serializeNulls writes null fields explicitly, and transient
     * caches are not included.
     */
    public JsonElement toJson() {
        try {
            return new GsonBuilder().serializeNulls().create().toJsonTree(this, PodcastEpisode.class);
        } catch (Exception e) {
            Log.e(TAG, "Failed to serialize episode to json: " + e.getMessage());
        }
        return null;
    }

    /**
     * Same as toJson but as text; returns an empty string instead of null on failure.
     */
    public String toJsonString() {
        try {
            return new GsonBuilder().serializeNulls().create().toJson(this, PodcastEpisode.class);
        } catch (Exception e) {
            Log.e(TAG, "Failed to serialize episode to json string: " + e.getMessage());
        }
        return "";
    }

    /**
     * Does nothing unless getBookmarks was called first. When the text changes, bit 32 is set if
     * any bookmarks remain and cleared if none do.
     */
    public void updateBookmarks() {
        if (_bookmarkHistory != null) {
            String newBookmarks = _bookmarkHistory.toString();
            if (!bookmarks.equalsIgnoreCase(newBookmarks)) {
                bookmarks = newBookmarks;
                _changed = true;

                if (newBookmarks.length() > 0) {
                    addFlag(32L);
                } else {
                    delFlag(32L);
                }
            }
        }
    }

    /**
     * Negative positions are ignored, and an unchanged position does not mark the episode dirty.
     */
    public void updateMediaPos(long newPos) {
        if (newPos >= 0 && newPos != mediaPos) {
            mediaPos = newPos;
            _changed = true;
        }
    }

    /**
     * Does nothing unless getProgressHistory was called first; the string comparison ignores case.
     */
    public void updateProgressHistory() {
        if (_progressHistory != null) {
            String newProgress = _progressHistory.toString();
            if (!progress.equalsIgnoreCase(newProgress)) {
                progress = newProgress;
                _changed = true;
            }
        }
    }

    /**
     * Requires uid, showUid, title and published, plus at least one of mediaUrl, website or
     * description.
     */
    public boolean valid() {
        return (valid(uid) && valid(showUid) && valid(title) && valid(published) &&
                (valid(mediaUrl) || valid(website) || valid(description)));
    }

    /**
     * Strips HTML, then compacts the text with Utils.compressText, then cuts it to maxSize with
     * Utils.trimText. The no-argument overload passes 0.
     */
    public String getDisplayDescription(int maxSize) {
        String descr = Utils.removeHtml(description);
        descr = Utils.compressText(descr);
        descr = Utils.trimText(descr, maxSize);
        return descr;
    }

    private boolean valid(String val) {
        return val != null && val.length() > 0;
    }
}
