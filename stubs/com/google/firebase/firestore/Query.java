// Stand-in for Cloud Firestore's Query (see FirebaseFirestore.java): a collection's documents,
// ordered by a field (those without it left out, as in Firestore) and limited.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String path;
    private final String field;
    private final Direction direction;
    private final long limit;

    Query(FirebaseFirestore db, String path, String field, Direction direction, long limit) {
        this.db = db;
        this.path = path;
        this.field = field;
        this.direction = direction;
        this.limit = limit;
    }

    /**
     * Replaces any earlier ordering, whereas the SDK's orderBy adds a further sort key.
     */
    public Query orderBy(String field, Direction direction) {
        return new Query(db, path, field, direction, limit);
    }

    public Query limit(long limit) {
        return new Query(db, path, field, direction, limit);
    }

    public void addSnapshotListener(EventListener<QuerySnapshot> listener) {
        db.listen(this, listener);
    }

    QuerySnapshot run() {
        List<DocumentSnapshot> found = new ArrayList<>();
        synchronized (db) {
            for (Map.Entry<String, Map<String, Object>> e : db.docs.entrySet()) {
                String p = e.getKey();
                if (p.startsWith(path + "/") && p.indexOf('/', path.length() + 1) < 0
                        && (field == null || e.getValue().containsKey(field))) {
                    found.add(new DocumentSnapshot(e.getValue()));
                }
            }
        }
        if (field != null) {
            found.sort((a, b) -> compare(a.get(field), b.get(field)));
            if (direction == Direction.DESCENDING) {
                Collections.reverse(found);
            }
        }
        return new QuerySnapshot(found.subList(0, (int) Math.min(limit, found.size())));
    }

    // Firestore's order of types: null, booleans, numbers, strings, arrays, maps.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        int byType = Integer.compare(rank(a), rank(b));
        // Arrays and maps tie with others of their type, and NaN sorts after other numbers;
        // Firestore compares arrays and maps by content and puts NaN first.
        if (byType != 0 || a == null || rank(a) > 3) {
            return byType;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    private static int rank(Object o) {
        return o == null ? 0 : o instanceof Boolean ? 1 : o instanceof Number ? 2 : o instanceof String ? 3 : o instanceof List ? 4 : 5;
    }
}
