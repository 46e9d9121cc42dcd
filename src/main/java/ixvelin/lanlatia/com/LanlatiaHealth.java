/*
 * Connects Capacitor plugin calls to Google Fit. saveToGoogleFit turns call arguments into one
 * session carrying a calorie data set and a move-minutes data set, then inserts it.
 * readFromGoogleFit reads activity segments and calories over a time range and returns them as
 * workout logs. It passes both data sets to dumpDataSets, which wraps each activity point in
 * LanlatiaWorkoutGoogleFit, drops this app's own sessions, non-exercise segments and short walks,
 * then attaches calories by matching key. The context and activity given to the constructor are
 * shared by every call, and the PluginCall methods answer through call.resolve or call.reject.
 */
package ixvelin.lanlatia.com;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessActivities;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class LanlatiaHealth {


    /**
     * Used to build the Fitness clients, to look up the signed-in account and to reach the package
     * manager.
     */
    public Context context;
    /**
     * Only isAvailable uses it, for the Google Play Services check.
     */
    public Activity activity;
    private static final String SAMPLE_SESSION_NAME = "hiefoashdf";
    private static final String TAG = "LanlatiaHealth";
    private static final String GOOGLE_FIT_NAME = "com.google.android.apps.fitness";
    private static final String HEALTH_CONNECT_NAME = "com.google.android.apps.healthdata";
    /**
     * Read access for calories, move minutes and the aggregate step, move-minute and distance
     * types, plus write access for calories and move minutes; readFromGoogleFit looks up the
     * account against these options.
     */
    public FitnessOptions fitnessOptions =
            FitnessOptions.builder()
                    .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
                    .addDataType(DataType.TYPE_MOVE_MINUTES, FitnessOptions.ACCESS_READ)
                    .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                    .addDataType(DataType.AGGREGATE_MOVE_MINUTES, FitnessOptions.ACCESS_READ)
                    .addDataType(DataType.AGGREGATE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
                    .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_WRITE)
                    .addDataType(DataType.TYPE_MOVE_MINUTES, FitnessOptions.ACCESS_WRITE)
                    .build();

    public LanlatiaHealth(Context _context, Activity _activity){
        context = _context;
        activity = _activity;
    }

    /**
     * The answer arrives asynchronously through the task listeners, after this method has
     * returned: resolve with no data on success, reject with the error message on failure.
     * "endTime" and "minutes" come in as strings, so a non-numeric value throws
     * NumberFormatException before anything is sent.
     */
    public void saveToGoogleFit(PluginCall call) throws JSONException {

        // The account for the insert is looked up with write access only.
        FitnessOptions writeOptions = FitnessOptions.builder()
                .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_MOVE_MINUTES, FitnessOptions.ACCESS_WRITE)
                .build();

        String name = call.getString("name");
        String activityKey = getActivityKey(call.getString("activityKey"));
        String note = call.getString("note");
        int calories = call.getInt("calories",0);
        // Defaults to the current time, as a string, so it can be parsed the same way as a passed
        // value.
        String endTime = call.getString("endTime", String.valueOf(System.currentTimeMillis()));
        // A negative "minutes" value loses its sign on the next line.
        float workoutMinutes = Float.parseFloat(call.getString("minutes", "5"));
        workoutMinutes = Math.abs(workoutMinutes);
        // Fewer than 12 calories per minute is recorded as zero calories
        int adjustedCalories = calories / workoutMinutes < 12 ? 0 : calories;
        // Example of the rule above: 30 minutes with 300 calories is 10 per minute, so 0 is
        // stored, while 400 calories is about 13.3 per minute and is kept. With zero minutes the
        // division gives Infinity or NaN, and neither is below 12, so the calories pass unchanged.
        Log.d("calories from swapp", String.valueOf(calories));
        // Active time is in seconds, with the fraction truncated: 30 minutes gives 1800 and 2.5
        // minutes gives 150.
        long sessionActiveDuration = (long) (60*workoutMinutes);
        // An end time in the future is pulled back to now.
        long endTimeMillis = Math.min(Long.parseLong(endTime), System.currentTimeMillis());
        // The start lies the full duration before the end: 30 minutes puts it 1,800,000 ms
        // earlier.
        long startTimeMillis = endTimeMillis - (long) (1000 * (60 * workoutMinutes));

        if(startTimeMillis > endTimeMillis){
            startTimeMillis = endTimeMillis - 2000;
        }
        // Create a session with metadata about the activity.
        Session.Builder sessionBuilder = new Session.Builder()
                .setIdentifier(endTime)
                .setActivity(activityKey)
                .setActiveTime(sessionActiveDuration, TimeUnit.SECONDS)
                .setStartTime(startTimeMillis, TimeUnit.MILLISECONDS)
                .setEndTime(endTimeMillis, TimeUnit.MILLISECONDS);
        // Name and description are optional and stay unset when the call omits them.
        if(name != null) {
            sessionBuilder.setName(name);
        }
        if(note != null) {
            sessionBuilder.setDescription(note);
        }

        // The package name here must equal the one LanlatiaWorkoutGoogleFit compares against when
        // classifying logs. If they differ, sessions saved by this app come back from
        // readFromGoogleFit as "google-fit" logs.
        DataSource calorieDataSource = new DataSource.Builder()
                .setAppPackageName("ixvelin.lanlatia.com")
                .setDataType(DataType.TYPE_CALORIES_EXPENDED)
                .setType(DataSource.TYPE_RAW)
                .build();
        // Add data point with calorie usage for the session.
        DataPoint calorieUsage = DataPoint.builder(calorieDataSource)
                .setField(Field.FIELD_CALORIES, (long)adjustedCalories)
                .setTimeInterval(startTimeMillis, endTimeMillis, TimeUnit.MILLISECONDS)
                .build();

        // Add a calorie data set to the session.
        DataSet calorieDataSet = DataSet.builder(calorieDataSource)
                .add(calorieUsage)
                .build();

        // Move minutes are stored below as whole minutes, truncated, so 7.9 becomes 7.
        DataSource moveMinutesDataSource = new DataSource.Builder()
                .setAppPackageName("ixvelin.lanlatia.com")
                .setDataType(DataType.TYPE_MOVE_MINUTES)
                .setType(DataSource.TYPE_RAW)
                .build();

        // Add data point with move minutes for the session.
        DataPoint moveMinutesData = DataPoint.builder(moveMinutesDataSource)
                .setField(Field.FIELD_DURATION, (int)workoutMinutes)
                .setTimeInterval(startTimeMillis, endTimeMillis, TimeUnit.MILLISECONDS)
                .build();

        // Add a move minutes segment to the session.
        DataSet moveMinuteDataSet = DataSet.builder(moveMinutesDataSource)
                .add(moveMinutesData)
                .build();

        // The session identifier is the endTime argument as given, before clamping, so two saves
        // with the same endTime carry the same identifier.
        Session session = sessionBuilder
                .build();

        // Build a session insert request
        SessionInsertRequest insertRequest = new SessionInsertRequest.Builder()
                .setSession(session)
                .addDataSet(moveMinuteDataSet)
                .addDataSet(calorieDataSet)
                .build();

        // Insert the session into the Sessions API
        Fitness.getSessionsClient(context, GoogleSignIn.getAccountForExtension(context, writeOptions))
                .insertSession(insertRequest)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        call.resolve();
                        Log.i(TAG, "Session insert was successful!");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // The rejection message carries the exception's own message so the caller
                        // can see why the insert failed.
                        call.reject("There was a problem inserting the session: " + e.getMessage());
                        Log.w(TAG, "There was a problem inserting the session: ", e);

                    }
                });

    }

    /**
     * Maps a caller key to a Fit activity: "flexibility" becomes OTHER, a key matching a
     * FitnessActivities field name is returned unchanged, and anything else becomes CROSSFIT. A
     * null key throws NullPointerException at the first comparison.
     */
    String getActivityKey(String activityKey){
        if(activityKey.equals("flexibility")){
            return FitnessActivities.OTHER;
        }else if (isInFitnessActivities(activityKey)){
            return activityKey;
        }else{
            return FitnessActivities.CROSSFIT;
        }

    }
    /**
     * Scans the declared fields by reflection and lowercases only the field name, so the key must
     * already be lowercase: "walking" matches WALKING, but "Walking" does not.
     */
    private boolean isInFitnessActivities(String activityKey){
        java.lang.reflect.Field[] fitnessActivityFields = FitnessActivities.class.getDeclaredFields();
        for(java.lang.reflect.Field field: fitnessActivityFields){
            if(field.getName().toLowerCase().equals(activityKey)){
                return true;
            }
        }
        return false;
    }

    /**
     * Tasks.await blocks until the history read finishes, so this must run off the main thread,
     * where Tasks.await throws IllegalStateException. On success it resolves with a "workoutLogs"
     * array.
     */
    public void readFromGoogleFit(PluginCall call) throws JSONException {
        long requestedEndMillis = Long.parseLong(call.getString("endTime", String.valueOf(System.currentTimeMillis())));
        // An end time in the future is pulled back to now.
        long endTimeMillis = Math.min(requestedEndMillis, System.currentTimeMillis());
        // Default start is 3 days ago in millis
        long startTimeMillis = Long.parseLong(call.getString("startTime", String.valueOf((System.currentTimeMillis() - 259200000))));
        // A start later than the end is pulled back to it.
        startTimeMillis = Math.min(endTimeMillis, startTimeMillis);

        Task<DataReadResponse> response =
                Fitness.getHistoryClient(context, GoogleSignIn.getAccountForExtension(context, fitnessOptions))
                        .readData(new DataReadRequest.Builder()
                                .read(DataType.TYPE_ACTIVITY_SEGMENT)
                                .read(DataType.TYPE_CALORIES_EXPENDED)
                                .setTimeRange(startTimeMillis, endTimeMillis, TimeUnit.MILLISECONDS)
                                .build());

        try {
            // A failed read surfaces here as ExecutionException, and the call is rejected with its
            // message.
            DataReadResponse readDataResult = Tasks.await(response);
            DataSet activityDataSet = readDataResult.getDataSet(DataType.TYPE_ACTIVITY_SEGMENT);
            DataSet caloriesDataSet = readDataResult.getDataSet(DataType.TYPE_CALORIES_EXPENDED);
            JSArray workout_logs = dumpDataSets(activityDataSet, caloriesDataSet);
            call.resolve(new JSObject().put("workoutLogs", workout_logs));
        } catch (ExecutionException e) {
            e.printStackTrace();
            Log.i(TAG, " read err " + e.getLocalizedMessage());
            call.reject(e.getLocalizedMessage());
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.i(TAG, " read err interrupt" + e.getLocalizedMessage());
            call.reject(e.getLocalizedMessage());
        }



    }
    /**
     * Builds the key from the point's start time in milliseconds; dumpDataSets treats an activity
     * point and a calorie point with equal keys as the same workout.
     */
    private String dataPointHashString(DataPoint dp){
        return dp.getStartTime(TimeUnit.MILLISECONDS) + ":" + dp.getStartTime(TimeUnit.MILLISECONDS);
    }



    /**
     * Walking counts only at 15 or more whole minutes, so a 14-minute walk is dropped; every other
     * activity passes.
     */
    private boolean passesWalkRequirement(LanlatiaWorkoutGoogleFit item){
        return !item.activityKey.equals(FitnessActivities.WALKING) || item.minutesCompleted >= 15;
    }

    /**
     * STILL and IN_VEHICLE segments are not treated as exercise.
     */
    private boolean isFitness(LanlatiaWorkoutGoogleFit item){

        return !item.activityKey.equals(FitnessActivities.STILL)
                && !item.activityKey.equals(FitnessActivities.IN_VEHICLE);
    }
    /**
     * Runs in two passes. The first keeps qualifying activity points keyed by start time. The
     * second copies the value of each calorie point whose key matches onto the kept workout. Kept
     * workouts become JSON objects in the returned array.
     */
    private JSArray dumpDataSets(DataSet activityDataSet, DataSet caloriesDataSet) {
        JSArray workout_logs = new JSArray();
        HashMap<String, LanlatiaWorkoutGoogleFit> dataPointMap = new HashMap<String, LanlatiaWorkoutGoogleFit>();
        Log.i(TAG, "Data returned for Data type: " + activityDataSet.getDataType().getName());

        // Two kept points with the same start time share a key, so the later one replaces the
        // earlier.
        for (DataPoint dp: activityDataSet.getDataPoints()) {
            LanlatiaWorkoutGoogleFit t = new LanlatiaWorkoutGoogleFit(context, dp);
            if(t.activityKey != null
                    && !t.lanlatiaIsSource()
                    && t.utcCreated != null
                    && isFitness(t)
                    && passesWalkRequirement(t)){
                String k = dataPointHashString(dp);
                dataPointMap.put(k, t);
            }
        }
        // Calorie points with no kept activity at the same key are ignored, and workouts with no
        // matching calorie point keep null calories.
        for (DataPoint dp: caloriesDataSet.getDataPoints()) {
            if(dataPointMap.containsKey(dataPointHashString(dp))) {
                Log.i(TAG, "\tCalories: "+ dp.getValue(Field.FIELD_CALORIES));
                LanlatiaWorkoutGoogleFit t = dataPointMap.get(dataPointHashString(dp));
                t.calories = dp.getValue(Field.FIELD_CALORIES);
                dataPointMap.put(dataPointHashString(dp), t);
            }
        }

        // HashMap iteration order is unspecified, so the logs are not returned in time order.
        for(HashMap.Entry<String, LanlatiaWorkoutGoogleFit> entry: dataPointMap.entrySet()){
            workout_logs.put(entry.getValue().toJSObject());
        }
        return workout_logs;
    }

    /**
     * Getting package info throws NameNotFoundException when the Fit package is absent, which maps
     * to false.
     */
    public boolean isGoogleFitInstalled() {
        try {
            PackageManager packageManager = context.getPackageManager();
            packageManager.getPackageInfo(GOOGLE_FIT_NAME, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Any Play Services result other than SUCCESS returns false without checking for Fit.
     */
    public boolean isAvailable(){
        int resultCode = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(activity);

        if(resultCode == ConnectionResult.SUCCESS) {
            return isGoogleFitInstalled();
        }
        return false;
    }

    /**
     * Resolves with an "available" boolean taken from the check above.
     */
    public void isAvailable(PluginCall call) {
        call.resolve(new JSObject().put("available", isAvailable()));
    }

}
