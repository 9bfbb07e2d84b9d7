// Stand-in for Firebase's com.google.firebase.database.DatabaseError: the type listeners name. The
// in-memory database never fails a read or write, so no error is ever made.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
