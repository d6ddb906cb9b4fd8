/*
 * Keeps one in-memory list of episodes for an "external" show, built from the files in a media
 * directory and reconciled with the episodes already stored in the database. The directory is the
 * user-chosen document tree from preferences, or else a local app data folder. Refresh and import
 * both run through BackgroundTask. Refresh scans the directory and turns each supported audio,
 * video or text file into an episode keyed by its file name. It then merges these with stored
 * records, flagging vanished ones for purge and deleting them after the auto-delete age, saves the
 * changes and notifies PodcastManager listeners. Import copies one document Uri into the directory
 * and reports through ImportListener, using the shared errorMessage, importFailed and
 * currentEpisode fields, which startImport clears before each run.
 */
package com.zenvira.playapod;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.zenvira.playapod.lib.BackgroundTask;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.settings.PreferenceStore;
import com.zenvira.playapod.model.PodcastEpisode;
import com.zenvira.playapod.model.PodcastFlags;
import com.zenvira.playapod.model.PodcastShow;
import com.zenvira.playapod.utils.DownloadUtils;
import com.zenvira.playapod.utils.ImageUtils;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Single shared instance (see getInstance); its episode list, error text and current episode are
 * replaced by background refresh and import tasks and read by callers afterwards.
 */
public class ExternalMediaManager {

    /**
     * Callback for startImport, called from the task's completion handler with either the imported
     * episode or the error text.
     */
    public interface ImportListener {
        void onEpisodeImported(PodcastEpisode episode);
        /**
         * isError carries hasImportError(), which is true only when the media directory was
         * missing or not writable; other failures arrive with false and a message.
         */
        void onImportFailed(String error, boolean isError);
    }


    private final String excludedFileNames = "log.txt,log2.txt,settings.json,filters.json,database.sqlite";
    private static ExternalMediaManager instance = null;
    private boolean refreshing = false;
    /**
     * Set true only by the two directory checks at the start of importMedia; every later failure
     * sets it false, and clearError resets it.
     */
    private boolean importFailed = false;
    private final PodcastShow externalShow;
    /**
     * Replaced as a whole by reloadEpisodes with the merged, newest-first list; emptied in place
     * by clear.
     */
    private List<PodcastEpisode> episodes;
    /**
     * Starts empty and becomes null after clearError; hasError treats both as no error, so any
     * non-empty text marks a failure.
     */
    private String errorMessage = "";
    /**
     * Set by importMedia when a file is copied or an equally named file already exists;
     * startImport reads it to decide between success and failure.
     */
    private PodcastEpisode currentEpisode;

    private static final String[] mediaProjectionExtended = {
            android.provider.MediaStore.MediaColumns.DISPLAY_NAME,
            android.provider.MediaStore.MediaColumns.TITLE,
            android.provider.MediaStore.MediaColumns.MIME_TYPE,
            android.provider.MediaStore.MediaColumns.DATE_ADDED,
            android.provider.MediaStore.MediaColumns.DATE_MODIFIED,
            android.provider.MediaStore.MediaColumns.DATA,
            android.provider.MediaStore.MediaColumns.SIZE,
            android.provider.MediaStore.Audio.Media.IS_MUSIC,
            android.provider.MediaStore.Audio.Media.IS_PODCAST
    };

    private static final String[] mediaProjection = {
            android.provider.MediaStore.MediaColumns.DISPLAY_NAME,
            android.provider.MediaStore.MediaColumns.TITLE,
            android.provider.MediaStore.MediaColumns.MIME_TYPE,
            android.provider.MediaStore.MediaColumns.DATE_ADDED,
            android.provider.MediaStore.MediaColumns.DATE_MODIFIED,
            android.provider.MediaStore.MediaColumns.DATA
    };

    private static final String[] documentProjection = {
            android.provider.MediaStore.MediaColumns.DISPLAY_NAME,
            android.provider.MediaStore.MediaColumns.TITLE,
            android.provider.MediaStore.MediaColumns.MIME_TYPE,
            android.provider.MediaStore.MediaColumns.DATE_ADDED,
            android.provider.MediaStore.MediaColumns.DATE_MODIFIED,
            android.provider.MediaStore.MediaColumns.DATA
    };

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private ExternalMediaManager() {
        externalShow = new PodcastShow();
        externalShow.title = "Media Files";
        externalShow.category = "External Media";
        // The uid "external" matches the showUid that createEpisode gives every episode, which
        // ties the files to this show.
        externalShow.uid = "external";
        externalShow.sourceUrl = "external";
        externalShow.imageUrl = ImageUtils.stringUriFromResource(R.drawable.ic_folder);
        episodes = new ArrayList<>();
    }

