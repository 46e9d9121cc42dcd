package ixvelin.lanlatia.com.steps

import android.content.Context
import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.google.firebase.auth.FirebaseAuth
import java.time.Instant
import java.time.Period
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class HealthConnectRead(val context: Context) {

    internal val healthConnectClient by lazy {
        HealthConnectClient.getOrCreate(context)
    }
    /**
     * runBlocking blocks the calling thread until both aggregations and the save finish or fail.
     * Errors are logged inside, so this never throws to the caller.
     */
    fun readDataFromHealthConnect(startTime: Long, endTime: Long) {
        runBlocking {
            readDataFromHealthConnectSuspend(startTime, endTime)
        }
    }

    private suspend fun readDataFromHealthConnectSuspend(startTime: Long, endTime: Long) {
        withContext(Dispatchers.IO) {
            try {
                // With no signed-in user, nothing is read or saved.
                val firebaseUser = FirebaseAuth.getInstance().uid ?: return@withContext

                // The millisecond timestamps are cut to dates in the device zone, so the range
                // always widens to whole local days.
                val startLocalDate = Instant.ofEpochMilli(startTime).atZone(ZoneId.systemDefault()).toLocalDate()
                val endLocalDate = Instant.ofEpochMilli(endTime).atZone(ZoneId.systemDefault()).toLocalDate()

                val startDateTime = startLocalDate.atStartOfDay()
                // For example, a start at 10:30 on day D and an end at 09:00 on day D+2 cover D
                // 00:00 to D+3 00:00, giving three daily buckets.
                val endDateTime = endLocalDate.plusDays(1).atStartOfDay() // Exclusive upper bound

                // The filter uses local date-times, so the one-day slices start at local
                // midnights.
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

                // This aggregates distance, not calories, and is passed as the second argument.
                val caloriesResponse = healthConnectClient.aggregateGroupByPeriod(
                    AggregateGroupByPeriodRequest(
                        metrics = setOf(DistanceRecord.DISTANCE_TOTAL),
                        timeRangeFilter = timeRangeFilter,
                        timeRangeSlicer = dailyPeriod
                    )
                )

                // Saving happens only if both aggregations succeed.
                val healthConnectData = createHealthConnectData(stepsResponse, caloriesResponse, context)
                saveHealthConnectDataToFirestore(firebaseUser, healthConnectData)

            } catch (e: Exception) {
                // Every failure, including missing permissions, is only logged, and no partial
                // data is saved.
                Log.e("Lanlatia.StepCount", "Error reading from Health Connect: ${e.localizedMessage}", e)
            }
        }
    }


}
