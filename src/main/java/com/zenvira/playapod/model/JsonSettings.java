/*
 * Serves settings whose values come from the inherited JsonStore and whose fallbacks come from a
 * JSON array of setting definitions shipped as a raw resource. The constructor calls load(), and
 * registerDefaults must then be called to parse the definitions into Setting objects; clear drops
 * both. Each typed getter goes through getValue, which tries the grouped entry, then the top-level
 * entry, then the matching definition's default. The getter then coerces whatever primitive it
 * finds, and returns 0, false or the empty string when nothing fits.
 */
package com.zenvira.playapod.model;

import android.content.Context;
import android.content.res.Resources;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.settings.JsonStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.stream.JsonReader;

public abstract class JsonSettings extends JsonStore {

    public static final String TAG = "JsonSettings";

    private String _filename = "";
    /**
     * Holds the definitions in resource order and is filled only by setDefaults. getDefines
     * returns this same list, so any change a caller makes to it affects later lookups.
     */
    private ArrayList<Setting> _defaults = new ArrayList<>();

    /**
     * One definition parsed from an object in the defines array, with the raw object kept in json
     * for toString. A field missing from the object keeps the initializer value here. The
     * exceptions are defaultValue and values, which stay null when absent or of the wrong JSON
     * type.
     */
    public static class Setting {

        public String section = "";
        public String key = "";
        public String command = "";
        public String title = "";
        public String description = "";
        public String disable = "";
        public JsonPrimitive defaultValue;
        public JsonArray values;
        public boolean slider = false;
        public int min = 0;
        public int max = 100;
        public int step = 1;

        public boolean inherit = false;
        public boolean debug = false;

        public JsonObject json;

        /**
         * A null object yields a Setting holding only fallback values, which valid then rejects.
         */
        public static Setting fromJson(JsonObject object) {
            Setting out = new Setting();
            out.json = object;
            out.section = JsonHelper.getStringForKey(object, "section", "");
            out.key = JsonHelper.getStringForKey(object, "key", "");
            out.command = JsonHelper.getStringForKey(object, "command", "");
            out.title = JsonHelper.getStringForKey(object, "title", "");
            out.description = JsonHelper.getStringForKey(object, "description", "");
            out.disable = JsonHelper.getStringForKey(object, "disable", "");
            out.defaultValue = JsonHelper.getJsonPrimitiveForKey(object, "default");
            out.values = JsonHelper.getJsonArrayForKey(object, "values");
            out.slider = JsonHelper.getBoolForKey(object, "slider", false);
            out.min = JsonHelper.getIntForKey(object, "min", 0);
            out.max = JsonHelper.getIntForKey(object, "max", 100);
            out.step = JsonHelper.getIntForKey(object, "step", 1);

            out.inherit = JsonHelper.getBoolForKey(object, "inherit", false);
            out.debug = JsonHelper.getBoolForKey(object, "debug", false);

            return out;
        }

        public boolean hasSection() {
            return section != null && section.length() > 0;
        }

        /**
         * The type comes from the default: a JSON true/false default makes the setting boolean,
         * and a quoted default makes it a string. A numeric default makes it neither.
         */
        public boolean isBoolean() {
            return defaultValue != null && defaultValue.isBoolean();
        }

        public boolean isCommand() {
            return command != null && command.length() > 0;
        }

        /**
         * An empty values array counts as no list.
         */
        public boolean isList() {
            return values != null && values.isJsonArray() && values.size() > 0;
        }

        public boolean isSlider() {
            return slider;
        }

        public boolean isString() {
            return defaultValue != null && defaultValue.isString();
        }

        @Override
        public String toString() {
            if (json != null) {
                return json.toString();
            }
            return super.toString();
        }

        /**
         * A definition is kept only if it has a key or a command. Command-only entries stay in the
         * list, but getSetting cannot find them, because it matches on a non-empty key.
         */
        public boolean valid() {
            return (key != null && key.length() > 0) || (command != null && command.length() > 0);
        }

        /**
         * Returns null when values is absent but a zero-length array when values is empty, so the
         * result does not line up with isList. Each entry is converted with getAsString.
         */
        public CharSequence[] valuesArray() {
            CharSequence[] out = null;
            if (values != null && values.isJsonArray()) {
                out = new CharSequence[values.size()];
                for (int i = 0; i < values.size(); i++) {
                    JsonElement element = values.get(i);
                    out[i] = element.getAsString();
                }
            }
            return out;
        }

    }

