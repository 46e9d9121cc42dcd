// Stand-in for Google Fit (play-services-fitness, not served here): which types to read as stored
// points, which to aggregate into time buckets, and the time range.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {
    private final List<DataType> dataTypes = new ArrayList<>();
    private final List<DataType> aggregatedDataTypes = new ArrayList<>();
    private long start;
    private long end;
    private long bucketDuration;

    private DataReadRequest() {
    }

    public List<DataType> getDataTypes() {
        return dataTypes;
    }

    public List<DataType> getAggregatedDataTypes() {
        return aggregatedDataTypes;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(start, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(end, TimeUnit.MILLISECONDS);
    }

    public long getBucketDuration(TimeUnit unit) {
        return unit.convert(bucketDuration, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        private final DataReadRequest request = new DataReadRequest();

        public Builder read(DataType dataType) {
            request.dataTypes.add(dataType);
            return this;
        }

        public Builder aggregate(DataType dataType) {
            request.aggregatedDataTypes.add(dataType);
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit unit) {
            request.bucketDuration = unit.toMillis(duration);
            return this;
        }

        public Builder setTimeRange(long startTime, long endTime, TimeUnit unit) {
            request.start = unit.toMillis(startTime);
            request.end = unit.toMillis(endTime);
            return this;
        }

        /**
         * Builds with no checks, so a missing or reversed time range, no types, or aggregation
         * without bucketByTime all pass; the real builder throws for each.
         */
        public DataReadRequest build() {
            return request;
        }
    }
}
