/*
 * Holds one podcast show whose non-transient fields are what Gson reads in fromJson and writes in
 * toJson, while the transient fields carry per-show counts and recent-episode details that Gson
 * skips. Changes made through addFlag, delFlag, merge and setChanged raise a private changed flag
 * that callers read with changed() and reset with clearChanged(). Plain field writes, remap and
 * resetStats leave that flag alone. merge folds another copy of the same show, matched by uid,
 * into this one. stats sums the counts and flags of many shows into a single aggregate show.
 */
package com.zenvira.playapod.model;

import android.text.Html;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;

import java.util.List;
import java.util.Locale;

public class PodcastShow {
    // Trace tag
    public static final String TAG = "PodcastShow";

    // Public serialized data
    public String uid;
    public String title;
    public String description;
    public String website;
    public String feedUrl;
    public String sourceUrl;
    public String imageUrl;
    public String category;
    public String updated;
    /**
     * The minute total is persisted, yet stats and resetStats treat it like the transient
     * counters.
     */
    public long totalMinutes;
    public long totalUpload;
    /**
     * Bit mask tested through PodcastFlags; addFlag enforces bits that exclude each other, delFlag
     * does not.
     */
    public long flags;

    // Private change tracking
    private transient boolean _changed;

    // Transient hydration data
    public transient String owner;
    /**
     * Transient: Gson neither writes nor reads these, so a show built by fromJson keeps the
     * constructor defaults here.
     */
    public transient String email;
    public transient String recentTitle;
    public transient String recentDate;
    public transient String recentMediaType;
    public transient long totalEpisodes;
    public transient long totalDownloads;
    public transient long totalSize;
    public transient long totalNew;
    public transient long totalFavorites;
    public transient long totalBookmarks;

    // Transient view data
    public transient boolean custom;

    //
    // Constructor
    //

    public PodcastShow() {
        // Strings start as "" rather than null, so equals, hashCode, search and the length checks
        // work on a freshly built show.
        uid = "";
        title = "";
        description = "";
        website = "";
        feedUrl = "";
        sourceUrl = "";
        imageUrl = "";
        category = "";
        updated = "";
        totalMinutes = 0;
        totalUpload = 0;
        flags = 0;
        owner = "";
        email = "";
        recentTitle = "";
        recentDate = "";
        recentMediaType = "";
        totalEpisodes = 0;
        totalDownloads = 0;
        totalSize = 0;
        totalNew = 0;
        totalFavorites = 0;
        totalBookmarks = 0;
        custom = false;
        _changed = false;
    }

    /**
     * Copies every field, transient ones included, but the changed flag stays false; a null
     * argument yields a default show.
     */
    public PodcastShow(PodcastShow other) {
        this();
        if(other != null) {
            uid = other.uid;
            title = other.title;
            description = other.description;
            website = other.website;
            feedUrl = other.feedUrl;
            sourceUrl = other.sourceUrl;
            imageUrl = other.imageUrl;
            category = other.category;
            updated = other.updated;
            totalMinutes = other.totalMinutes;
            totalUpload = other.totalUpload;
            flags = other.flags;
            owner = other.owner;
            email = other.email;
            recentTitle = other.recentTitle;
            recentDate = other.recentDate;
            recentMediaType = other.recentMediaType;
            totalEpisodes = other.totalEpisodes;
            totalDownloads = other.totalDownloads;
            totalSize = other.totalSize;
            totalNew = other.totalNew;
            totalFavorites = other.totalFavorites;
            totalBookmarks = other.totalBookmarks;
            custom = other.custom;
        }
    }

    //
    // Public static methods
    //

    public static PodcastShow fromJson(JsonObject element) {
        // Returns null, after logging, if Gson throws; fields absent from the JSON keep the values
        // set by the no-argument constructor, which Gson uses to build the object.
        PodcastShow entry = null;
        try {
            Gson gson = new GsonBuilder().create();
            entry = gson.fromJson(element, PodcastShow.class);
        } catch(Exception e) {
            Log.e(TAG, "Failed to deserialize episode: " + e.getMessage());
        }
        return entry;
    }

