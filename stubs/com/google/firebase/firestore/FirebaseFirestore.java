// Stand-in for Cloud Firestore's FirebaseFirestore (com.google.firebase:firebase-firestore, not served here):
// an in-memory document database, seeded from seed.json beside this file.
package com.google.firebase.firestore;

import android.app.ActivityThread;
import android.app.Application;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.UnaryOperator;
import org.json.JSONException;
import org.json.JSONObject;

import static com.google.android.gms.tasks.TaskExecutors.MAIN_THREAD;

/** The database: documents by path ("users/u1", "users/u1/notifications/n1"), and their listeners. */
public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private final Application application;
    /** Each document's fields by its path; a write puts a new map, so snapshots keep what they read. */
    final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Watch<?>> watches = new ArrayList<>();
    private Timestamp lastWriteTime = new Timestamp(0, 0);

    private FirebaseFirestore(Application application) {
        this.application = application;
        try (InputStream in = FirebaseFirestore.class.getResourceAsStream("seed.json")) {
            JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Iterator<String> paths = seed.keys(); paths.hasNext(); ) {
                String path = paths.next();
                if (seed.get(path) instanceof JSONObject) documents.put(path, Values.fields(Values.fromJson(seed.get(path)), null));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Firestore seed data unreadable", e);
        }
    }

    /** The database of the running application: a new application (each Robolectric test) starts a new one. */
    public static synchronized FirebaseFirestore getInstance() {
        Application application = ActivityThread.currentApplication();
        if (instance == null || instance.application != application) instance = new FirebaseFirestore(application);
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** Puts (or with null removes) the document at path, then lets every listener see the change. */
    void write(String path, Map<String, Object> fields) {
        if (fields == null) documents.remove(path);
        else documents.put(path, fields);
        for (Watch<?> watch : new ArrayList<>(watches)) watch.run();
    }

    /** The time of a new write, later than any before it, as a server's commit times are. */
    Timestamp writeTime() {
        Timestamp now = Timestamp.now();
        if (now.compareTo(lastWriteTime) <= 0) {
            long nanos = lastWriteTime.getNanoseconds() + 1000L;
            now = new Timestamp(lastWriteTime.getSeconds() + nanos / 1000000000L, (int) (nanos % 1000000000L));
        }
        return lastWriteTime = now;
    }

    /** A task that completes with result (or fails with error) on the main thread, after the caller returns. */
    <T> Task<T> completed(T result, Exception error) {
        return Tasks.call(MAIN_THREAD, () -> {
            if (error != null) throw error;
            return result;
        });
    }

    /**
     * Sends listener the snapshot that next makes (from the one sent last, null at first) now and after
     * every write for which next makes one (it returns null when nothing changed), until removed.
     */
    <T> ListenerRegistration listen(UnaryOperator<T> next, EventListener<T> listener) {
        Watch<T> watch = new Watch<>(next, listener);
        watches.add(watch);
        watch.run();
        return watch;
    }

    private final class Watch<T> implements Runnable, ListenerRegistration {
        private final UnaryOperator<T> next;
        private final EventListener<T> listener;
        private T last;

        Watch(UnaryOperator<T> next, EventListener<T> listener) {
            this.next = next;
            this.listener = listener;
        }

        @Override
        public void run() {
            T snapshot = next.apply(last);
            if (snapshot == null) return;
            last = snapshot;
            MAIN_THREAD.execute(() -> {
                // The error is always null here; Firestore can end a listen with an error such as
                // PERMISSION_DENIED.
                if (watches.contains(this)) listener.onEvent(snapshot, null);
            });
        }

        @Override
        public void remove() {
            watches.remove(this);
        }
    }
}
