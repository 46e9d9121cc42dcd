// Stand-in for Google Fit (play-services-fitness, not served here): data points of one data type.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

public final class DataSet {
    final DataType type;
    final List<DataPoint> points;

    DataSet(DataType type, List<DataPoint> points) {
        this.type = type;
        this.points = points;
    }

    public static Builder builder(DataSource dataSource) {
        return new Builder(new DataSet(dataSource.type, new ArrayList<>()));
    }

    public DataType getDataType() {
        return type;
    }

    public List<DataPoint> getDataPoints() {
        return points;
    }

    public boolean isEmpty() {
        return points.isEmpty();
    }

    public static final class Builder {
        private final DataSet set;

        private Builder(DataSet set) {
            this.set = set;
        }

        /**
         * Adds any point; the real builder refuses one whose data source differs from the set's.
         */
        public Builder add(DataPoint dataPoint) {
            set.points.add(dataPoint);
            return this;
        }

        public DataSet build() {
            return set;
        }
    }
}
