/*
 * Manages named filters stored through JsonSettings in "filters.json" and turns a filter's string
 * values into query inputs. The static methods read a filter object, or its JSON string, and
 * return an episode flag mask, a media-type mask, or a comma-separated list of show uids. The
 * instance methods walk the registered setting definitions in order to describe a named filter,
 * export it as a JSON object with a title, or copy current or default values into a caller's
 * object. Only the exact string "true" switches an option on.
 */
package com.zenvira.playapod.model;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zenvira.playapod.PodcastApp;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.lib.Utils;

import java.util.List;

public class FilterSettings extends JsonSettings {

    private static FilterSettings gFilterSettings;

    /**
     * Defaults are registered inside the same synchronized block as construction, so no caller
     * gets an instance without them.
     */
    public static synchronized FilterSettings sharedInstance(Context context) {
        if (gFilterSettings == null) {
            gFilterSettings = new FilterSettings(context);
            gFilterSettings.registerDefaults(context);
        }

        return gFilterSettings;
    }

    public static long flagsForFilter(String filterStr) {
        JsonObject jsonObject = JsonHelper.fromString(filterStr);
        return flagsForFilter(jsonObject);
    }

    /**
     * "media_new" and "media_listened" exclude each other, and when both are "true" only 4 is set.
     * For example, media_new, media_listened and media_down all "true" give 4 | 2 = 6, and adding
     * media_fav gives 22. A missing key leaves its bit clear.
     */
    public static long flagsForFilter(JsonObject json) {
        long flags = 0;

        String mediaMarker = JsonHelper.getStringForKey(json, "media_new");
        String mediaListened = JsonHelper.getStringForKey(json, "media_listened");
        String mediaBook = JsonHelper.getStringForKey(json, "media_book");
        String mediaDown = JsonHelper.getStringForKey(json, "media_down");
        String mediaFav = JsonHelper.getStringForKey(json, "media_fav");

        if (mediaMarker != null && mediaMarker.equals("true")) {
            flags |= 4;
        } else if (mediaListened != null && mediaListened.equals("true")) {
            flags |= 8;
        }

        if (mediaBook != null && mediaBook.equals("true")) {
            flags |= 32;
        }

        if (mediaDown != null && mediaDown.equals("true")) {
            flags |= 2;
        }

        if (mediaFav != null && mediaFav.equals("true")) {
            flags |= 16;
        }

        return flags;
    }

    public static long mediaFlagsForFilter(String filterStr) {
        JsonObject jsonObject = JsonHelper.fromString(filterStr);
        return mediaFlagsForFilter(jsonObject);
    }

    /**
     * Each enabled media type sets its own bit. For example, media_audio and media_video "true"
     * give 0x30000, and none enabled gives 0.
     */
    public static long mediaFlagsForFilter(JsonObject json) {
        long flags = 0;

        String mediaText = JsonHelper.getStringForKey(json, "media_text");
        String mediaAudio = JsonHelper.getStringForKey(json, "media_audio");
        String mediaVideo = JsonHelper.getStringForKey(json, "media_video");

        if (mediaAudio != null && mediaAudio.equals("true")) {
            flags |= 0x10000L;
        }

        if (mediaVideo != null && mediaVideo.equals("true")) {
            flags |= 0x20000L;
        }

        if (mediaText != null && mediaText.equals("true")) {
            flags |= 0x40000L;
        }

        return flags;
    }

    public static String showIdsForFilter(String filterStr) {
        JsonObject jsonObject = JsonHelper.fromString(filterStr);
        return showIdsForFilter(jsonObject);
    }

    /**
     * Returns "" when the filter does not restrict shows, that is, sub_fav is not "true" and
     * sub_cat is missing, empty or "Any". Otherwise it scans every show and comma-joins the uids
     * passing both tests, or returns "none" when none pass, which keeps "no match" distinct from
     * "no restriction". For example, sub_fav "true" with show A marked favorite and show B not
     * gives "A".
     */
    public static String showIdsForFilter(JsonObject json) {
        PodcastManager manager = PodcastManager.getInstance(PodcastApp.getAppContext());
        String favsOnly = JsonHelper.getStringForKey(json, "sub_fav");
        boolean hasFavsOnly = favsOnly != null && favsOnly.equals("true");

        String category = JsonHelper.getStringForKey(json, "sub_cat");
        if (category != null) {
            if (category.length() == 0 || category.equals("Any")) {
                category = null;
            }
        }

        if (!hasFavsOnly && category == null) {
            return "";
        }

        String filterShowIds = "";

        List<PodcastShow> shows = manager.getAllShows();
        for (int i = 0; i < shows.size(); i++) {
            PodcastShow show = shows.get(i);
            boolean canAdd = true;
            if (hasFavsOnly) {
                canAdd = show.hasFlag(PodcastFlags.FAVORITE);
            }

            if (canAdd && category != null) {
                canAdd = show.category.equals(category);
            }

            if (canAdd) {
                filterShowIds = Utils.addParam(filterShowIds, show.uid, ",");
            }
        }

        if (filterShowIds.length() > 0) {
            return filterShowIds;
        }

        return "none";
    }

