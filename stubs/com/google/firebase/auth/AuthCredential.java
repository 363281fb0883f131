// Stand-in for AuthCredential of Firebase Authentication (com.google.firebase:firebase-auth), which
// no registry here serves: a Google id token or a Facebook access token, with its provider.
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }
}
