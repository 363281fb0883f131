// Stand-in for FirebaseStorage of Cloud Storage for Firebase (com.google.firebase:firebase-storage),
// which no registry here serves. The bucket is the default FirebaseApp's storage bucket; its files are
// kept under the running Application's files dir (files/firebase-storage/<bucket>/<path>), and a
// download URL is the file:// Uri of that file, which Glide and ExoPlayer open as they are.
// Every call completes its gms Task on the main thread.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.app.Application;
import com.google.firebase.FirebaseApp;
import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    final Application app;
    final String bucket;

    private FirebaseStorage(Application app, String bucket) {
        this.app = app;
        this.bucket = bucket;
    }

    public static synchronized FirebaseStorage getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) {
            instance = new FirebaseStorage(app, FirebaseApp.getInstance().getOptions().getStorageBucket());
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** Takes a gs://<bucket>/<path> URL, as StorageReference.toString() gives. */
    public StorageReference getReferenceFromUrl(String url) {
        String root = "gs://" + bucket;
        if (!url.startsWith(root) || !(url.length() == root.length() || url.charAt(root.length()) == '/')) {
            throw new IllegalArgumentException("Not a URL of bucket " + bucket + ": " + url);
        }
        return new StorageReference(this, url.substring(root.length()));
    }

    File file(String path) {
        return new File(new File(app.getFilesDir(), "firebase-storage/" + bucket), path);
    }
}
