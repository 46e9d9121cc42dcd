// Stand-in for Google Fit (play-services-fitness, not served here): one reading over a time interval.
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class DataPoint {
    final DataSource source;
    long start;
    long end;
    final Map<String, Value> values = new HashMap<>();

    DataPoint(DataSource source, long start, long end) {
        this.source = source;
        this.start = start;
        this.end = end;
    }

    public static Builder builder(DataSource dataSource) {
        return new Builder(new DataPoint(dataSource, 0, 0));
    }

    public DataType getDataType() {
        return source.type;
    }

    public DataSource getOriginalDataSource() {
        return source;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(start, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(end, TimeUnit.MILLISECONDS);
    }

    /**
     * Gives null for a field that was never set; the real DataPoint returns an unset Value
     * instead.
     */
    public Value getValue(Field field) {
        return values.get(field.name);
    }

    // The same stored point hashes alike on every read.
    @Override
    public int hashCode() {
        return Objects.hash(source.type.getName(), source.app, source.stream, start, end);
    }

    public static final class Builder {
        private final DataPoint point;

        private Builder(DataPoint point) {
            this.point = point;
        }

        public Builder setField(Field field, float value) {
            point.values.put(field.name, new Value(value));
            return this;
        }

        public Builder setField(Field field, int value) {
            point.values.put(field.name, new Value(value));
            return this;
        }

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit unit) {
            // Kept in milliseconds, so sub-millisecond parts are dropped; the real DataPoint keeps
            // nanoseconds.
            point.start = unit.toMillis(startTime);
            point.end = unit.toMillis(endTime);
            return this;
        }

        public DataPoint build() {
            return point;
        }
    }
}