    // Internal Import Details

    private boolean importMedia(Uri uri) {
        // The checks run from least to most specific: directory, write access, source document,
        // name, extension, duplicate, type; the first failure sets errorMessage and returns false.
        DocumentFile path = getMediaDirectory();
        if (path == null) {
            errorMessage = "Media import failed because the external media location to manage has not been specified or permission has not been granted.";
            // Only these two directory failures set importFailed to true, so the listener can tell
            // a setup problem from a bad file.
            importFailed = true;
            Log.e("ExternalMediaManager","ExternalMedia -- Import failed: User has not selected an external media directory.");
            return false;
        }

        if (!path.canWrite()) {
            errorMessage = "Unable to write to external media directory.";
            importFailed = true;
            Log.e("ExternalMediaManager","ExternalMedia -- Import failed: Unable to write to external media directory.");
            return false;
        }

        Context context = PodcastApp.getContext();

        DocumentFile rawFile = DocumentFile.fromSingleUri(context, uri);
        if (rawFile == null) {
            errorMessage = "Unable to read document from Uri.";
            importFailed = false;
            Log.e("ExternalMediaManager","ExternalMedia -- Import failed: Unable to read document from Uri. (" + uri + ")");
            return false;
        }

        String fileName = rawFile.getName();
        if (fileName == null || fileName.length() == 0) {
            errorMessage = "Unable to read file name or doesn't exist.";
            importFailed = false;
            Log.e("ExternalMediaManager","ExternalMedia -- Import failed: Unable to read file name or doesn't exist");
            return false;
        }

        String ext = Utils.fileExtension(rawFile.getName());
        if (ext == null || ext.length() == 0) {
            errorMessage = "Unable to read file type of " + fileName;
            importFailed = false;
            Log.e("ExternalMediaManager","ExternalMedia -- Import failed: Failed to read extension of file: " + fileName);
            return false;
        }

        // Check if a file with the same name already exists
        if (existsInDirectory(path, fileName)) {
            // Matching is by exact file name; the existing file is reused rather than copied again
            // as long as it still yields a valid episode, and the source Uri is not read in that
            // case.
            PodcastEpisode sourceEpisode = createEpisode(findFile(path, fileName));
            if (sourceEpisode != null && sourceEpisode.valid()) {
                // It's fine.
                setCurrentEpisode(sourceEpisode);
                Log.w("ExternalMediaManager","ExternalMedia -- Import file with name " + fileName + " already exists.");
                return true;
            }

            errorMessage = "File already exists, but could not create a playable episode from it.";
            importFailed = false;
            Log.e("ExternalMediaManager","ExternalMedia -- Import file with name " + fileName + " already exists, but could not create valid episode.");
            return false;
        }

        // Do the copy
        try {
            // Each test searches the comma-separated list with contains, the same three lists used
            // by createEpisode and isSupportedMedia; webm appears in both the audio and video
            // lists.
            boolean isAudio = "aac,adts,mp3,m4a,m4b,wav,3gp,amr,eac3,ogg,opus,m4r,webm".contains(ext);
            boolean isVideo = "m4v,mp4,mov,3g2,webm".contains(ext);
            boolean isText = "txt,htm,html".contains(ext);

            if (!isAudio && !isVideo && !isText) {
                // Builds the detail shown to the user, e.g. type audio/x-foo and extension foo
                // give "(audio/x-foo; .foo)".
                String mimeType = "";
                String theMimeType = rawFile.getType();
                if (theMimeType != null && theMimeType.length() > 0) {
                    mimeType += theMimeType + ";";
                }

                mimeType += " ." + ext;
                errorMessage = "External media is not a supported type and is unplayable. (" + mimeType + ")";
                importFailed = false;
                Log.e("ExternalMediaManager","External Media -- External media is not a supported type and is unplayable. (" + ext + ")");
                return false;
            }

            ContentResolver contentResolver = context.getContentResolver();

            // The MIME type passed to createFile comes from the document, else from the
            // ContentResolver, else is empty.
            String mimeType = rawFile.getType();
            if (mimeType == null || mimeType.length() == 0) {
                mimeType = contentResolver.getType(uri);
                if (mimeType == null) {
                    mimeType = "";
                }
            }

            // The file is requested under its name without extension so the provider can add the
            // extension it derives from the MIME type; e.g. "talk.mp3" with audio/mpeg is
            // requested as "talk".
            String newName = Utils.fileRemoveExtension(fileName);
            DocumentFile outputFile = path.createFile(mimeType, newName);
            if (outputFile == null || !outputFile.exists()) {
                errorMessage = "Failed to copy file to external media directory.";
                importFailed = false;
                Log.e("ExternalMediaManager","ExternalMedia -- Import failed: Failed to create destination file in external media directory.");
                return false;
            }

            // When the created name has no extension, as when an empty MIME type turns "talk" into
            // just "talk", the empty file is deleted and created again under the full original
            // name "talk.mp3".
            if (Utils.fileExtension(outputFile.getName()).length() == 0) {
                outputFile.delete();
                outputFile = path.createFile(mimeType, fileName);
                if (outputFile == null || !outputFile.exists()) {
                    errorMessage = "Failed to copy file to external media directory.";
                    importFailed = false;
                    Log.e("ExternalMediaManager","ExternalMedia -- Import failed: Failed to create destination file in external media directory.");
                    return false;
                }
            }

            // Each stream is closed in its own finally block, output before input, so both are
            // released even when the copy throws; the exception then reaches the outer catch.
            InputStream dataIn = contentResolver.openInputStream(rawFile.getUri());
            try {
                OutputStream dataOut = contentResolver.openOutputStream(outputFile.getUri());
                try {
                    Utils.copyStream(dataIn, dataOut);
                } finally {
                    Utils.tryCloseHandle(dataOut);
                }
            } finally {
                Utils.tryCloseHandle(dataIn);
            }

            // The copy is checked by building an episode from the destination file, which is what
            // a later scan will see.
            PodcastEpisode importedEpisode = createEpisode(outputFile);
            if (importedEpisode != null && importedEpisode.valid()) {
                clearError();
                // startImport relies on currentEpisode being set to report success.
                setCurrentEpisode(importedEpisode);
                // The reload runs inside the import task, so the merged list, database records and
                // totals include the new file before the listener is called.
                reloadEpisodes();
                Log.d("ExternalMediaManager","ExternalMedia -- Successfully imported file " + outputFile.getName());
                return false;
            } else {
                errorMessage = "Failed to create playable episode from copied file: " + outputFile.getName();
                importFailed = false;
                Log.e("ExternalMediaManager","ExternalMedia -- Failed to create playable episode from copied file: " + outputFile.getName());
                return false;
            }
        } catch (Exception ex) {
            // Any exception from opening streams or copying ends the import here, with the
            // exception message appended to errorMessage.
            errorMessage = "Failed to import file with error:\n" + ex.getMessage();
            importFailed = false;
            Log.e("ExternalMediaManager","ExternalMedia -- Failed to copy document to external media: " + ex.getMessage());
            return false;
        }
    }

