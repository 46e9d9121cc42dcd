package ixvelin.lanlatia.com.steps

import android.content.Context
import android.util.Log
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.StepsRecord
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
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
        // associate keeps only the last value when two periods format to the same date, so their
        // totals are not summed.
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
        // End is the next day's local midnight, so a daylight-saving day spans 23 or 25 hours, not
        // a fixed 24.
        val endTime = LocalDate.parse(date, formatter).plusDays(1).atStartOfDay(zoneId).toInstant().toEpochMilli()
        // A date found in only one map gets 0 for the other total.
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

fun saveHealthConnectDataToFirestore(uid: String, records: List<HealthConnectStepData>) {
    val firestore = FirebaseFirestore.getInstance()
    // Firestore allows at most 500 writes in one batch.
    val batchSize = 500

    // Each chunk commits on its own: a failed batch does not undo the others, and this returns
    // before any commit finishes.
    records.chunked(batchSize).forEachIndexed { batchIdx, batchItems ->
        val batch = firestore.batch()

        // The day string is the document ID, so syncing the same day again updates one document.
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
