/*
 * Carries one day's active-minute total together with copies of the shared record fields, so it
 * can be merged into the same day document as the other metrics.
 */
package ixvelin.lanlatia.com.steps;

public class SwActivityMinutes extends LanlatiaStepData {
    public long activityMinutes;

    /**
     * Firestore's object mapping needs this no-argument constructor to rebuild instances from
     * documents.
     */
    public SwActivityMinutes() {
    }

    public SwActivityMinutes(long activityMinutes, LanlatiaStepData _parent) {
        this.activityMinutes = activityMinutes;
        this.stepDay = _parent.stepDay;
        this.platform = _parent.platform;
        this.startTimestampMillis = _parent.startTimestampMillis;
        this.endTimestampMillis = _parent.endTimestampMillis;
        this.source = _parent.source;
        this.appVersion = _parent.appVersion;
        this.lastSyncTimestampMillis = _parent.lastSyncTimestampMillis;
        this.externalUuid = _parent.externalUuid;
    }
}