    /**
     * The boolean result is dropped; startImport decides the outcome from errorMessage and
     * currentEpisode instead.
     */
    private void importFromUri(Uri uri) {
        importMedia(uri);
    }

    /**
     * cached holds the episodes just scanned from the directory and stored the ones from the
     * database. The result holds each stored record whose file was found, updated from its file,
     * plus each new file. All changed records are written back in one putEpisodes call.
     */
    private List<PodcastEpisode> mergeEpisodes(List<PodcastEpisode> cached, List<PodcastEpisode> stored) {
        List<PodcastEpisode> update = new ArrayList<>();
        List<PodcastEpisode> merged = new ArrayList<>();

        PodcastManager manager = PodcastManager.getInstance(PodcastApp.getContext());
        // Age limit, in seconds, after which a record missing on two or more merges is deleted
        // from the database.
        long remove = manager.getAutoDeleteSeconds();

        // Loop through which exist in the manager first
        for (PodcastEpisode storedEpisode : stored) {
            PodcastEpisode found = findEpisode(cached, storedEpisode.uid);
            boolean remove_record = false;
            boolean destroy_record = false;

            if (found == null) {
                // Previously known item that has gone missing; it is left out of the result
                remove_record = true;
                // A missing record is purged in two steps: the first merge that misses it only
                // sets PURGE and saves it, and a later merge that still misses it deletes it once
                // it is old enough.
                if (storedEpisode.hasFlag(PodcastFlags.PURGE)) {
                    // We've encountered it twice, we should decide what to do with it.
                    long timeSince = manager.getEpisodeAge(storedEpisode);
                    // A negative age also counts as expired. With remove = 86400, an age of 3600
                    // keeps the record in the database (still left out of the list), while 90000
                    // or -1 deletes it.
                    if (timeSince < 0 || timeSince >= remove) {
                        Log.d("ExternalMediaManager", "ExternalMedia -- Auto purging episode: " + storedEpisode.describe() + " auto time: " + timeSince);
                        // Time to destroy this record.
                        manager.getDatabase().del(storedEpisode.showUid, storedEpisode.uid);
                        remove_record = true;
                        destroy_record = true;
                    }
                } else {
                    // First observation of going missing
                    storedEpisode.addFlag(PodcastFlags.PURGE);
                    // changed() gates the save, so a record whose flags already matched is not
                    // written again.
                    if (storedEpisode.changed()) {
                        Log.d("ExternalMediaManager", "ExternalMedia -- " + storedEpisode.describe() + " is missing and will be marked for purge.");
                        queueForUpdate(update, storedEpisode);
                    }
                }
            } else {
                // Found previously known (it hasn't vanished), clear the purge flags
                storedEpisode.delFlag(1536L);
                // Every record with a file on disk is marked DOWNLOADED, whatever flags it had
                // before.
                storedEpisode.addFlag(PodcastFlags.DOWNLOADED);
                if (storedEpisode.changed()) {
                    Log.d("ExternalMediaManager", "ExternalMedia -- Found previously missing item: " + storedEpisode.describe() + ". Clearing purge flags.");
                    queueForUpdate(update, storedEpisode);
                }
            }

            // Since remove_record is set for every missing record, only records whose file was
            // found reach the merged list.
            if (remove_record == false && destroy_record == false) {
                merged.add(storedEpisode);
            }
        }

        // Loop through which exist in the file directory
        for (PodcastEpisode episode : cached) {
            // merged at this point holds only the found stored records, so a match means a known
            // file whose stored copy is refreshed from the scan.
            PodcastEpisode found = findEpisode(merged, episode.uid);
            if (found != null) {
                // Make sure it is up to date
                if (found.merge(episode)) {
                    Log.d("ExternalMediaManager", "ExternalMedia -- External item has changed and will be updated: " + episode.describe());
                    // Needs to be updated.
                    queueForUpdate(update, found);
                }
            } else {
                // New external item
                Log.d("ExternalMediaManager", "ExternalMedia -- Found new external item: " + episode.describe());
                // A file without a stored record is marked NEW and saved; updateTotals counts
                // these in totalNew.
                episode.addFlag(PodcastFlags.NEW);
                queueForUpdate(update, episode);
                merged.add(episode);
            }
        }

        if (update.size() > 0) {
            Log.d("ExternalMediaManager", "ExternalMedia -- Saving " + update.size() + " update(s) to database.");
            manager.getDatabase().putEpisodes(update);
        }

        // Sorted newest first by published date, which createEpisode takes from the file's
        // last-modified time.
        Collections.sort(merged, (lhs, rhs) -> rhs.getPublishedDate().compareTo(lhs.getPublishedDate()));
        return merged;
    }

