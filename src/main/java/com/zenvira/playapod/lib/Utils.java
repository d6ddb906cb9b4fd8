/*
 * Static helpers used across the app; the private constructor keeps it from being instantiated.
 * The merge rules decide when an incoming value replaces a stored one. Text and number helpers
 * fall back to 0, "" or the input instead of throwing. The date helpers share one GMT formatter
 * guarded by the class lock. File helpers build paths under the data dir and read, copy and delete
 * files. Intent helpers open screens, links and settings. The link handlers turn OPML imports,
 * playapod links and push taps into subscriptions or a select-view local broadcast, and toasts are
 * posted to the main thread.
 */
package com.zenvira.playapod.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.TaskStackBuilder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.playapod.MainActivity;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.model.PodcastEpisode;
import com.zenvira.playapod.model.PodcastFetcher;
import com.zenvira.playapod.model.PodcastPlay;
import com.zenvira.playapod.model.PodcastShow;
import com.zenvira.playapod.view.nowplaying.NowPlayingActivity;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Static helpers shared by the app: conversions, files, dates, intents, toasts and alerts.
 */
public final class Utils {

    public static final String TAG = "Utils";

    /**
     * Local broadcast action sent by openShow. A receiver must register for this exact text with
     * LocalBroadcastManager to handle it.
     */
    private static final String ACTION_SELECT_VIEW = "com.zenvira.playapod.SELECT_VIEW";

    /**
     * Used by randInt when the caller passes a null Random.
     */
    private static final Random _random = new Random();

