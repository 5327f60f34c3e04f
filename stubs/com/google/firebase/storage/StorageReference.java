// Stand-in for Firebase Cloud Storage's StorageReference: a slash-separated path in the bucket.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class StorageReference {
    private final String path;

    StorageReference(String path) { this.path = normalize(path); }

    public StorageReference child(String pathString) {
        String child = normalize(pathString);
        return new StorageReference(path.isEmpty() ? child : child.isEmpty() ? path : path + "/" + child);
    }

    /** Copies the Uri's content to this path in the background; see UploadTask. */
    public UploadTask putFile(Uri uri) { return new UploadTask(this, uri); }

    /** http://127.0.0.1:PORT/v0/b/BUCKET/o/ENCODED_PATH?alt=media, or a failed Task when nothing is stored here. */
    public Task<Uri> getDownloadUrl() {
        if (!file().isFile()) return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        String encoded = URLEncoder.encode(path, StandardCharsets.UTF_8).replace("+", "%20");
        // Gives a local http URL with no access token, whereas Firebase gives an https URL on its
        // own servers that carries a download token.
        return Tasks.forResult(Uri.parse("http://127.0.0.1:" + LocalStorageServer.port() + "/v0/b/"
                + FirebaseStorage.BUCKET + "/o/" + encoded + "?alt=media"));
    }

    File file() { return new File(FirebaseStorage.root(), path); }

    @Override
    public String toString() { return "gs://" + FirebaseStorage.BUCKET + "/" + path; }

    private static String normalize(String p) {
        StringBuilder sb = new StringBuilder();
        for (String part : (p == null ? "" : p).split("/")) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(part);
        }
        return sb.toString();
    }
}
