// Stand-in for the Firebase Realtime Database client (com.google.firebase.database is not served):
// one in-memory tree shared by the process, with only the members that the app calls.
package com.google.firebase.database;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** Every stored value under its whole path ("bagdoomOrders/1"). */
    private final TreeMap<String, Object> values = new TreeMap<>();
    private final List<Map.Entry<String, ValueEventListener>> listeners = new ArrayList<>();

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

    void listen(String path, ValueEventListener listener) {
        synchronized (this) {
            listeners.add(new SimpleEntry<>(path, listener));
        }
        listener.onDataChange(snapshot(path));
    }

    void set(String path, Object value) {
        List<Map.Entry<String, ValueEventListener>> affected = new ArrayList<>();
        synchronized (this) {
            values.keySet().removeIf(key -> key.equals(path) || key.startsWith(path + "/"));
            if (value != null) {
                values.put(path, value);
            }
            for (Map.Entry<String, ValueEventListener> entry : listeners) {
                String at = entry.getKey();
                if (at.isEmpty() || path.equals(at) || path.startsWith(at + "/")) {
                    affected.add(entry);
                }
            }
        }
        for (Map.Entry<String, ValueEventListener> entry : affected) {
            entry.getValue().onDataChange(snapshot(entry.getKey()));
        }
    }
}
