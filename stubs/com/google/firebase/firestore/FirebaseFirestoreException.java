// Stand-in for Cloud Firestore's FirebaseFirestoreException (com.google.firebase:firebase-firestore, not served here).
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

/** A failed Firestore operation. */
public class FirebaseFirestoreException extends FirebaseException {
    /**
     * No error code here; Firestore's exception carries one, read through getCode().
     */
    FirebaseFirestoreException(String message) {
        super(message);
    }
}
