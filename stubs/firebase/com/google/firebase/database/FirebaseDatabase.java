// Stand-in for the Firebase Realtime Database client (com.google.firebase.database is not served):
// one in-memory tree shared by the process, with only the members that the app calls.
package com.google.firebase.database;

import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** Every stored value under its whole path ("bagdoomOrders/1"). */
    private final TreeMap<String, Object> values = new TreeMap<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    synchronized DataSnapshot snapshot(String path) {
        return new DataSnapshot(path, new TreeMap<>(values));
    }

    synchronized void set(String path, Object value) {
        values.keySet().removeIf(key -> key.equals(path) || key.startsWith(path + "/"));
        if (value != null) {
            values.put(path, value);
        }
    }
}
