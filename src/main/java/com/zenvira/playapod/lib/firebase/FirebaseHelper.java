/*
 * Static helpers that read typed values out of Realtime Database snapshots or plain maps, and that
 * fill an update map only with fields that need writing. Every getter goes first through
 * getObjectFromSnapshot or getObjectFromMap, which turn absent input into null. It then goes
 * through a getValueAs method that accepts only the exact boxed type and otherwise returns the
 * caller's default. The put methods compare a new value with the snapshot's current child and add
 * it to node only when it differs, is larger, or fills a gap.
 */
package com.zenvira.playapod.lib.firebase;

import com.google.firebase.database.DataSnapshot;
import com.zenvira.playapod.lib.Log;

import java.util.HashMap;
import java.util.Map;

public class FirebaseHelper {

    public static final String TAG = "FirebaseHelper";

    /**
     * Never returns null. Children with an empty key or a null value are skipped, so a snapshot
     * with no children yields an empty map.
     */
    public static Map<String, Object> createMapFromSnapshot(DataSnapshot snapshot) {
        Map<String, Object> result = new HashMap<>();
        if (snapshot != null && snapshot.hasChildren()) {
            for (DataSnapshot child : snapshot.getChildren()) {
                String key = child.getKey();
                Object object = child.getValue();
                if (key != null && key.length() > 0 && object != null) {
                    result.put(key, object);
                }
            }
        }
        return result;
    }

