/*
 * Connects a Capacitor plugin to Health Connect. It checks whether the SDK is usable, asks for a
 * fixed set of read and write permissions, reads exercise sessions paired with their calorie
 * totals, and writes a manual workout as a session plus a calorie record. getPermissions(call)
 * stores the call in savedCall, and the activity-result callback registered at construction later
 * resolves or rejects that stored call; a later request replaces it. Reads and writes wrap the
 * suspend client calls in runBlocking, so they block the calling thread until Health Connect
 * answers.
 */
package ixvelin.lanlatia.com

import android.content.Context
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.IntervalRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlinx.coroutines.runBlocking

class LanlatiaHealthConnect(
    private val context: Context,
    private val activity: ComponentActivity
) {

    /**
     * Set only by getPermissions(call); the permission handlers read it, so reaching them before
     * that call throws UninitializedPropertyAccessException.
     */
    lateinit var savedCall: PluginCall

    // ACTIVITY PERMISSIONS
    private val readCaloriesPermission = HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class)
    private val writeCaloriesPermission = HealthPermission.getWritePermission(TotalCaloriesBurnedRecord::class)
    private val writeActivityPermission = HealthPermission.getWritePermission(ExerciseSessionRecord::class)
    private val readActivityPermission = HealthPermission.getReadPermission(ExerciseSessionRecord::class)

    // TRACKER PERMISSIONS
    private val readStepsPermission = HealthPermission.getReadPermission(StepsRecord::class)
    private val readDistancePermission = HealthPermission.getReadPermission(DistanceRecord::class)

    /**
     * This one set is both what gets requested and what must be granted in full; a partial grant
     * is treated as a denial.
     */
    private val permissions: Set<String> = setOf(
        readCaloriesPermission,
        writeCaloriesPermission,
        writeActivityPermission,
        readActivityPermission,
        readStepsPermission,
        readDistancePermission
    )

    companion object {
        private const val PROVIDER_PACKAGE_NAME = "com.google.android.apps.healthdata"
    }

    /**
     * Lazy, so building this class does not create the client; it is created on the first
     * permission check, read or write.
     */
    private val healthConnectClient by lazy {
        HealthConnectClient.getOrCreate(context)
    }

    /**
     * Activity-result launchers must be registered before the activity is started, which is why
     * this happens in the initializer rather than inside getPermissions.
     */
    private val requestPermission: ActivityResultLauncher<Set<String>> = activity.registerForActivityResult(PermissionController.createRequestPermissionResultContract()) { grantedPermissions ->
        if (grantedPermissions.containsAll(permissions)) {
            handlePermissionGranted()
        } else {
            handlePermissionDenied()
        }
    }

    fun getPermissions() = permissions

    fun isAvailable(): Boolean {
        val sdkStatus = HealthConnectClient.getSdkStatus(context)

        // Any status other than these two unavailable codes counts as available.
        return sdkStatus != HealthConnectClient.SDK_UNAVAILABLE && sdkStatus != HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED
    }

    /**
     * Resolves at once when everything is already granted; otherwise the system dialog opens and
     * the requestPermission callback settles savedCall later.
     */
    fun getPermissions(call: PluginCall) {
        savedCall = call

        runBlocking {

            val granted = healthConnectClient.permissionController.getGrantedPermissions()

            if (granted.containsAll(permissions)) {
                call.resolve(JSObject().put("success", true))
            } else {
                requestPermission.launch(permissions)
            }
        }
    }

    private fun handlePermissionGranted() {
        val ret = JSObject()

        ret.put("success", true)

        savedCall.resolve(ret)
    }

    private fun handlePermissionDenied() {
        // Rejects with the same message whichever permissions were missing.
        savedCall.reject("Something went wrong!")
    }

    private fun requestPermissionsActivityContract(): ActivityResultContract<Set<String>, Set<String>> = PermissionController.createRequestPermissionResultContract()

    /**
     * Both bounds arrive as epoch-millisecond strings. Example with now = 1,000,000 ms: endTime
     * "2000000" is clamped to 1,000,000, and startTime "1500000" is then clamped down to that end,
     * giving a zero-length range.
     */
    private fun getTimeRangeFromCall(call: PluginCall): TimeRangeFilter {
        val now = Instant.now()

        val strEndTime = call.getString("endTime") ?: now.toEpochMilli().toString()
        val endTimeMs = strEndTime.toLongOrNull()
        val rawEndTime: Instant = endTimeMs?.let { Instant.ofEpochMilli(it) } ?: now

        // A future or missing end, or one that cannot be parsed, becomes now.
        val endTime: Instant = minOf(rawEndTime, now)

        val strStartTime = call.getString("startTime") ?: now.minusSeconds((72 * 60 * 60).toLong()).toEpochMilli().toString()
        val startTimeMs = strStartTime.toLongOrNull()
        val rawStartTime: Instant = startTimeMs?.let { Instant.ofEpochMilli(it) } ?: now.minusSeconds((72 * 60 * 60).toLong())

        // Start is never later than the end; a missing or non-numeric startTime falls
        // back to 72 hours before now.
        val startTime: Instant = minOf(endTime, rawStartTime)

        return TimeRangeFilter.between(startTime, endTime)
    }

    @Throws(InterruptedException::class)
    fun readFromHealthConnect(call: PluginCall) = runBlocking {
        // This lookup sits outside the try, so a failure here leaves runBlocking as an exception
        // instead of rejecting the call.
        val granted = healthConnectClient.permissionController.getGrantedPermissions()

        try {
            val range = getTimeRangeFromCall(call)

            // Each record type is read only when its read permission is held. Without calorie
            // permission the list is empty, so every workout gets null calories.
            val activityRes = if (granted.contains(readActivityPermission)) {
                healthConnectClient.readRecords(ReadRecordsRequest(ExerciseSessionRecord::class, range)).records
            } else {
                emptyList()
            }

            val caloriesRes = if (granted.contains(readCaloriesPermission)) {
                healthConnectClient.readRecords(ReadRecordsRequest(TotalCaloriesBurnedRecord::class, range)).records
            } else {
                emptyList()
            }

            val matchedCaloriesByActivityKey = mergeCalorieRecords(activityRes, caloriesRes)

            val workoutLogList = activityRes.map { activity ->
                val workout = LanlatiaWorkout(activity)

                // Stays null when no calorie record shares the session's rounded interval.
                workout.calories = matchedCaloriesByActivityKey[workout.externalUuid]

                workout
            }.filter { !HealthConnectUtils().lanlatiaIsSource(it) }.map { it.toJSObject() }

            val ret = JSObject()

            ret.put("workoutLogs", JSArray(workoutLogList))

            call.resolve(ret)
        } catch (e: Exception) {
            Log.e("HealthConnect", "Error reading Health Connect data: ${e.localizedMessage}")
            call.reject("Error reading Health Connect data: ${e.localizedMessage}")
        }
    }

    private fun roundToSecond(instant: Instant): Instant {
        return instant.truncatedTo(ChronoUnit.SECONDS)
    }

    /**
     * Merges Activity and Calories records by startTime and endTime to ensure that
     * we include all information about calorie records if they exist
     */
    private fun mergeCalorieRecords(
        activityRes: List<ExerciseSessionRecord>,
        caloriesRes: List<TotalCaloriesBurnedRecord>
    ): Map<String?, Double?> {
        // Keys are start and end truncated to whole seconds. If two sessions share a key, the
        // later one in the list wins. Example: a session from 10:00:00.400 to 10:30:00.900 and a
        // calorie record from 10:00:00.100 to 10:30:00.200 share one key.
        val activityIntervals = activityRes.associateBy {
            roundToSecond(it.startTime) to roundToSecond(it.endTime)
        }

        val matchedCaloriesRecords = caloriesRes.filter { calories ->
            val key = roundToSecond(calories.startTime) to roundToSecond(calories.endTime)
            val activity = activityIntervals[key]

            // A calorie record is kept only when a session has exactly the same rounded interval
            // and a non-empty id.
            activity != null && activity.metadata.id.isNotEmpty()
        }

        // The result maps a session id to kilocalories. When several calorie records match one
        // session, the last one overwrites the others.
        return matchedCaloriesRecords.associate { calories ->
            val key = roundToSecond(calories.startTime) to roundToSecond(calories.endTime)
            val activity = activityIntervals[key]
            activity?.metadata?.id to calories.energy.inKilocalories
        }
    }

    fun saveToHealthConnect(call: PluginCall) = runBlocking {
        try {
            val title: String? = call.getString("name")
            val strActivityType = call.getString("activity") ?: "other"
            val utils = HealthConnectUtils()
            val activityType = utils.getActivityTypeFromActivityKey(strActivityType.lowercase())
            val notes: String? = call.getString("note")
            // Read as an Int; a missing value means 0.
            val calories = call.getInt("calories") ?: 0
            val strEndTime = call.getString("endTime") ?: System.currentTimeMillis().toString()
            val endTimeMs = strEndTime.toLongOrNull() ?: System.currentTimeMillis()
            val existingId = call.getString("id")

            // Clamps the end to now, as the read path does.
            val endTime = Instant.ofEpochMilli(minOf(endTimeMs, System.currentTimeMillis()))

            val strDuration = call.getString("minutes") ?: "5"
            val duration = strDuration.toFloatOrNull() ?: 5f
            val safeDuration = abs(duration)
            // Drops calories below 12 kcal per minute. For example, 100 kcal over 10 minutes is 10
            // per minute and becomes 0, while 150 over 10 minutes is 15 and is kept. With zero
            // minutes, a positive calorie count divides to Infinity and is kept.
            val safeCalories = if ((calories / safeDuration) < 12) 0 else calories

            // Minutes are converted to whole seconds. A duration under one second, such as 0.01
            // minutes giving 0 s, would make start equal end, so start is moved back 1000 ms to
            // stay strictly before end.
            val startTime = endTime.minusSeconds((safeDuration * 60).toLong()).let {
                if (it >= endTime) endTime.minusMillis(1000) else it
            }

            // existingId is passed as the client record id, and the calorie record below gets the
            // same value.
            val metadata = Metadata.manualEntry(existingId)

            val caloriesMetadata = Metadata.manualEntry(existingId)

            val exerciseSession = ExerciseSessionRecord(
                startTime = startTime,
                startZoneOffset = null,
                endTime = endTime,
                endZoneOffset = null,
                metadata = metadata,
                exerciseType = activityType,
                title = title,
                notes = notes
            )

            val calorieBurnRecord = TotalCaloriesBurnedRecord(
                startTime = startTime,
                startZoneOffset = null,
                endTime = endTime,
                endZoneOffset = null,
                energy = Energy.kilocalories(safeCalories.toDouble()),
                metadata = caloriesMetadata
            )

            // Both records are inserted in one call with identical start and end times, which is
            // what lets mergeCalorieRecords pair them when they are read back.
            healthConnectClient.insertRecords(arrayListOf<IntervalRecord>(exerciseSession, calorieBurnRecord))
            call.resolve(JSObject().put("success", true))
        } catch (e: Exception) {
            call.reject("failed to add workout ${e.localizedMessage}")
        }
    }
}
