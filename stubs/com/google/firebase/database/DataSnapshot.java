// Stand-in for Firebase Realtime Database's DataSnapshot: an immutable copy of the values at a
// location (or a query's view of it), taken when the event was raised.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference _ref;
    // null (no data), a String, Long, Double or Boolean leaf, or an ordered Map of children.
    private final Object _value;

    DataSnapshot(DatabaseReference ref, Object value) {
        _ref = ref;
        _value = value;
    }

    public String getKey() {
        return _ref.getKey();
    }

    public DatabaseReference getRef() {
        return _ref;
    }

    /**
     * A leaf as stored (whole numbers come back as Long), a node as a new Map of its children,
     * null when nothing is stored here.
     */
    public Object getValue() {
        return copyOut(_value);
    }

    public boolean hasChildren() {
        return _value instanceof Map && !((Map<?, ?>) _value).isEmpty();
    }

    public boolean hasChild(String path) {
        return child(path)._value != null;
    }

    public DataSnapshot child(String path) {
        Object value = _value;
        for (String key : FirebaseDatabase.splitPath(path)) {
            value = (value instanceof Map) ? ((Map<?, ?>) value).get(key) : null;
        }
        return new DataSnapshot(_ref.child(path), value);
    }

    /**
     * In the order of the location (keys) or of the query that produced this snapshot.
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (_value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) _value).entrySet()) {
                children.add(new DataSnapshot(_ref.child((String) entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }

    private static Object copyOut(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            map.put((String) entry.getKey(), copyOut(entry.getValue()));
        }
        return map;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + _value + " }";
    }
}
