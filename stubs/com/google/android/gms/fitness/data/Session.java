// Stand-in for Google Fit (play-services-fitness, not served here): a workout with its activity and time span.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class Session {
    String identifier;
    String name;
    String description;
    String activity;
    long start;
    long end;
    long activeTime;

    private Session() {
    }

    public static final class Builder {
        private final Session session = new Session();

        public Builder setIdentifier(String identifier) {
            session.identifier = identifier;
            return this;
        }

        public Builder setName(String name) {
            session.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            session.description = description;
            return this;
        }

        public Builder setActivity(String activity) {
            session.activity = activity;
            return this;
        }

        public Builder setActiveTime(long time, TimeUnit unit) {
            session.activeTime = unit.toMillis(time);
            return this;
        }

        public Builder setStartTime(long time, TimeUnit unit) {
            session.start = unit.toMillis(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit unit) {
            session.end = unit.toMillis(time);
            return this;
        }

        /**
         * Builds unchecked; the real builder requires a start time and an end time not before it.
         */
        public Session build() {
            return session;
        }
    }
}
