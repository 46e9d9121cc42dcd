// Stand-in for Cloud Firestore's FirebaseFirestoreException (see FirebaseFirestore.java); the
// local store never raises one.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
}
