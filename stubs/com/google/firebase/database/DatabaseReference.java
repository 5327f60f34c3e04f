// Stand-in for Firebase Realtime Database: a location in the in-memory tree; writes apply at once and return finished Tasks.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path);
    }

    @Override
    public DatabaseReference getRef() {
        return this;
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(Store.concat(path, Store.parse(pathString)));
    }

    public DatabaseReference push() {
        return child(Store.pushId());
    }

    public Task<Void> setValue(Object value) {
        synchronized (Store.LOCK) {
            Store.write(path, Store.norm(value, Store.read(path)));
        }
        // The task is already finished when returned, where the SDK's completes only once the
        // server confirms the write.
        return Tasks.forResult(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        synchronized (Store.LOCK) {
            Map<List<String>, Object> writes = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : update.entrySet()) {
                List<String> p = Store.concat(path, Store.parse(e.getKey()));
                writes.put(p, Store.norm(e.getValue(), Store.read(p)));
            }
            Store.write(writes);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Runs doTransaction on the current value, commits on success, then posts onComplete to the main looper. */
    public void runTransaction(Transaction.Handler handler) {
        DatabaseError error = null;
        boolean committed = false;
        Object after;
        synchronized (Store.LOCK) {
            // doTransaction runs on the calling thread under the store lock, starting from the
            // stored value; the SDK calls it on its own thread, possibly first with null.
            for (int attempt = 0; ; attempt++) {
                Object before = Store.read(path);
                MutableData data = new MutableData(new Object[] {before}, List.of(), getKey());
                Transaction.Result result;
                try {
                    result = handler.doTransaction(data);
                } catch (RuntimeException e) {
                    error = DatabaseError.fromException(e);
                    break;
                }
                // Code inside doTransaction may itself write here; like the server, run again on the new data.
                if (!Objects.equals(before, Store.read(path))) {
                    if (attempt < 24) continue;
                    error = new DatabaseError(DatabaseError.MAX_RETRIES, "The transaction had too many retries");
                    break;
                }
                if (result != null && result.isSuccess()) {
                    Store.write(path, result.data.root[0]);
                    committed = true;
                }
                break;
            }
            after = Store.read(path);
        }
        DatabaseError err = error;
        boolean ok = committed;
        Store.post(() -> handler.onComplete(err, ok, new DataSnapshot(this, after)));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DatabaseReference r && r.path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "memory://database/" + String.join("/", path);
    }
}
