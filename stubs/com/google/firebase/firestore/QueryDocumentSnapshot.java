// Stand-in for Cloud Firestore's QueryDocumentSnapshot (com.google.firebase:firebase-firestore, not served here).
package com.google.firebase.firestore;

import java.util.Map;

/** A document in a query's result; it always exists. */
public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(String path, Map<String, Object> data, SnapshotMetadata metadata) {
        super(path, data, metadata);
    }
}
