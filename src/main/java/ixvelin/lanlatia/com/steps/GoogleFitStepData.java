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

/**
 * {@code GoogleFitStepData} is Google Fit-specific data point object.
 *
 * It contains the following:
 *
 * <ul>
 * <li>{@code stepDay}</li>
 * <li>{@code platform}</li>
 * <li>{@code startTimestampMillis}</li>
 * <li>{@code endTimestampMillis}</li>
 * <li>{@code lastSyncTimestampMillis}</li>
 * <li>{@code source}</li>
 * <li>{@code appVersion}</li>
 * <li>{@code externalUuid}</li>
 * </ul>
 */
public class GoogleFitStepData {
    // string ID of the data point
    @SuppressWarnings("unused")
    public String id;

    // String representation of date in the format "yyyy-MM-dd" (example: 2017-07-15)
    public String stepDay;

    // Platform string (always set as "android" for Google Fit)
    public String platform;

    // Data point start time in milliseconds
    public long startTimestampMillis;

    // Data point end time in milliseconds
    public long endTimestampMillis;

    // Last sync system time of data in milliseconds
    public long lastSyncTimestampMillis;

    // Source of a data point (always set as "google-fit" for Google Fit sync solution)
    public String source;

    // Application version stored as string: "versionName (versionCode)"
    public String appVersion;

    // hex string of the data point's hash code
    @SuppressWarnings("unused")
    public String externalUuid;


    public GoogleFitStepData() {

    }

    /**
     * stepDay uses only the start time, in the device's default time zone. A point from 23:50 to
     * 00:10 counts toward the earlier day.
     */
    public GoogleFitStepData(Context context, DataPoint googleFitPoint) {
        // timestamps are stored in milliseconds
        this.startTimestampMillis
                = googleFitPoint.getStartTime(TimeUnit.MILLISECONDS);
        this.endTimestampMillis
                = googleFitPoint.getEndTime(TimeUnit.MILLISECONDS);
        // This is the build time, not the data time, so points built in one pass get nearly equal
        // values.
        this.lastSyncTimestampMillis = System.currentTimeMillis();
        this.source = "google-fit";
        // Null when the package lookup fails; see getVersion.
        this.appVersion = getVersion(context);

        // ISO 8601 format date
        this.stepDay = (String) DateFormat.format("yyyy-MM-dd",
                new Date(googleFitPoint.getStartTime(TimeUnit.MILLISECONDS)));

        this.platform = "android";
        // Integer.toHexString is unsigned and unpadded: 255 gives "ff" and -1 gives "ffffffff".
        this.externalUuid = Integer.toHexString(googleFitPoint.hashCode());

        Log.i(TAG, "Data point:");
        Log.i(TAG, "\tOriginal Data source: " + googleFitPoint.getOriginalDataSource().getAppPackageName());
        Log.i(TAG, "\tStep Day: " + this.stepDay);
        Log.i(TAG, "\tApp Version: " + this.appVersion);
    }

    /**
     * Returns application version number and version code.
     */
    private String getVersion(Context context) {
        String version = null;
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // For example, versionName "1.2" and versionCode 34 give "1.2 (34)".
            version = pInfo.versionName + " (" + pInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Stays null if the package name is not found; the exception is only printed.
        return version;
    }
}
