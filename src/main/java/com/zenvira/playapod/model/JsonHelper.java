/*
 * Wraps Gson parsing and element lookups so callers get a value or a fallback instead of an
 * exception. The three parse methods turn a string or stream into a JsonObject or JsonArray, and
 * on any exception they log it and return null. The getAsSafe methods convert one primitive and
 * fall back to false, zero or the empty string. The ForKey and FromArray methods first find an
 * element, through getJsonElementForKey or an index bounds check, then convert it and return the
 * caller's default when that fails. merge overlays one object onto another in place.
 */
package com.zenvira.playapod.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import com.google.gson.stream.JsonReader;

public class JsonHelper {

    public static final String TAG = "JsonHelper";

    /**
     * Null input gives null from Gson itself. Malformed JSON, or any other exception during
     * parsing, is logged and also gives null, so callers must check the result.
     */
    public static JsonArray arrayFromString(String jsonString) {
        JsonArray array = null;

        try {
            Gson gson = new GsonBuilder().create();
            array = gson.fromJson(jsonString, JsonArray.class);
        } catch(Exception err) {
            Log.e(TAG, "Failed to parse json string: "+ err.getMessage());
        }

        return array;
    }

    /**
     * The stream is decoded with the platform default charset, because InputStreamReader is built
     * without one. A null stream or unparsable content is logged and gives null.
     */
    public static JsonObject fromStream(InputStream in) {
        JsonObject obj = null;

        JsonReader reader = null;
        try {

            // Create the GSON instance
            Gson gson = new GsonBuilder().create();

            // Create our reader over the provided stream
            reader = gson.newJsonReader(new InputStreamReader(in));

            // Send it off to GSON to fill up our json object
            obj = gson.fromJson(reader, JsonObject.class);

        } catch(Exception err) {
            Log.e(TAG, "Failed to read json from stream: "+ err.getMessage());
        }
        // The reader is handed over whether or not parsing succeeded. It is still null here if
        // creating it threw.
        Utils.tryCloseHandle(reader);

        return obj;
    }

    /**
     * Same contract as arrayFromString, but for an object: null or unparsable text gives null
     * after logging.
     */
    public static JsonObject fromString(String jsonString) {
        JsonObject object = null;

        try {
            Gson gson = new GsonBuilder().create();
            object = gson.fromJson(jsonString, JsonObject.class);
        } catch(Exception err) {
            Log.e(TAG, "Failed to parse json string: " + err.getMessage());
        }

        return object;
    }

    /**
     * This is the pattern for every getAsSafe method: a null primitive, or a conversion that
     * throws, leaves the fallback. A string primitive is read through Boolean.parseBoolean, so
     * "true" gives true and "yes" quietly gives false without throwing.
     */
    public static boolean getAsSafeBool(final JsonPrimitive primitive) {
        boolean value = false;

        try {
            if (primitive != null) {
                value = primitive.getAsBoolean();
            }
        } catch(Exception ignore) {
            // Fall back to the default value
        }

        return value;
    }

    /**
     * A string primitive that is not a number makes getAsDouble throw, and the result stays 0.0.
     */
    public static double getAsSafeDouble(final JsonPrimitive primitive) {
        double value = 0.0;

        try {
            if (primitive != null) {
                value = primitive.getAsDouble();
            }
        } catch(Exception ignore) {
            // Fall back to the default value
        }

        return value;
    }

    public static float getAsSafeFloat(final JsonPrimitive primitive) {
        float value = 0.0f;

        try {
            if (primitive != null) {
                value = primitive.getAsFloat();
            }
        } catch(Exception ignore) {
            // Fall back to the default value
        }

        return value;
    }

    /**
     * Example: a string primitive "12" gives 12. "abc" makes getAsInt throw NumberFormatException,
     * which is swallowed, so 0 is returned. A number such as 3.7 is truncated to 3.
     */
    public static int getAsSafeInt(final JsonPrimitive primitive) {
        int value = 0;

        try {
            if (primitive != null) {
                value = primitive.getAsInt();
            }
        } catch(Exception ignore) {
            // Fall back to the default value
        }

        return value;
    }

    public static long getAsSafeLong(final JsonPrimitive primitive) {
        long value = 0;

        try {
            if (primitive != null) {
                value = primitive.getAsLong();
            }
        } catch(Exception ignore) {
            // Fall back to the default value
        }

        return value;
    }

    /**
     * Numbers and booleans come back as their text, so 5 gives "5". Only a null primitive keeps
     * the empty string.
     */
    public static String getAsSafeString(final JsonPrimitive primitive) {
        String value = "";
        try {
            if (primitive != null) {
                value = primitive.getAsString();
            }
        } catch(Exception ignore) {
            // Fall back to the default value
        }

        return value;
    }

