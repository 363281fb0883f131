// Stand-in for Cloud Firestore's Blob (com.google.firebase:firebase-firestore, not served here).
package com.google.firebase.firestore;

import java.util.Arrays;

/** Immutable bytes stored in a document field. */
public class Blob {
    private final byte[] bytes;

    private Blob(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Blob fromBytes(byte[] bytes) {
        return new Blob(bytes.clone());
    }

    public byte[] toBytes() {
        return bytes.clone();
    }

    /**
     * Firestore's Blob is also Comparable; this one is ordered only through Values.compare.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof Blob && Arrays.equals(bytes, ((Blob) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
