// Stand-in for Firebase Cloud Storage's FirebaseStorage: objects are files under <filesDir>/storage/<BUCKET>/, served over loopback HTTP.
package com.google.firebase.storage;

import android.app.Application;
import android.content.Context;

import java.io.File;

public class FirebaseStorage {
    /** The one bucket name; download URLs contain it (the bulletin list opens URLs naming "bridge-pocket-2018" in the PDF viewer). */
    public static final String BUCKET = "bridge-pocket-2018.appspot.com";
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {}
    public static FirebaseStorage getInstance() { return INSTANCE; }
    public StorageReference getReference() { return new StorageReference(""); }
    public StorageReference getReference(String path) { return new StorageReference(path); }

    /** The running application, found through the framework's ActivityThread (no Context is handed to this API). */
    static Context context() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) return (Application) app;
        } catch (ReflectiveOperationException ignored) {
        }
        throw new IllegalStateException("No running Application to store files in");
    }

    /** The folder that holds this bucket's objects. */
    static File root() { return new File(context().getFilesDir(), "storage/" + BUCKET); }
}