    /**
     * The other typed ForKey getters share this pattern. The default survives when the object is
     * null, the key is absent, the value is not a primitive (a JSON null, object or array), or the
     * conversion throws, and only that last case is logged. A number or string value is read
     * through Boolean.parseBoolean of its text, so 1 or "yes" gives false rather than the default.
     */
    public static boolean getBoolForKey(final JsonObject object, final String key, final boolean defaultVal) {
        boolean value = defaultVal;

        JsonElement element = getJsonElementForKey(object, key);
        if (element != null) {
            try {
                if (element.isJsonPrimitive()) {
                    value = element.getAsBoolean();
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to read object for key: " + key + " as boolean: " + e.getMessage());
            }
        }

        return value;
    }

    public static double getDoubleForKey(final JsonObject object, final String key, final double defaultVal) {
        double value = defaultVal;

        JsonElement element = getJsonElementForKey(object, key);
        if (element != null) {
            try {
                if (element.isJsonPrimitive()) {
                    value = element.getAsDouble();
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to read object for key: " + key + " as double: " + e.getMessage());
            }
        }

        return value;
    }

    public static float getFloatForKey(final JsonObject object, final String key, final float defaultVal) {
        float value = defaultVal;

        JsonElement element = getJsonElementForKey(object, key);
        if (element != null) {
            try {
                if (element.isJsonPrimitive()) {
                    value = element.getAsFloat();
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to read object for key: " + key + " as float: " + e.getMessage());
            }
        }

        return value;
    }

    /**
     * Example: {"n": "7"} with key n gives 7. {"n": "x"} throws inside getAsInt, which is logged,
     * and defaultVal is returned.
     */
    public static int getIntForKey(final JsonObject object, final String key, final int defaultVal) {
        int value = defaultVal;

        JsonElement element = getJsonElementForKey(object, key);
        if (element != null) {
            try {
                if (element.isJsonPrimitive()) {
                    value = element.getAsInt();
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to read object for key: " + key + " as int: " + e.getMessage());
            }
        }

        return value;
    }

    /**
     * Returns null rather than an empty array when the key is missing or holds something other
     * than an array.
     */
    public static JsonArray getJsonArrayForKey(final JsonObject object, final String key) {
        JsonElement element = getJsonElementForKey(object, key);
        if (element != null && element.isJsonArray()) {
            return element.getAsJsonArray();
        }

        return null;
    }

    /**
     * Every ForKey method uses this lookup. A key stored as a JSON null returns JsonNull rather
     * than Java null, which is why callers also test the element's type.
     */
    public static JsonElement getJsonElementForKey(final JsonObject object, final String key) {
        if (object != null && object.has(key)) {
            return object.get(key);
        }

        return null;
    }

    public static JsonObject getJsonObjectForKey(final JsonObject object, final String key) {
        JsonElement element = getJsonElementForKey(object, key);
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }

        return null;
    }

    /**
     * The range check keeps array.get from throwing on a negative or too-large index. An entry
     * that is not an object also gives null.
     */
    public static JsonObject getJsonObjectFromArray(final JsonArray array, final int index) {
        if (array != null && index >= 0 && index < array.size()) {
            JsonElement element = array.get(index);
            if (element != null && element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        }

        return null;
    }

    public static JsonPrimitive getJsonPrimitiveForKey(final JsonObject object, final String key) {

        JsonElement element = getJsonElementForKey(object, key);
        if (element != null && element.isJsonPrimitive()) {
            return element.getAsJsonPrimitive();
        }

        return null;
    }

    public static long getLongForKey(final JsonObject object, final String key, final long defaultVal) {
        long value = defaultVal;

        JsonElement element = getJsonElementForKey(object, key);
        if (element != null) {
            try {
                if (element.isJsonPrimitive()) {
                    value = element.getAsLong();
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to read object for key: " + key + " as long: " + e.getMessage());
            }
        }

        return value;
    }

    /**
     * In this two-argument form, null comes back when no string can be read.
     */
    public static String getStringForKey(final JsonObject object, final String key) {
        return getStringForKey(object, key, null);
    }

    /**
     * Same bounds rule as getJsonObjectFromArray. A primitive at the index is returned as text,
     * and anything else, or an index out of range, gives defaultVal.
     */
    public static String getStringFromArray(final JsonArray array, final int index, final String defaultVal) {
        if (array != null && index >= 0 && index < array.size()) {
            JsonElement element = array.get(index);
            if (element != null && element.isJsonPrimitive()) {
                return element.getAsString();
            }
        }

        return defaultVal;
    }

    /**
     * Overlays in onto out and returns out itself. Keys found only in in are added, keys in both
     * with unequal values take in's value, and keys found only in out are kept. Example: out
     * {a:1,b:2} and in {b:3,c:4} leave out as {a:1,b:3,c:4}. out must be non-null, while a null in
     * returns out unchanged.
     */
    public static JsonObject merge(JsonObject out, JsonObject in) {
        if (in != null) {
            for(Map.Entry<String, JsonElement> entry : in.entrySet()) {
                if (!out.has(entry.getKey())) {
                    out.add(entry.getKey(), entry.getValue());
                } else if (!out.get(entry.getKey()).equals(entry.getValue())) {
                    // Removing before adding moves the replaced key to the end of out's insertion
                    // order. Equal values are skipped entirely, so their keys keep their position.
                    out.remove(entry.getKey());
                    out.add(entry.getKey(), entry.getValue());
                }
            }
        }
        return out;
    }

    /**
     * A primitive of any kind is returned as its text. JSON null, objects and arrays leave
     * defaultVal.
     */
    public static String getStringForKey(final JsonObject object, final String key, final String defaultVal) {
        String value = defaultVal;

        JsonElement element = getJsonElementForKey(object, key);
        if (element != null) {
            try {
                if (element.isJsonPrimitive()) {
                    value = element.getAsString();
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to read object for key: " + key + " as string: " + e.getMessage());
            }
        }

        return value;
    }
}
