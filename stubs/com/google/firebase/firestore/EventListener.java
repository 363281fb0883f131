// Stand-in for Cloud Firestore's EventListener (com.google.firebase:firebase-firestore, not served here).
package com.google.firebase.firestore;

/** Receives each snapshot of a listened document or query, or the error that ended the listen. */
public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
