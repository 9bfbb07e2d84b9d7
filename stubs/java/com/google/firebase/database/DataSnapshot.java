// Stand-in for Firebase's com.google.firebase.database.DataSnapshot: a copy of one node of the
// FirebaseDatabase stand-in's tree as it was when read.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return node != null;
    }

    /** String, Long, Double or Boolean for a leaf, a Map for an object, null when there is nothing. */
    public Object getValue() {
        // Children keyed 0, 1, 2, ... still come back as a Map; the real DataSnapshot gives a
        // List.
        return FirebaseDatabase.copy(node);
    }

    public DataSnapshot child(String path) {
        List<String> keys = FirebaseDatabase.split(path);
        return new DataSnapshot(keys.isEmpty() ? key : keys.get(keys.size() - 1), FirebaseDatabase.find(node, keys));
    }

    /** The children in order (key order, or the order of the query). */
    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
                children.add(new DataSnapshot(e.getKey(), e.getValue()));
            }
        }
        return children;
    }
}