    // Dates are stored as GMT text that sorts in time order, e.g. "2024-05-01 13:45:00".
    private static SimpleDateFormat _sqlDateFormatter = gmtFormatter(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US));

    private Utils() {
    }

    // region Merging

    /** A text value is taken only when it is non-empty and differs. */
    public static boolean acceptMerge(String current, String other) {
        // The default minimum length of 1 is what rejects empty text. Example: current "a" with
        // other "" gives false, and other "b" gives true.
        return acceptMerge(current, other, 1);
    }

    /** Empty text is accepted only with a minimum length of 0 (for example a cleared list). */
    public static boolean acceptMerge(String current, String other, int minLength) {
        // A null other is never accepted, whatever minLength is. A null current with a long enough
        // other is accepted, because other.equals(null) is false.
        return other != null && other.length() >= minLength && !other.equals(current);
    }

    /** A number is taken only when it is above zero and differs. */
    public static boolean acceptMerge(long current, long other) {
        // The minimum of 1 rejects zero and negatives. Example: current 5 with other 0 gives
        // false, and other 7 gives true.
        return acceptMerge(current, other, 1L);
    }

    /** A number is taken when it is at least minValue and differs. */
    public static boolean acceptMerge(long current, long other, long minValue) {
        return other >= minValue && other != current;
    }

    // endregion

    // region Text

    /** Joins base and value with separator, skipping an empty side. */
    public static String addParam(String base, String value, String separator) {
        // A null base counts as empty. Example: ("a=1", "b=2", "&") gives "a=1&b=2". An empty
        // value returns base, and an empty base returns value with no leading separator.
        if (base == null) {
            base = "";
        }
        if (value == null || value.length() == 0) {
            return base;
        }
        if (base.length() == 0) {
            return value;
        }
        return base + separator + value;
    }

    public static String capitalizeString(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        // Only the first char changes, using the default locale's case rules; the rest keeps its
        // case.
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /** Upper-cases the first letter of every word and leaves the rest as it is ("TV" stays "TV"). */
    public static String capitalizeWords(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        // wordStart follows the previous char: true at the start and after any white space. So
        // "hello  tv" becomes "Hello  Tv", and runs of spaces are kept.
        boolean wordStart = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            sb.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return sb.toString();
    }

    /** Collapses runs of white space into one space and trims. */
    public static String compressText(String text) {
        if (text == null) {
            return "";
        }
        // Example: "  a\n\t b " gives "a b".
        return text.replaceAll("\\s+", " ").trim();
    }

    public static String removeHtml(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        // Text with no '<' and no '&' has no tags or entities, so it is returned without going
        // through Html.
        if (text.indexOf('<') < 0 && text.indexOf('&') < 0) {
            return text;
        }
        // U+FFFC is the object replacement character that fromHtml puts where embedded objects
        // such as images were. It is removed before trimming.
        return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString().replace("\uFFFC", "").trim();
    }

    /** Cuts text longer than maxSize to maxSize characters ending in "..."; 0 or less keeps it whole. */
    public static String trimText(String text, int maxSize) {
        if (text == null) {
            return "";
        }
        if (maxSize <= 0 || text.length() <= maxSize) {
            return text;
        }
        // The three dots count toward maxSize, so ("abcdefgh", 6) gives "abc...". At 3 or less
        // there is no room for them, so ("abcdefgh", 2) gives "ab".
        if (maxSize <= 3) {
            return text.substring(0, maxSize);
        }
        return text.substring(0, maxSize - 3) + "...";
    }

    public static boolean isValidEmail(String email) {
        return email != null && email.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String URLEncode(String text) {
        if (text == null) {
            return "";
        }
        try {
            // Form encoding with URLEncoder: a space becomes "+", not "%20". On failure the text
            // comes back unencoded.
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "Failed to encode url text: " + e.getMessage());
            return text;
        }
    }

    public static String URLDecode(String text) {
        if (text == null) {
            return "";
        }
        try {
            // Decoding turns "+" into a space. A malformed "%" escape throws, and the raw text
            // comes back.
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "Failed to decode url text: " + e.getMessage());
            return text;
        }
    }

    /** Resolves a relative url against baseUrl; absolute, empty or unresolvable urls come back unchanged. */
    public static String getUrlFromBaseUrl(String url, String baseUrl) {
        if (url == null) {
            return "";
        }
        // A url that parses with any scheme counts as absolute and is returned untouched. So does
        // every url when there is no base.
        if (url.length() == 0 || baseUrl == null || baseUrl.length() == 0 || Uri.parse(url).getScheme() != null) {
            return url;
        }
        try {
            // The relative url resolves against the base's directory. Example: "ep1.mp3" against a
            // base whose path is "/feed/rss" gives the same host with "/feed/ep1.mp3", and a
            // leading "/" resolves from the host root. A base that new URL rejects lands in the
            // catch.
            return new URL(new URL(baseUrl), url).toString();
        } catch (Exception e) {
            Log.e(TAG, "Failed to resolve url: " + url + " against: " + baseUrl);
            return url;
        }
    }

    // endregion

    // region Numbers

    public static String intToStr(int value) {
        return String.valueOf(value);
    }

    /** Unparsable text gives 0; decimals are truncated. */
    public static int strToInt(String text) {
        if (text == null) {
            return 0;
        }
        text = text.trim();
        try {
            // parseInt is tried first. On failure the double parse covers decimals, so "12.9"
            // gives 12 and "-3.7" gives -3. A value beyond int range also fails parseInt, and the
            // double-to-int cast then clamps it to Integer.MAX_VALUE or MIN_VALUE.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(text);
            } catch (NumberFormatException ignore) {
                return 0;
            }
        }
    }

    /** Unparsable text gives 0; decimals are truncated. */
    public static long strToLong(String text) {
        if (text == null) {
            return 0L;
        }
        text = text.trim();
        try {
            // Same two steps as strToInt with long: "7.8" gives 7, and only text neither parser
            // accepts gives 0.
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(text);
            } catch (NumberFormatException ignore) {
                return 0L;
            }
        }
    }

    public static float strToFloat(String text) {
        if (text == null) {
            return 0.0f;
        }
        try {
            // The text is trimmed before parsing, and bad text gives 0 rather than an exception.
            return Float.parseFloat(text.trim());
        } catch (NumberFormatException e) {
            return 0.0f;
        }
    }

    /** A number between min and max, both included. A null Random uses a shared one. */
    public static int randInt(Random rand, int min, int max) {
        // An equal or reversed range gives min without drawing a number.
        if (max <= min) {
            return min;
        }
        Random r = rand != null ? rand : _random;
        // The nextInt bound is exclusive, so the +1 makes max reachable. Example: min 3 and max 5
        // gives nextInt(3), which is 0 to 2, so the result is 3 to 5.
        return min + r.nextInt(max - min + 1);
    }

    /** 999 stays "999", 1234 gives "1.2K", 2000000 gives "2M". */
    public static String numberAsStringWithUnitsOfMeasure(long number) {
        if (number < 1000) {
            return String.valueOf(number);
        }
        final String[] units = {"K", "M", "B", "T"};
        double value = number;
        int unit = -1;
        // Divides by 1000 per unit and stops at "T", so larger numbers keep growing in T.
        while (value >= 1000 && unit < units.length - 1) {
            value /= 1000;
            unit++;
        }
        // Rounding can reach 1000. Example: 999999 divides to 999.999 and formats as "1000.0", so
        // it is divided once more and shown as "1M" rather than "1000K".
        String text = String.format(Locale.US, "%.1f", value);
        if (Double.parseDouble(text) >= 1000 && unit < units.length - 1) {
            value /= 1000;
            unit++;
            text = String.format(Locale.US, "%.1f", value);
        }
        // Example: 10000 gives "10.0", which becomes "10K", while 1500 keeps "1.5K".
        if (text.endsWith(".0")) {
            text = text.substring(0, text.length() - 2);
        }
        return text + units[unit];
    }

    /** Bytes as "512 B", "1.5 KB", "12.3 MB"; 0 or less gives "". */
    public static String convertSizeToString(long bytes) {
        if (bytes <= 0) {
            return "";
        }
        if (bytes < 1024) {
            return bytes + " B";
        }
        final String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        // Steps of 1024 with one decimal that is always kept. Example: 1536 bytes gives "1.5 KB",
        // and 1048576 gives "1.0 MB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /** Seconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String convertTimeToString(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // Example: 3725 seconds is 1 hour, 2 minutes and 5 seconds, shown as "1:02:05". 125 gives
        // "2:05", and negative input is shown as "0:00".
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Reads "hh:mm:ss", "mm:ss" or plain seconds (decimals allowed); anything else gives 0. */
    public static long convertStringToSeconds(String text) {
        if (text == null || text.trim().length() == 0) {
            return 0L;
        }
        try {
            double total = 0;
            for (String part : text.trim().split(":")) {
                // Each part moves the earlier total up one unit of 60. Example: "1:02:05" gives
                // ((1*60)+2)*60+5 = 3725. The fraction is cut only at the end, so "90.7" gives 90.
                // Any part that is not a number gives 0.
                total = total * 60 + Double.parseDouble(part.trim());
            }
            return (long) total;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** Minutes as "2h 5m" (short) or "2 hours 5 minutes". */
    public static String convertMinutesToDescription(long totalMinutes, boolean shortForm) {
        if (totalMinutes < 0) {
            totalMinutes = 0;
        }
        long hours = totalMinutes / 60;
        long minutes = totalMinutes % 60;
        String hourText;
        String minuteText;
        if (shortForm) {
            hourText = hours + "h";
            minuteText = minutes + "m";
        } else {
            hourText = hours + (hours == 1 ? " hour" : " hours");
            minuteText = minutes + (minutes == 1 ? " minute" : " minutes");
        }
        // With zero hours only the minutes show, even "0m". Whole hours drop the minutes. Example:
        // 120 gives "2h", 125 gives "2h 5m", and the long form of 61 gives "1 hour 1 minute".
        if (hours == 0) {
            return minuteText;
        }
        return minutes == 0 ? hourText : hourText + " " + minuteText;
    }

    public static <T> boolean moveItemInList(List<T> list, int from, int to) {
        // Equal or out-of-range indices leave the list untouched and return false.
        if (list == null || from == to || from < 0 || to < 0 || from >= list.size() || to >= list.size()) {
            return false;
        }
        // Removing first shifts the later items down, then the item is inserted at its final
        // index. Example: [a,b,c,d] moving 0 to 2 gives [b,c,a,d].
        T item = list.remove(from);
        list.add(to, item);
        return true;
    }

    // endregion

    // region Hashes and uids

    /** Lower-case hex MD5 of the UTF-8 text. */
    public static String generateMD5(String text) {
        if (text == null) {
            text = "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // b & 0xff turns the signed byte into 0 to 255, so negative bytes also print as
                // two hex digits. The 16-byte digest gives 32 chars.
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "Failed to generate MD5: " + e.getMessage());
            return "";
        }
    }

    /** Show and episode uids are the MD5 of their url; an empty url gives "". */
    public static String generateUidFromUrl(String url) {
        // The uid depends only on the url text. The same url gives the same uid on every run and
        // device, while any difference in the text, such as case or a trailing slash, gives
        // another uid.
        if (url == null || url.length() == 0) {
            return "";
        }
        return generateMD5(url);
    }

    // endregion

    // region Dates

    private static SimpleDateFormat gmtFormatter(SimpleDateFormat formatter) {
        // GMT keeps stored dates independent of the device time zone.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter;
    }

    /** The format is used in GMT. */
    public static synchronized void setSQLDateFormatter(SimpleDateFormat formatter) {
        // Synchronized like the format and parse methods, since a SimpleDateFormat must not be
        // used by two threads at once. A null formatter keeps the current one.
        if (formatter != null) {
            _sqlDateFormatter = gmtFormatter(formatter);
        }
    }

    public static String getSQLGMTDate() {
        return getSQLGMTDate(new Date());
    }

    public static synchronized String getSQLGMTDate(Date date) {
        if (date == null) {
            return "";
        }
        // Formatting uses the one shared formatter, so it runs under the class lock.
        return _sqlDateFormatter.format(date);
    }

    /** Null when the text is empty or not in the SQL format. */
    public static synchronized Date getSQLGMTDate(String date) {
        if (date == null || date.length() == 0) {
            return null;
        }
        try {
            // SimpleDateFormat.parse reads from the start and accepts text that has extra
            // characters after a valid date.
            return _sqlDateFormatter.parse(date);
        } catch (Exception e) {
            return null;
        }
    }

    // endregion

    // region Files

    public static String getDataDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /** The data dir, then the optional sub directory, then the optional file name. */
    public static String getDataDirWithFile(Context context, String directory, String fileName) {
        // Example: ("images", "a.jpg") gives the files dir followed by "/images/a.jpg". Empty
        // parts are skipped, so with both empty the result is the data dir itself. Nothing is
        // created on disk.
        String path = getDataDir(context);
        if (directory != null && directory.length() > 0) {
            path += File.separator + directory;
        }
        if (fileName != null && fileName.length() > 0) {
            path += File.separator + fileName;
        }
        return path;
    }

    public static String getCacheDir(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    public static boolean fileExists(String path) {
        return path != null && path.length() > 0 && new File(path).exists();
    }

    /** True when the file is gone afterwards, also when it never existed. */
    public static boolean fileRemove(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        File file = new File(path);
        // exists is checked first, so a missing file counts as removed without calling delete.
        return !file.exists() || file.delete();
    }

    /** Deletes the directory and everything in it. An empty path is refused. */
    public static boolean fileRemoveDirectory(String path) {
        if (path == null || path.length() == 0) {
            Log.e(TAG, "Refusing to remove a directory with an empty path.");
            return false;
        }
        File dir = new File(path);
        // A missing directory counts as removed, as in fileRemove.
        return !dir.exists() || deleteRecursive(dir);
    }

    private static boolean deleteRecursive(File file) {
        boolean result = true;
        // Children are deleted depth first, before their directory, because a directory can only
        // be deleted once it is empty. A failed child makes the result false, but the walk goes on
        // with the rest.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                result &= deleteRecursive(child);
            }
        }
        if (!file.delete()) {
            Log.e(TAG, "Failed to delete: " + file.getAbsolutePath());
            result = false;
        }
        return result;
    }

    /** Lower-case extension without the dot, or "". */
    public static String fileExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        // A dot before the last '/' belongs to a directory name, so "dir.v2/file" gives "". A
        // trailing dot gives "" as well.
        if (dot < 0 || dot < fileName.lastIndexOf('/')) {
            return "";
        }
        return fileName.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static String fileRemoveExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        // dot <= 0 returns a name starting with a dot, such as ".nomedia", whole, and a dot in a
        // directory part is left in place.
        if (dot <= 0 || dot < fileName.lastIndexOf('/')) {
            return fileName;
        }
        return fileName.substring(0, dot);
    }

    /** Reads a file path or a content/file uri as UTF-8 text; "" on failure. */
    public static String fileReadAsString(Context context, String pathOrUri) {
        if (pathOrUri == null || pathOrUri.length() == 0) {
            return "";
        }
        InputStream in = null;
        try {
            // Text with a scheme, such as content: or file:, goes through the content resolver. A
            // plain path has no scheme and is opened with FileInputStream.
            Uri uri = Uri.parse(pathOrUri);
            in = uri.getScheme() != null ? context.getContentResolver().openInputStream(uri) : new FileInputStream(pathOrUri);
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out);
            // The whole stream is buffered before decoding, so a multi-byte char is never split
            // between reads.
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "Failed to read file: " + pathOrUri + " error: " + e.getMessage());
            return "";
        } finally {
            // Runs on every way out, including the early return when the resolver gives no stream.
            tryCloseHandle(in);
        }
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // Copies until read returns -1, writing only the bytes read in each round. Neither stream
        // is closed here; the caller closes them.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }

    public static void tryCloseHandle(Closeable handle) {
        if (handle == null) {
            return;
        }
        try {
            // Close errors are only logged, so this can run in finally blocks without replacing an
            // exception already in flight.
            handle.close();
        } catch (Exception e) {
            Log.w(TAG, "Failed to close handle: " + e.getMessage());
        }
    }

    // endregion

    // region App and device

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The name used for the app in share texts. */
    public static String getShareAppName(Context context) {
        return getAppName(context);
    }

    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Gives "" when the package info can't be read or has no version name.
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public static long getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // PackageInfoCompat reads the long version code on every platform level, and failure gives
        // 0. PodcastApp.upgrade casts this to int.
        return info != null ? PackageInfoCompat.getLongVersionCode(info) : 0L;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            Log.e(TAG, "Failed to read package info: " + e.getMessage());
            return null;
        }
    }

    /** Amazon devices have no Play services and use the Amazon store. */
    public static boolean isAmazonBuild() {
        // Decided from Build.MANUFACTURER at run time, ignoring case, not from how the app was
        // built.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String getRatingURL(Context context) {
        // Both store urls end in the package name, so they follow the installed application id.
        String packageName = context.getPackageName();
        if (isAmazonBuild()) {
            return "https://www.amazon.com/gp/mas/dl/android?p=" + packageName;
        }
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    public static boolean isBackgroundRestricted(Context context) {
        // ActivityManager.isBackgroundRestricted exists only from API 28, so older devices get
        // false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isBackgroundRestricted();
    }

    public static boolean isConnectedToWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // Only the active network counts. With Wi-Fi and mobile both up, the result follows the
        // network the system reports as active.
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = network != null ? cm.getNetworkCapabilities(network) : null;
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isLargeScreen(Context context) {
        // screenLayout packs several fields; the mask keeps only the size bits, and both large and
        // xlarge pass the check.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** dp to pixels. */
    public static float getPixelSize(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** sp to pixels. */
    public static float getPixelFontSize(Context context, float sp) {
        // sp also scales with the user's font size setting, while dp scales only with density.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /** A size in density units to pixels. */
    public static float getPixelFontSizeForDensitySize(Context context, float size) {
        // Converts as dp, not sp, so the user's font scale does not change the result.
        return getPixelSize(context, size);
    }

    /** 0 when no resource of that name and type exists. */
    public static int getResourceIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** The support action bar's themed context, or null. */
    public static Context getThemedContextFromActivityCompat(Activity activity) {
        // Null comes back both for an activity that is not an AppCompatActivity and when no
        // support action bar is set.
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                return actionBar.getThemedContext();
            }
        }
        return null;
    }

    public static void setKeepScreenOn(Activity activity, boolean keepOn) {
        if (activity == null) {
            return;
        }
        if (keepOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** Hides the system bars (a swipe shows them for a moment) or shows them again. */
    public static void setImmersiveMode(Activity activity, boolean enabled) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        if (enabled) {
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    // endregion

    // region Intents

    public static Intent getLauncherIntent(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // An explicit MainActivity intent is the fallback when the package has no launcher entry.
        if (intent == null) {
            intent = new Intent(context, MainActivity.class);
        }
        return intent;
    }

    /** Opens the main screen, bringing a running task to the front. */
    public static Intent buildAppContentIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK lets a context that is not an activity start it. SINGLE_TOP reuses MainActivity
        // when it is already on top instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public static Intent buildNowPlayingIntent(Context context, PodcastEpisode episode) {
        Intent intent = new Intent(context, NowPlayingActivity.class);
        if (episode != null) {
            // Only the episode uid is put under "episode", and without an episode the screen gets
            // no extra.
            intent.putExtra("episode", episode.uid);
        }
        return intent;
    }

    /** Main screen with the now playing screen on top, so back returns to the app. */
    public static TaskStackBuilder buildNowPlayingBackStack(Context context, PodcastPlay play) {
        TaskStackBuilder builder = TaskStackBuilder.create(context);
        builder.addNextIntent(new Intent(context, MainActivity.class));
        // A null play passes a null episode, so the top intent has no episode extra.
        builder.addNextIntent(buildNowPlayingIntent(context, play != null ? play.episode : null));
        return builder;
    }

    public static void openURL(Context context, String url) {
        if (context == null || url == null || url.length() == 0) {
            return;
        }
        // The system picks a handler for the uri's scheme, and when there is none the failure is
        // only logged.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(context, intent);
    }

    public static void showAppNotificationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // EXTRA_APP_PACKAGE selects this app's page in the notification settings.
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        startActivity(context, intent);
    }

    public static void showAppSystemSettings(Context context) {
        // The "package:" uri names this app for its system details page.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        startActivity(context, intent);
    }

    private static void startActivity(Context context, Intent intent) {
        // A context that is not an activity has no task to start into, so NEW_TASK is added.
        // Without it the platform rejects the start from such a context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No activity for intent: " + intent + " error: " + e.getMessage());
        }
    }

    /** Starts the launcher screen in a fresh task and closes the current one. */
    public static void restartApp(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = getLauncherIntent(activity);
        // CLEAR_TASK with NEW_TASK removes every activity in the target task before the launcher
        // screen starts. finishAffinity also finishes the caller and the activities below it that
        // share its affinity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finishAffinity();
    }

    /**
     * Mails feedback with app and device details. A problem report (report true) also carries the
     * end of the log file; a rating above 0 is included.
     */
    public static void sendFeedback(Activity activity, boolean report, int rating) {
        if (activity == null) {
            return;
        }
        String appName = getAppName(activity);
        // Two leading blank lines leave room to write above the app and device details.
        StringBuilder body = new StringBuilder("\n\n");
        body.append(appName).append(' ').append(getAppVersion(activity))
                .append(" (").append(getAppVersionCode(activity)).append(")\n");
        body.append("Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        body.append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        if (rating > 0) {
            body.append("Rating: ").append(rating).append('\n');
        }
        if (report) {
            // At most the last 16 KB of the log file is added.
            body.append('\n').append(readLogTail(16 * 1024));
        }

        // ACTION_SENDTO with a bare "mailto:" uri is handled by mail apps. No recipient is set
        // here.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, appName + (report ? " Problem Report" : " Feedback"));
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        startActivity(activity, intent);
    }

    private static String readLogTail(int maxBytes) {
        String logPath = Log.getLogPath();
        if (logPath == null || logPath.length() == 0) {
            return "";
        }
        File file = new File(logPath, "log.txt");
        if (!file.exists()) {
            return "";
        }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            // The start is clamped at 0, so a log shorter than maxBytes is read whole, and the
            // array length never exceeds maxBytes. Example: a 40000-byte log with maxBytes 16384
            // is read from byte 23616.
            long start = Math.max(0, raf.length() - maxBytes);
            byte[] data = new byte[(int) (raf.length() - start)];
            raf.seek(start);
            raf.readFully(data);
            return new String(data, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "Failed to read log file: " + e.getMessage());
            return "";
        } finally {
            tryCloseHandle(raf);
        }
    }

    // endregion

    // region Incoming links

    /**
     * Reads an OPML document from a content or file uri and subscribes to its feeds. Returns false
     * for any other uri.
     */
    public static boolean handleOpmlImportUri(Activity activity, Uri uri) {
        if (activity == null || uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        // Only content and file uris are opened; any other scheme returns false without touching
        // the resolver.
        if (!"content".equalsIgnoreCase(scheme) && !"file".equalsIgnoreCase(scheme)) {
            return false;
        }

        // The application context is what the callback below keeps, so the activity is not held
        // while the result is pending.
        final Context appContext = activity.getApplicationContext();
        final InputStream stream;
        try {
            stream = appContext.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open OPML document: " + uri + " error: " + e.getMessage());
            return false;
        }
        if (stream == null) {
            return false;
        }

        Log.d(TAG, "Importing OPML from: " + uri);
        // The stream goes to PodcastFetcher.getShowUrlsFromStream with a main-thread Handler whose
        // callback receives the result message. Returning true here means the import started, not
        // that feeds were found.
        PodcastFetcher.getShowUrlsFromStream(stream, new Handler(Looper.getMainLooper(), msg -> {
            // The stream is closed only when the result message arrives, so it stays open while
            // the fetcher may still read it.
            tryCloseHandle(stream);
            // msg.obj must be a String[]. Anything else, including null, counts as no feeds and
            // shows the import-failed toast.
            String[] urls = msg.obj instanceof String[] ? (String[]) msg.obj : new String[0];
            Log.d(TAG, "OPML import found " + urls.length + " feeds.");
            if (urls.length == 0) {
                showShortToast(appContext, R.string.error_import_failed);
            } else {
                PodcastManager.getInstance(appContext).subscribeUrls(urls);
            }
            return true;
        }));
        return true;
    }

    /** Handles playapod:// links; "playapod://podcast/<show uid>" opens that show's episodes. */
    public static boolean handlePlayapodUri(Activity activity, Uri uri) {
        if (activity == null || uri == null || !"playapod".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        // The host is not a path segment. For a podcast link the host is "podcast" and the first
        // path segment is taken as the show uid.
        List<String> segments = uri.getPathSegments();
        if ("podcast".equalsIgnoreCase(uri.getHost()) && segments.size() > 0) {
            if (!openShow(activity, segments.get(0))) {
                Log.w(TAG, "No subscribed show for link: " + uri);
            }
        } else {
            Log.w(TAG, "Unknown link: " + uri);
        }
        // Every playapod link returns true, even an unknown one or one with no matching show, so
        // the caller treats it as handled.
        return true;
    }

    public static boolean handlePlayapodUrl(Activity activity, String url) {
        if (url == null || url.length() == 0) {
            return false;
        }
        return handlePlayapodUri(activity, Uri.parse(url));
    }

    /** A push message's "uid" extra opens that show, once. */
    public static boolean handleNotificationIntent(Activity activity, Intent intent) {
        if (activity == null || intent == null || !intent.hasExtra("uid")) {
            return false;
        }
        String uid = intent.getStringExtra("uid");
        // Removing the extra from the intent makes a second pass over the same intent return
        // false.
        intent.removeExtra("uid");
        return uid != null && openShow(activity, uid.trim());
    }

    private static boolean openShow(Context context, String showUid) {
        if (showUid == null || showUid.length() == 0) {
            return false;
        }
        // Only shows the manager returns can open; an unknown uid gives false and no broadcast.
        PodcastShow show = PodcastManager.getInstance(context).getShow(showUid);
        if (show == null) {
            return false;
        }
        Bundle args = new Bundle();
        // The broadcast carries the destination id, show uid and display title. A receiver
        // registered for ACTION_SELECT_VIEW acts on them.
        args.putInt("select_view_id", R.id.episodeListFragment);
        args.putString("show", show.uid);
        args.putString("title", show.getDisplayTitle());
        notifyApp(context, ACTION_SELECT_VIEW, args);
        return true;
    }

    // endregion

    // region Messages

    /** A local broadcast of action with the extras, to receivers registered with LocalBroadcastManager. */
    public static void notifyApp(Context context, String action, Bundle extras) {
        Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // LocalBroadcastManager delivers only inside this process, and sendBroadcast queues the
        // intent for receivers that run later on the main thread.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void showAlert(Context context, String title, String message) {
        if (context == null) {
            return;
        }
        // The context has to be able to show a dialog, such as an activity with an AppCompat
        // theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        // A null listener lets OK just close the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    public static void showShortToast(Context context, String message) {
        showToast(context, message, 0, Toast.LENGTH_SHORT);
    }

    public static void showShortToast(Context context, int messageId) {
        showToast(context, null, messageId, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context context, String message) {
        showToast(context, message, 0, Toast.LENGTH_LONG);
    }

    public static void showLongToast(Context context, int messageId) {
        showToast(context, null, messageId, Toast.LENGTH_LONG);
    }

    /** Toasts go through SingleToast on the main thread, whatever thread calls. */
    private static void showToast(Context context, final String message, final int messageId, final int duration) {
        // A null message with id 0 has nothing to show. When both are given, the message text wins
        // over the id.
        if (context == null || (message == null && messageId == 0)) {
            return;
        }
        // The application context is kept, so a posted runnable does not hold an activity.
        final Context appContext = context.getApplicationContext();
        Runnable show = () -> {
            if (message != null) {
                SingleToast.show(appContext, message, duration);
            } else {
                SingleToast.show(appContext, messageId, duration);
            }
        };
        // On the main thread the toast shows at once. From any other thread it is posted to the
        // main looper, because toasts need a looper thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    // endregion
}
