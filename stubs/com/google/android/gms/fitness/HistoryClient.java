// Stand-in for Google Fit (play-services-fitness, not served here): reads stored and aggregated data.
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.FitStore;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class HistoryClient {
    private final GoogleSignInAccount account;

    HistoryClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /**
     * Reads the local FitStore instead of Google Fit's servers.
     */
    public Task<DataReadResponse> readData(DataReadRequest request) {
        List<DataType> types = new ArrayList<>(request.getDataTypes());
        types.addAll(request.getAggregatedDataTypes());
        return Fitness.call(account, types, FitnessOptions.ACCESS_READ, () -> FitStore.read(request));
    }
}