    /**
     * load() is called from this constructor, so a subclass override of it runs before that
     * subclass's own fields are initialized. Definitions are not read here; registerDefaults does
     * that.
     */
    protected JsonSettings(Context context, String filename) {
        super(context, filename);
        this._filename = filename;
        load();
    }

    /**
     * The context argument only passes a null check; the resource is opened through the inherited
     * _context. If the file cannot be found, opened or parsed, the failure is logged and array
     * stays null. setDefaults then ignores it, so earlier definitions remain.
     */
    private void loadDefaults(Context context) {
        Log.d(TAG, "Settings loaded. Registering defaults.");

        if (context == null) {
            Log.e(TAG, "Failed to register default settings: invalid context.");
            return;
        }

        JsonArray array = null;
        InputStream in = null;
        InputStreamReader reader = null;
        JsonReader streamReader = null;

        try {
            in = openDefinesFile();
            reader = new InputStreamReader(in);
            Gson gson = new GsonBuilder().create();
            streamReader = gson.newJsonReader(reader);
            array = gson.fromJson(streamReader, JsonArray.class);
        } catch(Exception err) {
            Log.e(TAG, "Failed to read defines from res/raw: " + err.getMessage());
        }
        // Each handle is closed whether or not parsing succeeded, outermost reader first. Handles
        // that were never created are still null here.
        Utils.tryCloseHandle(streamReader);
        Utils.tryCloseHandle(reader);
        Utils.tryCloseHandle(in);

        setDefaults(array);
    }

    /**
     * Example: a store file named settings.json is looked up as the raw resource settings, and
     * a.b.json as a.b, since only the last extension is cut.
     */
    private InputStream openDefinesFile() throws IOException {
        // Raw resource identifiers are looked up without the file extension
        String resFile = _filename;
        if (resFile != null && resFile.contains(".")) {
            resFile = _filename.substring(0, _filename.lastIndexOf("."));
        }

        Resources res =  _context.getResources();
        int id = res.getIdentifier(resFile, "raw", _context.getPackageName());
        // getIdentifier returns 0 for an unknown name. Turning that into an IOException routes it
        // into the catch in loadDefaults.
        if (id == 0) {
            throw new IOException("Failed to find resource identifier for filename: " + resFile);
        }

        return res.openRawResource(id);
    }

    /**
     * The list is replaced only when the array is non-null. Elements that are not objects, or that
     * fail valid, are skipped. Duplicate keys are all kept, and getSetting returns the first.
     */
    private void setDefaults(JsonArray array) {
        if (array == null) {
            Log.e(TAG, "Failed to set defaults: null array");
            return;
        }

        _defaults.clear();
        for(int i = 0; i < array.size(); i++) {
            JsonElement element = array.get(i);
            if (element.isJsonObject()) {
                Setting s = Setting.fromJson(element.getAsJsonObject());
                if (s.valid()) {
                    _defaults.add(s);
                }
            }
        }
    }

    @Override
    public void clear() {
        // Definitions are dropped as well, so registerDefaults must run again before definition
        // defaults can be served.
        super.clear();
        _defaults.clear();
    }

    public boolean getBool(String key) {
        return getBool(null, key);
    }

    public List<Setting> getDefines() {
        return _defaults;
    }

    public float getFloat(String key) {
        return getFloat(null, key);
    }

    /**
     * Uses the same fallback as getValue, but a definition default is always a primitive. So this
     * returns null unless a stored value is an object.
     */
    public JsonObject getGroup(String key) {
        JsonElement json =  getValue(null, key);
        if (json != null && json.isJsonObject()) {
            return json.getAsJsonObject();
        }

        return null;
    }

    public int getIndex(String key) {
        return getIndex(null, key);
    }

    public int getInt(String key) {
        return getInt(null, key);
    }

    public long getLong(String key) {
        return getLong(null, key);
    }

    /**
     * Linear search by key. A null or empty key returns null without searching.
     */
    public Setting getSetting(String key) {
        if (key != null && key.length() != 0) {
            for(int i = 0; i < _defaults.size(); i++) {
                Setting setting = _defaults.get(i);
                if (key.equals(setting.key)) {
                    return setting;
                }
            }
        }
        return null;
    }

    public String getString(String key) {
        return getString(null, key);
    }

