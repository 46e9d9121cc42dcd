// Stand-in for Google Fit (play-services-fitness, not served here): stores sessions under the writing app.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.FitStore;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class SessionsClient {
    private final Context context;
    private final GoogleSignInAccount account;

    SessionsClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    public Task<Void> insertSession(SessionInsertRequest request) {
        List<DataType> types = new ArrayList<>();
        types.add(DataType.TYPE_ACTIVITY_SEGMENT);
        for (DataSet set : request.getDataSets()) {
            types.add(set.getDataType());
        }
        // Stored in the local FitStore, not on Google's servers, under the calling package's name.
        return Fitness.call(account, types, FitnessOptions.ACCESS_WRITE, () -> {
            FitStore.insert(context.getPackageName(), request.getSession(), request.getDataSets());
            return null;
        });
    }
}
