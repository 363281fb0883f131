// Stand-in for Cloud Firestore's DocumentReference (com.google.firebase:firebase-firestore, not served here).
package com.google.firebase.firestore;

import android.app.Activity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import com.google.android.gms.tasks.Task;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** The document at a path, which may or may not exist. */
public class DocumentReference {
    final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<DocumentSnapshot> get() {
        return get(Source.DEFAULT);
    }

    public Task<DocumentSnapshot> get(Source source) {
        return firestore.completed(snapshot(new SnapshotMetadata(source == Source.CACHE)), null);
    }

    /** Replaces the document with the fields of data (a map); with SetOptions.merge() adds them to it. */
    public Task<Void> set(Object data) {
        return set(data, null);
    }

    public Task<Void> set(Object data, SetOptions options) {
        Map<String, Object> fields = Values.fields(data, firestore.writeTime());
        Map<String, Object> old = firestore.documents.get(path);
        firestore.write(path, options == null || old == null ? fields : Values.merge(old, fields));
        return firestore.completed(null, null);
    }

    /** Changes the given fields of the document; fails when there is no document. */
    public Task<Void> update(Map<String, Object> data) {
        Map<String, Object> old = firestore.documents.get(path);
        if (old == null) {
            return firestore.completed(null, new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path));
        }
        Map<String, Object> fields = new HashMap<>(old);
        // Keys are stored as given, so "a.b" becomes one literal field; Firestore's update() reads
        // a dotted key as a path into nested maps.
        fields.putAll(Values.fields(data, firestore.writeTime()));
        firestore.write(path, fields);
        return firestore.completed(null, null);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new HashMap<>();
        data.put(field, value);
        // An unpaired last argument is silently dropped here; Firestore throws
        // IllegalArgumentException when field names and values don't alternate evenly.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        return update(data);
    }

    public Task<Void> delete() {
        firestore.write(path, null);
        return firestore.completed(null, null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        SnapshotMetadata metadata = new SnapshotMetadata(false);
        return firestore.listen(last -> {
            DocumentSnapshot now = snapshot(metadata);
            return last != null && Objects.equals(last.data, now.data) ? null : now;
        }, listener);
    }

    /** Listens until the activity stops. */
    public ListenerRegistration addSnapshotListener(Activity activity, EventListener<DocumentSnapshot> listener) {
        // The cast fails here for an activity that is not a LifecycleOwner; Firestore also scopes
        // listeners to a plain Activity.
        ListenerRegistration registration = addSnapshotListener(listener);
        ((LifecycleOwner) activity).getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
                if (event != Lifecycle.Event.ON_STOP) return;
                registration.remove();
                owner.getLifecycle().removeObserver(this);
            }
        });
        return registration;
    }

    private DocumentSnapshot snapshot(SnapshotMetadata metadata) {
        return new DocumentSnapshot(path, firestore.documents.get(path), metadata);
    }
}
