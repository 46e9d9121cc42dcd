package ixvelin.lanlatia.com.steps;

/**
 * {@code GoogleFitStepCount} is Google Fit-specific data point object for a step count.
 *
 * It contains the following:
 * <ul>
 * <li>{@code stepCount}</li>
 * </ul>
 * as well as base {@link GoogleFitStepData}.
 */

public class GoogleFitStepCount extends GoogleFitStepData {
    // step count value
    public long stepCount;

    public GoogleFitStepCount() {

    }

    /**
     * Copies every base field except id, which stays null. A count and a distance built from one
     * base share stepDay, times and externalUuid.
     */
    public GoogleFitStepCount(long stepCount, GoogleFitStepData baseData) {
        this.stepCount = stepCount;

        this.stepDay = baseData.stepDay;
        this.platform = baseData.platform;
        this.startTimestampMillis = baseData.startTimestampMillis;
        this.endTimestampMillis = baseData.endTimestampMillis;
        this.lastSyncTimestampMillis = baseData.lastSyncTimestampMillis;
        this.source = baseData.source;
        this.appVersion = baseData.appVersion;
        this.externalUuid = baseData.externalUuid;
    }
}