    private FilterSettings(Context context) {
        super(context, "filters.json");
    }

    /**
     * Walks the definitions in order and joins, with spaces, the title of each setting set to
     * "true" and the raw value of any other setting. Empty, "Any", "All" and "false" values are
     * skipped. For example, a true flag titled T and a category "News" give "T News", and nothing
     * left gives "All".
     */
    public String createDescription(String name) {
        List<JsonSettings.Setting> defines = getDefines();
        String desc = "";
        for (int i = 0; i < defines.size(); i++) {
            JsonSettings.Setting setting = defines.get(i);
            String value = getString(name, setting.key);
            if (value.length() > 0) {
                if (value.equals("Any") || value.equals("All") || value.equals("false")) {
                    continue;
                }

                if (value.equals("true")) {
                    desc = Utils.addParam(desc, setting.title, " ");
                } else {
                    desc = Utils.addParam(desc, value, " ");
                }
            }
        }

        if (desc.length() == 0) {
            return "All";
        }

        return desc;
    }

    /**
     * "save" holds showWithFavorites as "true" or "false". Every defined key with a non-null value
     * is copied, neutral values included. "title" gets the same text createDescription builds,
     * except it stays "" instead of becoming "All".
     */
    public JsonObject createFiltersDictionary(String name, boolean showWithFavorites) {
        JsonObject filters = new JsonObject();

        filters.add("save", new JsonPrimitive(String.valueOf(showWithFavorites)));

        String desc = "";
        List<JsonSettings.Setting> defines = getDefines();
        for (int i = 0; i < defines.size(); i++) {
            JsonSettings.Setting setting = defines.get(i);
            String key = setting.key;
            String value = getString(name, key);

            if (value == null) {
                continue;
            }

            if (value.length() > 0) {
                if (value.equals("Any") || value.equals("All") || value.equals("false")) {
                    // Neutral values are left out of the title
                } else if (value.equals("true")) {
                    desc = Utils.addParam(desc, setting.title, " ");
                } else {
                    desc = Utils.addParam(desc, value, " ");
                }
            }

            filters.add(key, new JsonPrimitive(value));
        }

        filters.add("title", new JsonPrimitive(desc));

        return filters;
    }

    public String createFiltersJson(String name, boolean showWithFavorites) {
        JsonObject obj = createFiltersDictionary(name, showWithFavorites);
        return obj.toString();
    }

    /**
     * Writes each defined key's value, read with a null name, into json and replaces any entry
     * already there. Keys with no value are left as they are.
     */
    public void copy(JsonObject json) {
        if (json == null) return;
        List<JsonSettings.Setting> defines = getDefines();
        for (int i = 0; i < defines.size(); i++) {
            JsonSettings.Setting setting = defines.get(i);
            JsonElement currentValue = getValue(null, setting.key);
            if (currentValue != null) {
                json.add(setting.key, currentValue);
            }
        }
    }

    /**
     * Overwrites every defined key in json with its registered default.
     */
    public void copyDefaults(JsonObject json) {
        if (json == null) return;
        List<JsonSettings.Setting> defines = getDefines();
        for (int i = 0; i < defines.size(); i++) {
            JsonSettings.Setting setting = defines.get(i);
            json.add(setting.key, setting.defaultValue);
        }
    }

    /**
     * Adds defaults only for keys absent from json and returns true if any was added. A key
     * present with a JSON null counts as present, since get returns JsonNull rather than null.
     */
    public boolean copyMissing(JsonObject json) {
        if (json == null) {
            return false;
        }

        boolean outdated = false;
        List<JsonSettings.Setting> defines = getDefines();
        for (int i = 0; i < defines.size(); i++) {
            JsonSettings.Setting setting = defines.get(i);
            JsonElement value = json.get(setting.key);
            if (value == null) {
                outdated = true;
                json.add(setting.key, setting.defaultValue);
            }
        }

        return outdated;
    }

}
