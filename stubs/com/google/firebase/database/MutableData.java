// Stand-in for Firebase Realtime Database: the editable value handed to Transaction.Handler.doTransaction.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Has no getPriority or setPriority, unlike the SDK's MutableData.
 */
public class MutableData {
    /** root[0] is the whole transaction value; children share it, so edits anywhere land in one tree. */
    final Object[] root;
    private final List<String> path;
    private final String key;

    MutableData(Object[] root, List<String> path, String key) {
        this.root = root;
        this.path = List.copyOf(path);
        this.key = key;
    }

    private Object node() {
        return Store.get(root[0], path);
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return Store.plain(node());
    }

    public <T> T getValue(Class<T> valueType) {
        return Store.convert(node(), valueType);
    }

    public void setValue(Object value) {
        root[0] = Store.put(root[0], path, 0, Store.norm(value, node()));
    }

    public MutableData child(String path) {
        List<String> p = Store.concat(this.path, Store.parse(path));
        return new MutableData(root, p, p.isEmpty() ? key : p.get(p.size() - 1));
    }

    public boolean hasChild(String path) {
        return child(path).node() != null;
    }

    public boolean hasChildren() {
        return getChildrenCount() > 0;
    }

    public long getChildrenCount() {
        return node() instanceof Map<?, ?> m ? m.size() : 0;
    }

    public Iterable<MutableData> getChildren() {
        List<MutableData> out = new ArrayList<>();
        if (node() instanceof Map<?, ?> m) for (Object k : m.keySet()) out.add(child((String) k));
        return out;
    }

    @Override
    public String toString() {
        return "MutableData { key = " + key + ", value = " + getValue() + " }";
    }
}
