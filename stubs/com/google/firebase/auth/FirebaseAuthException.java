// Stand-in for FirebaseAuthException of Firebase Authentication (com.google.firebase:firebase-auth),
// which no registry here serves: a failed call of the sign-in service; the app shows its message.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    /**
     * Takes only a message, whereas Firebase's constructor also takes an error code, which
     * getErrorCode returns.
     */
    public FirebaseAuthException(String message) {
        super(message);
    }
}
