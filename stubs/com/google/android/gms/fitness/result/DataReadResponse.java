// Stand-in for Google Fit (play-services-fitness, not served here): the data sets and buckets a read returns.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import java.util.List;

public final class DataReadResponse {
    private final List<DataSet> dataSets;
    private final List<Bucket> buckets;

    public DataReadResponse(List<DataSet> dataSets, List<Bucket> buckets) {
        this.dataSets = dataSets;
        this.buckets = buckets;
    }

    public DataSet getDataSet(DataType dataType) {
        for (DataSet set : dataSets) {
            if (set.getDataType().getName().equals(dataType.getName())) {
                return set;
            }
        }
        // Null when the type was not read; the real response returns an empty data set.
        return null;
    }

    public List<Bucket> getBuckets() {
        return buckets;
    }
}
