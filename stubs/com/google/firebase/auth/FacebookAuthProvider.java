// Stand-in for FacebookAuthProvider of Firebase Authentication (com.google.firebase:firebase-auth),
// which no registry here serves. The access token names an account of FirebaseAuth's Facebook registry.
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static final String PROVIDER_ID = "facebook.com";

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(PROVIDER_ID, accessToken);
    }
}
