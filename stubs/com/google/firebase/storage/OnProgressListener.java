// Stand-in for OnProgressListener of Cloud Storage for Firebase (com.google.firebase:firebase-storage),
// which no registry here serves.
package com.google.firebase.storage;

public interface OnProgressListener<T> {
    void onProgress(T snapshot);
}
