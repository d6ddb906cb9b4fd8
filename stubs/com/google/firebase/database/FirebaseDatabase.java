// Stand-in for Firebase Realtime Database's FirebaseDatabase: an in-memory tree, no server.
// What was written is what is read back; value and child listeners are raised asynchronously on
// the main looper, before the write's completion. No security rules, no persistence.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase sInstance;

    /**
     * Firebase key order: keys that are 32-bit integers first, numerically, then the others as
     * strings.
     */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = asInt(a);
        Integer ib = asInt(b);
        if (ia != null && ib != null) {
            return ia.compareTo(ib);
        }
        if (ia != null) {
            return -1;
        }
        if (ib != null) {
            return 1;
        }
        return a.compareTo(b);
    };

    private static class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        boolean active = true;
        // The view last delivered to this listener.
        Object last;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }
    }

    private final Map<String, Object> _root = new TreeMap<>(KEY_ORDER);
    private final List<Registration> _registrations = new ArrayList<>();
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());

    private FirebaseDatabase() {
    }

    /**
     * Needs no default FirebaseApp here, unlike Firebase, whose getInstance() throws
     * IllegalStateException when the default app has not been initialized.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    /**
     * Keys are not checked here: Firebase throws DatabaseException for a path containing '.', '#',
     * '$', '[' or ']', while this stub stores such keys as given.
     */
    static List<String> splitPath(String path) {
        List<String> keys = new ArrayList<>();
        if (path != null) {
            for (String key : path.split("/")) {
                if (key.length() > 0) {
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    synchronized void addRegistration(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
        final Registration reg = new Registration(query, valueListener, childListener);
        reg.last = view(query);
        if (!once) {
            _registrations.add(reg);
        }

        // A value listener always hears the current value first, even when nothing is stored.
        if (valueListener != null) {
            final DataSnapshot snapshot = new DataSnapshot(query.ref(), reg.last);
            post(reg, () -> valueListener.onDataChange(snapshot));
        } else {
            raiseEvents(reg, null, reg.last);
        }
    }

    synchronized void removeRegistration(Query query, Object listener) {
        for (Iterator<Registration> it = _registrations.iterator(); it.hasNext(); ) {
            Registration reg = it.next();
            if ((reg.valueListener == listener || reg.childListener == listener) && reg.query.sameQuery(query)) {
                reg.active = false;
                it.remove();
                return;
            }
        }
    }

    /**
     * Applies every (relative path, value) of the update below base, raises the events of the
     * listeners whose view changed, then posts onDone.
     */
    synchronized void write(List<String> base, Map<String, Object> update, Runnable onDone) {
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            List<String> path = new ArrayList<>(base);
            path.addAll(splitPath(entry.getKey()));
            setAt(path, normalize(entry.getValue()));
        }

        for (Registration reg : _registrations) {
            Object before = reg.last;
            reg.last = view(reg.query);
            raiseEvents(reg, before, reg.last);
        }

        _mainHandler.post(onDone);
    }

    private void setAt(List<String> path, Object value) {
        if (path.isEmpty()) {
            _root.clear();
            if (value instanceof Map) {
                _root.putAll(castMap(value));
            }
            return;
        }

        // Walk down, creating nodes (a leaf on the way is replaced by a node).
        List<Map<String, Object>> parents = new ArrayList<>();
        Map<String, Object> node = _root;
        for (int i = 0; i < path.size() - 1; i++) {
            parents.add(node);
            Object next = node.get(path.get(i));
            if (!(next instanceof Map)) {
                if (value == null) {
                    return;
                }
                next = new TreeMap<String, Object>(KEY_ORDER);
                node.put(path.get(i), next);
            }
            node = castMap(next);
        }

        String key = path.get(path.size() - 1);
        if (value != null) {
            node.put(key, value);
            return;
        }

        // Removal: empty nodes disappear up the path.
        node.remove(key);
        for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
            parents.get(i).remove(path.get(i));
            node = parents.get(i);
        }
    }

    /**
     * A deep copy of what the query sees now: null, a leaf, or a LinkedHashMap in query order.
     */
    private Object view(Query query) {
        Object value = _root;
        for (String key : query._path) {
            value = (value instanceof Map) ? castMap(value).get(key) : null;
        }
        value = copy(value);
        if (!(value instanceof Map)) {
            return value;
        }
        if (query._orderByChild == null && query._startAt == null && query._limitToLast == 0) {
            return castMap(value).isEmpty() ? null : value;
        }

        List<Map.Entry<String, Object>> children = new ArrayList<>(castMap(value).entrySet());
        if (query._orderByChild != null) {
            final List<String> orderPath = splitPath(query._orderByChild);
            Collections.sort(children, (a, b) -> {
                int result = compareValues(valueAt(a.getValue(), orderPath), valueAt(b.getValue(), orderPath));
                return result != 0 ? result : KEY_ORDER.compare(a.getKey(), b.getKey());
            });
        }
        if (query._startAt != null) {
            List<String> orderPath = query._orderByChild != null ? splitPath(query._orderByChild) : null;
            for (Iterator<Map.Entry<String, Object>> it = children.iterator(); it.hasNext(); ) {
                Map.Entry<String, Object> child = it.next();
                Object orderValue = orderPath != null ? valueAt(child.getValue(), orderPath) : child.getKey();
                if (compareValues(orderValue, query._startAt) < 0) {
                    it.remove();
                }
            }
        }
        if (query._limitToLast > 0 && children.size() > query._limitToLast) {
            children = children.subList(children.size() - query._limitToLast, children.size());
        }

        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            result.put(child.getKey(), child.getValue());
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * Posts the events that take a listener from the view before to the view after. Value
     * listeners hear of any difference; child listeners get removed, added, then changed events.
     */
    private void raiseEvents(final Registration reg, Object before, Object after) {
        final DatabaseReference ref = reg.query.ref();
        if (reg.valueListener != null) {
            if (before == null ? after != null : !before.equals(after)) {
                final DataSnapshot snapshot = new DataSnapshot(ref, after);
                post(reg, () -> reg.valueListener.onDataChange(snapshot));
            }
            return;
        }

        Map<String, Object> oldChildren = (before instanceof Map) ? castMap(before) : Collections.<String, Object>emptyMap();
        Map<String, Object> newChildren = (after instanceof Map) ? castMap(after) : Collections.<String, Object>emptyMap();
        for (Map.Entry<String, Object> child : oldChildren.entrySet()) {
            if (!newChildren.containsKey(child.getKey())) {
                final DataSnapshot snapshot = new DataSnapshot(ref.child(child.getKey()), child.getValue());
                post(reg, () -> reg.childListener.onChildRemoved(snapshot));
            }
        }
        // onChildMoved is never raised in this stub, unlike Firebase, which raises it when a
        // change moves a child to a new place in the query's order.
        for (int pass = 0; pass < 2; pass++) {
            String previous = null;
            for (Map.Entry<String, Object> child : newChildren.entrySet()) {
                Object old = oldChildren.get(child.getKey());
                final DataSnapshot snapshot = new DataSnapshot(ref.child(child.getKey()), child.getValue());
                final String previousKey = previous;
                if (pass == 0 && old == null) {
                    post(reg, () -> reg.childListener.onChildAdded(snapshot, previousKey));
                } else if (pass == 1 && old != null && !old.equals(child.getValue())) {
                    post(reg, () -> reg.childListener.onChildChanged(snapshot, previousKey));
                }
                previous = child.getKey();
            }
        }
    }

    /**
     * Like the real client, nothing more is raised once the listener has been removed.
     */
    private void post(final Registration reg, final Runnable event) {
        _mainHandler.post(() -> {
            if (reg.active) {
                event.run();
            }
        });
    }

    private static Object valueAt(Object value, List<String> path) {
        for (String key : path) {
            value = (value instanceof Map) ? castMap(value).get(key) : null;
        }
        return value;
    }

    /**
     * Firebase value order: null, false, true, numbers, strings, then nodes.
     */
    private static int compareValues(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return rankA < rankB ? -1 : 1;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 2 : 1;
        }
        if (value instanceof Number) {
            return 3;
        }
        if (value instanceof String) {
            return 4;
        }
        return 5;
    }

    /**
     * What the tree stores: String, Boolean, Long (also for whole numbers written as any other
     * type), Double, and nodes as key-ordered maps. null and empty maps mean "nothing".
     */
    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.2e18) {
                return (long) d;
            }
            return d;
        }
        if (value instanceof Map) {
            Map<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    node.put(String.valueOf(entry.getKey()), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        // Lists and plain Java objects also reach this throw in this stub, unlike Firebase, which
        // stores a List as a node keyed 0, 1, 2 and so on, and an object by its getters and public
        // fields.
        throw new DatabaseException("Value of type " + value.getClass().getName() + " cannot be stored.");
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : castMap(value).entrySet()) {
            copy.put(entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object value) {
        return (Map<String, Object>) value;
    }

    private static Integer asInt(String key) {
        if (key.isEmpty() || key.length() > 11) {
            return null;
        }
        try {
            int number = Integer.parseInt(key);
            // "007" and "+7" stay strings.
            return String.valueOf(number).equals(key) ? number : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