    /**
     * A null or empty childName reads the snapshot's own value, which is how the
     * get...FromSnapshot variants work by passing null. Any exception is logged and null is
     * returned.
     */
    public static Object getObjectFromSnapshot(DataSnapshot snapshot, String childName) {
        try {
            if (snapshot == null) {
                return null;
            }

            if (childName == null || childName.length() <= 0) {
                return snapshot.getValue();
            } else {
                if (!snapshot.hasChild(childName)) {
                    return null;
                }
                return snapshot.child(childName).getValue();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to lookup object for key: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Unlike the snapshot version, an empty key returns null rather than the whole map.
     */
    public static Object getObjectFromMap(Map<String, Object> map, String key) {
        try {
            if (map == null) {
                return null;
            }

            if (key == null || key.length() == 0) {
                return null;
            } else {
                if (!map.containsKey(key)) {
                    return null;
                }
                return map.get(key);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to lookup object for key: " + ex.getMessage());
        }
        return null;
    }

    public static long getLongFromMap(Map<String, Object> map, String key, long defaultValue) {
        Object value = FirebaseHelper.getObjectFromMap(map, key);
        return getValueAsLong(value, defaultValue);
    }

    public static long getLongFromSnapshot(DataSnapshot snapshot, long defaultValue) {
        return getLongFromSnapshotChild(snapshot, null, defaultValue);
    }

    public static long getLongFromSnapshotChild(DataSnapshot snapshot, String childName, long defaultValue) {
        Object value = FirebaseHelper.getObjectFromSnapshot(snapshot, childName);
        return getValueAsLong(value, defaultValue);
    }

    public static double getDoubleFromMap(Map<String, Object> map, String key, double defaultValue) {
        Object value = FirebaseHelper.getObjectFromMap(map, key);
        return getValueAsDouble(value, defaultValue);
    }

    public static double getDoubleFromSnapshot(DataSnapshot snapshot, double defaultValue) {
        return getDoubleFromSnapshotChild(snapshot, null, defaultValue);
    }

    public static double getDoubleFromSnapshotChild(DataSnapshot snapshot, String childName, double defaultValue) {
        Object value = FirebaseHelper.getObjectFromSnapshot(snapshot, childName);
        return getValueAsDouble(value, defaultValue);
    }

    public static String getStringFromMap(Map<String, Object> map, String key, String defaultValue) {
        Object value = FirebaseHelper.getObjectFromMap(map, key);
        return getValueAsString(value, defaultValue);
    }

    public static String getStringFromSnapshot(DataSnapshot snapshot, String defaultValue) {
        return getStringFromSnapshotChild(snapshot, null, defaultValue);
    }

    public static String getStringFromSnapshotChild(DataSnapshot snapshot, String childName, String defaultValue) {
        Object value = FirebaseHelper.getObjectFromSnapshot(snapshot, childName);
        return getValueAsString(value, defaultValue);
    }

    public static boolean getBooleanFromMap(Map<String, Object> map, String key, boolean defaultValue) {
        Object value = FirebaseHelper.getObjectFromMap(map, key);
        return getValueAsBoolean(value, defaultValue);
    }

    public static boolean getBoolFromSnapshot(DataSnapshot snapshot, boolean defaultValue) {
        return getBoolFromSnapshotChild(snapshot, null, defaultValue);
    }

    public static boolean getBoolFromSnapshotChild(DataSnapshot snapshot, String childName, boolean defaultValue) {
        Object value = FirebaseHelper.getObjectFromSnapshot(snapshot, childName);
        return getValueAsBoolean(value, defaultValue);
    }

    public static String getValueAsString(Object value, String defaultValue) {
        String result = defaultValue;
        if (value != null && value instanceof String) {
            return (String) value;
        }
        return result;
    }

    public static boolean getValueAsBoolean(Object value, boolean defaultValue) {
        boolean result = defaultValue;
        if (value != null && value instanceof Boolean) {
            return (boolean) value;
        }
        return result;
    }

    /**
     * Only a Double is accepted: a value held as a Long, such as 3, returns defaultValue.
     */
    public static double getValueAsDouble(Object value, double defaultValue) {
        double result = defaultValue;
        if (value != null && value instanceof Double) {
            return (double) value;
        }
        return result;
    }

    /**
     * No numeric conversion happens here, so an Integer 5 or a Double 5.0 both return
     * defaultValue.
     */
    public static long getValueAsLong(Object value, long defaultValue) {
        long result = defaultValue;
        if (value != null && value instanceof Long) {
            return (long) value;
        }
        return result;
    }

    /**
     * Comparison uses equals, so the boxed types must match. A stored Long 5 against a new Integer
     * 5 counts as changed, and 5 is written. A null value writes nothing.
     */
    public static void putValueIfChanged(Map<String, Object> node, DataSnapshot snapshot, String key, Object value) {
        // The same value does not need to be set again.
        if (value != null) {
            Object pre_value = FirebaseHelper.getObjectFromSnapshot(snapshot, key);
            if (pre_value == null || !pre_value.equals(value)) {
                node.put(key, value);
            }
        }
    }

    public static void putValueIfGreater(Map<String, Object> node, DataSnapshot snapshot, String key, long newValue) {
        // A missing or non-Long old value reads as -1, so any newValue of 0 or more is written.
        // With a stored 10, a newValue of 10 is skipped and 11 is written.
        long old_value = FirebaseHelper.getLongFromSnapshotChild(snapshot, key, -1);
        if (newValue > old_value) {
            node.put(key, newValue);
        }
    }

    /**
     * Null or empty new strings are never written. An old value that is not a String reads as
     * null, so it is overwritten.
     */
    public static void putStringIfChangedAndNotEmpty(Map<String, Object> node, DataSnapshot snapshot, String key, String value) {
        if (value != null && value.length() != 0) {
            String old_value = FirebaseHelper.getStringFromSnapshotChild(snapshot, key, null);
            if (old_value == null || !old_value.equals(value)) {
                node.put(key, value);
            }
        }
    }

    public static void putStringIfMissingOrEmpty(Map<String, Object> node, DataSnapshot snapshot, String key, String value) {
        if (value != null && value.length() != 0) {
            // The empty-string default makes a missing child and a non-String child both count as
            // empty, so both get filled. An existing non-empty string is never replaced.
            String old_value = FirebaseHelper.getStringFromSnapshotChild(snapshot, key, "");
            if (old_value == null || old_value.length() == 0) {
                node.put(key, value);
            }
        }
    }


    /**
     * Delegates to putValueIfChanged, so unlike putStringIfChangedAndNotEmpty an empty string is
     * written when it differs from the stored value.
     */
    public static void putStringIfChanged(Map<String, Object> node, DataSnapshot snapshot, String key, String value) {
        putValueIfChanged(node, snapshot, key, value);
    }

}
