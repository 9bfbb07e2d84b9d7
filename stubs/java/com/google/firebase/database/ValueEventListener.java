// Stand-in for Firebase's com.google.firebase.database.ValueEventListener: receives the data a Query read.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
