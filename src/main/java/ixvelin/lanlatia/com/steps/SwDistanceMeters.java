/*
 * Carries one day's distance in whole meters alongside the shared record fields copied from the
 * parent, ready to merge into that day's stepLogs document.
 */
package ixvelin.lanlatia.com.steps;

public class SwDistanceMeters extends LanlatiaStepData {
    public long distanceMeters;

    public SwDistanceMeters(){

    }

    /**
     * Copies field by field; id is not copied and stays null.
     */
    public SwDistanceMeters(long distanceMeters, LanlatiaStepData _parent) {
        this.distanceMeters = distanceMeters;
        this.stepDay = _parent.stepDay;
        this.platform = _parent.platform;
        this.startTimestampMillis = _parent.startTimestampMillis;
        this.endTimestampMillis = _parent.endTimestampMillis;
        this.source = _parent.source;
        this.lastSyncTimestampMillis = _parent.lastSyncTimestampMillis;
        this.appVersion = _parent.appVersion;
        this.externalUuid = _parent.externalUuid;
    }
}
