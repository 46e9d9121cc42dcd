/*
 * Builds the per-day record that is uploaded to Firestore from one Google Fit data point. The
 * data-point constructor fills the shared fields: both timestamps, the local calendar day, the app
 * version string and a hex id. The metric subclasses then copy these fields next to their own
 * value.
 */
package ixvelin.lanlatia.com.steps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.android.gms.fitness.data.DataPoint;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import static android.content.ContentValues.TAG;

public class LanlatiaStepData {

    public String id;
    public String platform;
    public String appVersion;
    public String stepDay;
    public String source;
    public String externalUuid;
    public long startTimestampMillis;
    public long endTimestampMillis;
    public long lastSyncTimestampMillis;

    public LanlatiaStepData() {
    }

    /**
     * Both timestamps come from the point itself, while lastSyncTimestampMillis is the moment this
     * object is built, so reading the same day again gives a newer sync time.
     */
    public LanlatiaStepData(Context context, DataPoint dataPoint) {
        this.startTimestampMillis = dataPoint.getStartTime(TimeUnit.MILLISECONDS);
        this.endTimestampMillis = dataPoint.getEndTime(TimeUnit.MILLISECONDS);
        this.lastSyncTimestampMillis = System.currentTimeMillis();
        this.source = "google-fit";
        this.appVersion = getVersion(context);

        // The day key is the local calendar date of the point's start time, which is why later
        // uploads for that day land in the same document.
        this.stepDay = (String) DateFormat.format("yyyy-MM-dd", new Date(dataPoint.getStartTime(TimeUnit.MILLISECONDS)));
        this.platform = "android";
        this.externalUuid = Integer.toHexString(dataPoint.hashCode());

        Log.i(TAG, "Data point:");
        Log.i(TAG, "\tOriginal Data source: " + dataPoint.getOriginalDataSource().getAppPackageName());
        Log.i(TAG, "\tStep Day: " + this.stepDay);
        Log.i(TAG, "\tApp Version: " + this.appVersion);

    }


    /**
     * Joins versionName with versionCode in brackets, so name 1.2 and code 7 give "1.2 (7)". If
     * the package lookup fails, the result is null.
     */
    private String getVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName + " (" + pInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

}
