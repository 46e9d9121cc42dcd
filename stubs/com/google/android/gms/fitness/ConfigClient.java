// Stand-in for Google Fit (play-services-fitness, not served here): disableFit revokes the app's
// Google grant through the real play-services-auth, which also forgets the signed-in account and its scopes.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ConfigClient {
    private final Context context;

    ConfigClient(Context context) {
        this.context = context;
    }

    public Task<Void> disableFit() {
        GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN).revokeAccess();
        return Tasks.forResult(null);
    }
}