    /**
     * Example: with group player and key speed, a stored player.speed wins, then a top-level
     * speed, then the default from speed's definition. A group lacking that key falls through to
     * the top-level entry. Null means there is neither a stored value nor a definition default.
     */
    protected JsonElement getValue(String group, String key) {
        if (group != null && group.length() > 0 && this.contains(group, key)) {
            return this.getElement(group, key);
        } else if (this.contains(key)) {
            return this.getElement(key);
        }
        Setting setting = this.getSetting(key);
        return setting != null ? setting.defaultValue : null;
    }

    public void registerDefaults(Context context) {
        loadDefaults(context);
    }

    /**
     * A number counts as true only when its truncated int value is above zero, so 0.5 and -1 give
     * false. A string gives true only for "true" in any letter case, via Boolean.parseBoolean.
     */
    public boolean getBool(String group, String key) {
        JsonElement json = getValue(group, key);

        if (json != null && json.isJsonPrimitive()) {
            JsonPrimitive element = json.getAsJsonPrimitive();
            if (element.isBoolean()) {
                return JsonHelper.getAsSafeBool(element);
            } else if (element.isNumber()) {
                return JsonHelper.getAsSafeInt(element) > 0;
            } else if (element.isString()) {
                return JsonHelper.getAsSafeBool(element);
            }
        }

        return false;
    }

    /**
     * Strings are parsed by Utils.strToFloat, and booleans map to 1 or 0. JSON null, objects,
     * arrays or a missing value give 0.
     */
    public float getFloat(String group, String key) {
        JsonElement json = getValue(group, key);

        if (json != null && json.isJsonPrimitive()) {
            JsonPrimitive element = json.getAsJsonPrimitive();

            if (element.isNumber()) {
                return JsonHelper.getAsSafeFloat(element);
            } else if (element.isBoolean()) {
                return JsonHelper.getAsSafeBool(element) ? 1.0f : 0.0f;
            } else if (element.isString()) {
                return Utils.strToFloat(JsonHelper.getAsSafeString(element));
            }
        }

        return 0.0f;
    }

    /**
     * Returns the position of the current value within the definition's values list, matched with
     * JsonElement.equals, so the string "1" does not match the number 1. Example: values
     * ["low","mid","high"] with a stored "mid" gives 1. No definition, no values or no match gives
     * 0, the same as the first entry.
     */
    public int getIndex(String group, String key) {
        Setting define = getSetting(key);
        if (define != null && define.values != null && define.values.isJsonArray()) {
            JsonElement json = getValue(group, key);
            for(int i = 0; i < define.values.size(); i++) {
                if (define.values.get(i).equals(json)) {
                    return i;
                }
            }
        }

        return 0;
    }

    /**
     * Numbers are read through getAsSafeInt, so 2.9 gives 2. Strings go through Utils.strToInt,
     * and booleans map to 1 or 0.
     */
    public int getInt(String group, String key) {
        JsonElement json = getValue(group, key);

        if (json != null && json.isJsonPrimitive()) {
            JsonPrimitive element = json.getAsJsonPrimitive();

            if (element.isNumber()) {
                return JsonHelper.getAsSafeInt(element);
            } else if (element.isBoolean()) {
                return JsonHelper.getAsSafeBool(element) ? 1 : 0;
            } else if (element.isString()) {
                return Utils.strToInt(JsonHelper.getAsSafeString(element));
            }
        }

        return 0;
    }

    /**
     * Same coercion as getInt, but over the long range through getAsSafeLong and Utils.strToLong.
     */
    public long getLong(String group, String key) {
        JsonElement json = getValue(group, key);

        if (json != null && json.isJsonPrimitive()) {
            JsonPrimitive element = json.getAsJsonPrimitive();

            if (element.isNumber()) {
                return JsonHelper.getAsSafeLong(element);
            } else if (element.isBoolean()) {
                return JsonHelper.getAsSafeBool(element) ? 1L : 0L;
            } else if (element.isString()) {
                return Utils.strToLong(JsonHelper.getAsSafeString(element));
            }
        }

        return 0;
    }

    @Override
    public String getString(String group, String key) {
        JsonElement json = getValue(group, key);
        if (json != null && json.isJsonPrimitive()) {
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            if (primitive.isString()) {
                return JsonHelper.getAsSafeString(primitive);
            } else if (primitive.isNumber()) {
                return String.valueOf(JsonHelper.getAsSafeInt(primitive));
            } else if (primitive.isBoolean()) {
                return String.valueOf(JsonHelper.getAsSafeBool(primitive));
            }
        }

        return "";
    }

}
