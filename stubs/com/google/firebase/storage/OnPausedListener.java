// Stand-in for OnPausedListener of Cloud Storage for Firebase (com.google.firebase:firebase-storage),
// which no registry here serves.
package com.google.firebase.storage;

public interface OnPausedListener<T> {
    void onPaused(T snapshot);
}
