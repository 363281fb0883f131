// Stand-in for Cloud Firestore's Query (com.google.firebase:firebase-firestore, not served here).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The documents of a collection that pass every filter and have every ordered field, in order (ties by
 * id), after the cursor, at most limit of them. Filters compare only values of the same type.
 */
public class Query {
    public enum Direction {
        ASCENDING, DESCENDING
    }

    private static final String ID = "__name__";

    final FirebaseFirestore firestore;
    final String path;
    private final List<Object[]> filters = new ArrayList<>(); // {field, operator, value}
    private final List<Object[]> orders = new ArrayList<>(); // {field, direction}
    private long limit = -1;
    private DocumentSnapshot cursorDocument;

    Query(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, "==", value);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, ">", value);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, ">=", value);
    }

    public Query whereLessThan(String field, Object value) {
        return where(field, "<", value);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return where(field, "<=", value);
    }

    public Query orderBy(String field, Direction direction) {
        Query query = copy();
        // Allowed after startAfter() here; Firestore throws IllegalArgumentException when
        // orderBy() follows startAt() or startAfter().
        query.orders.add(new Object[] {field, direction});
        return query;
    }

    public Query limit(long limit) {
        Query query = copy();
        // Any value is taken here, and a negative one means no limit; Firestore throws
        // IllegalArgumentException for a limit that is not positive.
        query.limit = limit;
        return query;
    }

    /** Starts after document's place in this query's order. */
    public Query startAfter(DocumentSnapshot document) {
        Query query = copy();
        // For a missing document every ordered field reads as null here; Firestore throws
        // IllegalArgumentException for a snapshot of a document that doesn't exist.
        query.cursorDocument = document;
        return query;
    }

    public Task<QuerySnapshot> get() {
        return get(Source.DEFAULT);
    }

    public Task<QuerySnapshot> get(Source source) {
        SnapshotMetadata metadata = new SnapshotMetadata(source == Source.CACHE);
        List<QueryDocumentSnapshot> documents = run(metadata);
        return firestore.completed(new QuerySnapshot(documents, changes(null, documents), metadata), null);
    }

    /** Sends the result now and after each write that changes it, with the changes since the one before. */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        SnapshotMetadata metadata = new SnapshotMetadata(false);
        return firestore.listen(last -> {
            List<QueryDocumentSnapshot> documents = run(metadata);
            List<DocumentChange> changes = changes(last == null ? null : last.documents, documents);
            return last != null && changes.isEmpty() ? null : new QuerySnapshot(documents, changes, metadata);
        }, listener);
    }

    private Query where(String field, String operator, Object value) {
        Query query = copy();
        query.filters.add(new Object[] {field, operator, Values.normalize(value, null)});
        return query;
    }

    private Query copy() {
        Query query = new Query(firestore, path);
        query.filters.addAll(filters);
        query.orders.addAll(orders);
        query.limit = limit;
        query.cursorDocument = cursorDocument;
        return query;
    }

    private List<QueryDocumentSnapshot> run(SnapshotMetadata metadata) {
        // Without orderBy, an inequality filter's field orders; the id always breaks ties.
        List<Object[]> order = new ArrayList<>(orders);
        for (Object[] filter : filters) {
            if (order.isEmpty() && !filter[1].equals("==")) order.add(new Object[] {filter[0], Direction.ASCENDING});
        }
        order.add(new Object[] {ID, order.isEmpty() ? Direction.ASCENDING : order.get(order.size() - 1)[1]});
        Object[] after = cursorDocument == null ? null : values(cursorDocument, order);

        List<QueryDocumentSnapshot> result = new ArrayList<>();
        String prefix = path + "/";
        for (Map.Entry<String, Map<String, Object>> document : firestore.documents.subMap(prefix, prefix + '\uffff').entrySet()) {
            if (document.getKey().indexOf('/', prefix.length()) >= 0) continue;
            QueryDocumentSnapshot snapshot = new QueryDocumentSnapshot(document.getKey(), document.getValue(), metadata);
            if (matches(snapshot.data, order) && (after == null || compare(values(snapshot, order), after, order) > 0)) {
                result.add(snapshot);
            }
        }
        result.sort((a, b) -> compare(values(a, order), values(b, order), order));
        return limit >= 0 && result.size() > limit ? new ArrayList<>(result.subList(0, (int) limit)) : result;
    }

    private boolean matches(Map<String, Object> data, List<Object[]> order) {
        for (Object[] filter : filters) {
            if (!data.containsKey(filter[0]) || Values.typeOrder(data.get(filter[0])) != Values.typeOrder(filter[2])) return false;
            int c = Values.compare(data.get(filter[0]), filter[2]);
            switch ((String) filter[1]) {
                case "==": if (c != 0) return false; break;
                case ">": if (c <= 0) return false; break;
                case ">=": if (c < 0) return false; break;
                case "<": if (c >= 0) return false; break;
                default: if (c > 0) return false;
            }
        }
        for (Object[] o : order) {
            if (!o[0].equals(ID) && !data.containsKey(o[0])) return false;
        }
        return true;
    }

    private static Object[] values(DocumentSnapshot document, List<Object[]> order) {
        Object[] values = new Object[order.size()];
        for (int i = 0; i < values.length; i++) values[i] = order.get(i)[0].equals(ID) ? document.getId() : document.get((String) order.get(i)[0]);
        return values;
    }

    /** Compares two positions in the order. */
    private static int compare(Object[] a, Object[] b, List<Object[]> order) {
        for (int i = 0; i < a.length; i++) {
            int c = Values.compare(a[i], b[i]);
            if (c != 0) return order.get(i)[1] == Direction.DESCENDING ? -c : c;
        }
        return 0;
    }

    private static List<DocumentChange> changes(List<QueryDocumentSnapshot> before, List<QueryDocumentSnapshot> after) {
        List<DocumentChange> changes = new ArrayList<>();
        Map<String, QueryDocumentSnapshot> old = new HashMap<>();
        Map<String, QueryDocumentSnapshot> now = new HashMap<>();
        for (QueryDocumentSnapshot document : after) now.put(document.path, document);
        for (QueryDocumentSnapshot document : before == null ? Collections.<QueryDocumentSnapshot>emptyList() : before) {
            old.put(document.path, document);
            if (!now.containsKey(document.path)) changes.add(new DocumentChange(DocumentChange.Type.REMOVED, document));
        }
        for (QueryDocumentSnapshot document : after) {
            QueryDocumentSnapshot was = old.get(document.path);
            if (was == null) changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
            else if (!Objects.equals(was.data, document.data)) changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, document));
        }
        return changes;
    }
}
