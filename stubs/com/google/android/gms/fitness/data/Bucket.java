// Stand-in for Google Fit (play-services-fitness, not served here): the aggregated data sets of one time span.
package com.google.android.gms.fitness.data;

import java.util.List;

public final class Bucket {
    private final List<DataSet> dataSets;

    Bucket(List<DataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public DataSet getDataSet(DataType dataType) {
        for (DataSet set : dataSets) {
            if (set.type.getName().equals(dataType.getName())) {
                return set;
            }
        }
        return null;
    }
}
