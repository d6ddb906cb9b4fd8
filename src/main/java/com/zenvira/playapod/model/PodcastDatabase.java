/*
 * Stores podcast shows and their episodes in one SQLite table keyed by (show, episode): a row
 * whose episode is empty describes the show, and every other row is one episode of it. open builds
 * a SQLiteOpenHelper that creates the table or adds missing columns. When that helper upgrades the
 * file to version 4, open also fills in episode listening minutes from progress history before
 * returning. Reads map cursor columns by position into PodcastShow and PodcastEpisode, and the
 * counting queries derive totals from single bits of the flags column. Writes try an insert and
 * fall back to an update of the same key, while the merge paths combine incoming data with stored
 * rows and the feed merges raise a show's total minutes. Most methods log and return false, zero,
 * null or an empty list on failure, and expect open to have succeeded first.
 */
package com.zenvira.playapod.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvira.playapod.ExternalMediaManager;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PodcastDatabase {
    /**
     * Schema version handed to the helper. Opening a file stored at a lower version runs
     * onUpgrade, whose episode-minute rewrite is tied to reaching version 4.
     */
    private static final int VERSION = 4;
    /**
     * _db and _dbHelper are set together by open and cleared together by close; most queries test
     * _db for null to detect a closed database.
     */
    private SQLiteDatabase _db;
    private DatabaseOpenHelper _dbHelper;
    /**
     * Written by onUpgrade while open is inside getWritableDatabase, read by open immediately
     * afterwards, and exposed through needsEpisodeUpgrade.
     */
    private boolean _runEpisodeUpgrade = false;

    /**
     * Non-static inner class, so its callbacks can hand the enclosing instance to the static
     * bridges createTables, upgradeTables and the flag accessors.
     */
    private class DatabaseOpenHelper extends SQLiteOpenHelper {

        DatabaseOpenHelper(@Nullable Context context, int version, @Nullable String name) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // create catches its own exceptions, so a failed create is only logged here and
            // onCreate itself does not throw.
            if(createTables(PodcastDatabase.this, db)) {
                Log.i(TAG, "Database created at " + db.getPath());
            } else {
                Log.e(TAG, "Failed to create database at " + db.getPath());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            boolean update = upgradeTables(PodcastDatabase.this, db);
            // The flag depends only on the target version, so it is set even when upgradeTables
            // added no columns.
            setRunEpisodeUpgrade(PodcastDatabase.this, newVersion == 4);
            // upgrade returns false when every column already exists, so a set flag alone is
            // enough to log the upgrade as successful.
            if(update || getRunEpisodeUpgrade(PodcastDatabase.this)) {
                Log.i(TAG, "Database upgraded from version " + oldVersion + " to version " + newVersion + " at " + db.getPath());
            } else {
                Log.w(TAG, "Failed to upgrade database from version " + oldVersion + " to version " + newVersion + " at " + db.getPath());
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Overriding replaces SQLiteOpenHelper's default downgrade handling, which throws;
            // here opening a newer file with this VERSION only logs a warning.
            Log.w(TAG, "Downgrading database is not supported. (from version " + oldVersion + " to version " + newVersion + ")");
        }

    }

    /**
     * Column definitions shared by show and episode rows; the composite primary key is what makes
     * the insert-then-update pattern in putShow and putEpisode work, because a second insert with
     * the same (show, episode) pair conflicts.
     */
    private static String defines() {
        return "show TEXT NOT NULL, " +
                "episode TEXT NOT NULL, " +
                "sourceUrl TEXT, " +
                "title TEXT, " +
                "description TEXT, " +
                "website TEXT, " +
                "feedUrl TEXT, " +
                "imageUrl TEXT, " +
                "category TEXT, " +
                "updated TEXT, " +
                "listened TEXT, " +
                "totalMinutes NUMBER, " +
                "totalUpload NUMBER, " +
                "mediaUrl TEXT, " +
                "mediaType TEXT, " +
                "mediaSize NUMBER, " +
                "published TEXT, " +
                "mediaPos NUMBER, " +
                "mediaLength NUMBER, " +
                "flags NUMBER, " +
                "progress TEXT, " +
                "bookmarks TEXT, " +
                "PRIMARY KEY (show, episode)";
    }

    /**
     * Projection for episode reads; get reads the cursor by position in exactly this order, so
     * adding or moving a name here needs the same change there.
     */
    private static String[] episodeColumns() {
        return new String[] {
                "show",
                "episode",
                "title",
                "description",
                "imageUrl",
                "mediaUrl",
                "mediaType",
                "mediaSize",
                "published",
                "website",
                "mediaPos",
                "mediaLength",
                "flags",
                "progress",
                "updated",
                "listened",
                "totalMinutes",
                "bookmarks"
        };
    }

    /**
     * Projection for show reads; getShow and both getShows overloads read the cursor by position
     * in this order, so all three must change with it.
     */
    private static String[] showColumns() {
        return new String[] {
                "show",
                "sourceUrl",
                "title",
                "description",
                "website",
                "feedUrl",
                "imageUrl",
                "category",
                "updated",
                "totalMinutes",
                "totalUpload",
                "flags"
        };
    }

    /**
     * Builds the row for a show. Strings pass through safe, so the NOT NULL show column and later
     * string reads never see null.
     */
    private static ContentValues getContentValues(@NonNull PodcastShow show) {
        ContentValues values = new ContentValues();
        values.put("show", safe(show.uid));
        // An empty episode is what marks this row as the show itself; every show query filters on
        // episode=''.
        values.put("episode", "");
        values.put("title", safe(show.title));
        values.put("description", safe(show.description));
        values.put("website", safe(show.website));
        values.put("sourceUrl", safe(show.sourceUrl));
        values.put("feedUrl", safe(show.feedUrl));
        values.put("imageUrl", safe(show.imageUrl));
        values.put("category", safe(show.category));
        values.put("updated", safe(show.updated));
        values.put("totalMinutes", show.totalMinutes);
        values.put("totalUpload", show.totalUpload);
        values.put("flags", show.flags);
        return values;
    }

    /**
     * Builds the row for an episode. Columns not put here, such as sourceUrl, feedUrl, category
     * and totalUpload, stay NULL when the row is inserted and keep their stored value when it is
     * updated.
     */
    private static ContentValues getContentValues(@NonNull PodcastEpisode episode) {
        ContentValues values = new ContentValues();
        values.put("episode", safe(episode.uid));
        values.put("show", safe(episode.showUid));
        values.put("title", safe(episode.title));
        values.put("description", safe(episode.description));
        values.put("website", safe(episode.website));
        values.put("imageUrl", safe(episode.imageUrl));
        values.put("mediaUrl", safe(episode.mediaUrl));
        values.put("mediaType", safe(episode.mediaType));
        values.put("mediaSize", episode.mediaSize);
        values.put("published", safe(episode.published));
        values.put("mediaPos", episode.mediaPos);
        values.put("mediaLength", episode.mediaLength);
        values.put("flags", episode.flags);
        values.put("progress", safe(episode.progress));
        values.put("updated", safe(episode.updated));
        values.put("listened", safe(episode.listened));
        values.put("totalMinutes", episode.totalMinutes);
        values.put("bookmarks", safe(episode.bookmarks));
        return values;
    }

    /**
     * Maps null to the empty string, e.g. safe(null) gives "" and safe("a") gives "a".
     */
    private static String safe(@Nullable String string) {
        return string != null ? string : "";
    }

    /**
     * Static bridge so the inner helper's onCreate can run create on the given outer instance.
     */
    static private boolean createTables(@NonNull PodcastDatabase database, SQLiteDatabase db) {
        return database.create(db);
    }

    /**
     * Recreates the table on the currently open connection; used by del() after drop().
     */
    private boolean create() {
        return create(_db);
    }

    private boolean create(SQLiteDatabase db) {
        if(db == null) {
            return false;
        }
        try {
            // IF NOT EXISTS makes a repeated call a no-op that still returns true when the table
            // is already present.
            db.execSQL("CREATE TABLE IF NOT EXISTS data (" + defines() + ")");
            return true;
        } catch(Exception e) {
            Log.e(TAG, "Failed to create database: " + e.getMessage());
        }
        return false;
    }

    /**
     * Static bridge so the inner helper's onUpgrade can run upgrade on the given outer instance.
     */
    static private boolean upgradeTables(@NonNull PodcastDatabase database, SQLiteDatabase db) {
        return database.upgrade(db);
    }

    /**
     * Adds any of the four later columns that the existing table lacks. It returns true only when
     * at least one ALTER ran, false when none was needed or an exception occurred.
     */
    private boolean upgrade(SQLiteDatabase db) {
        if(db == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            boolean success = false;
            // Collect the existing table columns
            ArrayList<String> columns = new ArrayList<>(32);
            cursor = db.rawQuery("PRAGMA table_info(data)", null);
            while(cursor.moveToNext()) {
                String column = cursor.getString(1);
                if(column != null && column.length() > 0) {
                    columns.add(column);
                }
            }
            // The cursor is closed before the ALTER statements run; the finally block closes it
            // again on the error path.
            Utils.tryCloseHandle(cursor);

            // Add specific columns as needed to structure
            if(!columns.contains("totalMinutes")) {
                // Add minutes field for episode total minutes
                Log.i(TAG, "Upgrade DB with totalMinutes");
                db.execSQL("ALTER TABLE data ADD COLUMN totalMinutes NUMBER");
                success = true;
            }
            if(!columns.contains("totalUpload")) {
                // Add totalUpload field
                Log.i(TAG, "Upgrade DB with totalUpload");
                db.execSQL("ALTER TABLE data ADD COLUMN totalUpload NUMBER");
                success = true;
            }
            if(!columns.contains("bookmarks")) {
                // Add bookmarks field for episode bookmarks
                Log.i(TAG, "Upgrade DB with bookmarks");
                db.execSQL("ALTER TABLE data ADD COLUMN bookmarks TEXT");
                success = true;
            }
            if(!columns.contains("listened")) {
                // Add listened field for episodes
                Log.i(TAG, "Upgrade DB with listened");
                db.execSQL("ALTER TABLE data ADD COLUMN listened TEXT");
                success = true;
            }
            // Return upgrade status
            return success;
        } catch(Exception e) {
            Log.e(TAG, "Failed to upgrade database: " + e.getMessage());
        } finally {
            Utils.tryCloseHandle(cursor);
        }
        // Upgrade failed
        return false;
    }

    public PodcastDatabase() {}

    /**
     * Reopens the database under dbName, running create or upgrade callbacks as the helper
     * requires, then performs the episode-minute rewrite when onUpgrade asked for it.
     */
    public boolean open(@Nullable Context context, @Nullable String dbName) {
        if(context == null || dbName == null || dbName.length() == 0) {
            // Thrown before the try block, so bad arguments reach the caller instead of being
            // turned into a false return.
            throw new IllegalArgumentException("Must open database from valid context with valid name.");
        }
        try {
            // Closing any previous helper first lets open be called again on the same instance to
            // switch files.
            this.close();
            _runEpisodeUpgrade = false;
            _dbHelper = new DatabaseOpenHelper(context, VERSION, dbName);
            // getWritableDatabase runs onCreate or onUpgrade synchronously when needed, which is
            // why _runEpisodeUpgrade must be reset on the line above it.
            _db = _dbHelper.getWritableDatabase();
            final boolean result = isOpen();
            if(result) {
                Log.i(TAG, "Opened database at " + _db.getPath());
                // Runs the rewrite only when onUpgrade set the flag during this open. It is cleared
                // at the start of each open, and needsEpisodeUpgrade() reports the same flag.
                if(_runEpisodeUpgrade) {
                    Log.d(TAG, "Upgrading episode minutes for DB upgrade to: " + VERSION);
                    upgradeEpisodeMinutes();
                }
            } else {
                Log.e(TAG, "Failed to open database with name: " + dbName);
            }
            return result;
        } catch(Exception e) {
            Log.e(TAG, "Failed to open database: " + e.getMessage());
        }
        return false;
    }

    public boolean isOpen() {
        return _db != null && _db.isOpen();
    }

    /**
     * Returns false when nothing was opened. After helper.close both fields are cleared, so isOpen
     * and the _db checks see a closed database.
     */
    public boolean close() {
        SQLiteOpenHelper helper = _dbHelper;
        if(helper == null) {
            return false;
        }
        try {
            helper.close();
            _db = null;
            _dbHelper = null;
            return true;
        } catch(Exception e) {
            Log.e(TAG, "Failed to close database: " + e.getMessage());
        }
        return false;
    }

    /**
     * Drops the whole table, shows and episodes alike.
     */
    private boolean drop() {
        if(_db == null) {
            return false;
        }
        try {
            _db.execSQL("DROP TABLE IF EXISTS data");
            return true;
        } catch(Exception e) {
            Log.e(TAG, "Failed to drop database: " + e.getMessage());
        }
        return false;
    }

    /**
     * The result of drop is ignored; the return value reports only whether the table was
     * recreated.
     */
    public boolean del() {
        // Remove the database and re-create
        drop();
        return create();
    }

    /**
     * Returns -1 when closed and 0 when the query fails, so callers can tell a closed database
     * apart from an empty match.
     */
    public long count(@Nullable String where) {
        if(_db == null) {
            return -1L;
        }
        Cursor cursor = null;
        long count = 0L;
        try {
            String query = "SELECT count(*) FROM data";
            if(where != null && where.length() > 0) {
                // The where text is inserted as-is, so callers must quote and escape any values
                // themselves, as episodes does.
                query += " WHERE (" + where + ")";
            }
            cursor = _db.rawQuery(query, null);
            if(cursor.moveToFirst()) {
                count = cursor.getLong(0);
            }
        } catch(Exception e) {
            Log.e(TAG, "Failed to count rows: " + e.getMessage());
        } finally {
            Utils.tryCloseHandle(cursor);
        }
        return count;
    }

    /**
     * Show rows are exactly those with an empty episode.
     */
    public long shows() {
        return count("episode=''");
    }

    public long episodes(@Nullable String show) {
        String query = "";
        if(show != null && show.length() > 0) {
            // Single quotes are doubled for SQL, e.g. O'Brien becomes show='O''Brien' AND episode
            // !=''.
            query += "show='" + show.replace("'", "''") + "' AND ";
        }
        query += "episode !=''";
        return count(query);
    }

    /**
     * Sums one numeric column over the matching rows, e.g. sum("totalMinutes", "episode=''")
     * totals the minutes stored on show rows. The field name is placed into the SQL as given.
     */
    public long sum(@Nullable String field, @Nullable String where) {
        if(_db == null || field == null || field.length() == 0) {
            return 0L;
        }
        Cursor cursor = null;
        long count = 0L;
        try {
            String query = "SELECT sum(" + field + ") FROM data";
            if(where != null && where.length() > 0) {
                query += " WHERE (" + where + ")";
            }
            cursor = _db.rawQuery(query, null);
            if(cursor.moveToFirst()) {
                // SUM over no rows yields SQL NULL, which getLong reads as 0.
                count = cursor.getLong(0);
            }
        } catch(Exception e) {
            Log.e(TAG, "Failed to sum field: " + e.getMessage());
        } finally {
            Utils.tryCloseHandle(cursor);
        }
        return count;
    }

    /**
     * Computes library-wide totals over every episode row into a fresh PodcastShow, which is
     * returned empty when the database is closed.
     */
    public PodcastShow metaAll() {
        PodcastShow show = new PodcastShow();
        if(_db == null) {
            return show;
        }
        // Query all episodes
        String query = "SELECT COUNT(*), " +
                "SUM(mediaSize * ((flags & 2) >> 1)), " +
                "SUM((flags & 2) >> 1), " +
                "SUM((flags & 4) >> 2), " +
                "SUM((flags & 16) >> 4), " +
                "SUM((flags & 32) >> 5) " +
                "FROM data WHERE episode !=?";
        Cursor cursor = null;
        try {
            // Each (flags & n) >> k term is 1 when that bit is set and 0 otherwise, so SUM counts
            // rows; e.g. flags 6 gives 1 for bit 2 and 1 for bit 4. Multiplying mediaSize by the
            // bit-2 term totals sizes only for rows with that bit set.
            cursor = _db.rawQuery(query, new String[] { "" });
            // Get the results and set on the show
            if(cursor.moveToFirst()) {
                // Columns are read in SELECT order: count, size, then the counts for bits 2, 4, 16
                // and 32.
                int ix = 0;
                show.totalEpisodes = cursor.getLong(ix++);
                show.totalSize = cursor.getLong(ix++);
                show.totalDownloads = cursor.getLong(ix++);
                show.totalNew = cursor.getLong(ix++);
                show.totalFavorites = cursor.getLong(ix++);
                show.totalBookmarks = cursor.getLong(ix);
            }
        } catch(Exception e) {
            Log.e(TAG, "Failed to calculate show meta: " + e.getMessage());
        } finally {
            Utils.tryCloseHandle(cursor);
        }
        return show;
    }

    /**
     * Fills the totals of the given show in place from its own episode rows; nothing changes when
     * the database is closed or the query returns no row.
     */
    public void meta(@Nullable PodcastShow show) {
        if(_db == null || show == null) {
            return;
        }
        Cursor cursor = null;
        try {
            String query = "SELECT COUNT(*), " +
                "SUM(mediaSize * ((flags & 2) >> 1)), " +
                "SUM((flags & 2) >> 1), " +
                "SUM((flags & 4) >> 2), " +
                "SUM((flags & 16) >> 4), " +
                "SUM((flags & 32) >> 5) " +
                "FROM data WHERE show=? AND episode !=?";
            // The show uid and the empty episode are bound as arguments, so the uid needs no
            // manual quoting here.
            cursor = _db.rawQuery(query, new String[] { safe(show.uid), "" });
            if(cursor.moveToFirst()) {
                int ix = 0;
                show.totalEpisodes = cursor.getLong(ix++);
                show.totalSize = cursor.getLong(ix++);
                show.totalDownloads = cursor.getLong(ix++);
                show.totalNew = cursor.getLong(ix++);
                show.totalFavorites = cursor.getLong(ix++);
                show.totalBookmarks = cursor.getLong(ix);
            }
        } catch(Exception e) {
            Log.e(TAG, "Failed to calculate show meta: " + e.getMessage());
        } finally {
            Utils.tryCloseHandle(cursor);
        }
    }

    /**
     * Builds a WHERE fragment from a show uid or comma-separated uid list plus two bit masks. A
     * negative mask means the opposite test; the result is "" when no filter applies.
     */
    private String buildEpisodeWhere(@Nullable String show, long flags, long not) {
        boolean flagEquals = true;
        boolean notEquals = true;
        // The sign selects the mode and the absolute value is the mask, e.g. flags = -4 produces
        // the test flags & 4 = 0.
        if(flags < 0) {
            flags = Math.abs(flags);
            flagEquals = false;
        }
        if(not < 0) {
            not = Math.abs(not);
            notEquals = false;
        }
        // Ignore the not filter when all three of these flags are set
        if(PodcastFlags.hasFlag(not, 65536L) &&
                PodcastFlags.hasFlag(not, 131072L) &&
                PodcastFlags.hasFlag(not, 262144L)) {
            // When the not mask contains all three of bits 65536, 131072 and 262144, it is dropped
            // entirely and adds no condition.
            not = 0;
        }
        String where = "";
        if(show != null && show.length() > 0) {
            if(show.contains(",")) {
                // Parts are not trimmed, e.g. "a,b" becomes show IN ('a','b') but "a, b" keeps the
                // leading space in ' b'.
                String[] uids = show.split(",");
                StringBuilder builder = new StringBuilder();
                for(String uid : uids) {
                    if(builder.length() > 0) {
                        builder.append(",");
                    }
                    builder.append(String.format(Locale.US, "'%s'", uid.replace("'", "''")));
                }
                String list = builder.toString();
                where = String.format(Locale.US, "show IN (%s)", list);
            } else {
                where = String.format(Locale.US, "show='%s'", show.replace("'", "''"));
            }
        }
        // A zero mask adds no condition, e.g. buildEpisodeWhere("a", 0, 0) returns just show='a'.
        if(flags > 0) {
            // Calculate flag value
            String flag = String.format(Locale.US, "flags & %d", flags);
            // Check for negation
            if(!flagEquals) {
                flag += " = 0";
            } else {
                // Equality requires every bit of the mask, e.g. flags = 6 produces flags & 6 = 6,
                // which needs both bit 2 and bit 4.
                flag += String.format(Locale.US, " = %d", flags);
            }
            // Do where cause
            if(where.length() > 0) {
                where += String.format(Locale.US, " AND %s", flag);
            } else {
                where = flag;
            }
        }
        // Unlike flags, the not mask in its positive form matches rows having any of its bits.
        if(not > 0) {
            // Calculate not value
            String not_flag = String.format(Locale.US, "flags & %d", not);
            // Check for negation
            if(!notEquals) {
                not_flag += " = 0";
            } else {
                // E.g. not = 16 produces flags & 16 > 0, and not = -16 produces flags & 16 = 0.
                not_flag += " > 0";
            }
            // Do where cause
            if(where.length() > 0) {
                where += String.format(Locale.US, " AND %s", not_flag);
            } else {
                where = not_flag;
            }
        }
        return where;
    }

    /**
     * Resets the given show's stats, then fills counts, media-kind flags and total minutes for the
     * episodes selected by uid and the two masks, using the same filter rules as getEpisodes.
     */
    public void metaEpisodes(@Nullable PodcastShow show, @Nullable String uid, long flags, long not, long limit) {
        // Main episode meta query
        final String metaQuery = "SELECT COUNT(*), " +
                "SUM(mediaSize * ((flags & 2) >> 1)), " +
                "SUM((flags & 2) >> 1), " +
                "SUM((flags & 4) >> 2), " +
                "SUM((flags & 16) >> 4), " +
                "SUM((flags & 32) >> 5), " +
                "SUM((flags & 65536) >> 16), " +
                "SUM((flags & 131072) >> 17), " +
                "SUM ((flags & 262144) >> 18)";
        // Main total query
        final String totalQuery = "SELECT SUM(totalMinutes) FROM data WHERE %s AND episode =''";
        // Ensure not null
        if(show == null) {
            // Returns before resetStats, so a null show leaves nothing to reset.
            return;
        }
        // Reset the stats
        show.resetStats();
        // Build episode query
        String where = buildEpisodeWhere(uid, flags, not);
        String query;
        // The fragment contains "show" only when a uid filter was given; flag-only filters never
        // mention that column.
        if(where.contains("show")) {
            // When filtering by show, take the total minutes from the show rows
            String total = String.format(Locale.US, totalQuery, where);
            // With a show filter, totalMinutes comes from a subquery over the show rows using the
            // same where, e.g. where show='a' gives (SELECT SUM(totalMinutes) FROM data WHERE
            // show='a' AND episode ='') as the last column.
            query = String.format(Locale.US, "%s, (%s) AS totalMinutes FROM data WHERE %s AND episode !=''", metaQuery, total, where);
        } else {
            // Find sum of episode minutes
            query = String.format(Locale.US, "%s, SUM(totalMinutes) AS totalMinutes FROM data WHERE %sepisode !=''", metaQuery, where.length() > 0 ? where + " AND " : "") ;
        }
        // Check for query limit
        if(limit > 0) {
            query += " LIMIT " + limit;
        }
        // Execute the query
        Cursor cursor = null;
        try {
            // The result row has nine metaQuery columns followed by totalMinutes, read below in
            // that order.
            cursor = _db.rawQuery(query, null);
            if(cursor.moveToFirst()) {
                int ix = 0;
                show.totalEpisodes = cursor.getLong(ix++);
                show.totalSize = cursor.getLong(ix++);
                show.totalDownloads = cursor.getLong(ix++);
                show.totalNew = cursor.getLong(ix++);
                show.totalFavorites = cursor.getLong(ix++);
                show.totalBookmarks = cursor.getLong(ix++);
                // The sums of bits 65536, 131072 and 262144 are read in that order; any nonzero
                // count adds AUDIO, VIDEO and TEXT to the show respectively.
                if(cursor.getLong(ix++) > 0) {
                    show.addFlag(PodcastFlags.AUDIO);
                }
                if(cursor.getLong(ix++) > 0) {
                    show.addFlag(PodcastFlags.VIDEO);
                }
                if(cursor.getLong(ix++) > 0) {
                    show.addFlag(PodcastFlags.TEXT);
                }
                show.totalMinutes = cursor.getLong(ix);
            }
        } catch(Exception e) {
            Log.e(TAG, "Failed to meta episodes: " + e.getMessage());
        } finally {
            Utils.tryCloseHandle(cursor);
        }
    }

    /**
     * Loads one show row by uid. It returns null when closed, for an empty uid, when no row
     * matches or on error; "external" is answered by ExternalMediaManager instead of the table.
     */
    public PodcastShow getShow(@Nullable String uid) {
        if(_db == null || uid == null || uid.length() == 0) {
            return null;
        }
        // Special case for external episodes
        if(uid.equals("external")) {
            return ExternalMediaManager.getInstance().getShow();
        }
        // Build query string
        Cursor cursor = null;
        try {
            // Binding uid and "" restricts the match to the show row of that uid, never one of its
            // episodes.
            cursor = _db.query("data", showColumns(),
                    "show=? AND episode=?", new String[] { uid, "" },
                    null, null, null, null);
            if(cursor.moveToFirst()) {
                PodcastShow show = new PodcastShow();
                int ix = 0;
                show.uid = safe(cursor.getString(ix++));
                show.sourceUrl = safe(cursor.getString(ix++));
                show.title = safe(cursor.getString(ix++));
                show.description = safe(cursor.getString(ix++));
                show.website = safe(cursor.getString(ix++));
                show.feedUrl = safe(cursor.getString(ix++));
                show.imageUrl = safe(cursor.getString(ix++));
                show.category = safe(cursor.getString(ix++));
                show.updated = safe(cursor.getString(ix++));
                show.totalMinutes = cursor.getLong(ix++);
                show.totalUpload = cursor.getLong(ix++);
                show.flags = cursor.getLong(ix);
                return show;
            }
        } catch(Exception e) {
            Log.e(TAG, "Failed to get show with uid: " + uid + " - " + e.getMessage());
        } finally {
            Utils.tryCloseHandle(cursor);
        }
        return null;
    }

    /**
     * Loads the show rows for one uid or a comma-separated list, or every show when uid is empty,
     * and fills each one's totals through meta. When closed, the failing query is caught and an
     * empty list returned.
     */
    public List<PodcastShow> getShows(@Nullable String uid) {
        final List<PodcastShow> shows = new ArrayList<>();
        String where = "";
        if(uid != null && uid.length() > 0) {
            if(uid.contains(",")) {
                String[] uids = uid.split(",");
                StringBuilder builder = new StringBuilder();
                for(String item : uids) {
                    if(builder.length() > 0) {
                        builder.append(",");
                    }
                    builder.append(String.format(Locale.US, "'%s'", item.replace("'", "''")));
                }
                String list = builder.toString();
                where = String.format(Locale.US, "show IN (%s)", list);
            } else {
                where = String.format(Locale.US, "show='%s'", uid.replace("'", "''"));
            }
        }
        where += (where.length() > 0 ? " AND " : "") + "episode=''";
        // Build query string
        Cursor cursor = null;
        try {
            // Turns the projection into SQL text, e.g. [show, sourceUrl, title] becomes show,
            // sourceUrl, title.
            String columns = Arrays.toString(showColumns()).replace("[", "").replace("]", "");
            String query = String.format(Locale.US, "SELECT %s FROM data WHERE %s", columns, where);
            cursor = _db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                PodcastShow show = new PodcastShow();
                int ix = 0;
                show.uid = safe(cursor.getString(ix++));
                show.sourceUrl = safe(cursor.getString(ix++));
                show.title = safe(cursor.getString(ix++));
                show.description = safe(cursor.getString(ix++));
                show.website = safe(cursor.getString(ix++));
                show.feedUrl = safe(cursor.getString(ix++));
                show.imageUrl = safe(cursor.getString(ix++));
                show.category = safe(cursor.getString(ix++));
                show.updated = safe(cursor.getString(ix++));
                show.totalMinutes = cursor.getLong(ix++);
                show.totalUpload = cursor.getLong(ix++);
                show.flags = cursor.getLong(ix);
                // meta runs a separate aggregate query for each show returned.
                meta(show);
                shows.add(show);
            }
        } catch(Exception e) {
            Log.e(TAG, "Failed to query shows by uid: " + e.getMessage());
        } finally {
            Utils.tryCloseHandle(cursor);
        }
        return shows;
    }

    /**
     * Returns every show ordered by title text, each with totals filled by meta; empty when the
     * database is closed.
     */
    public List<PodcastShow> getShows() {
        List<PodcastShow> shows = new ArrayList<>();
        if(_db == null) {
            return shows;
        }
        Cursor cursor = null;
        try {
            cursor = _db.query("data", showColumns(),
                    "episode = ?", new String[] { "" },
                    null, null, "title", null);
            while(cursor.moveToNext()) {
                PodcastShow show = new PodcastShow();
                int ix = 0;
                show.uid = safe(cursor.getString(ix++));
                show.sourceUrl = safe(cursor.getString(ix++));
                show.title = safe(cursor.getString(ix++));
                show.description = safe(cursor.getString(ix++));
                show.website = safe(cursor.getString(ix++));
                show.feedUrl = safe(cursor.getString(ix++));
                show.imageUrl = safe(cursor.getString(ix++));
                show.category = safe(cursor.getString(ix++));
                show.updated = safe(cursor.getString(ix++));
                show.totalMinutes = cursor.getLong(ix++);
                show.totalUpload = cursor.getLong(ix++);
                show.flags = cursor.getLong(ix);
                meta(show);
                shows.add(show);
            }
        } catch(Exception e) {
            Log.e(TAG, "Failed to get shows: " + e.getMessage());
        } finally {
            Utils.tryCloseHandle(cursor);
        }
        return shows;
    }

    /**
     * Inserts or updates one show row. Shows failing valid() and the "external" uid are refused,
     * so that uid is never stored as a show row.
     */
    public boolean putShow(@Nullable PodcastShow show) {
        if(_db == null || show == null || !show.valid() || show.uid.equals("external")) {
            return false;
        }
        try {
            ContentValues values = getContentValues(show);
            // With CONFLICT_IGNORE an existing (uid, "") key makes the insert not add a row; a
            // negative result then falls through to updating that row.
            if(_db.insertWithOnConflict("data", null, values, SQLiteDatabase.CONFLICT_IGNORE) >= 0) {
                return true;
            }
            // The update rewrites every column the content values hold, so fields missing from the
            // PodcastShow are stored as "".
            int updated = _db.updateWithOnConflict("data", values, "show=? AND episode=?", new String[] { safe(show.uid), "" }, SQLiteDatabase.CONFLICT_NONE);
            if(updated > 0) {
                return true;
            }
            Log.e(TAG, "Failed to insert or update show with uid: " + show.uid);
        } catch(Exception e) {
            Log.e(TAG, "Failed to insert or update show: " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns how many shows were written; null entries and invalid shows are counted as failures
     * by putShow and skipped.
     */
    public int putShows(@Nullable List<PodcastShow> shows) {
        int count = 0;
        if(shows == null) {
            return count;
        }
        for(int i = 0; i < shows.size(); i++) {
            PodcastShow show = shows.get(i);
            if(putShow(show)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Same insert-then-update pattern as putShow, keyed on (showUid, uid); invalid episodes are
     * refused.
     */
    public boolean putEpisode(@Nullable PodcastEpisode episode) {
        if(_db == null || episode == null || !episode.valid()) {
            return false;
        }
        try {
            ContentValues values = getContentValues(episode);
            if(_db.insertWithOnConflict("data", null, values, SQLiteDatabase.CONFLICT_IGNORE) >= 0) {
                return true;
            }
            int updated = _db.updateWithOnConflict("data", values, "show=? AND episode=?", new String[] { safe(episode.showUid), safe(episode.uid) }, SQLiteDatabase.CONFLICT_NONE);
            if(updated > 0) {
                return true;
            }
            Log.e(TAG, "Failed to insert or update episode with uid: " + episode.uid);
        } catch(Exception e) {
            Log.e(TAG, "Failed to insert or update episode: " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns how many episodes were written, e.g. 3 valid and 1 invalid gives 3.
     */
    public int putEpisodes(@Nullable List<PodcastEpisode> episodes) {
        int count = 0;
        if(episodes == null) {
            return count;
        }
        for(int i = 0; i < episodes.size(); i++) {
            PodcastEpisode episode = episodes.get(i);
            if(putEpisode(episode)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the single episode for the (show, uid) key, or null when either is empty or no row
     * matches.
     */
    public PodcastEpisode getEpisode(@Nullable String show, @Nullable String uid) {
        if(show == null || show.length() == 0 || uid == null || uid.length() == 0) {
            return null;
        }
        // The where text already mentions episode, so get adds no extra filter; limit 0 means no
        // limit.
        List<PodcastEpisode> episodes = get("show=? AND episode=?", new String[]{ show, uid }, 0L);
        if(episodes.size() == 0) {
            return null;
        }
        return episodes.get(0);
    }

    public List<PodcastEpisode> getEpisodes(@Nullable String show, long limit) {
        if(show == null || show.length() == 0)  {
            return new ArrayList<>();
        }
        // get turns this into episode!='' AND show=?, so the show row itself is excluded.
        return get("show=?", new String[] { safe(show) }, limit);
    }

    public List<PodcastEpisode> getEpisodes(@Nullable String show, long any, long not, long limit) {
        if(show.equals("external"))  {
            return ExternalMediaManager.getInstance().getEpisodes();
        }
        String where = buildEpisodeWhere(show, any, not);
        where = "episode!=''" + (where.length() > 0 ? " AND " + where : "");
        // E.g. show "a" with any = 2 and not = 0 gives episode!='' AND show='a' AND flags & 2 = 2.
        // Both masks at 0 give just the show filter.
        return get(where, null, limit);
    }

    /**
     * Uses the two-argument getEpisodes, which reads rows stored under show "external" from the
     * table rather than asking ExternalMediaManager.
     */
    public List<PodcastEpisode> getExternalEpisodes() {
        return getEpisodes("external", 0L);
    }

    /**
     * Central episode query: where and args go to SQLiteDatabase.query, results are newest
     * published first, and a limit of 0 or less returns all rows. A null where returns an empty
     * list.
     */
    public List<PodcastEpisode> get(@Nullable String where, @Nullable String[] args, long limit) {
        List<PodcastEpisode> episodes = new ArrayList<>();
        if(_db == null || where == null) {
            return episodes;
        }
        // Check for episode specific where on query
        if(!where.contains("episode")) {
            // The test is a plain substring check, so any where that mentions episode, even inside
            // a larger expression, skips this guard against show rows.
            String query = "episode!=''";
            if(where.length() > 0) {
                query += " AND " + where;
            }
            where = query;
        }
        // Build query string
        Cursor cursor = null;
        try {
            String count = null;
            if(limit > 0) {
                count = String.valueOf(limit);
            }
            // published is a TEXT column, so DESC orders by string comparison.
            cursor = _db.query("data", episodeColumns(),
                    where, args,
                    null, null, "published DESC", count);
            while(cursor.moveToNext()) {
                PodcastEpisode episode = new PodcastEpisode();
                int ix = 0;
                episode.showUid = safe(cursor.getString(ix++));
                episode.uid = safe(cursor.getString(ix++));
                episode.title = safe(cursor.getString(ix++));
                episode.description = safe(cursor.getString(ix++));
                episode.imageUrl = safe(cursor.getString(ix++));
                episode.mediaUrl = safe(cursor.getString(ix++));
                episode.mediaType = safe(cursor.getString(ix++));
                episode.mediaSize = cursor.getLong(ix++);
                episode.published = safe(cursor.getString(ix++));
                episode.website = safe(cursor.getString(ix++));
                episode.mediaPos = cursor.getLong(ix++);
                episode.mediaLength = cursor.getLong(ix++);
                episode.flags = cursor.getLong(ix++);
                episode.progress = safe(cursor.getString(ix++));
                episode.updated = safe(cursor.getString(ix++));
                episode.listened = safe(cursor.getString(ix++));
                episode.totalMinutes = cursor.getLong(ix++);
                episode.bookmarks = safe(cursor.getString(ix));
                episodes.add(episode);
            }
        } catch(Exception e) {
            Log.e(TAG, "Failed to get episodes: " + e.getMessage());
        } finally {
            Utils.tryCloseHandle(cursor);
        }
        return episodes;
    }

    /**
     * Deletes by the episode's own (showUid, uid) key.
     */
    public boolean del(@Nullable PodcastEpisode episode) {
        return del(episode.showUid, episode.uid);
    }

    /**
     * Totals getEpisodeMinutes over the list; null or empty gives 0.
     */
    public long getEpisodeMinutes(@Nullable List<PodcastEpisode> episodes) {
        if(episodes == null || episodes.size() == 0) {
            return 0;
        }
        long minutes = 0;
        for(int i = 0; i < episodes.size(); i++) {
            PodcastEpisode episode = episodes.get(i);
            minutes += getEpisodeMinutes(episode);
        }
        return minutes;
    }

    /**
     * A stored totalMinutes above zero wins; otherwise marked() from the progress history is
     * divided by 60 with integer division, e.g. 150 gives 2, and empty progress gives 0.
     */
    public long getEpisodeMinutes(@Nullable PodcastEpisode episode) {
        if(episode == null) {
            return 0;
        }
        // Check if we have a total minutes set
        if(episode.totalMinutes > 0) {
            return episode.totalMinutes;
        }
        // We need to calculate the total listen time via the progress
        return episode.progress.length() > 0 ? episode.getProgressHistory().marked() / 60L : 0;
    }

    /**
     * Deletes one episode row by key. Returns true only when a row was removed, so deleting a
     * missing episode returns false.
     */
    public boolean del(@Nullable String show, @Nullable String uid) {
        if(_db == null || show == null || show.length() == 0 || uid == null || uid.length() == 0) {
            return false;
        }
        try {
            long deleted = _db.delete("data", "show=? AND episode=?", new String[] { show, uid });
            if(deleted < 0) {
                Log.e(TAG, "Failed to delete episode with uid: " + uid);
            } else {
                return deleted > 0;
            }
        } catch(Exception e) {
            Log.e(TAG, "Failed to delete episode " + e.getMessage());
        }
        return false;
    }

    /**
     * Removes the show row and every episode row under that uid, since all of them share the show
     * column.
     */
    public boolean del(@Nullable String show) {
        if(_db == null || show == null || show.length() == 0) {
            return false;
        }
        try {
            long deleted = _db.delete("data", "show=?", new String[] { show });
            if(deleted < 0) {
                Log.e(TAG, "Failed to delete shows and episodes with uid: " + show);
            } else {
                return deleted > 0;
            }
        } catch(Exception e) {
            Log.e(TAG, "Failed to delete shows and episodes: " + e.getMessage());
        }
        return false;
    }

    /**
     * If the show is stored, merges the incoming one into the stored copy and writes it only when
     * changed() reports a difference; otherwise inserts the incoming show. Returns true only when
     * a write happened.
     */
    public boolean merge(@Nullable PodcastShow show) {
        if(show == null) {
            return false;
        }
        // Merge the shows
        PodcastShow merged = getShow(show.uid);
        if(merged != null) {
            merged.merge(show);
            // clearChanged runs only after a successful write, so a failed put leaves the change
            // pending on the object.
            if(merged.changed() && putShow(merged)) {
                merged.clearChanged();
                return true;
            }
        } else {
            if(putShow(show)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns how many shows merge actually wrote, so unchanged shows are not counted.
     */
    public int  mergeShows(@Nullable List<PodcastShow> shows) {
        if(shows == null) {
            return 0;
        }
        int count = 0;
        for(int  i = 0; i < shows.size(); i++) {
            PodcastShow show = shows.get(i);
            if(merge(show)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Moves every row of oldUid, the show row and all episodes, to newUid. If newUid already owns
     * a row with the same episode key, the primary key makes the update throw, which is caught and
     * returns false.
     */
    public boolean remapShowUid(@Nullable String oldUid, @Nullable String newUid) {
        if(_db == null) {
            return false;
        }
        Log.d(TAG, "Remapping database uids " + oldUid + " to " + newUid);
        try {
            // Setup query
            String where = "show=?";
            String[] whereArgs = new String[] { safe(oldUid) };
            ContentValues values = new ContentValues();
            values.put("show", safe(newUid));
            int updated = _db.update("data", values, where, whereArgs);
            Log.d(TAG, String.format(Locale.US, "Remap of %s to %s show uid updated %d rows", oldUid, newUid, updated));
            // True once the update ran, even when it matched zero rows; the row count is only
            // logged.
            return true;
        } catch(Exception e) {
            Log.e(TAG, "Failed to remap uid from " + oldUid + " to " + newUid + " : " + e.getMessage());
        }
        return false;
    }

    /**
     * Merges an incoming episode into every stored row with the same episode uid, whatever show
     * each belongs to, and adds a copy under the incoming show when none exists there. Returns
     * true when any row was written.
     */
    public boolean merge(@Nullable PodcastEpisode episode) {
        boolean changed = false;
        boolean haveEpisode = false;
        // Matching on episode uid alone gathers copies of one episode stored under several shows.
        List<PodcastEpisode> list = get("episode=?", new String[] { episode.uid }, 0);
        for(int i = 0; i < list.size(); i++) {
            PodcastEpisode version = list.get(i);
            version.merge(episode);
            if(version.hasFlag(PodcastFlags.LISTENED)) {
                // A LISTENED episode has bit 4 cleared, the bit metaAll and meta count toward
                // totalNew.
                version.delFlag(4L);
            }
            // Each copy also absorbs the other stored copies. Copies are processed in order, so
            // later ones merge from earlier copies already updated in this loop.
            for(int j = 0; j < list.size(); j++) {
                if(i != j) {
                    PodcastEpisode merge = list.get(j);
                    version.merge(merge);
                }
            }
            // Check if we match show
            if(version.showUid.equalsIgnoreCase(episode.showUid)) {
                // Show uids are compared ignoring case here, while database lookups match uids
                // exactly.
                haveEpisode = true;
            }
            // Check if version changed
            if(version.changed() && putEpisode(version)) {
                version.clearChanged();
                changed = true;
            }
        }
        // Check if needs added as there is no other episode for same show as this one
        if(!haveEpisode && episode.valid()) {
            // Need to add episode again as this is a new show on episode
            PodcastEpisode add = new PodcastEpisode(episode);
            // The new copy is flagged NEW, so it counts toward totalNew for its show.
            add.addFlag(PodcastFlags.NEW);
            if(putEpisode(add)) {
                return true;
            }
        }
        // Also true when no copy was added but at least one stored copy changed and was written.
        return changed;
    }

    /**
     * Returns how many incoming episodes caused at least one write.
     */
    public int mergeEpisodes(@Nullable List<PodcastEpisode> episodes) {
        if(episodes == null) {
            return 0;
        }
        int count = 0;
        for(int i = 0; i < episodes.size(); i++) {
            PodcastEpisode episode = episodes.get(i);
            if(merge(episode)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Merges feed data into the stored show, or a copy of it when none is stored, applies the
     * merger's episode lists, then saves the show. Returns true when episodes were added or
     * removed.
     */
    public boolean mergeFeed(@Nullable PodcastShow show, @Nullable PodcastMerger merger) {
        // Check parameters
        if(show == null || !show.valid()) {
            return false;
        }
        // Merge the show updates
        PodcastShow merged = getShow(show.uid);
        if(merged == null) {
            // A copy is used so the caller's object is not altered by the flag and minute updates
            // below.
            merged = new PodcastShow(show);
        } else {
            // Merge existing with parsed
            merged.merge(show);
        }
        // Do fast merging
        boolean result = mergeFeedProcess(merged, merger);
        // Update the merged show
        putShow(merged);
        // Return status
        return result;
    }

    /**
     * Applies the merger's update list, then add, then remove, counting successes and failures,
     * then derives media flags and total minutes from the merger's result list.
     */
    private boolean mergeFeedProcess(@NonNull PodcastShow show, @NonNull PodcastMerger merger) {
        Log.d(TAG, "Fast Merging Show: " + show.title + " " + merger.describe());
        int adds = 0;
        int updates = 0;
        int failures = 0;
        int deletes = 0;
        // Process episode called out for Update
        for(PodcastEpisode episode : merger.update()) {
            // Updates and adds both go through putEpisode, so an add whose key already exists
            // becomes an update rather than a failure.
            if(putEpisode(episode)) {
                updates++;
            } else {
                failures++;
            }
        }
        // Process all episodes called out for ADD
        for(PodcastEpisode episode : merger.add()) {
            if(putEpisode(episode)) {
                adds++;
            } else {
                failures++;
            }
        }
        // Now process all podcast episodes in delete queue
        for(PodcastEpisode episode : merger.remove()) {
            if(del(episode)) {
                deletes++;
            } else {
                failures++;
            }
        }
        // Sum the total minutes
        long showTotalMinutes = 0;
        // Media flags are only ever added to the show from result episodes, never removed.
        for(PodcastEpisode episode : merger.result()) {
            if(episode.hasFlag(PodcastFlags.AUDIO)) {
                show.addFlag(PodcastFlags.AUDIO);
            }
            if(episode.hasFlag(PodcastFlags.VIDEO)) {
                show.addFlag(PodcastFlags.VIDEO);
            }
            if(episode.hasFlag(PodcastFlags.TEXT)) {
                show.addFlag(PodcastFlags.TEXT);
            }
            long minutes = getEpisodeMinutes(episode);
            showTotalMinutes += minutes;
        }
        // Total minutes only grow, e.g. stored 120 with a computed 90 keeps 120.
        if(showTotalMinutes > show.totalMinutes) {
            Log.d(TAG, "Fast Merge has updated show " + show.title + " total minutes from: " + show.totalMinutes + " to: " + showTotalMinutes);
            show.totalMinutes = showTotalMinutes;
        }
        Log.i(TAG, "Fast Merge Completed for show: " + show.title + " with Adds: " + adds + " Updates: " + updates + " Failures: " + failures + " Removes: " + deletes);
        // Updates alone do not make the result true.
        return adds > 0 || deletes > 0;
    }

    /**
     * Like mergeFeed, but compares the given episode list against the stored ones itself. Returns
     * false for an invalid show or an empty list, and true when at least one episode was added.
     */
    public boolean fastMerge(@Nullable PodcastShow show, @Nullable List<PodcastEpisode> episodes) {
        // Check parameters
        if(show == null || !show.valid() || episodes == null || episodes.size() == 0) {
            return false;
        }
        PodcastShow merged = getShow(show.uid);
        if(merged == null) {
            merged = new PodcastShow(show);
        } else {
            // Merge existing with parsed
            merged.merge(show);
        }
        // Do fast merging
        Log.d(TAG, "Fast Merging Show: " + show.title + " (" + show.uid + ") Episodes: " + episodes.size());
        // The show is saved after the episode pass so total-minute changes made by
        // fastMergeEpisodes are stored; the result of putShow is not checked.
        int adds = fastMergeEpisodes(merged, episodes);
        // Update the merged show
        putShow(merged);
        Log.d(TAG, "Fast Merged Show: " + show.title + " (" + show.uid + ") Episodes: " + episodes.size());
        return adds > 0;
    }

    /**
     * For each incoming episode, finds the stored one with the same uid and show uid and writes it
     * when the merge changed it; otherwise adds the incoming episode flagged NEW. Returns the
     * number added.
     */
    public int fastMergeEpisodes(@NonNull PodcastShow show, @NonNull List<PodcastEpisode> episodes) {
        Log.d(TAG, "Fast Merge started for show: " + show.title + " (" + show.uid + ")");
        int adds = 0;
        int updates = 0;
        int failures = 0;
        // Query for episodes belonging to show
        List<PodcastEpisode> entries = getEpisodes(show.uid, 0L, 0L, 0L);
        // Matching is a linear scan of the stored list for each incoming episode, so the work
        // grows with the product of both list sizes.
        for(int i = 0; i < episodes.size(); i++) {
            PodcastEpisode episode = episodes.get(i);
            boolean updated = false;
            for(int j = 0; j < entries.size(); j++) {
                PodcastEpisode storedEpisode = entries.get(j);
                // Both uids must match exactly; an episode stored under another show is treated as
                // new for this one.
                if(storedEpisode.uid.equals(episode.uid) && storedEpisode.showUid.equals(episode.showUid)) {
                    // Found matching episode so merge
                    storedEpisode.merge(episode);
                    if(storedEpisode.changed()) {
                        Log.d(TAG, "Fast merge: Updating episode " + episode.title + " (" + episode.uid + ")");
                        if(putEpisode(storedEpisode)) {
                            updates++;
                        } else {
                            failures++;
                        }
                    }
                    // A found match counts as handled even when nothing changed or the write
                    // failed, so it is never re-added.
                    updated = true;
                    break;
                }
            }
            // Check if we added or updated the episode
            if(!updated) {
                Log.d(TAG, "Fast Merge: Adding new episode: " + episode.title + " (" + episode.uid + ")");
                // Episode does not exist so we are adding a new one here
                episode.addFlag(PodcastFlags.NEW);
                // New episodes carry NEW before the write, so the flag is stored with them.
                if(putEpisode(episode)) {
                    adds++;
                } else {
                    failures++;
                }
            }
        }
        // Check if we need to update the total minutes on the parent show
        long showTotalMinutes = getEpisodeMinutes(entries);
        // Minutes are summed over the stored entries loaded before the loop, which include merged
        // updates but not episodes added in this call. As in mergeFeedProcess, the total only
        // grows.
        if(showTotalMinutes > show.totalMinutes) {
            Log.d(TAG, String.format(Locale.US, "Fast Merge has updated show %s (%s) total minutes from: %d to: %d", show.title, show.uid, show.totalMinutes, showTotalMinutes));
            show.totalMinutes = showTotalMinutes;
        }
        Log.d(TAG, String.format(Locale.US, "Fast Merge Completed for show: %s (%s) with Adds: %d Updates: %d Failures: %d", show.title, show.uid, adds, updates, failures));
        return adds;
    }

    /**
     * True only when the most recent open ran onUpgrade with a target version of 4.
     */
    public boolean needsEpisodeUpgrade() {
        return _runEpisodeUpgrade;
    }

    /**
     * Walks every show's episodes and, for those with no stored minutes but some progress and a
     * media length, computes totalMinutes from the progress history and writes them back in one
     * batch. Returns true when at least one was written.
     */
    public boolean upgradeEpisodeMinutes() {
        List<PodcastEpisode> editedList = new ArrayList<>();
        List<PodcastShow> shows = getShows();
        for(int i = 0; i < shows.size(); i++) {
            PodcastShow show = shows.get(i);
            List<PodcastEpisode> episodes = getEpisodes(show.uid, 0);
            for(int e = 0; e < episodes.size(); e++) {
                PodcastEpisode episode = episodes.get(e);
                // Episodes that already have minutes, no progress or no media length are left
                // unchanged.
                if(episode.totalMinutes == 0 && episode.progress.length() > 0 && episode.mediaLength > 0) {
                    long marked = episode.getProgressHistory().marked();
                    // mediaLength is divided by 1000 before the float conversion. E.g. mediaLength
                    // 1800000 and marked 900 give duration 1800, time 0.5, listen 900, and
                    // totalMinutes 900 / 60 = 15.
                    float duration = episode.mediaLength / 1000L;
                    float time = (float) marked / duration;
                    float listen = duration * time;
                    episode.totalMinutes = Math.round(listen) / 60L;
                    Log.d(TAG, "Upgrade DB with episode totalMinutes: " + episode.totalMinutes + " for: " + episode.describe());
                    editedList.add(episode);
                }
            }
        }
        // putEpisodes writes each edited episode through the insert-then-update path, and the
        // result is true when any write succeeded.
        return putEpisodes(editedList) > 0;
    }

    /**
     * Lets the inner helper set the upgrade flag on the outer instance from inside onUpgrade.
     */
    private static void setRunEpisodeUpgrade(@NonNull PodcastDatabase database, boolean runEpisodes) {
        database._runEpisodeUpgrade = runEpisodes;
    }

    private static boolean getRunEpisodeUpgrade(@NonNull PodcastDatabase database) {
        return database._runEpisodeUpgrade;
    }

    public static final String TAG = "PodcastDatabase";
}
