/*
 * Caches bitmaps and JSON objects as files under a "cm" folder in the app cache directory, one
 * file per key. getUniqueFilename maps a key to a path by hashing its lowercased form with MD5,
 * placing the file in an optional group subfolder and appending an optional extension; every read,
 * write, existence and age check goes through it. init must be called first, since getCachePath
 * needs the stored application context. getJsonWithCacheMode combines the existence check, the
 * read and the file age to return cached JSON only while it is young enough. Read and write
 * failures are logged and turned into null instead of being thrown.
 */
package com.zenvira.playapod.lib.webclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;

public class CacheManager {
    public static final String TAG = "CacheManager";

    /**
     * CACHE_MODE values are maximum ages in seconds, compared against getAgeOfFile; the zero and
     * negative modes never pass the cacheTime > 0 test in getJsonWithCacheMode, so they always get
     * null from it.
     */
    public static final int CACHE_MODE_NONE = -2;
    public static final int CACHE_MODE_REFRESH = 0;
    public static final int CACHE_MODE_FOREVER = -1;

    public static final int FETCH_FLAG_NONE = 0;
    public static final int FETCH_FLAG_FROM_CACHE = 1;

    public static final int CACHE_MODE_MINUTE = 60;
    public static final int CACHE_MODE_HOUR = 60 * 60;
    public static final int CACHE_MODE_HALFDAY = 60 * 60 * 12;
    public static final int CACHE_MODE_DAY = 60 * 60 * 24;


    /**
     * Application context set by init and held statically; until it is set, getCachePath returns
     * an empty string.
     */
    private static Context mAppContext;

    // region PUBLIC CONVENIENCE METHODS

    public static boolean clearAll() {
        String rootPath = getCachePath();

        boolean result = Utils.fileRemoveDirectory(rootPath);

        Log.d(TAG, "Removed cache path: " + rootPath + " result: " + result);

        return result;
    }

    /**
     * Deletes the cm/<group> folder that getUniqueFilename uses for that group; for example,
     * clearGroup("json") removes every cached JSON file.
     */
    public static boolean clearGroup(String group) {
        String groupPath = getCachePath();
        if (groupPath.charAt(groupPath.length() - 1) != File.separatorChar) {
            groupPath += File.separatorChar;
        }

        groupPath += group;

        boolean result = Utils.fileRemoveDirectory(groupPath);

        Log.d(TAG, "Removed cache group: " + groupPath + " result: " + result);

        return result;
    }

    /**
     * Looks only in the "images" group, so it finds images saved through putImage with that group;
     * returns -1 if there is none.
     */
    public static long getAgeOfImage(String url) {
        String path = getUniqueFilename(url, "images", null);

        return getAgeOfFile(path);
    }

    public static long getAgeOfJson(String url) {
        String path = getUniqueFilename(url, "json", ".json");

        return getAgeOfFile(path);
    }

    /**
     * Age in whole seconds, truncated: a file modified 90,500 ms ago gives 90. Returns -1 when the
     * file is missing; a modification time in the future yields a negative age.
     */
    public static long getAgeOfFile(String filePath) {
        File file = new File(filePath);

        if (!file.exists()) return -1;

        long lastModified = file.lastModified();
        long current = System.currentTimeMillis();

        long ageMS = current - lastModified;

        long ageSeconds = ageMS / 1000;

        return ageSeconds;
    }

    public static boolean haveImage(String key, String group)
    {
        return isCached(key, group, null);
    }

    public static boolean haveJson(String key)
    {
        return isCached(key, "json", ".json");
    }

