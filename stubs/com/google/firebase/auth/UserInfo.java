// Stand-in for UserInfo of Firebase Authentication (com.google.firebase:firebase-auth), which no
// registry here serves: one sign-in method of an account ("password", "google.com", "facebook.com").
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();

    String getEmail();
}
