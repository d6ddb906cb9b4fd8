/*
 * Keeps a tree of settings as one Gson JsonObject in memory and mirrors it to a JSON file in the
 * directory Utils.getDataDir returns. The file is named by the caller, or settings.json when no
 * name is given. load() or loadAsync() must run first: until the root node exists, getters return
 * their default (or null, an empty list or ""), and puts, removes, clear and save do nothing.
 * Values sit either at the top level or one level down inside a named group object, which group
 * puts create on demand and group remove drops once it is empty. Each change edits the tree at
 * once, then apply() hands save() to the store's single-thread executor, and save() rewrites the
 * whole file through an AtomicFile. load and save lock the same object, so a file read and a file
 * write never overlap.
 */
package com.zenvira.playapod.lib.settings;

import android.content.Context;
import android.util.AtomicFile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.zenvira.playapod.lib.BackgroundTask;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.model.JsonHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class wraps a Json Object for referencing user preferences and other persisted information.  Reference and json management for the
 * underlying objects is managed by this class, so be sure to fully load the settings before attempting
 * to use it
 */
public class JsonStore {

    public static final String TAG = "JsonStore";

    /**
     * Callback for loadAsync: onLoadComplete receives this store from the TaskListener's
     * onTaskCompleted after load() has run, whether it read the file or fell back to an empty
     * root.
     */
    public interface LoadCompleteListener {
        void onLoadComplete(JsonStore store);
    }

    /**
     * Application context taken in init rather than the context passed in; here it is only used to
     * find the data directory for load and save.
     */
    protected Context _context;
    /**
     * Created in init with a single worker thread, so the loads and saves that apply and loadAsync
     * pass to BackgroundTask.run on it execute one at a time.
     */
    private ExecutorService _settingsExecutor;
    private static final String DEFAULT_NAME = "settings.json";
    /**
     * File name inside the data directory; init replaces a null or empty name with DEFAULT_NAME.
     */
    private String _name = DEFAULT_NAME;

    /**
     * Held by load and save for the whole file read or write.
     */
    private final Object _fileLock = new Object();
    /**
     * True while load is running; isLoaded reports false in that window, so getters return
     * defaults and puts are skipped even when an earlier root is still present.
     */
    private boolean _loading = false;

    /**
     * Null until the first load; afterwards each top-level entry is either a plain value or a
     * group object holding values.
     */
    private JsonObject _rootNode;

    public JsonStore(Context context, String forName) {
        init(context, forName);
    }

    public JsonStore(Context context) {
        init(context, DEFAULT_NAME);
    }

    /**
     * Yields the child only when it is a JSON object; a missing name or a primitive or array
     * stored under it gives null, so {"a":5} with childName "a" returns null.
     */
    private JsonObject getChildNode(String childName, JsonObject parent) {
        JsonElement childEntry = parent.get(childName);
        JsonObject childNode = null;
        if(childEntry != null && childEntry.isJsonObject()) {
            childNode = childEntry.getAsJsonObject();
        }
        return childNode;
    }

    /**
     * When getChildNode gives null, a new empty object is added under the name, which replaces any
     * non-object value there; with {"audio":true}, putInt("audio","vol",3) leaves
     * {"audio":{"vol":3}}.
     */
    private JsonObject getOrCreateChildNode(String forName, JsonObject from) {

        JsonElement childEntry = getChildNode(forName, from);
        if(childEntry == null) {
            childEntry = new JsonObject();
            from.add(forName, childEntry);
        }

        return childEntry.getAsJsonObject();
    }

