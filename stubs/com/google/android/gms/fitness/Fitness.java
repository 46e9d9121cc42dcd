// Stand-in for Google Fit (play-services-fitness, not served here): hands out the clients of the store
// (data.FitStore). Calls run on a background thread and fail with an ApiException when the account lacks the scope.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Fitness {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "fitness");
        thread.setDaemon(true);
        return thread;
    });

    public static SessionsClient getSessionsClient(Context context, GoogleSignInAccount account) {
        return new SessionsClient(context, account);
    }

    /**
     * The context argument is ignored here; the real Fitness builds a HistoryClient from both the
     * context and the account.
     */
    public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
        return new HistoryClient(account);
    }

    /**
     * The account argument is ignored here, unlike the real Fitness, which passes it to the
     * ConfigClient.
     */
    public static ConfigClient getConfigClient(Context context, GoogleSignInAccount account) {
        return new ConfigClient(context);
    }

    static <T> Task<T> call(GoogleSignInAccount account, List<DataType> types, int access, Callable<T> work) {
        return Tasks.call(EXECUTOR, () -> {
            for (DataType type : types) {
                String scope = FitnessOptions.scope(type, access);
                if (!GoogleSignIn.hasPermissions(account, new Scope(scope))) {
                    throw new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Not granted: " + scope));
                }
            }
            return work.call();
        });
    }
}
