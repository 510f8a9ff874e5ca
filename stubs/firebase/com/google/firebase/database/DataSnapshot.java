// Stand-in for the Firebase Realtime Database client: the tree at one path, as it stood when read.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

public class DataSnapshot {

    private final String path;
    private final SortedMap<String, Object> values;

    DataSnapshot(String path, SortedMap<String, Object> values) {
        this.path = path;
        this.values = values;
    }

    public long getChildrenCount() {
        return childNames().size();
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (String name : childNames()) {
            children.add(new DataSnapshot(path.isEmpty() ? name : path + "/" + name, values));
        }
        return children;
    }

    public <T> T getValue(Class<T> valueType) {
        // Gives back the stored object itself, cast, or null; Firebase instead builds a new
        // instance of the type from the stored data.
        return valueType.cast(values.get(path));
    }

    private Set<String> childNames() {
        String prefix = path.isEmpty() ? "" : path + "/";
        Set<String> names = new LinkedHashSet<>();
        for (String key : values.tailMap(prefix).keySet()) {
            if (!key.startsWith(prefix)) {
                break;
            }
            if (key.length() > prefix.length()) {
                names.add(key.substring(prefix.length()).split("/")[0]);
            }
        }
        return names;
    }
}
