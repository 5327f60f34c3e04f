// Stand-in for Firebase Realtime Database: entry point to the one in-memory tree of this process.
package com.google.firebase.database;

import java.util.List;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {}

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(List.of());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(Store.parse(path));
    }

    public void setPersistenceEnabled(boolean enabled) {
        // Nothing leaves memory; harmless.
    }
}
