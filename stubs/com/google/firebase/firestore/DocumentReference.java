// Stand-in for Cloud Firestore's DocumentReference (see FirebaseFirestore.java).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public CollectionReference collection(String id) {
        return new CollectionReference(db, path + "/" + id);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(db.snapshot(path));
    }

    // An object is written as its public fields; merge() is the only SetOptions there is.
    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data, SetOptions options) {
        db.merge(path, (Map<String, Object>) FirebaseFirestore.toData(data));
        return Tasks.forResult(null);
    }
}
