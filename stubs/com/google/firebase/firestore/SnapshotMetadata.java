// Stand-in for Cloud Firestore's SnapshotMetadata (com.google.firebase:firebase-firestore, not served here).
package com.google.firebase.firestore;

/** Where a snapshot came from. The stand-in applies every write at once, so none is pending. */
public class SnapshotMetadata {
    private final boolean fromCache;

    SnapshotMetadata(boolean fromCache) {
        this.fromCache = fromCache;
    }

    public boolean hasPendingWrites() {
        return false;
    }

    public boolean isFromCache() {
        return fromCache;
    }
}
