// Stand-in for Firebase Realtime Database: an immutable view of the value at a location (or a query's ordered result).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    /** A stored node; never mutated, so later writes cannot change this snapshot. */
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return node != null;
    }

    public Object getValue() {
        return Store.plain(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return Store.convert(node, valueType);
    }

    public DataSnapshot child(String path) {
        List<String> p = Store.parse(path);
        return new DataSnapshot(new DatabaseReference(Store.concat(ref.path, p)), Store.get(node, p));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return getChildrenCount() > 0;
    }

    public long getChildrenCount() {
        return node instanceof Map<?, ?> m ? m.size() : 0;
    }

    /** Children in key order for a location, in the query's order for a query result. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (node instanceof Map<?, ?> m) m.forEach((k, v) -> out.add(new DataSnapshot(ref.child((String) k), v)));
        return out;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
