// Stand-in for Firebase's com.google.firebase.database.Query: a read of one place of the
// FirebaseDatabase stand-in's tree, optionally keeping only the children whose child `orderBy`
// equals a value.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String orderBy;
    private final Object equalTo;

    Query(FirebaseDatabase database, List<String> path, String orderBy, Object equalTo) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    /**
     * A second orderByChild replaces the first; the real Query throws.
     */
    public Query orderByChild(String path) {
        return new Query(database, this.path, path, equalTo);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderBy, value);
    }

    /** Reads the data now and hands it to the listener on the main thread. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), select());
        database.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    /** The node at the path; when ordered by a child, its matching children in that order. */
    @SuppressWarnings("unchecked")
    Object select() {
        Object node = database.read(path);
        // equalTo without orderByChild is ignored here; the real Query compares it with the
        // priority.
        if (orderBy == null) return node;
        if (!(node instanceof Map)) return null;
        final List<String> childPath = FirebaseDatabase.split(orderBy);
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            if (equalTo == null || equalTo.equals(FirebaseDatabase.find(e.getValue(), childPath))) children.add(e);
        }
        // Missing values first, then false, true, numbers, strings, objects; ties in key order
        // (the children come in key order and the sort is stable).
        Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                Object x = FirebaseDatabase.find(a.getValue(), childPath);
                Object y = FirebaseDatabase.find(b.getValue(), childPath);
                int rx = rank(x), ry = rank(y);
                if (rx != ry || rx == 0 || rx == 4) return rx - ry;
                if (rx == 2) return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
                return ((Comparable<Object>) x).compareTo(y);
            }
        });
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children) result.put(e.getKey(), e.getValue());
        return result.isEmpty() ? null : result;
    }

    private static int rank(Object value) {
        return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2
                : value instanceof String ? 3 : 4;
    }
}
