// Stand-in for StorageReference of Cloud Storage for Firebase (com.google.firebase:firebase-storage),
// which no registry here serves: a path in the FirebaseStorage stand-in's bucket, whose file is
// really written and read back.
package com.google.firebase.storage;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import static com.google.android.gms.tasks.TaskExecutors.MAIN_THREAD;

public class StorageReference {
    private final FirebaseStorage storage;
    /** Without leading, trailing or double slashes; "" is the root. */
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        StringBuilder normal = new StringBuilder();
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            if (normal.length() > 0) normal.append('/');
            normal.append(segment);
        }
        this.path = normal.toString();
    }

    public StorageReference child(String childPath) {
        return new StorageReference(storage, path + "/" + childPath);
    }

    public String getPath() {
        return "/" + path;
    }

    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
        return new UploadTask(file(), () -> bytes);
    }

    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        return new UploadTask(file(), () -> {
            try (InputStream in = storage.app.getContentResolver().openInputStream(uri)) {
                return in.readAllBytes();
            }
        });
    }

    public Task<Uri> getDownloadUrl() {
        return Tasks.call(MAIN_THREAD, () -> Uri.fromFile(existingFile()));
    }

    /** Reads the stored file back, failing when it is larger than the given size. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        return Tasks.call(MAIN_THREAD, () -> {
            File file = existingFile();
            if (file.length() > maxDownloadSizeBytes) {
                throw new IOException("The object is larger than " + maxDownloadSizeBytes + " bytes.");
            }
            try (InputStream in = new FileInputStream(file)) {
                return in.readAllBytes();
            }
        });
    }

    File file() {
        return storage.file(path);
    }

    private File existingFile() throws FileNotFoundException {
        File file = file();
        // A missing object fails here with FileNotFoundException, while the library fails with a
        // StorageException whose code is ERROR_OBJECT_NOT_FOUND.
        if (!file.isFile()) throw new FileNotFoundException("Object does not exist at location " + this + ".");
        return file;
    }

    @Override
    public String toString() {
        return "gs://" + storage.bucket + "/" + path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StorageReference && other.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
