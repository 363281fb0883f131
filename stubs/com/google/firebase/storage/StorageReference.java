// Stand-in for StorageReference of Cloud Storage for Firebase (com.google.firebase:firebase-storage),
// which no registry here serves: a path in the FirebaseStorage stand-in's bucket, whose file is
// really written and read back.
package com.google.firebase.storage;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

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
                return readAll(in);
            }
        });
    }

    public Task<Uri> getDownloadUrl() {
        return FirebaseStorage.later(() -> Uri.fromFile(existingFile()));
    }

    /** Reads the stored file back, failing when it is larger than the given size. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        return FirebaseStorage.later(() -> {
            File file = existingFile();
            if (file.length() > maxDownloadSizeBytes) {
                throw new IOException("The object is larger than " + maxDownloadSizeBytes + " bytes.");
            }
            try (InputStream in = new FileInputStream(file)) {
                return readAll(in);
            }
        });
    }

    File file() {
        return storage.file(path);
    }

    private File existingFile() throws FileNotFoundException {
        File file = file();
        if (!file.isFile()) throw new FileNotFoundException("Object does not exist at location " + this + ".");
        return file;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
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
