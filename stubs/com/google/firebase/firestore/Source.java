// Stand-in for Cloud Firestore's Source (com.google.firebase:firebase-firestore, not served here).
package com.google.firebase.firestore;

/** Where a get() reads from; the stand-in has one store, which serves all three. */
public enum Source {
    DEFAULT, SERVER, CACHE
}
