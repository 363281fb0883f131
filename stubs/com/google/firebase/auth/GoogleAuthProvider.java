// Stand-in for GoogleAuthProvider of Firebase Authentication (com.google.firebase:firebase-auth),
// which no registry here serves. The id token names an account of FirebaseAuth's Google registry.
package com.google.firebase.auth;

/**
 * Ignores accessToken, which Firebase's credential keeps.
 */
public class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(PROVIDER_ID, idToken);
    }
}