    /**
     * Zeroes aggr's counters and flags first, so repeated calls do not double count; a null aggr
     * or list does nothing.
     */
    public static void stats(PodcastShow aggr, List<PodcastShow> shows) {
        if(aggr == null || shows == null) return;
        aggr.resetStats();

        // Add up the stats for each show to the given show
        for(int i = 0; i < shows.size(); ++i) {
            PodcastShow t = shows.get(i);
            // Shows with an empty uid, which group() reports as groups, are left out of the
            // totals.
            if(t.uid.length() > 0) {
                aggr.totalEpisodes += t.totalEpisodes;
                aggr.totalSize += t.totalSize;
                aggr.totalDownloads += t.totalDownloads;
                aggr.totalNew += t.totalNew;
                aggr.totalFavorites += t.totalFavorites;
                aggr.totalBookmarks += t.totalBookmarks;
                aggr.totalMinutes += t.totalMinutes;
                // Flags are combined through addFlag, so the exclusion rules there apply to the
                // union of all shows' bits.
                aggr.addFlag(t.flags);
            }
        }
    }

    //
    // Public methods
    //

    public void addFlag(long mask) {
        // The exclusions below are applied to the whole new mask, so adding any bit can also clear
        // a conflicting bit that was already set.
        long oldFlags = flags, newFlags = oldFlags;
        newFlags |= mask;
        // Some flags exclude others
        if((newFlags & 8L) > 0) newFlags &= ~4L;
        if((newFlags & 2L) > 0) newFlags &= ~0x101L;
        // The changed flag is raised only when the final mask really differs, so re-adding bits
        // already present is a no-op.
        if(newFlags != oldFlags) {
            flags = newFlags;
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
     * Clears the mask bits without exclusion rules; the changed flag rises only if some bit was
     * actually set.
     */
    public void delFlag(long mask) {
        long oldFlags = flags, newFlags = oldFlags;
        newFlags &= ~mask;
        if(newFlags != oldFlags) {
            flags = newFlags;
            _changed = true;
        }
    }

    public String describe() {
        // Fixed US locale; a title "Daily News" with uid "abc123" gives "Daily News (abc123)".
        return String.format(Locale.US, "%s (%s)", title, uid);
    }

    /**
     * Compares field by field, including transient fields such as totalEpisodes and custom, so two
     * copies of one show differ once their hydrated counts do.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PodcastShow that = (PodcastShow) o;

        if (custom != that.custom) return false;
        if (totalEpisodes != that.totalEpisodes) return false;
        if (totalDownloads != that.totalDownloads) return false;
        if (totalSize != that.totalSize) return false;
        if (totalNew != that.totalNew) return false;
        if (totalBookmarks != that.totalBookmarks) return false;
        if (totalMinutes != that.totalMinutes) return false;
        if (totalUpload != that.totalUpload) return false;
        if (flags != that.flags) return false;
        if (!uid.equals(that.uid)) return false;
        if (!title.equals(that.title)) return false;
        if (!description.equals(that.description)) return false;
        if (!website.equals(that.website)) return false;
        if (!feedUrl.equals(that.feedUrl)) return false;
        if (!sourceUrl.equals(that.sourceUrl)) return false;
        if (!imageUrl.equals(that.imageUrl)) return false;
        if (!category.equals(that.category)) return false;
        if (!updated.equals(that.updated)) return false;
        if (!owner.equals(that.owner)) return false;
        if (!email.equals(that.email)) return false;
        if (!recentTitle.equals(that.recentTitle)) return false;
        return recentDate.equals(that.recentDate);
    }

    public String getDisplayDescription() {
        return Utils.removeHtml(description);
    }

    public String getDisplayTitle() {
        return Utils.removeHtml(title);
    }

    /**
     * Parses the description as HTML into styled text; a null or empty description returns ""
     * without calling Html.fromHtml.
     */
    public CharSequence getHtmlDescription() {
        if (description != null && description.length() != 0)
            return Html.fromHtml(description);
        return "";
    }

    public CharSequence getHtmlTitle() {
        if (title != null && title.length() != 0)
            return Html.fromHtml(title);
        return "";
    }

    /**
     * Delegates the bit test to PodcastFlags, which decides whether the mask must match fully or
     * partly.
     */
    public boolean hasFlag(long mask) {
        return PodcastFlags.hasFlag(flags, mask);
    }

    /**
     * Find if this is a group show.
     * Keys that are empty, reserved, or have a comma are group shows.
     * @return true if group, false if not an actual show.
     */
    public boolean group() {
        return (uid.length() == 0) || (uid.contains(",")) || uid.equals("external");
    }

    /**
     * Hashes only fields that equals also compares, folding each long into an int by xoring its
     * halves, so equal shows get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = uid.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + description.hashCode();
        result = 31 * result + website.hashCode();
        result = 31 * result + feedUrl.hashCode();
        result = 31 * result + sourceUrl.hashCode();
        result = 31 * result + imageUrl.hashCode();
        result = 31 * result + category.hashCode();
        result = 31 * result + updated.hashCode();
        result = 31 * result + owner.hashCode();
        result = 31 * result + email.hashCode();
        result = 31 * result + recentTitle.hashCode();
        result = 31 * result + recentDate.hashCode();
        result = 31 * result + (int) (totalEpisodes ^ (totalEpisodes >>> 32));
        result = 31 * result + (int) (totalDownloads ^ (totalDownloads >>> 32));
        result = 31 * result + (int) (totalSize ^ (totalSize >>> 32));
        result = 31 * result + (int) (totalNew ^ (totalNew >>> 32));
        result = 31 * result + (int) (totalBookmarks ^ (totalBookmarks >>> 32));
        result = 31 * result + (int) (totalMinutes ^ (totalMinutes >>> 32));
        result = 31 * result + (int) (totalUpload ^ (totalUpload >>> 32));
        result = 31 * result + (int) (flags ^ (flags >>> 32));
        return result;
    }

    /**
     * Adds a word for each of three flag bits, in fixed order and space-separated, but only when
     * PodcastFlags finds some media flag; with just the first and third bits it yields "Audio
     * Text", with none an empty string.
     */
    public String mediaSummary() {
        StringBuilder stream = new StringBuilder();
        if(PodcastFlags.hasAnyFlags(flags, PodcastFlags.mediaFlags())) {
            if(PodcastFlags.hasFlag(flags, 65536L)) {
                stream.append("Audio");
            }
            if(PodcastFlags.hasFlag(flags, 131072L)) {
                if(stream.length() > 0) stream.append(" ");
                stream.append("Video");
            }
            if(PodcastFlags.hasFlag(flags, 262144L)) {
                if(stream.length() > 0) stream.append(" ");
                stream.append("Text");
            }
        }
        return stream.toString();
    }

    public boolean merge(PodcastShow t) {
        // Merging needs matching uids; otherwise it logs and returns false, leaving this show
        // untouched.
        if(t == null || !uid.equals(t.uid)) {
            Log.e(TAG, "Illegal merge operation attempted for show!");
            return false;
        }

        // Check if prohibiting meta data merging
        if(!hasFlag(2048L)) {
            // Merge in the shared data if different
            if(Utils.acceptMerge(title, t.title)) { _changed = true; title = t.title; }
            // Utils.acceptMerge decides whether the incoming value wins; each accepted field
            // raises the changed flag.
            if(Utils.acceptMerge(imageUrl, t.imageUrl)) { _changed = true; imageUrl = t.imageUrl; }
            if(Utils.acceptMerge(category, t.category)) { _changed = true; category = t.category; }
        } else {
            // Merge in data if unset locally, which allows for initial set
            if(title.isEmpty()) {
                // With bit 2048 set, these three fields are filled only while still empty, so an
                // incoming value never replaces one already set locally.
                if(Utils.acceptMerge(title, t.title)) { _changed = true; title = t.title; }
            }
            if(imageUrl.isEmpty()) {
                if(Utils.acceptMerge(imageUrl, t.imageUrl)) { _changed = true; imageUrl = t.imageUrl; }
            }
            if(category.isEmpty()) {
                if(Utils.acceptMerge(category, t.category)) { _changed = true; category = t.category; }
            }
        }

        // Merge remaining non-exported data
        if(Utils.acceptMerge(description, t.description)) { _changed = true; description = t.description; }
        // These fields, the transient counters included, are merged whatever bit 2048 says.
        if(Utils.acceptMerge(website, t.website)) { _changed = true; website = t.website; }
        if(Utils.acceptMerge(feedUrl, t.feedUrl)) { _changed = true; feedUrl = t.feedUrl; }
        if(Utils.acceptMerge(sourceUrl, t.sourceUrl)) { _changed = true; sourceUrl = t.sourceUrl; }
        if(Utils.acceptMerge(updated, t.updated)) { _changed = true; updated = t.updated; }
        if(Utils.acceptMerge(totalMinutes, t.totalMinutes)) { _changed = true; totalMinutes = t.totalMinutes; }
        if(Utils.acceptMerge(totalUpload, t.totalUpload)) { _changed = true; totalUpload = t.totalUpload; }
        if(Utils.acceptMerge(recentTitle, t.recentTitle)) { _changed = true; recentTitle = t.recentTitle; }
        if(Utils.acceptMerge(recentDate, t.recentDate)) { _changed = true; recentDate = t.recentDate; }
        if(Utils.acceptMerge(recentMediaType, t.recentMediaType)) { _changed = true; recentMediaType = t.recentMediaType; }
        if(Utils.acceptMerge(owner, t.owner)) { _changed = true; owner = t.owner; }
        if(Utils.acceptMerge(email, t.email)) { _changed = true; email = t.email; }
        if(Utils.acceptMerge(totalEpisodes, t.totalEpisodes)) { _changed = true; totalEpisodes = t.totalEpisodes; }
        if(Utils.acceptMerge(totalDownloads, t.totalDownloads)) { _changed = true; totalDownloads = t.totalDownloads; }
        if(Utils.acceptMerge(totalSize, t.totalSize)) { _changed = true; totalSize = t.totalSize; }
        if(Utils.acceptMerge(totalNew, t.totalNew)) { _changed = true; totalNew = t.totalNew; }
        if(Utils.acceptMerge(totalFavorites, t.totalFavorites)) { _changed = true; totalFavorites = t.totalFavorites; }
        if(Utils.acceptMerge(totalBookmarks, t.totalBookmarks)) { _changed = true; totalBookmarks = t.totalBookmarks; }

        // Merge in flags
        addFlag(t.flags);
        // Returns the changed flag as a whole, so it is also true when the show was already marked
        // changed before this call.
        return _changed;
    }

    /**
     * newUid keys the show by sourceUrl and oldUid by feedUrl, both through
     * Utils.generateUidFromUrl; remap uses the former.
     */
    public String newUid() {
        return Utils.generateUidFromUrl(sourceUrl);
    }

    public String oldUid() {
        return Utils.generateUidFromUrl(feedUrl);
    }

    /**
     * Acts only when both URLs are set; replaces uid with newUid() when they differ and returns
     * true, without raising the changed flag.
     */
    public boolean remap() {
        if(feedUrl.length() > 0 && sourceUrl.length() > 0) {
            String current = uid;
            String newId = newUid();
            if(!current.equals(newId)) {
                uid = newId;
                return true;
            }
        }
        return false;
    }

    /**
     * Zeroes what stats sums, flags included, without raising the changed flag; totalUpload is
     * left as is.
     */
    public void resetStats() {
        totalEpisodes = 0;
        totalSize = 0;
        totalDownloads = 0;
        totalNew = 0;
        totalFavorites = 0;
        totalBookmarks = 0;
        totalMinutes = 0;
        flags = 0;
    }

    /**
     * Tests 524288 before 1048576, so a show with both bits reports 524288; 0 when neither is set.
     */
    public int restrictedFlag() {
        if(hasFlag(524288L))  {
            return 524288;
        } else if(hasFlag(1048576L)) {
            return 1048576;
        }
        return 0;
    }

    /**
     * Case-insensitive substring match on title or description only; a null or empty key matches
     * nothing.
     */
    public boolean search(String key) {
        if(key == null || key.length() == 0) return false;
        key = key.toLowerCase();
        if(title.toLowerCase().contains(key)) return true;
        if(description.toLowerCase().contains(key)) return true;
        return false;
    }

    public void setChanged() {
        _changed = true;
    }

    /**
     * Empty unless totalEpisodes is above 0; with prefix " | ", 2 episodes and 1 download it gives
     * "2 Items | 1 Downloaded | " then the minutes text and " Listened". A null or empty prefix
     * becomes one space.
     */
    public String summary(String prefix) {
        if(prefix == null || prefix.length() == 0) prefix = " ";
        StringBuilder ret = new StringBuilder();

        if(totalEpisodes > 0) {
            if (ret.length() > 0) ret.append(prefix);
            ret.append(totalEpisodes);
            ret.append(" ");
            ret.append(totalEpisodes == 1 ? "Item" : "Items");

            ret.append(prefix);
            ret.append(totalDownloads);
            ret.append(" Downloaded");

            ret.append(prefix);
            ret.append(Utils.convertMinutesToDescription(totalMinutes, true));
            ret.append(" Listened");
        }

        return ret.toString();
    }

    /**
     * serializeNulls writes null fields as JSON nulls instead of dropping them; transient fields
     * are still excluded. Returns null after logging if Gson fails.
     */
    public JsonElement toJson() {
        JsonElement ret = null;
        try {
            Gson gson = new GsonBuilder().serializeNulls().create();
            ret = gson.toJsonTree(this, PodcastShow.class);
        } catch (Exception e) {
            Log.e(TAG, "Failed to serialize episode to json: " + e.getMessage());
        }
        return ret;
    }

    /**
     * A show counts as usable only with a non-empty uid, sourceUrl and title.
     */
    public boolean valid() {
        return uid != null && uid.length() > 0 && sourceUrl != null && sourceUrl.length() > 0 && title != null && title.length() > 0;
    }
}
