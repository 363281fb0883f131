// Stand-in for Cloud Firestore's DocumentChange (com.google.firebase:firebase-firestore, not served here).
package com.google.firebase.firestore;

/** One document that entered, changed in or left a query's result since its last snapshot. */
public class DocumentChange {
    public enum Type {
        ADDED, MODIFIED, REMOVED
    }

    private final Type type;
    private final QueryDocumentSnapshot document;

    DocumentChange(Type type, QueryDocumentSnapshot document) {
        this.type = type;
        this.document = document;
    }

    public Type getType() {
        return type;
    }

    public QueryDocumentSnapshot getDocument() {
        return document;
    }
}
