// Stand-in for Firebase Realtime Database: a location plus ordering, range and limit, answered from the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final List<String> path;
    /** null (no ordering), "$key", "$value" or a child path. */
    private String orderBy;
    private List<String> orderPath;
    private boolean hasStart, hasEnd;
    private Object startValue, endValue;
    private String startKey, endKey;
    private int limit;
    private boolean fromLast;

    Query(List<String> path) {
        this.path = List.copyOf(path);
    }

    private Query copy() {
        Query q = new Query(path);
        q.orderBy = orderBy;
        q.orderPath = orderPath;
        q.hasStart = hasStart;
        q.hasEnd = hasEnd;
        q.startValue = startValue;
        q.endValue = endValue;
        q.startKey = startKey;
        q.endKey = endKey;
        q.limit = limit;
        q.fromLast = fromLast;
        return q;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    public void keepSynced(boolean keepSynced) {
        // Everything is local already.
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Store.add(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Store.add(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        Store.remove(this, listener);
    }

    // ---- ordering ----

    public Query orderByChild(String childPath) {
        // A second orderBy call replaces the first here, where the SDK throws
        // IllegalArgumentException.
        Query q = copy();
        q.orderBy = childPath;
        q.orderPath = Store.parse(childPath);
        return q;
    }

    public Query orderByKey() {
        Query q = copy();
        q.orderBy = "$key";
        return q;
    }

    public Query orderByValue() {
        Query q = copy();
        q.orderBy = "$value";
        return q;
    }

    // ---- ranges ----

    private Query start(Object value, String key) {
        Query q = copy();
        q.hasStart = true;
        q.startValue = value;
        q.startKey = key;
        return q;
    }

    private Query end(Object value, String key) {
        Query q = copy();
        q.hasEnd = true;
        q.endValue = value;
        q.endKey = key;
        return q;
    }

    /**
     * Only these range overloads exist; the SDK also has startAfter, endBefore, startAt taking a
     * key, and numeric equalTo.
     */
    public Query startAt(String value) { return start(value, null); }
    public Query startAt(double value) { return start(Store.num(value), null); }
    public Query endAt(String value) { return end(value, null); }
    public Query endAt(double value) { return end(Store.num(value), null); }
    public Query endAt(double value, String key) { return end(Store.num(value), key); }
    public Query equalTo(String value) { return start(value, null).end(value, null); }
    public Query equalTo(boolean value) { return start(value, null).end(value, null); }

    // ---- limits ----

    public Query limitToFirst(int n) {
        // A repeated limit, or n below 1, is accepted here, where the SDK throws
        // IllegalArgumentException; apply treats a limit of 0 or less as no limit.
        Query q = copy();
        q.limit = n;
        q.fromLast = false;
        return q;
    }

    public Query limitToLast(int n) {
        Query q = copy();
        q.limit = n;
        q.fromLast = true;
        return q;
    }

    // ---- evaluation ----

    private Object sortValue(Map.Entry<String, Object> e) {
        if ("$value".equals(orderBy)) return e.getValue();
        return Store.get(e.getValue(), orderPath);
    }

    /** Position of a child against a bound: (value, key) pairs, or the key alone under orderByKey. */
    private int against(Map.Entry<String, Object> e, Object value, String key) {
        if ("$key".equals(orderBy)) return Store.KEYS.compare(e.getKey(), String.valueOf(value));
        int c = Store.compareValues(sortValue(e), value);
        return c != 0 || key == null ? c : Store.KEYS.compare(e.getKey(), key);
    }

    /** The query's view of a node: the node itself for a plain location, else an ordered LinkedHashMap (or null). */
    Object apply(Object node) {
        if (orderBy == null && !hasStart && !hasEnd && limit <= 0) return node;
        if (!(node instanceof Map<?, ?> raw)) return null;
        @SuppressWarnings("unchecked")
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) raw).entrySet());
        Comparator<Map.Entry<String, Object>> byKey = (a, b) -> Store.KEYS.compare(a.getKey(), b.getKey());
        if (orderBy != null && !"$key".equals(orderBy)) {
            entries.sort(((Comparator<Map.Entry<String, Object>>) (a, b) -> Store.compareValues(sortValue(a), sortValue(b))).thenComparing(byKey));
        } else {
            // With no orderBy call, entries sort by key here, while the SDK orders them by
            // priority.
            entries.sort(byKey);
        }
        entries.removeIf(e -> (hasStart && against(e, startValue, startKey) < 0) || (hasEnd && against(e, endValue, endKey) > 0));
        if (limit > 0 && entries.size() > limit) {
            entries = fromLast ? entries.subList(entries.size() - limit, entries.size()) : entries.subList(0, limit);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries) out.put(e.getKey(), e.getValue());
        return out.isEmpty() ? null : out;
    }
}