    /**
     * PNG is lossless, so the quality argument of 100 does not change the output. A null bitmap
     * writes nothing, and an existing file for the key is overwritten.
     */
    public static void putImage(Bitmap image, String key, String group) {
        if (image == null) return;

        try {
            String path = getUniqueFilename(key, group, null);

            try (FileOutputStream fos = new FileOutputStream(path)) {
                image.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to save bitmap: " + e.getMessage());
        }
    }

    public static Bitmap getImage(String key, String group)
    {
        try {
            String path = getUniqueFilename(key, group, null);
            // Missing files and decode errors are logged and give null.
            try (FileInputStream fis = new FileInputStream(path)) {

                Bitmap image = BitmapFactory.decodeStream(fis);

                BitmapFactory.decodeStream(fis);

                return image;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to decode bitmap: " + e.getMessage());
        }

        return null;
    }

    public static void putJson(String key, JsonObject json) {
        String path = getUniqueFilename(key, "json", ".json");
        try {
            // serializeNulls keeps members whose value is JSON null in the written file.
            Gson gson = new GsonBuilder().serializeNulls().create();

            try (JsonWriter writer = gson.newJsonWriter(new FileWriter(path))) {
                // Two-space indentation only affects how the file looks; reading is unaffected.
                writer.setIndent("  ");
                gson.toJson(json, writer);
                writer.close();
            }

            Log.d(TAG, "Saved json to file " + path);
        } catch (Exception e) {
            Log.e(TAG, "Failed to save json to file: " + e.getMessage());
        }
    }

    public static JsonObject getJson(String key) {

        try {
            String path = getUniqueFilename(key, "json", ".json");
            try (FileInputStream fis = new FileInputStream(path)) {

                Gson gson = new GsonBuilder().serializeNulls().create();

                JsonReader reader = gson.newJsonReader(new InputStreamReader(fis));

                JsonObject object = gson.fromJson(reader, JsonObject.class);

                reader.close();

                Log.d(TAG, "Read json from file " + path);
                return object;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to read json file: " + e.getMessage());
        }

        return null;
    }

    /**
     * Returns the cached object only when the key is non-empty, the file exists and parses,
     * cacheTime is positive and the age is between 0 and cacheTime inclusive. With CACHE_MODE_HOUR
     * (3600), a file 1800 s old is returned, while one 4000 s old gives null, so the caller
     * refetches.
     */
    public static JsonObject getJsonWithCacheMode(String key, int cacheTime) {

        if (key != null && key.length() > 0) {
            if (haveJson(key)) {
                JsonObject cached = CacheManager.getJson(key);
                if (cached != null && cacheTime > 0) {
                    long age = CacheManager.getAgeOfJson(key);
                    if (age < 0 || age > cacheTime) {
                        Log.d(TAG, "Found json file for " + key + " in cache. Age is " + age + " with cache mode " + cacheTime + " -- expired and needs refresh");
                    } else {
                        Log.d(TAG, "Found json file for " + key + " in cache. Age is " + age + " with cache mode " + cacheTime + " -- not refreshing");
                        return cached;
                    }
                }
            }
        }

        return null;
    }

    // endregion

    // region STATIC METHODS

    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }

        // Only the application context is kept, so the static field does not keep the passed-in
        // component alive.
        mAppContext = context.getApplicationContext();
    }

    // endregion

    // region Lower Level Methods

    public static boolean isCached(String uid, String group, String extension) {
        // getUniqueFilename creates the group folder as a side effect, so even a lookup leaves
        // that folder on disk.
        String path = getUniqueFilename(uid, group, extension);
        return Utils.fileExists(path);
    }

    /**
     * Lowercasing before hashing makes keys that differ only in case share one file. A null uid
     * throws inside the try, so an empty path is returned. The extensions "json" and ".json" both
     * make the path end in ".json".
     */
    public static String getUniqueFilename(String uid, String group, String extension) {
        String path = "";
        try {
            String uniqueId = Utils.generateMD5(uid.toLowerCase());
            String basePath = getCachePath();

            // Append sub group if needed
            if (group != null && group.length() > 0) {
                char lastChar = basePath.charAt(basePath.length() - 1);
                if (lastChar != File.separatorChar) {
                    basePath += File.separatorChar;
                }

                // basePath now ends with a separator, so the hash is appended directly.
                basePath += group + File.separator;
            }

            File sub = new File(basePath);
            if (!sub.exists()) {
                sub.mkdirs();
                sub.createNewFile();
            }

            path = basePath + uniqueId;
            if (extension != null && extension.length() > 0) {
                if (extension.charAt(0) != '.') {
                    path += '.';
                }
                path += extension;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to create new file: " + e.getMessage());
        }

        return path;
    }

    /**
     * Puts exactly one separator before "cm", whether or not the cache directory already ends in
     * one.
     */
    public static String getCachePath() {
        String path = "";

        if (mAppContext == null) {
            Log.e(TAG, "getCachePath failed as CacheManager has not been initialized.");
            return path;
        }

        String basePath = Utils.getCacheDir(mAppContext);
        char lastChar = basePath.charAt(basePath.length() - 1);
        if (lastChar != File.separatorChar) {
            basePath += File.separatorChar;
        }

        path = basePath + "cm";

        return path;
    }


    // endregion
}
