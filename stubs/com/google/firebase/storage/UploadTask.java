// Stand-in for Firebase Cloud Storage's UploadTask: copies a content Uri into the bucket folder on a background thread.
package com.google.firebase.storage;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Reads the whole Uri through the application's ContentResolver, writes it in 64 KiB chunks to
 * {@code <filesDir>/storage/<bucket>/<path>}, reporting progress after each chunk and then success
 * (or failure when the Uri can't be read) on the main thread. Task behaviour is that of an inner
 * TaskCompletionSource task.
 */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    private static final int CHUNK = 64 * 1024;
    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
    private final Task<TaskSnapshot> task = source.getTask();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    UploadTask(StorageReference ref, Uri uri) {
        new Thread(() -> upload(ref, uri), "storage-upload").start();
    }

    private void upload(StorageReference ref, Uri uri) {
        try {
            byte[] data;
            // The whole content is read into memory and written to a local file under the storage
            // root, so no bytes go over the network, unlike Firebase, which sends them to its
            // servers.
            try (InputStream in = FirebaseStorage.context().getContentResolver().openInputStream(uri)) {
                if (in == null) throw new FileNotFoundException("Cannot read " + uri);
                data = in.readAllBytes();
            }
            File parent = ref.file().getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create " + parent);
            TaskSnapshot snapshot = null;
            try (OutputStream out = new FileOutputStream(ref.file())) {
                for (int done = 0; done < data.length || snapshot == null; ) {
                    int n = Math.min(CHUNK, data.length - done);
                    out.write(data, done, n);
                    TaskSnapshot progress = snapshot = new TaskSnapshot(ref, done += n, data.length);
                    main.post(() -> { for (OnProgressListener<? super TaskSnapshot> l : progressListeners) l.onProgress(progress); });
                }
            }
            TaskSnapshot result = snapshot;
            main.post(() -> source.setResult(result));
        } catch (Exception e) {
            // Failure listeners receive the raw exception, whereas Firebase fails an upload with a
            // StorageException.
            main.post(() -> source.setException(e));
        }
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    @Override public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> l) { task.addOnSuccessListener(l); return this; }
    @Override public UploadTask addOnSuccessListener(Activity a, OnSuccessListener<? super TaskSnapshot> l) { task.addOnSuccessListener(a, l); return this; }
    @Override public UploadTask addOnSuccessListener(Executor e, OnSuccessListener<? super TaskSnapshot> l) { task.addOnSuccessListener(e, l); return this; }
    @Override public UploadTask addOnFailureListener(OnFailureListener l) { task.addOnFailureListener(l); return this; }
    @Override public UploadTask addOnFailureListener(Activity a, OnFailureListener l) { task.addOnFailureListener(a, l); return this; }
    @Override public UploadTask addOnFailureListener(Executor e, OnFailureListener l) { task.addOnFailureListener(e, l); return this; }
    @Override public UploadTask addOnCompleteListener(OnCompleteListener<TaskSnapshot> l) { task.addOnCompleteListener(l); return this; }
    @Override public UploadTask addOnCompleteListener(Activity a, OnCompleteListener<TaskSnapshot> l) { task.addOnCompleteListener(a, l); return this; }
    @Override public UploadTask addOnCompleteListener(Executor e, OnCompleteListener<TaskSnapshot> l) { task.addOnCompleteListener(e, l); return this; }
    @Override public UploadTask addOnCanceledListener(OnCanceledListener l) { task.addOnCanceledListener(l); return this; }
    @Override public UploadTask addOnCanceledListener(Activity a, OnCanceledListener l) { task.addOnCanceledListener(a, l); return this; }
    @Override public UploadTask addOnCanceledListener(Executor e, OnCanceledListener l) { task.addOnCanceledListener(e, l); return this; }
    @Override public <R> Task<R> continueWith(Continuation<TaskSnapshot, R> c) { return task.continueWith(c); }
    @Override public <R> Task<R> continueWith(Executor e, Continuation<TaskSnapshot, R> c) { return task.continueWith(e, c); }
    @Override public <R> Task<R> continueWithTask(Continuation<TaskSnapshot, Task<R>> c) { return task.continueWithTask(c); }
    @Override public <R> Task<R> continueWithTask(Executor e, Continuation<TaskSnapshot, Task<R>> c) { return task.continueWithTask(e, c); }
    @Override public <R> Task<R> onSuccessTask(SuccessContinuation<TaskSnapshot, R> c) { return task.onSuccessTask(c); }
    @Override public <R> Task<R> onSuccessTask(Executor e, SuccessContinuation<TaskSnapshot, R> c) { return task.onSuccessTask(e, c); }
    @Override public Exception getException() { return task.getException(); }
    @Override public TaskSnapshot getResult() { return task.getResult(); }
    @Override public <X extends Throwable> TaskSnapshot getResult(Class<X> type) throws X { return task.getResult(type); }
    /**
     * Nothing here can cancel the upload, so this stays false and canceled listeners never run;
     * Firebase's UploadTask also offers cancel(), pause() and resume(), which this class does not
     * have.
     */
    @Override public boolean isCanceled() { return task.isCanceled(); }
    @Override public boolean isComplete() { return task.isComplete(); }
    @Override public boolean isSuccessful() { return task.isSuccessful(); }

    /** Progress of one upload. */
    public static class TaskSnapshot {
        private final StorageReference reference;
        private final long transferred, total;

        TaskSnapshot(StorageReference reference, long transferred, long total) {
            this.reference = reference;
            this.transferred = transferred;
            this.total = total;
        }

        public long getBytesTransferred() { return transferred; }
        public long getTotalByteCount() { return total; }
        /**
         * The metadata holds only the reference, without the size, content type and other fields
         * that Firebase fills in.
         */
        public StorageMetadata getMetadata() { return new StorageMetadata(reference); }
    }
}
