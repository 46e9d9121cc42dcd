/*
 * Holds one day's step total plus the shared record fields copied from swData, for merging into
 * that day's stepLogs document.
 */
package ixvelin.lanlatia.com.steps;

public class SwStepCount extends LanlatiaStepData {
    public long stepCount;

    /**
     * Firestore's object mapping needs this constructor to rebuild instances from documents.
     */
    public SwStepCount(){

    }

    public SwStepCount(long value, LanlatiaStepData swData) {
        this.stepCount = value;
        this.stepDay = swData.stepDay;
        this.platform = swData.platform;
        this.startTimestampMillis = swData.startTimestampMillis;
        this.endTimestampMillis = swData.endTimestampMillis;
        this.lastSyncTimestampMillis = swData.lastSyncTimestampMillis;
        this.source = swData.source;
        this.appVersion = swData.appVersion;
        this.externalUuid = swData.externalUuid;
    }
}
