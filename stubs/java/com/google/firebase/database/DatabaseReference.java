// Stand-in for Firebase's com.google.firebase.database.DatabaseReference: one place in the
// FirebaseDatabase stand-in's tree, to read (as a Query) and to write.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.split(pathString));
        return new DatabaseReference(database, childPath);
    }

    /** A new child whose key sorts after those of all earlier pushes. */
    public DatabaseReference push() {
        // Keys are 13 characters with no random part, unlike the real 20-character push IDs.
        return child(FirebaseDatabase.pushKey());
    }

    /** The last key of the path; null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    /** Stores the value (see FirebaseDatabase.toNode; null removes), then tells the listener on the main thread. */
    public void setValue(Object value, final CompletionListener listener) {
        database.write(path, FirebaseDatabase.toNode(value));
        if (listener == null) return;
        database.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, DatabaseReference.this);
            }
        });
    }

    public void removeValue(CompletionListener listener) {
        setValue(null, listener);
    }
}
