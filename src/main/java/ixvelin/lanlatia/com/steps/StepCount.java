/*
 * Reads daily step, move-minute and distance totals from Google Fit for a time range and merges
 * them into the signed-in user's Firestore stepLogs, one document per day.
 * readStepStatsFromGoogleFit first checks the user document's account.stepSource and then hands
 * the read to a new thread. readData blocks on the Fit task and passes each bucket's data sets
 * through dumpDataSets to mergeSaveFirestore. Separately, startStepDayFirestoreListener keeps
 * latestDayTimestamp at the local midnight of the newest stored day.
 */
package ixvelin.lanlatia.com.steps;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Responsible for aggregating the step stats from google fit
 */

public class StepCount {

    private static final String TAG = "Lanlatia.StepCount";
    // Context and Activity objs passed into constructor
    public Context context;
    public Activity activity;
    /**
     * Holds the local midnight of the newest stepLogs day, as set by the listener; 0 means no
     * value has arrived yet.
     */
    public long latestDayTimestamp = 0;
    /**
     * Set before the listener is added, so a second call cannot register a duplicate while the
     * first snapshot is still pending.
     */
    private boolean stepDayListening = false;
    private FitnessOptions fitnessOptions;

    public StepCount(Context context, Activity activity, FitnessOptions fitnessOptions) {
        this.context = context;
        this.activity = activity;
        this.fitnessOptions = fitnessOptions;
    }