    /**
     * The merge may write records to the database and delete them before the list and totals are
     * replaced; both callers, refresh and importMedia, reach this through BackgroundTask.run.
     */
    private void reloadEpisodes() {
        List<PodcastEpisode> storedEpisodes = loadStoredEpisodes();
        List<PodcastEpisode> scannedEpisodes = scanDirectory();
        episodes = mergeEpisodes(scannedEpisodes, storedEpisodes);
        updateTotals();
    }

    /**
     * Lazily creates the one instance; synchronized so concurrent first calls get the same object.
     */
    public synchronized static ExternalMediaManager getInstance() {
        if (instance == null) {
            instance = new ExternalMediaManager();
        }
        return instance;
    }

    /**
     * Invalid episodes are skipped without a log entry; valid ones are added for saving and also
     * passed to the manager's getPlay().applyFlags before the database write.
     */
    private void queueForUpdate(List<PodcastEpisode> update, PodcastEpisode episode) {
        if (episode != null && episode.valid()) {
            update.add(episode);

            PodcastManager.getInstance(PodcastApp.getContext()).getPlay().applyFlags(episode);
        }
    }

    /**
     * True only when a DocumentFile can be built for the Uri and reports it readable; exceptions
     * are logged and count as unreadable.
     */
    private boolean canReadUri(Uri uri) {
        if (uri == null)
            return false;

        try {
            DocumentFile handle = DocumentFile.fromSingleUri(PodcastApp.getContext(), uri);
            return (handle != null && handle.canRead());
        } catch (Exception ex) {
            Log.e("ExternalMediaManager", "Failed to read file: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Builds a readable title from a file name. The extension is dropped and letters and digits
     * are kept. A space goes between words, between letters and digits, and at each run of other
     * characters, and apostrophes are removed. For example "myPodcast_ep12.mp3" becomes "My
     * Podcast Ep 12".
     */
    private String titleFromFileName(String name) {
        if (name == null) return "";

        // Strip trailing extension
        int lastPeriod = name.lastIndexOf(".");
        if (lastPeriod >= 0) {
            name = name.substring(0, lastPeriod);
        }

        // Buffer and state variables
        StringBuilder buffer = new StringBuilder(name.length());
        final int digit = 4;
        final int lower = 3;
        final int upper = 2;
        final int none = 1;
        final int invalid = 0;
        // lastState records the class of the previous character; invalid means the start of the
        // name or a skipped character, and it decides whether the next lower-case letter is
        // capitalised.
        int lastState = invalid;

        // Loop through the string
        for (int i = 0; i < name.length(); i++) {
            char chr = name.charAt(i);

            // Lower case alpha
            if (chr >= 'a' && chr <= 'z') {
                if (lastState == digit) {
                    buffer.append(" ");
                }
                // Capitalises a word start, so "_ep" gives "Ep"; lower-case letters after any
                // other state are kept as they are.
                if (lastState == invalid) {
                    chr = Character.toUpperCase(chr);
                }

                buffer.append(chr);
                lastState = lower;
                continue;
            }

            // number
            if (chr >= '0' && chr <= '9') {
                // A digit run gets one leading space after letters, e.g. "ep12" gives "ep 12", but
                // none after a separator, whose space is already in the buffer.
                if (lastState == lower || lastState == upper || lastState == none) {
                    buffer.append(" ");
                }
                buffer.append(chr);
                lastState = digit;
                continue;
            }

            // Upper case alpha
            if (chr >= 'A' && chr <= 'Z') {
                // camelCase is split here: "myPodcast" gives "my Podcast", with the first letter
                // already raised to "My".
                if (lastState == lower || lastState == digit) {
                    buffer.append(" ");
                }

                // An upper-case letter right after an apostrophe is lowered, so "O'Brien" gives
                // "Obrien" and "don't" gives "Dont".
                if (lastState == none) {
                    chr = Character.toLowerCase(chr);
                }

                buffer.append(chr);
                lastState = upper;
                continue;
            }

            if (chr == '\'') {
                // Ignore apostrophe
                lastState = none;
                continue;
            }

            // Ignore everything else
            if (lastState != invalid) {
                buffer.append(" ");
            }
            lastState = invalid;
        }

        // We're done
        buffer.trimToSize();
        return buffer.toString();
    }

    /**
     * True only when a child with this exact name is found and reports that it exists.
     */
    private boolean existsInDirectory(DocumentFile directory, String fileName) {
        DocumentFile file = findFile(directory, fileName);
        return (file != null && file.exists());
    }

    /**
     * Linear search by uid that returns the first match; a null or empty list gives null.
     */
    private PodcastEpisode findEpisode(List<PodcastEpisode> episodes, String uid) {
        if (episodes == null || episodes.size() == 0) return null;
        for (int i = 0; i < episodes.size(); i++) {
            PodcastEpisode episode = episodes.get(i);
            if (episode.uid.equals(uid)) return episode;
        }
        return null;
    }

    /**
     * Returns null for a null directory or an empty name instead of querying the provider.
     */
    private DocumentFile findFile(DocumentFile directory, String fileName) {
        if (directory == null)
            return null;

        if (fileName == null || fileName.length() == 0)
            return null;

        return directory.findFile(fileName);
    }

    /**
     * Returns null for directories, for files without a name or extension, for unsupported types,
     * and for files unreadable both by Uri and by handle. Otherwise it returns an episode whose
     * uid is the file name.
     */
    private PodcastEpisode createEpisode(DocumentFile documentFile) {
        if (documentFile == null)
            return null;

        if (documentFile.isDirectory())
            return null;

        String fileName = documentFile.getName();
        if (fileName == null || fileName.length() == 0)
            return null;

        String ext = Utils.fileExtension(fileName);
        if (ext == null || ext.length() == 0)
            return null;

        boolean isAudio = "aac,adts,mp3,m4a,m4b,wav,3gp,amr,eac3,ogg,opus,m4r,webm".contains(ext);
        boolean isVideo = "m4v,mp4,mov,3g2,webm".contains(ext);
        boolean isText = "txt,htm,html".contains(ext);

        // webm is in both the audio and video lists, so its MIME type picks one; without an audio
        // or video MIME type both stay true and the audio flag wins below.
        if (ext.contains("webm")) {
            String theMime = documentFile.getType();
            if (theMime == null) {
                theMime = "";
            }

            if (theMime.startsWith("audio")) {
                isAudio = true;
                isVideo = false;
            } else if (theMime.startsWith("video")) {
                isAudio = false;
                isVideo = true;
            }
        }

        if (!isAudio && !isVideo && !isText) { return null; }

        Uri uri = documentFile.getUri();
        // Either check succeeding is enough to accept the file.
        if (!canReadUri(uri) && !documentFile.canRead()) return null;

        // Construct
        PodcastEpisode episode = new PodcastEpisode();
        episode.showUid = "external";
        episode.uid = fileName;

        episode.title = titleFromFileName(fileName);
        episode.mediaUrl = uri.toString();

        // The file's last-modified time serves as the published date, converted by
        // Utils.getSQLGMTDate.
        episode.published = Utils.getSQLGMTDate(new Date(documentFile.lastModified()));
        episode.mediaSize = documentFile.length();

        // Every external episode gets DOWNLOADED plus one of AUDIO, VIDEO or TEXT, in that order
        // of preference.
        episode.addFlag(PodcastFlags.DOWNLOADED);
        if (isAudio) { episode.addFlag(PodcastFlags.AUDIO); }
        else if (isVideo) { episode.addFlag(PodcastFlags.VIDEO); }
        else if (isText) { episode.addFlag(PodcastFlags.TEXT); }
        return episode;
    }

    /**
     * Reads the external show's records from the database through PodcastManager.
     */
    private List<PodcastEpisode> loadStoredEpisodes() {
        return PodcastManager.getInstance(PodcastApp.getContext()).getDatabase().getExternalEpisodes();
    }

    /**
     * Never returns null. A missing or unreadable directory, or an exception while listing, gives
     * an empty or partial list, and mergeEpisodes then treats the absent files as gone missing.
     */
    private List<PodcastEpisode> scanDirectory() {
        List<PodcastEpisode> result = new ArrayList<>();
        DocumentFile directory = getMediaDirectory();
        if (directory == null) {
            Log.e("ExternalMediaManager", "Failed to open external media directory.");
            return result;
        }

        try {
            if (directory.canRead()) {
                DocumentFile[] files = directory.listFiles();
                for (int i = 0; i < files.length; i++) {
                    PodcastEpisode episode = createEpisode(files[i]);
                    if (episode != null && episode.valid()) {
                        result.add(episode);
                    }
                }
            } else {
                Log.e("ExternalMediaManager", "External media directory is not readable.");
            }
        } catch (Exception ex) {
            Log.e("ExternalMediaManager", "Failed to read external media location: " + ex.getMessage());
        }

        return result;
    }

    // Public API

    public boolean isRefreshing() { return refreshing; }

    /**
     * Reflects the last import: true only when it stopped because the media directory was missing
     * or not writable.
     */
    public boolean hasImportError() { return importFailed; }

    /**
     * Prefers the configured document tree and falls back to the local app folder; returns null
     * only when both give null.
     */
    public DocumentFile getMediaDirectory() {
        DocumentFile directory = getConfiguredDirectory();
        if (directory != null) {
            return directory;
        }

        directory = getLocalDirectory();
        if (directory != null) {
            return directory;
        }

        return null;
    }

    /**
     * Reads the tree Uri saved under "external_media_location". Returns null when none is set,
     * when it cannot be opened or when it is not readable, and getMediaDirectory then uses the
     * local folder.
     */
    public DocumentFile getConfiguredDirectory() {
        PreferenceStore pref = PreferenceStore.defaultStore(PodcastApp.getContext());
        String mediaPath = pref.getString("external_media_location", "");
        if (mediaPath == null || mediaPath.length() == 0) {
            Log.i("ExternalMediaManager", "No external media path specified, trying local path.");
            return null;
        }

        Uri tree = Uri.parse(mediaPath);
        DocumentFile directory = DownloadUtils.openDocumentDir(PodcastApp.getContext(), tree);
        if (directory == null) {
            Log.e("ExternalMediaManager", "Failed to open external media directory.");
            return null;
        }

        if (!directory.canRead()) {
            Log.e("ExternalMediaManager", "External media directory is not readable.");
            return null;
        }

        return directory;
    }

    public DocumentFile getLocalDirectory() {
        // Null or empty from Utils.getDataDirWithFile means no local folder is available.
        String mediaPath = Utils.getDataDirWithFile(PodcastApp.getContext(),"external", null);
        if (mediaPath == null || mediaPath.length() == 0) {
            return null;
        }

        String dirSuffix = File.separator;
        if (!mediaPath.endsWith(dirSuffix)) {
            mediaPath += dirSuffix;
        }

        File directory = new File(mediaPath);
        if (!directory.exists()) {
            // The folder is created on first use together with a .nomedia file, which tells the
            // Android media scanner to skip it; failing to create that marker is only logged.
            if (directory.mkdirs()) {
                Log.i("ExternalMediaManager", "External Media -- Created local external media directory at path: " + mediaPath);
                try {
                    File nomedia = new File(mediaPath, ".nomedia");
                    if (!nomedia.exists() && nomedia.createNewFile()) {
                        Log.i("ExternalMediaManager", "External Media -- Created .nomedia file at path: " + nomedia.getAbsolutePath());
                    }
                } catch (Exception ex) {
                    Log.e("ExternalMediaManager", "Failed to create .nomedia file: " + ex.getMessage());
                }
            }
        }

        // The handle is returned whether or not the folder exists; the read and write checks in
        // scanDirectory and importMedia are what reject it.
        return DocumentFile.fromFile(directory);
    }

    /**
     * Returns at once while a refresh is running; refreshing is set in onTaskStarting and cleared
     * in onTaskCompleted.
     */
    public void refresh() {
        if (isRefreshing()) {
            Log.d("ExternalMediaManager", "Already busy with refresh.");
            return;
        }

        BackgroundTask.run(this::reloadEpisodes, new BackgroundTask.TaskListener() {
            @Override
            public void onTaskStarting() {
                refreshing = true;
                Log.i("ExternalMediaManager", "ExternalMedia -- Refresh started.");
            }

            @Override
            public void onTaskCompleted() {
                refreshing = false;
                Log.i("ExternalMediaManager", "ExternalMedia -- Refresh completed with " + episodes.size() + " episode(s).");

                // Listeners get the show, whose totals reloadEpisodes has already updated, and the
                // full merged list.
                Map<String, Object> result = PodcastManager.makeEventMap(externalShow, episodes);
                PodcastManager manager = PodcastManager.getInstance(PodcastApp.getContext());
                manager.notifyListeners(result);
            }
        });
    }

    /**
     * Empties the list in place and zeroes the count, download and size totals; nothing in the
     * database or directory is touched.
     */
    public void clear() {
        episodes.clear();
        externalShow.totalEpisodes = 0;
        externalShow.totalDownloads = 0;
        externalShow.totalSize = 0;
        clearError();
    }

    public void setCurrentEpisode(PodcastEpisode episode) {
        currentEpisode = episode;
    }

    /**
     * A non-empty MIME type decides on its own: audio, video, text/htm or text/plain are accepted,
     * and anything else is rejected without looking at the extension. Only when the type is
     * missing does the extension go through the same lists as createEpisode.
     */
    public boolean isSupportedMedia(Uri uri) {
        if (uri == null) {
            return false;
        }

        DocumentFile doc = DocumentFile.fromSingleUri(PodcastApp.getContext(), uri);
        if (doc == null) {
            return false;
        }

        String displayName = doc.getName();
        if (displayName == null || displayName.length() == 0) {
            return false;
        }

        String mtype = doc.getType();
        if (mtype != null && mtype.length() > 0) {
            boolean isText = mtype.contains("text/htm") || mtype.contains("text/plain");
            return mtype.contains("audio") || mtype.contains("video") || isText;
        }

        String ext = Utils.fileExtension(displayName);
        if (ext == null || ext.length() == 0) {
            return false;
        }

        boolean isAudio = "aac,adts,mp3,m4a,m4b,wav,3gp,amr,eac3,ogg,opus,m4r,webm".contains(ext);
        boolean isVideo = "m4v,mp4,mov,3g2,webm".contains(ext);
        boolean isText = "txt,htm,html".contains(ext);

        return isAudio || isVideo || isText;
    }

    /**
     * Every listed episode is a local file, so totalDownloads equals totalEpisodes. For example,
     * two episodes of 1000 and 2500 bytes, one flagged NEW, give 2, 2, 3500 and 1.
     */
    public void updateTotals() {
        externalShow.totalEpisodes = episodes.size();
        externalShow.totalDownloads = episodes.size();
        externalShow.totalSize = 0;
        externalShow.totalNew = 0;

        for (int i = 0; i < episodes.size(); i++) {
            PodcastEpisode episode = episodes.get(i);
            externalShow.totalSize += episode.mediaSize;
            if (episode.hasFlag(PodcastFlags.NEW)) {
                externalShow.totalNew += 1;
            }
        }
    }

    public void clearError() {
        errorMessage = null;
        importFailed = false;
    }

    public void clearCurrentEpisode() {
        currentEpisode = null;
    }

    /**
     * Returns true only when the file was found, existed and was deleted; this method does not
     * change the episode's database record or the in-memory list.
     */
    public boolean deleteMedia(PodcastEpisode episode) {
        if (episode == null) {
            return false;
        }

        DocumentFile directory = getMediaDirectory();
        if (directory == null) {
            Log.e("ExternalMediaManager", "Failed to delete media: Failed to open parent directory.");
            return false;
        }

        // The file is looked up by the episode uid, which is its file name, inside whichever media
        // directory is current now.
        String fileName = episode.uid;
        DocumentFile mediaFile = directory.findFile(fileName);
        if (mediaFile == null) {
            Log.e("ExternalMediaManager", "Failed to delete media: File could not be found in parent.");
            return false;
        }

        if (!mediaFile.exists()) {
            Log.e("ExternalMediaManager", "Failed to delete media: File does not exist.");
            return false;
        }

        if (!mediaFile.delete()) {
            Log.e("ExternalMediaManager", "Failed to delete media at path: " + mediaFile.getUri());
            return false;
        }

        return true;
    }

    /**
     * episode must not be null, since its uid is read directly; null is returned when the
     * directory or the file is not found.
     */
    public DocumentFile findMediaFile(PodcastEpisode episode) {
        DocumentFile directory = getMediaDirectory();
        if (directory == null) {
            Log.e("ExternalMediaManager", "Failed to locate media: Failed to open parent directory.");
            return null;
        }

        String fileName = episode.uid;

        return findFile(directory, fileName);
    }

    public List<PodcastEpisode> getEpisodes() {
        return episodes;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public PodcastEpisode getCurrentEpisode() {
        return currentEpisode;
    }

    public PodcastShow getShow() {
        return externalShow;
    }

    /**
     * Size of the current merged list, the same value updateTotals stores as totalEpisodes.
     */
    public long getEpisodeCount() {
        return episodes.size();
    }

    /**
     * Any non-empty errorMessage counts, including one set with importFailed false.
     */
    public boolean hasError() {
        return (errorMessage != null && errorMessage.length() > 0);
    }

    /**
     * Error and current episode are cleared on the calling thread before the task runs, so
     * leftovers from an earlier import are not reported for this one.
     */
    public void startImport(Uri uri, ImportListener listener) {
        clearError();
        clearCurrentEpisode();

        BackgroundTask.run(() -> this.importFromUri(uri), new BackgroundTask.TaskListener() {
            @Override
            public void onTaskStarting() { }

            @Override
            public void onTaskCompleted() {
                if (listener != null) {
                    PodcastEpisode episode = getCurrentEpisode();
                    // Without an error message, a missing currentEpisode is still reported as a
                    // failure, and the message passed is then null.
                    if (hasError() || episode == null) {
                        listener.onImportFailed(getErrorMessage(), hasImportError());
                    } else {
                        listener.onEpisodeImported(getCurrentEpisode());
                    }
                }
            }
        });
    }
}
