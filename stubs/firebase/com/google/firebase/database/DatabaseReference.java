// Stand-in for the Firebase Realtime Database client: a path into FirebaseDatabase's in-memory tree.
package com.google.firebase.database;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(database, path.isEmpty() ? name : path + "/" + name);
    }

    public void setValue(Object value) {
        database.set(path, value);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        // Calls back at once on the calling thread; Firebase delivers the event asynchronously.
        listener.onDataChange(database.snapshot(path));
    }
}
