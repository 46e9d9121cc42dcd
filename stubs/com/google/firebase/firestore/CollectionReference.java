// Stand-in for Cloud Firestore's CollectionReference (see FirebaseFirestore.java).
package com.google.firebase.firestore;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path, null, Direction.ASCENDING, Long.MAX_VALUE);
    }

    /**
     * Joins unchecked; real Firestore refuses a null path.
     */
    public DocumentReference document(String id) {
        return new DocumentReference(db, path + "/" + id);
    }
}