    private void init(Context context, String name)
    {
        // A null context fails fast with IllegalArgumentException instead of later in load or
        // save.
        if(context == null) {
            throw new IllegalArgumentException("Cannot create JsonStore with null context.");
        }

        _context = context.getApplicationContext();
        _name = (name == null || name.length() <= 0) ? DEFAULT_NAME : name;
        // Each store owns its own executor, so two stores with different names save independently.
        _settingsExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Used for both keys and group names; null and empty strings fail, which makes a getter given
     * such a group read the top level instead.
     */
    private boolean valid(String key)
    {
        return key != null && key.length() > 0;
    }

    /**
     * Asynchronously saves the underlying preferences
     */
    public void apply()
    {
        // Returns immediately; save's boolean result is discarded here, and a failed write is only
        // logged inside save.
        BackgroundTask.run(_settingsExecutor, new Runnable() {
            @Override
            public void run() {
                save();
            }
        });
    }

    /**
     * Removes all associated preferences
     */
    public void clear()
    {
        // Before load there is nothing to clear and nothing is written to disk.
        if(!isLoaded()) {
            return;
        }

        Set<String> keys = _rootNode.keySet();
        // Iterates over a copy of the key set because removing from the root while walking its
        // live keySet is not allowed; it.remove only shortens the copy.
        Iterator<String> it = new ArrayList<String>(keys).iterator();
        while(it.hasNext()) {
            String key = it.next();
            _rootNode.remove(key);
            it.remove();
        }

        // One save after all removals writes an empty object to the file.
        apply();
    }

    /**
     * Returns true if the underlying preferences contains the specified key
     */
    public boolean contains(String key)
    {
        // Checks top-level keys only; a key stored inside a group is found with contains(group,
        // key).
        boolean result = false;
        if(valid(key) && isLoaded()) {
            result = _rootNode.has(key);
        }

        return result;
    }

    /**
     * The single-key getters pass a null group, which fails valid() and sends the lookup to the
     * top level of the root.
     */
    protected boolean getBool(String key, boolean defValue)
    {
        return getBool(null, key, defValue);
    }

    protected float getFloat(String key, float defValue)
    {
        return getFloat(null, key, defValue);
    }

    protected int getInt(String key, int defValue)
    {
        return getInt(null, key, defValue);
    }

    protected long getLong(String key, long defValue)
    {
        return getLong(null, key, defValue);
    }

    /**
     * Retrieve a set of keys for this store. The keys may be passed to getString() to retrieve the value
     * of the key
     */
    public List<String> getEntryKeys()
    {
        // Returns a new list each call, holding group names and plain value keys alike in the
        // root's key order.
        List<String> results = new ArrayList<String>();
        if(!isLoaded()) {
            return results;
        }

        Set<String> keys =_rootNode.keySet();
        if(keys != null && keys.size() > 0) {
            results.addAll(keys);
        }

        return results;
    }

    /**
     * An empty list comes back when the group is missing, is not an object, or the store is not
     * loaded.
     */
    public List<String> getGroupEntryKeys(String groupKey) {
        List<String> results = new ArrayList<String>();
        if(!valid(groupKey) || !isLoaded()) {
            return results;
        }

        JsonObject groupNode = getChildNode(groupKey, _rootNode);

        if(groupNode != null) {
            for(Map.Entry<String,JsonElement> entry : groupNode.entrySet()) {
                results.add(entry.getKey());
            }
        }

        return results;
    }

    /**
     * Retrieves all top-level keys of this store removing and elements that are not structured as groups.
     */
    public List<String> getGroupKeys() {
        List<String> results = new ArrayList<String>();
        if(!isLoaded()) {
            return results;
        }

        // iterate all top-level entries and select only elements that
        // are json objects that are non-empty (are groups)
        List<String> keys = getEntryKeys();
        // Keeps only non-empty objects: for {"vol":3,"audio":{"eq":true},"x":{}} the result is
        // ["audio"].
        for(int i=0; i<keys.size(); i++) {
            String key = keys.get(i);
            JsonElement entry = getElement(key);
            if(entry != null && entry.isJsonObject()) {
                JsonObject groupEntry = entry.getAsJsonObject();
                if(groupEntry.size() > 0) {
                    results.add(key);
                }
            }
        }

        return results;
    }

    /**
     * Returns the underlying value of the specified key, or the passed in default / fallback
     * value if the key doesn't resolve, has no default value, or the current reference was not
     * saved as a type
     */
    public String getString(String key, String defValue) {
        return getString(null, key, defValue);
    }

    protected JsonElement getElement(String key)
    {
        return getElement(null, key);
    }

    public JsonPrimitive getPrimitive(String key)
    {
        return getPrimitive(null, key);
    }

    /**
     * False both before the first load and while a reload is running.
     */
    public boolean isLoaded() {
        return _rootNode != null && !_loading;
    }

    /**
     * Loads existing values from disk synchronously which may cause this to block while loading
     * impacting performance. Using loadAsync() is preferred, unless you don't expect this to take
     * a significant amount of time.
     */
    public void load()
    {
        // The lock keeps a queued save from writing the file while it is being read.
        synchronized (_fileLock) {

            // Set before any work so getters and puts back off during the reload.
            _loading = true;

            JsonObject loadedRoot = null;

            String file_dir = Utils.getDataDir(_context);
            File stored_file = new File(file_dir, _name);
            // A missing file skips reading and ends in a new empty root.
            if (stored_file.exists()) {
                JsonReader j_reader = null;
                try {
                    Gson gson = new GsonBuilder().create();
                    j_reader = gson.newJsonReader(new FileReader(stored_file));
                    loadedRoot = gson.fromJson(j_reader, JsonObject.class);
                    j_reader.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error loading " + _name + ": " + e.getMessage());
                    Utils.tryCloseHandle(j_reader);
                }
            }

            // A null result replaces any previously loaded root with an empty object, and the next
            // save then writes over the old file.
            if (loadedRoot != null) {
                _rootNode = loadedRoot;
                _loading = false;
                Log.d(TAG, "Loaded " + _name + " with " + _rootNode.size() + " properties.");
            } else {
                _rootNode = new JsonObject();
                _loading = false;
                Log.d(TAG, "Created new json settings store.");
            }
        }
    }

    /**
     * Loads existing values from disk asynchronously, using the background thread the object was initialized
     * with to execute the load.
     */
    public void loadAsync(final LoadCompleteListener listener) {

        // load runs through BackgroundTask on the store's own executor, so it queues behind any
        // saves already handed to it.
        BackgroundTask.run(_settingsExecutor, new Runnable() {
            @Override
            public void run() {
                load();
            }
        }, new BackgroundTask.TaskListener() {
            @Override
            public void onTaskStarting() {

            }

            @Override
            public void onTaskCompleted() {
                // A null listener is allowed; load errors are not reported here, only logged
                // inside load.
                if(listener != null) {
                    listener.onLoadComplete(JsonStore.this);
                }
            }
        });

    }

    /**
     * Stores the specified boolean value as the new preference for
     * the specified key
     */
    public void putBool(String key, boolean value) {
        // Silently ignored for an invalid key or before load; each successful put schedules a save
        // of the whole file.
        if(valid(key) && isLoaded()) {
            try {

                _rootNode.addProperty(key, value);
                apply();
            } catch (Exception e) {
                Log.e(TAG, "Failed to save bool: " + e.getMessage());
            }
        }
    }

    /**
     * Stores the specified element value for the specified key
     */
    public void putElement(String key, JsonElement value) {
        // A null element is ignored rather than stored as JSON null.
        if(valid(key) && isLoaded() && value != null) {
            try {

                _rootNode.add(key, value);
                apply();
            } catch (Exception e) {
                Log.e(TAG, "Failed to save element: " + e.getMessage());
            }
        }
    }

    /**
     * addProperty overwrites whatever the key held, including a group object of the same name:
     * putFloat("audio",1.5f) replaces {"audio":{...}} with {"audio":1.5}.
     */
    public void putFloat(String key, float value) {
        if(valid(key) && isLoaded()) {
            try {

                _rootNode.addProperty(key, value);
                apply();
            } catch (Exception e) {
                Log.e(TAG, "Failed to save float: " + e.getMessage());
            }
        }
    }

    public void putInt(String key, int value) {
        if(valid(key) && isLoaded()) {
            try {

                _rootNode.addProperty(key, value);
                apply();
            } catch (Exception e) {
                Log.e(TAG, "Failed to save int: " + e.getMessage());
            }
        }
    }

    public void putLong(String key, long value) {
        if(valid(key) && isLoaded()) {
            try {

                _rootNode.addProperty(key, value);
                apply();
            } catch (Exception e) {
                Log.e(TAG, "Failed to save long: " + e.getMessage());
            }
        }
    }

    public void putObject(String key, Object object)
    {
        // Null is ignored; Strings, Booleans, any Number wrapped as a JsonPrimitive, and
        // JsonElements are stored, and any other type is only logged.
        if(object == null) { return; }
        if(object instanceof String) {
            putString(key, (String)object);
        }
        else if(object instanceof Boolean) {
            putBool(key, (Boolean)object);
        }
        else if(object instanceof Number) {
            putPrimitive(key, new JsonPrimitive((Number)object));
        }
        else if(object instanceof JsonElement) {
            putElement(key, (JsonElement)object);
        }
        else {
            Log.e(TAG, "Attempted to put unsupported Object: " + object);
        }
    }

    public void putPrimitive(String key, JsonPrimitive value) {
        if(valid(key) && isLoaded() && value != null) {
            try {
                _rootNode.add(key, value);
                apply();
            } catch (Exception e) {
                Log.e(TAG, "failed to save primitive: " + e.getMessage());
            }
        }
    }

    public void putString(String key, String value) {
        if(valid(key) && isLoaded()) {
            try {
                // A null string is stored as an empty string rather than as JSON null.
                if(value == null) { value = ""; }
                _rootNode.addProperty(key, value);
                apply();
            } catch (Exception e) {
                Log.e(TAG, " Failed to save string: " + e.getMessage());
            }
        }
    }

    /**
     * Removes the specified key from storage
     */
    public void remove(String key) {

        if(!valid(key) || !isLoaded()) {
            return;
        }

        // No save is scheduled when the key was not there.
        if(contains(key)) {
            _rootNode.remove(key);
            apply();
        }
    }

    /**
     * Persists the current settings to disk. This is done synchronously and can cause this method to
     * block while saving.
     *
     * @return true if the data was successfully persisted.
     */
    public boolean save()
    {
        // Before load nothing is written, so the file is not replaced by an empty tree.
        if(!isLoaded()) {
            return false;
        }

        synchronized (_fileLock) {

            boolean result = false;

            String file_dir = Utils.getDataDir(_context);
            File stored_file = new File(file_dir, _name);
            // startWrite writes to a separate new file; finishWrite swaps it in and failWrite
            // discards it, leaving the previous file in place if writing fails.
            AtomicFile af_file = new AtomicFile(stored_file);
            FileOutputStream stream = null;
            try {
                stream = af_file.startWrite();
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                JsonWriter j_writer = gson.newJsonWriter(new OutputStreamWriter(stream));
                gson.toJson(_rootNode, j_writer);
                // Flushes the writer's buffered text into the stream before finishWrite closes it;
                // without this the end of the JSON would be lost.
                j_writer.flush();
                af_file.finishWrite(stream);
                Log.d(TAG, "Saved " + _name + " with " + _rootNode.size() + " properties to " + stored_file.getAbsolutePath());
                result = true;
            } catch (Exception e) {
                Log.e(TAG, "Failed to save " + _name + ": " + e.getMessage());
                if (stream != null) {
                    af_file.failWrite(stream);
                }
            }

            return result;
        }
    }

    public String toString()
    {
        // Pretty-printed JSON of the whole tree, or an empty string before load.
        if(isLoaded()) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            return gson.toJson(_rootNode);
        }
        else {
            return "";
        }
    }


