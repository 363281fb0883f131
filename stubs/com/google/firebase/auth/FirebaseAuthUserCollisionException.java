// Stand-in for FirebaseAuthUserCollisionException of Firebase Authentication
// (com.google.firebase:firebase-auth), which no registry here serves: the address or identity already
// belongs to another account.
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
