// Stand-in for Cloud Firestore's SetOptions (com.google.firebase:firebase-firestore, not served here).
package com.google.firebase.firestore;

/** Makes set() merge its fields into an existing document instead of replacing it. */
public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