    /**
     * Find the map of account; if google-fit is the stepSource;
     * read and upload the step data.
     */
    public void readStepStatsFromGoogleFit(long startTrainingTs, long endTrainingTs) {
        // With no signed-in user there is no document to check or write, so nothing happens.
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) {
            return;
        }
        FirebaseFirestore.getInstance().collection("users")
                .document(uid)
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            if (document.exists()) {
                                Log.d(TAG, "DocumentSnapshot data: " + document.getData());
                                // retrieve the account from the snapshot in map format
                                Object mapAccount = document.get("account");
                                if (mapAccount != null) {
                                    // The account field is read as a string map. A missing
                                    // stepSource or any value other than google-fit skips the
                                    // read, and a missing account map skips it silently.
                                    String stepSourceValue = ((Map<String, String>) mapAccount).get("stepSource");
                                    if (stepSourceValue != null && stepSourceValue.equals("google-fit")) {
                                        // Firestore completion listeners run on the main thread by
                                        // default, and readData blocks in Tasks.await, which
                                        // throws when called there, so the read moves to a fresh
                                        // thread.
                                        new Thread(() -> readData(startTrainingTs, endTrainingTs)).start();
                                    } else {
                                        Log.d(TAG, "Not logging steps as Google Fit is not the selected step app");
                                    }
                                }
                            } else {
                                Log.d(TAG, "No such document");
                            }
                        } else {
                            Log.d(TAG, "get failed with ", task.getException());
                        }
                    }
                });
    }


    /**
     * Grabs the step data from google fit at the day bucket level.
     */
    private void readData(long startTrainingTs, long endTrainingTs) {
        // Asks Fit for three aggregates split into one-day buckets over the given millisecond
        // range. A range spanning three days yields three buckets, each holding up to one data set
        // per aggregate.
        DataReadRequest readRequest =
                new DataReadRequest.Builder()
                .aggregate(DataType.AGGREGATE_STEP_COUNT_DELTA)
                .aggregate(DataType.AGGREGATE_MOVE_MINUTES)
                .aggregate(DataType.AGGREGATE_DISTANCE_DELTA)
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(startTrainingTs, endTrainingTs, TimeUnit.MILLISECONDS)
                .build();
        // Reads through the account bound to the constructor's fitnessOptions.
        Task<DataReadResponse> response = Fitness.getHistoryClient(context, GoogleSignIn.getAccountForExtension(context, fitnessOptions))
                .readData(readRequest);

        try {
            // Blocks this worker thread until Fit answers. A failed read surfaces as
            // ExecutionException before any bucket is handled, so that call writes nothing and
            // only logs.
            DataReadResponse finalResponse = Tasks.await(response);
            for ( Bucket bucket : finalResponse.getBuckets()) {

                DataSet moveMinutesDataSet = bucket.getDataSet(DataType.AGGREGATE_MOVE_MINUTES);
                DataSet stepCountDataSet = bucket.getDataSet(DataType.AGGREGATE_STEP_COUNT_DELTA);
                DataSet distanceDataSet = bucket.getDataSet(DataType.AGGREGATE_DISTANCE_DELTA);

                // Order does not matter here, because each data set writes its own field into the
                // same day document.
                dumpDataSets(stepCountDataSet);
                dumpDataSets(moveMinutesDataSet);
                dumpDataSets(distanceDataSet);
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
            Log.i(TAG, " read err " + e.getLocalizedMessage());
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.i(TAG, " read err interrupt" + e.getLocalizedMessage());
        }

    }

    /**
     * uid is read afresh on each call. A null uid or a null or empty data set only logs.
     */
    private void dumpDataSets(DataSet dataSet) {
        String uid = FirebaseAuth.getInstance().getUid();

        if (dataSet != null && !dataSet.isEmpty() && uid != null) {
            for (DataPoint point : dataSet.getDataPoints()) {
                mergeSaveFirestore(point, uid);
            }
        } else {
            Log.i(TAG, "uid " + uid + " or DataSet empty");
        }
    }

    /**
     * Wraps the point's shared fields, then picks the metric subclass by the point's data type
     * name; a name matching none of the three writes nothing. Each metric goes to
     * users/uid/stepLogs/stepDay with merge, so the step, distance and minute fields build up in
     * one document, while shared fields such as lastSyncTimestampMillis keep the last write.
     */
    private void mergeSaveFirestore(DataPoint point, String uid) {
        LanlatiaStepData swData = new LanlatiaStepData(context, point);
        // Each of these aggregate types carries its value in its first field.
        Field field = point.getDataType().getFields().get(0);

        if (point.getDataType().getName().equals("com.google.step_count.delta")) {
            // step count
            long value = point.getValue(field).asInt();
            SwStepCount swStepCount = new SwStepCount(value, swData);

            FirebaseFirestore.getInstance().collection("users")
                    .document(uid)
                    .collection("stepLogs")
                    .document(swStepCount.stepDay)
                    .set(swStepCount, SetOptions.merge());

        } else if (point.getDataType().getName().equals("com.google.distance.delta")) {
            // distance, in meters
            long value = (long) point.getValue(field).asFloat();
            // Distance arrives as a float, and the cast truncates toward zero, so 1234.9 meters is
            // stored as 1234.
            SwDistanceMeters swDistanceMeters = new SwDistanceMeters(value, swData);

            FirebaseFirestore.getInstance().collection("users")
                    .document(uid)
                    .collection("stepLogs")
                    .document(swDistanceMeters.stepDay)
                    .set(swDistanceMeters, SetOptions.merge());
        } else if (point.getDataType().getName().equals("com.google.active_minutes")) {
            // active minutes
            long value = point.getValue(field).asInt();
            SwActivityMinutes swActivityMinutes = new SwActivityMinutes(value, swData);

            FirebaseFirestore.getInstance().collection("users")
                    .document(uid)
                    .collection("stepLogs")
                    .document(swActivityMinutes.stepDay)
                    .set(swActivityMinutes, SetOptions.merge());
        }

    }


    /**
     * Listens to the stepLogs document with the greatest stepDay. yyyy-MM-dd strings sort in date
     * order. Once latestDayTimestamp is non-zero, or the listener is added, calls do nothing.
     */
    public void startStepDayFirestoreListener() {
        String uid = FirebaseAuth.getInstance().getUid();

        if (uid == null) {
            return;
        }
        if (latestDayTimestamp == 0 && !stepDayListening) {
            stepDayListening = true;
            // A descending order on the stepDay string with limit 1 returns only the newest day.
            // The listener stays registered and fires again whenever that result changes.
            FirebaseFirestore.getInstance().collection("users")
                    .document(uid)
                    .collection("stepLogs")
                    .orderBy("stepDay", Query.Direction.DESCENDING)
                    .limit(1)
                    .addSnapshotListener(new EventListener<QuerySnapshot>() {
                        @Override
                        public void onEvent(QuerySnapshot snapshots,
                                            FirebaseFirestoreException e) {
                            // Errors are only printed, and latestDayTimestamp keeps its previous
                            // value.
                            if (e != null) {
                                System.err.println("Listen failed:" + e);
                                return;
                            }

                            if (snapshots == null) {
                                return;
                            }
                            for (DocumentSnapshot doc : snapshots) {
                                if (doc != null && doc.exists()) {
                                    if (doc.get("startTimestampMillis") != null) {
                                        // Firestore returns whole numbers as Long. The stored
                                        // start time is cut back to local midnight.
                                        latestDayTimestamp = midnightMillis((Long) doc.get("startTimestampMillis"));
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Zeroes the time of day in the device's default time zone, so a timestamp at 14:35:20.250
     * becomes 00:00:00.000 of the same local day. The resulting date is printed to standard output
     * before it is returned.
     */
    public long midnightMillis(long ts) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ts);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);

        System.out.println(cal.getTime());
        return cal.getTimeInMillis();
    }
}