    // Provides support for group storage and retrieval
    protected boolean getBool(String group, String key, boolean defValue)
    {
        // Every group getter follows one rule: the group node is read only when the group name is
        // valid and it holds the key; otherwise the key is looked up at the top level.
        boolean result = defValue;
        if(!valid(key) || !isLoaded()) {
            return result;
        }

        try {
            // With {"eq":true,"audio":{}}, getBool("audio","eq",false) finds no "eq" in the group
            // and returns true from the top level.
            if(valid(group) && contains(group,key)) {
                JsonObject groupNode = getChildNode(group, _rootNode);
                result = JsonHelper.getBoolForKey(groupNode, key, defValue);
            }
            else {
                result = JsonHelper.getBoolForKey(_rootNode, key, defValue);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to lookup boolean value: " + e.getMessage());
            result = defValue;
        }

        return result;
    }

    protected float getFloat(String group, String key, float defValue)
    {
        float result = defValue;
        if(!valid(key) || !isLoaded()) {
            return result;
        }

        try {
            // Same group-then-top-level choice as getBool, with the float default on failure.
            if(valid(group) && contains(group, key)) {
                JsonObject groupNode = getChildNode(group, _rootNode);
                result = JsonHelper.getFloatForKey(groupNode, key, defValue);
            }
            else {
                result = JsonHelper.getFloatForKey(_rootNode, key, defValue);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to lookup float value: " + e.getMessage());
            result = defValue;
        }

        return result;
    }

    protected int getInt(String group, String key, int defValue)
    {
        int result = defValue;
        if(!valid(key) || !isLoaded()) {
            return result;
        }

        try {
            // Same group-then-top-level choice as getBool, with the int default on failure.
            if(valid(group) && contains(group, key)) {
                JsonObject groupNode = getChildNode(group, _rootNode);
                result = JsonHelper.getIntForKey(groupNode, key, defValue);
            }
            else {
                result = JsonHelper.getIntForKey(_rootNode, key, defValue);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to lookup int value: " + e.getMessage());
            result = defValue;
        }

        return result;
    }

    protected long getLong(String group, String key, long defValue)
    {
        long result = defValue;
        if(!valid(key) || !isLoaded()) {
            return result;
        }

        try {
            // Same group-then-top-level choice as getBool, with the long default on failure.
            if(valid(group) && contains(group, key)) {
                JsonObject groupNode = getChildNode(group, _rootNode);
                result = JsonHelper.getLongForKey(groupNode, key, defValue);
            }
            else {
                result = JsonHelper.getLongForKey(_rootNode, key, defValue);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to lookup long value: " + e.getMessage());
            result = defValue;
        }

        return result;
    }

    protected JsonElement getElement(String group, String key)
    {
        // There is no default here: an invalid key, a store that is not loaded, or a failed lookup
        // all give null.
        JsonElement result = null;
        if(!valid(key) || !isLoaded()) {
            return result;
        }

        try {
            if(valid(group) && contains(group, key)) {
                JsonObject groupNode = getChildNode(group, _rootNode);
                result = JsonHelper.getJsonElementForKey(groupNode, key);
            }
            else {
                result = JsonHelper.getJsonElementForKey(_rootNode, key);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to lookup element: " + e.getMessage());
        }

        return result;
    }

    public JsonPrimitive getPrimitive(String group, String key)
    {
        // Returns null rather than a default when the key is invalid, the store is not loaded, or
        // the lookup throws.
        JsonPrimitive result = null;
        if(!valid(key) || !isLoaded()) {
            return result;
        }

        try {
            if(valid(group) && contains(group, key)) {
                JsonObject groupNode = getChildNode(group, _rootNode);
                result = JsonHelper.getJsonPrimitiveForKey(groupNode, key);
            }
            else {
                result = JsonHelper.getJsonPrimitiveForKey(_rootNode, key);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to lookup primitive value: " + e.getMessage());
        }

        return result;
    }

    public String getString(String group, String key, String defValue) {
        String result = defValue;
        if(!valid(key) || !isLoaded()) {
            return defValue;
        }

        try {
            // Falls back to the top-level key when the group lacks it, as the other group getters
            // do.
            if(valid(group) && contains(group,key)) {
                JsonObject groupNode = getChildNode(group, _rootNode);
                result = JsonHelper.getStringForKey(groupNode, key, defValue);
            }
            else {
                result = JsonHelper.getStringForKey(_rootNode, key, defValue);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to lookup string value: " + e.getMessage());
            result = defValue;
        }

        return result;
    }

    public boolean contains(String group, String key)
    {
        boolean result = false;
        // Both the group name and the key must be non-empty; a group stored as a plain value
        // counts as absent.
        if(!valid(key) || !valid(group) || !isLoaded()) {
            return result;
        }

        JsonObject groupNode = getChildNode(group, _rootNode);
        if(groupNode != null) {
            result = groupNode.has(key);
        }

        return result;
    }

    /**
     * Stores the specified boolean value as the new preference for
     * the specified key
     */
    public void putBool(String group, String key, boolean value) {
        // The group must be valid here; a missing group is created, and a plain value stored under
        // the group name is replaced by the new group.
        if(!valid(key) || !valid(group) || !isLoaded()) {
            return;
        }

        try {
            JsonObject groupNode = getOrCreateChildNode(group,_rootNode);
            groupNode.addProperty(key, value);
            apply();
        } catch (Exception e) {
            Log.e(TAG, "Failed to save bool: " + e.getMessage());
        }
    }

    /**
     * Stores the specified element value for the specified key
     */
    public void putElement(String group, String key, JsonElement value) {
        // A null element is ignored, like the single-key putElement.
        if(!valid(key) || !valid(group) || !isLoaded() || value == null) {
            return;
        }

        try {
            JsonObject groupNode = getOrCreateChildNode(group,_rootNode);
            groupNode.add(key, value);
            apply();
        } catch (Exception e) {
            Log.e(TAG, "Failed to save element: " + e.getMessage());
        }
    }

    public void putFloat(String group, String key, float value) {
        if(!valid(key) || !valid(group) || !isLoaded()) {
            return;
        }

        try {
            if(valid(group)) {
                JsonObject groupNode = getOrCreateChildNode(group, _rootNode);
                groupNode.addProperty(key, value);
            }
            else {
                _rootNode.addProperty(key, value);
            }
            apply();
        } catch (Exception e) {
            Log.e(TAG, "Failed to save float: " + e.getMessage());
        }
    }

    public void putInt(String group, String key, int value) {
        if(!valid(key) || !valid(group) || !isLoaded()) {
            return;
        }

        try {
            // Creates the group if needed before writing the int, then schedules a full save.
            JsonObject groupNode = getOrCreateChildNode(group,_rootNode);
            groupNode.addProperty(key, value);
            apply();
        } catch (Exception e) {
            Log.e(TAG, "Failed to save int: " + e.getMessage());
        }
    }

    public void putLong(String group, String key, long value) {
        if(!valid(key) || !valid(group) || !isLoaded()) { return; }

        try {
            // Creates the group if needed before writing the long, then schedules a full save.
            JsonObject groupNode = getOrCreateChildNode(group, _rootNode);
            groupNode.addProperty(key, value);
            apply();
        } catch (Exception e) {
            Log.e(TAG, "Failed to save long: " + e.getMessage());
        }
    }

    public void putObject(String group, String key, Object object)
    {
        // Dispatches by type as the single-key putObject does, but every branch writes into the
        // named group.
        if(object == null) { return; }
        else if(object instanceof String) {
            putString(group, key, (String)object);
        }
        else if(object instanceof Boolean) {
                putBool(group, key, (Boolean) object);
        }
        else if(object instanceof Number) {
            putPrimitive(group, key, new JsonPrimitive((Number)object));
        }
        else if(object instanceof JsonElement) {
            putElement(group, key, (JsonElement)object);
        }
        else {
            Log.e(TAG, "Attempted to put unsupported Object: " + object);
        }
    }

    public void putPrimitive(String group, String key, JsonPrimitive value) {
        if(!valid(key) || !valid(group) || !isLoaded() || value == null) {
            return;
        }

        try {
            // The primitive goes into the group, created on demand, as the element itself.
            JsonObject groupNode = getOrCreateChildNode(group,_rootNode);
            groupNode.add(key, value);
            apply();
        } catch (Exception e) {
            Log.e(TAG, "failed to save primitive: " + e.getMessage());
        }
    }

    public void putString(String group, String key, String value) {
        if(!valid(key) || !valid(group) || !isLoaded()) { return; }

        try {
            // As in the single-key putString, null is stored as an empty string.
            if(value == null) { value = ""; }
            JsonObject groupNode = getOrCreateChildNode(group,_rootNode);
            groupNode.addProperty(key, value);
            apply();
        } catch (Exception e) {
            Log.e(TAG, " Failed to save string: " + e.getMessage());
        }
    }

    /**
     * Removes the specified key from storage
     */
    public void remove(String group, String key) {

        // Both names must be valid; nothing is touched before load.
        if(!valid(key) || !valid(group) || !isLoaded()) {
            return;
        }

        if(contains(group, key)) {
            JsonObject groupNode = getChildNode(group,_rootNode);
            if(groupNode != null) {
                groupNode.remove(key);
                // An emptied group is removed from the root: {"audio":{"eq":true}} with
                // remove("audio","eq") becomes {}.
                if (groupNode.size() == 0) {
                    _rootNode.remove(group);
                }
                // A save is scheduled only when a key was actually removed.
                apply();
            }
        }
    }
}
