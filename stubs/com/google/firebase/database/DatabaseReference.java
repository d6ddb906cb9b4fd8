// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-memory tree of
// FirebaseDatabase; writes change the tree at once and report completion on the main looper.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, Collections.unmodifiableList(new ArrayList<>(path)), null, null, 0);
    }

    public DatabaseReference child(String path) {
        List<String> childPath = new ArrayList<>(_path);
        childPath.addAll(FirebaseDatabase.splitPath(path));
        return new DatabaseReference(_db, childPath);
    }

    /**
     * null at the root.
     */
    public String getKey() {
        return _path.isEmpty() ? null : _path.get(_path.size() - 1);
    }

    /**
     * null at the root.
     */
    public DatabaseReference getParent() {
        return _path.isEmpty() ? null : new DatabaseReference(_db, _path.subList(0, _path.size() - 1));
    }

    /**
     * A null value removes the location.
     */
    public Task<Void> setValue(Object value) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Map<String, Object> update = new HashMap<>();
        update.put("", value);
        _db.write(_path, update, () -> source.setResult(null));
        return source.getTask();
    }

    /**
     * Each key is a path below this location; a null value removes that child.
     */
    public void updateChildren(Map<String, Object> update, final CompletionListener listener) {
        _db.write(_path, update, () -> {
            if (listener != null) {
                listener.onComplete(null, this);
            }
        });
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void removeValue(final CompletionListener listener) {
        Map<String, Object> update = new HashMap<>();
        update.put("", null);
        _db.write(_path, update, () -> {
            if (listener != null) {
                listener.onComplete(null, this);
            }
        });
    }

    @Override
    public String toString() {
        return "/" + String.join("/", _path);
    }
}
