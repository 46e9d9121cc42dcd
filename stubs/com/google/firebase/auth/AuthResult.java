// Stand-in for Firebase Auth's AuthResult (see FirebaseAuth.java); our code reads none of it.
package com.google.firebase.auth;

public final class AuthResult {
    AuthResult() {
    }
}
