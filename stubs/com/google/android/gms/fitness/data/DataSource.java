// Stand-in for Google Fit (play-services-fitness, not served here): where data points come from
// (data type, app package, stream name).
package com.google.android.gms.fitness.data;

public final class DataSource {
    public static final int TYPE_RAW = 0;

    final DataType type;
    final String app;
    final String stream;

    DataSource(DataType type, String app, String stream) {
        this.type = type;
        this.app = app;
        this.stream = stream;
    }

    public String getAppPackageName() {
        return app;
    }

    public String getStreamName() {
        return stream;
    }

    public static final class Builder {
        private DataType type;
        private String app;

        public Builder setAppPackageName(String packageName) {
            app = packageName;
            return this;
        }

        public Builder setDataType(DataType dataType) {
            type = dataType;
            return this;
        }

        // Only raw sources are written, so the type is not kept.
        public Builder setType(int sourceType) {
            return this;
        }

        public DataSource build() {
            return new DataSource(type, app, "");
        }
    }
}
