/*
 * Builds one workout log from a Google Fit activity-segment data point and serializes it for the
 * plugin's JavaScript side. The constructor fills timing, activity, source and date fields.
 * LanlatiaHealth then sets calories directly, reads activityKey, minutesCompleted, utcCreated and
 * lanlatiaIsSource to filter, and calls toJSObject.
 */
package ixvelin.lanlatia.com;

import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.icu.util.TimeZone;

import com.getcapacitor.JSObject;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class LanlatiaWorkoutGoogleFit {
    long minutesCompleted;
    long timestampMillis;
    String connectedApps;
    String deviceType;
    boolean shouldSaveToHealth;
    boolean savedToHealth;
    String externalUuid;
    Value calories;
    String createdOn;
    String appVersion;
    String logType;
    String platform;
    String id;
    String heartRate;
    String[] groups;
    String orgId;
    String[] assignmentIds;
    String collectionSlug;
    String name;
    String[] challengeIds;
    String type;
    String activityKey;
    String category;
    String slug;
    String note;
    String utcCreated;

   /**
    * The activity is read from the first field of the point's data type, as an activity string.
    */
   LanlatiaWorkoutGoogleFit (Context context, DataPoint dataPoint) {
        List<Field> dataPointFields = dataPoint.getDataType().getFields();
        Field datapointActivityField = dataPointFields.get(0);
        timestampMillis  = dataPoint.getEndTime(TimeUnit.MILLISECONDS);
        activityKey = dataPoint.getValue(datapointActivityField).asActivity();
        // Whole minutes elapsed: a segment from 10:00:50 to 10:15:10 gives 14. This value feeds
        // the 15-minute walking rule.
        minutesCompleted = TimeUnit.MILLISECONDS.toMinutes(dataPoint.getEndTime(TimeUnit.MILLISECONDS) - dataPoint.getStartTime(TimeUnit.MILLISECONDS));
        // The device type is the stream name of the original data source.
        deviceType = dataPoint.getOriginalDataSource().getStreamName();
        // Points whose original source package matches this app are marked "sworkout", which
        // lanlatiaIsSource checks.
        logType = (Objects.equals(dataPoint.getOriginalDataSource().getAppPackageName(), "ixvelin.lanlatia.com")) ? "sworkout" : "google-fit";
        // createdOn is formatted in the device's default time zone; only afterwards is the zone
        // switched, so utcCreated shows the same end instant in UTC. Moving setTimeZone above the
        // first format would make both values UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date resultdate = new Date(dataPoint.getEndTime(TimeUnit.MILLISECONDS));
        createdOn = format.format(resultdate);
        format.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        utcCreated = format.format(resultdate);

        platform = "android";
        // The id is the data point's hash code, in hex.
        externalUuid = Integer.toHexString(dataPoint.hashCode());
   }
    public boolean lanlatiaIsSource(){
       return logType.equals("sworkout");
    }
    /**
     * Exports ten fields. Calories is a Fit Value object and stays null when no calorie point
     * matched.
     */
    public JSObject toJSObject(){
        JSObject obj =  new JSObject();
        obj.put("timestampMillis", this.timestampMillis);
        obj.put("activityKey", this.activityKey);
        obj.put("calories", this.calories);
        obj.put("logType", this.logType);
        obj.put("minutesCompleted", this.minutesCompleted);
        obj.put("deviceType", this.deviceType);
        obj.put("utcCreated", this.utcCreated);
        obj.put("createdOn", this.createdOn);
        obj.put("platform", this.platform);
        obj.put("externalUuid", this.externalUuid);
        return obj;
    }
}
