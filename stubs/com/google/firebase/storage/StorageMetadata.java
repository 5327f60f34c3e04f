// Stand-in for Firebase Cloud Storage's StorageMetadata: only the reference it describes.
package com.google.firebase.storage;

public class StorageMetadata {
    private final StorageReference reference;

    StorageMetadata(StorageReference reference) { this.reference = reference; }
    public StorageReference getReference() { return reference; }
}
