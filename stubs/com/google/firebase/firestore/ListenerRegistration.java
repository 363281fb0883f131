// Stand-in for Cloud Firestore's ListenerRegistration (com.google.firebase:firebase-firestore, not served here).
package com.google.firebase.firestore;

/** Returned by addSnapshotListener; remove() stops the events. */
public interface ListenerRegistration {
    void remove();
}
