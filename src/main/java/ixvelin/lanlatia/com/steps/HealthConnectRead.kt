/*
 * Pulls per-day step and distance totals from Health Connect for a span of days and stores one
 * Firestore document per day for the signed-in user. HealthConnectRead widens the caller's
 * millisecond bounds to whole local days and queries twice with the same daily slicing.
 * createHealthConnectData merges both results by date string, and saveHealthConnectDataToFirestore
 * writes the list. Reading blocks the caller, but Firestore commits finish later and report only
 * through logs.
 */
package ixvelin.lanlatia.com.steps

import android.content.Context
import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import unnamed.HealthConnectStepData

private const val TAG = "Lanlatia.StepCount"

fun createHealthConnectData(
    stepRecords: List<AggregationResultGroupedByPeriod>,
    distanceRecords: List<AggregationResultGroupedByPeriod>,
    context: Context
): List<HealthConnectStepData> {
    // One entry per yyyy-MM-dd day: start and end millis, total steps, and total meters
    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    val zoneId = ZoneId.systemDefault()

    // Map: date -> total steps
    val stepMap = stepRecords.associate {
        // A day's key is the bucket start rendered as yyyy-MM-dd in the device zone, and a bucket
        // without a step total counts as 0 steps.
        it.startTime.atZone(zoneId).toLocalDate().format(formatter) to (it.result[StepsRecord.COUNT_TOTAL] ?: 0L)
    }

    // Map: date -> total meters
    val distanceMap = distanceRecords.associate {
        it.startTime.atZone(zoneId).toLocalDate().format(formatter) to (it.result[DistanceRecord.DISTANCE_TOTAL]?.inMeters ?: 0.0)
    }

    // Merge keys
    val allDates = (stepMap.keys union distanceMap.keys)
    return allDates.map { date ->
        val startTime = LocalDate.parse(date, formatter).atStartOfDay(zoneId).toInstant().toEpochMilli()
        val endTime = LocalDate.parse(date, formatter).plusDays(1).atStartOfDay(zoneId).toInstant().toEpochMilli()
        val steps = stepMap[date] ?: 0L
        val distance = distanceMap[date] ?: 0.0
        HealthConnectStepData(
            context = context,
            stepDay = date,
            startTime = startTime,
            endTime = endTime,
            distanceInMeters = distance,
            stepCount = steps
        )
    }
}

/**
 * Firestore caps a batched write at 500 operations, so 1,201 days become batches 0, 1 and 2
 * holding 500, 500 and 201 writes. Each batch commits on its own, so one failure leaves the others
 * written, and this function returns before any commit finishes.
 */
fun saveHealthConnectDataToFirestore(uid: String, records: List<HealthConnectStepData>) {
    val firestore = FirebaseFirestore.getInstance()
    val batchSize = 500

    records.chunked(batchSize).forEachIndexed { batchIdx, batchItems ->
        val batch = firestore.batch()

        batchItems.forEach { dayStats ->
            val docRef = firestore.collection("users")
                .document(uid)
                .collection("stepLogs")
                .document(dayStats.stepDay)

            // Merge to preserve any existing fields
            batch.set(docRef, dayStats, SetOptions.merge())
        }

        // Commit in background
        batch.commit()
            .addOnSuccessListener {
                Log.i("Firestore", "Batch #$batchIdx committed successfully!")
            }
            .addOnFailureListener { e ->
                Log.e("Firestore", "Batch #$batchIdx failed", e)
            }
    }
}

class HealthConnectRead(val context: Context) {

    /**
     * The client is first touched inside the try block in readDataFromHealthConnectSuspend, so an
     * exception while creating it is logged there instead of reaching the caller.
     */
    internal val healthConnectClient by lazy {
        HealthConnectClient.getOrCreate(context)
    }
    fun readDataFromHealthConnect(startTime: Long, endTime: Long) {
        // Blocks the calling thread until both reads return and the batches are queued, not until
        // Firestore confirms them.
        runBlocking {
            readDataFromHealthConnectSuspend(startTime, endTime)
        }
    }

    private suspend fun readDataFromHealthConnectSuspend(startTime: Long, endTime: Long) {
        withContext(Dispatchers.IO) {
            try {
                // Without a signed-in user, nothing is read or written.
                val uid = FirebaseAuth.getInstance().uid ?: return@withContext

                val startLocalDate = Instant.ofEpochMilli(startTime).atZone(ZoneId.systemDefault()).toLocalDate()
                val endLocalDate = Instant.ofEpochMilli(endTime).atZone(ZoneId.systemDefault()).toLocalDate()

                val startDateTime = startLocalDate.atStartOfDay()
                // A start at 15:00 on day A and an end at 09:00 on day C become the range from
                // midnight of day A to the midnight after day C, which gives three daily buckets.
                val endDateTime = endLocalDate.plusDays(1).atStartOfDay() // Exclusive upper bound

                val timeRangeFilter = TimeRangeFilter.between(startDateTime, endDateTime)

                // Create a period for daily aggregation
                val dailyPeriod = Period.ofDays(1)

                val stepsResponse = healthConnectClient.aggregateGroupByPeriod(
                    AggregateGroupByPeriodRequest(
                        metrics = setOf(StepsRecord.COUNT_TOTAL),
                        timeRangeFilter = timeRangeFilter,
                        timeRangeSlicer = dailyPeriod
                    )
                )

                // This request uses the same filter and one-day slicer as the step request, so
                // buckets from both start on the same local dates and merge by date string.
                val distanceResponse = healthConnectClient.aggregateGroupByPeriod(
                    AggregateGroupByPeriodRequest(
                        metrics = setOf(DistanceRecord.DISTANCE_TOTAL),
                        timeRangeFilter = timeRangeFilter,
                        timeRangeSlicer = dailyPeriod
                    )
                )

                val healthConnectData = createHealthConnectData(stepsResponse, distanceResponse, context)
                saveHealthConnectDataToFirestore(uid, healthConnectData)

            } catch (e: Exception) {
                // Errors are only logged, and the caller gets no signal. Firestore commit failures
                // never arrive here, because they surface later through the batch listeners.
                Log.e(TAG, "Error reading from Health Connect: ${e.localizedMessage}", e)
            }
        }
    }


}
