package ixvelin.lanlatia.com.steps;

/**
 * {@code GoogleFitDistanceMeters} is Google Fit-specific data point for distance (in meters).
 *
 * It contains the following:
 * <ul>
 * <li>{@code distanceMeters}</li>
 * </ul>
 * as well as base {@link GoogleFitStepData}.
 */

public class GoogleFitDistanceMeters extends GoogleFitStepData {
    // distance in meters
    public long distanceMeters;

    /**
     * Leaves every field at its default: zero for the numbers, null for the strings.
     */
    public GoogleFitDistanceMeters() {
    }

    /**
     * Copies every base field except id, which stays null. baseData must not be null.
     */
    public GoogleFitDistanceMeters(long distanceMeters, GoogleFitStepData baseData) {
        this.distanceMeters = distanceMeters;

        this.stepDay = baseData.stepDay;
        this.platform = baseData.platform;
        this.startTimestampMillis = baseData.startTimestampMillis;
        this.endTimestampMillis = baseData.endTimestampMillis;
        this.source = baseData.source;
        this.lastSyncTimestampMillis = baseData.lastSyncTimestampMillis;
        this.appVersion = baseData.appVersion;
        this.externalUuid = baseData.externalUuid;
    }

}
