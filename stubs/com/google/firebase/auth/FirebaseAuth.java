// Stand-in for the Firebase Auth SDK, which no registry here serves: signInWithCustomToken takes
// the uid from the custom token's payload (a JWT: header.payload.signature, base64url JSON with
// "uid"; no server here holds the signing key, so the signature is not checked), refuses a
// malformed token, and keeps that user signed in, in memory, until signOut().
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private volatile FirebaseUser user;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        try {
            String[] parts = token.split("\\.", -1);
            if (parts.length != 3) {
                throw new IllegalArgumentException("a custom token has three parts");
            }
            part(parts[0]);
            String uid = part(parts[1]).optString("uid");
            if (uid.isEmpty()) {
                throw new IllegalArgumentException("the custom token has no uid");
            }
            user = new FirebaseUser(uid);
            return Tasks.forResult(new AuthResult());
        } catch (IllegalArgumentException | JSONException e) {
            return Tasks.forException(new IllegalArgumentException("The custom token format is incorrect", e));
        }
    }

    private static JSONObject part(String base64url) throws JSONException {
        return new JSONObject(new String(Base64.getUrlDecoder().decode(base64url), StandardCharsets.UTF_8));
    }

    public FirebaseUser getCurrentUser() {
        return user;
    }

    public String getUid() {
        FirebaseUser u = user;
        return u == null ? null : u.getUid();
    }

    public void signOut() {
        user = null;
    }
}
