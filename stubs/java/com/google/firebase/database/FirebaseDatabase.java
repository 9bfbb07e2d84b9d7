// Stand-in for Firebase's com.google.firebase.database.FirebaseDatabase (the realtime database
// server cannot be reached here): a JSON tree in memory, starting from stubs/firebase/database.json
// (the folder can be moved with -Dstubs.dir). One instance per running Application, so every
// Robolectric test starts again from the seed file while one app run shares its data.
// Inner nodes are TreeMaps in Firebase key order; leaves are String, Long, Double or Boolean.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    // The instance belongs to the Application it was made for; only the newest one is kept.
    private static WeakReference<Object> owner = new WeakReference<>(null);
    private static FirebaseDatabase instance;
    private static long lastPushTime, pushCount;

    /** Keys that are 32-bit integers come first, in numeric order; then the others, as text. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a), y = asInt(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null || y != null) return x != null ? -1 : 1;
            return a.compareTo(b);
        }
    };

    private final TreeMap<String, Object> root;

    public static synchronized FirebaseDatabase getInstance() {
        Object app = ActivityThread.currentApplication();
        if (instance == null || owner.get() != app) {
            File file = new File(System.getProperty("stubs.dir", "stubs"), "firebase/database.json");
            try {
                instance = new FirebaseDatabase(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            } catch (Exception e) {
                throw new IllegalStateException("cannot read the seed database " + file.getAbsolutePath(), e);
            }
            owner = new WeakReference<>(app);
        }
        return instance;
    }

    /** A database holding the given JSON object. */
    @SuppressWarnings("unchecked")
    FirebaseDatabase(String json) throws Exception {
        Object tree = toNode(fromJson(new JSONObject(json)));
        root = tree == null ? new TreeMap<String, Object>(KEY_ORDER) : (TreeMap<String, Object>) tree;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    // ---- the synchronous core ----

    /** A copy of the node at the path, or null when there is none. */
    synchronized Object read(List<String> path) {
        return copy(find(root, path));
    }

    /** Puts an already converted node (see toNode) at the path; null removes it. */
    @SuppressWarnings("unchecked")
    synchronized void write(List<String> path, Object node) {
        if (path.isEmpty()) {
            root.clear();
            // A leaf written at the root is dropped and leaves the tree empty; the real database
            // stores it.
            if (node instanceof Map) root.putAll((Map<String, Object>) node);
            return;
        }
        List<TreeMap<String, Object>> parents = new ArrayList<>();
        TreeMap<String, Object> parent = root;
        for (String key : path.subList(0, path.size() - 1)) {
            parents.add(parent);
            Object next = parent.get(key);
            if (!(next instanceof TreeMap)) {
                if (node == null) return;
                next = new TreeMap<String, Object>(KEY_ORDER);
                parent.put(key, next);
            }
            parent = (TreeMap<String, Object>) next;
        }
        String last = path.get(path.size() - 1);
        if (node != null) {
            parent.put(last, node);
            return;
        }
        parent.remove(last);
        // A node without children does not exist: remove emptied parents.
        for (int i = parents.size() - 1; i >= 0 && parent.isEmpty(); i--) {
            parents.get(i).remove(path.get(i));
            parent = parents.get(i);
        }
    }

    /** A new child key that sorts after every earlier one: the time in base 36, then a counter. */
    static synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now > lastPushTime) {
            lastPushTime = now;
            pushCount = 0;
        } else {
            pushCount++;
        }
        return pad(Long.toString(lastPushTime, 36), 9) + pad(Long.toString(pushCount, 36), 4);
    }

    void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // ---- conversions ----

    /**
     * The stored form of a value: null for null (and for an empty map or list), a leaf for a
     * String / Boolean / number (integral numbers as Long, others as Double), a TreeMap for a Map,
     * a List (children "0", "1", ...) or any other object (its bean getters, null values left out).
     */
    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Float || value instanceof Double) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Non-string keys are turned into text; the real mapper refuses maps with
                // non-string keys.
                putChild(node, String.valueOf(e.getKey()), e.getValue());
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) putChild(node, String.valueOf(i), list.get(i));
        } else {
            // Public fields and annotations such as @Exclude are not looked at; the real mapper
            // uses both. An array has no getters, so it is stored as nothing, whereas the real
            // mapper throws for arrays.
            for (Method m : value.getClass().getMethods()) {
                String name = m.getName();
                int skip = name.startsWith("get") ? 3
                        : name.startsWith("is") && m.getReturnType() == boolean.class ? 2 : 0;
                if (skip == 0 || name.length() == skip || name.equals("getClass")
                        || m.getParameterTypes().length > 0 || Modifier.isStatic(m.getModifiers())) continue;
                String property = Character.toLowerCase(name.charAt(skip)) + name.substring(skip + 1);
                try {
                    putChild(node, property, m.invoke(value));
                } catch (Exception e) {
                    throw new RuntimeException("cannot read " + name + " of " + value.getClass(), e);
                }
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void putChild(TreeMap<String, Object> node, String key, Object value) {
        checkKey(key);
        Object child = toNode(value);
        if (child != null) node.put(key, child);
    }

    /** JSON objects and arrays as Maps and Lists (JSON null as null). */
    private static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject o = (JSONObject) json;
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(o.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(fromJson(((JSONArray) json).get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    // ---- helpers ----

    /** The path's keys: empty parts (leading, trailing or doubled slashes) are left out. */
    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (key.isEmpty()) continue;
            checkKey(key);
            keys.add(key);
        }
        return keys;
    }

    /** Keys may not hold . # $ [ ] (the real server refuses them too). */
    static void checkKey(String key) {
        if (key.isEmpty() || key.matches(".*[.#$\\[\\]].*")) {
            throw new IllegalArgumentException("Invalid Firebase Database key: '" + key + "'");
        }
    }

    /** The node at the path below the given node, or null. */
    @SuppressWarnings("unchecked")
    static Object find(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    /** A deep copy of a node (maps keep their order). */
    @SuppressWarnings("unchecked")
    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> copy = node instanceof TreeMap
                ? new TreeMap<String, Object>(KEY_ORDER) : new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            copy.put(e.getKey(), copy(e.getValue()));
        }
        return copy;
    }

    private static Integer asInt(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String pad(String s, int length) {
        while (s.length() < length) s = "0" + s;
        return s;
    }
}
