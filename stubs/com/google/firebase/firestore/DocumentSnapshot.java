// Stand-in for Cloud Firestore's DocumentSnapshot (com.google.firebase:firebase-firestore, not served here).
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

/** A document's fields as read at one moment; a missing document has none. */
public class DocumentSnapshot {
    /** What get() returns for a server timestamp not yet written; the stand-in writes them at once. */
    public enum ServerTimestampBehavior {
        NONE, ESTIMATE, PREVIOUS
    }

    final String path;
    final Map<String, Object> data;
    private final SnapshotMetadata metadata;

    DocumentSnapshot(String path, Map<String, Object> data, SnapshotMetadata metadata) {
        this.path = path;
        this.data = data;
        this.metadata = metadata;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public Map<String, Object> getData() {
        return data == null ? null : new HashMap<>(data);
    }

    public Object get(String field) {
        // The name is one literal key here; Firestore reads a dotted name such as "a.b" as a path
        // into nested maps.
        return data == null ? null : data.get(field);
    }

    public Object get(String field, ServerTimestampBehavior behavior) {
        return get(field);
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    /** The fields set onto a new valueType object by name (null for a missing document). */
    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : Values.toObject(data, valueType);
    }
}
