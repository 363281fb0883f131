// Stand-in for Cloud Firestore's FieldValue (com.google.firebase:firebase-firestore, not served here).
package com.google.firebase.firestore;

/** A value that a write replaces: serverTimestamp() becomes the write's time. */
public final class FieldValue {
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
