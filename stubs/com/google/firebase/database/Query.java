// Stand-in for Firebase Realtime Database's Query: a location plus ordering/filter settings, read
// through listeners that fire asynchronously on the main looper.
package com.google.firebase.database;

import java.util.List;

public class Query {
    final FirebaseDatabase _db;
    final List<String> _path;
    // null orders children by key.
    final String _orderByChild;
    // null means no lower bound.
    final String _startAt;
    // 0 means no limit.
    final int _limitToLast;

    Query(FirebaseDatabase db, List<String> path, String orderByChild, String startAt, int limitToLast) {
        _db = db;
        _path = path;
        _orderByChild = orderByChild;
        _startAt = startAt;
        _limitToLast = limitToLast;
    }

    public Query orderByChild(String path) {
        return new Query(_db, _path, path, _startAt, _limitToLast);
    }

    public Query startAt(String value) {
        return new Query(_db, _path, _orderByChild, value, _limitToLast);
    }

    public Query limitToLast(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer!");
        }
        return new Query(_db, _path, _orderByChild, _startAt, limit);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        _db.addRegistration(this, listener, null, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        _db.addRegistration(this, listener, null, false);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        _db.addRegistration(this, null, listener, false);
        return listener;
    }

    /**
     * Removes one registration of the listener made on this same location and query.
     */
    public void removeEventListener(ValueEventListener listener) {
        _db.removeRegistration(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        _db.removeRegistration(this, listener);
    }

    DatabaseReference ref() {
        return new DatabaseReference(_db, _path);
    }

    boolean sameQuery(Query other) {
        return _path.equals(other._path) && equal(_orderByChild, other._orderByChild)
                && equal(_startAt, other._startAt) && _limitToLast == other._limitToLast;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
