/*
 * Measures how far audio playback drifts from wall-clock time, both within one play event and
 * across a whole play session. startPlayEvent stamps the event start and adds the trimmed track
 * length to the session totals. pauseDriftCorrection and resumeDriftCorrection accumulate paused
 * time, which is left out of elapsed time. getDriftCorrection compares elapsed time with the
 * playback position, then clears the per-event state and folds the paused time into the session
 * total. getCumulativeDriftCorrection compares the summed track lengths, minus cross-fades, with
 * session time, and resetCumulative starts a new session.
 */
package fm.feed.android.playersdk.utils

class DriftMonitor {

    private var playEventStartTime: Long = 0
    private var pausedDriftDuration: Long = 0
    private var pauseStartTime: Long = 0
    private var trimStart: Long = 0
    private var trimEnd: Long = 0

    private var playSessionStartTime: Long = 0
    private var cumulativeTrackDuration: Long = 0
    private var crossFadeDuration: Long = 0
    private var cumulativePausedDriftDuration: Long = 0
    private var trackCount: Int = 0



    fun startPlayEvent(trackDurationMS: Long = 0, crossFadeDurationMS: Long = 0, trimStartMS: Long = 0, trimEndMS: Long = 0) {
        trimStart = trimStartMS
        trimEnd = trimEndMS

        if (trackDurationMS > 0) {
            // Only the played part of the track counts, e.g. 200000 - 1000 - 2000 adds 197000 ms.
            cumulativeTrackDuration += (trackDurationMS - trimStartMS - trimEndMS)
            trackCount++
        }
        if (crossFadeDurationMS > 0) {
            crossFadeDuration = crossFadeDurationMS
        }
        // Zero marks an unset session, so only the first event after a reset stamps the session
        // start.
        if (playSessionStartTime == 0L) {
            playSessionStartTime = System.currentTimeMillis()
        }

        playEventStartTime = System.currentTimeMillis()
    }

    fun updateDriftMonitor(trackDurationMS: Long = 0, crossFadeDurationMS: Long = 0, trimStartMS: Long = 0, trimEndMS: Long = 0) {
        trimStart = trimStartMS
        trimEnd = trimEndMS

        if (trackDurationMS > 0) {
            // Adds length but leaves trackCount alone, so the number of cross-fades subtracted
            // later does not change.
            cumulativeTrackDuration += (trackDurationMS - trimStartMS - trimEndMS)
        }
        if (crossFadeDurationMS > 0) {
            crossFadeDuration = crossFadeDurationMS
        }
    }

    fun getDriftCorrection(positionInMilliseconds: Long): Long {
        val elapsedTime = System.currentTimeMillis() - playEventStartTime
        val desiredDuration = positionInMilliseconds - trimStart
        // A positive result means wall-clock time is ahead of the position. E.g. elapsed 5000,
        // paused 1000, position 4500 and trimStart 500 give a desired 4000 and a drift of 0.
        val driftDuration = elapsedTime - pausedDriftDuration - desiredDuration
        // Drift within ±10 ms returns 0, and every branch ends the play event through resetSingle.
        if (driftDuration > 10) {
            // If we're ahead, skip-ahead by that amount (if it's greater than 10 ms)
            resetSingle()
            return driftDuration
        } else if (driftDuration < -10) {
            resetSingle()
            return driftDuration
        } else {
            resetSingle()
            return 0  // don't correct
        }
    }

    /**
     * Difference between the expected duration of all tracks in the play session (minus cross-fades)
     * and the wall-clock time measured since the session started, excluding paused time.
     */
    fun getCumulativeDriftCorrection(): Long {
        val elapsedTime = System.currentTimeMillis() - playSessionStartTime
        val measuredDuration = elapsedTime - cumulativePausedDriftDuration
        // Consecutive tracks overlap once each, so n tracks have n-1 cross-fades: 3 tracks at 5000
        // ms remove 10000 ms.
        val totalTracksCrossFadeDuration = crossFadeDuration * (if (trackCount > 0) trackCount - 1 else 0)
        val cumulativeDuration = cumulativeTrackDuration - totalTracksCrossFadeDuration
        return cumulativeDuration - measuredDuration
    }

    fun pauseDriftCorrection() {
        pauseStartTime = System.currentTimeMillis()
    }

    fun resumeDriftCorrection() {
        // Expects pauseDriftCorrection to have stamped pauseStartTime first.
        pausedDriftDuration += System.currentTimeMillis() - pauseStartTime
        pauseStartTime = 0
    }

    /**
     * Reset the values for the current play event but don't reset the play session
     */
    private fun resetSingle() {
        playEventStartTime = 0
        // Moves event pause time into the session total, so the cumulative correction still leaves
        // it out.
        cumulativePausedDriftDuration += pausedDriftDuration
        pausedDriftDuration = 0
        trimStart =0
        trimEnd =0
    }

    /**
     * Reset all values and restart the entire Play Session
     */
    fun resetCumulative() {
        playEventStartTime = 0
        playSessionStartTime = 0

        pausedDriftDuration = 0
        cumulativePausedDriftDuration = 0
        pauseStartTime = 0
        cumulativeTrackDuration = 0
        crossFadeDuration = 0
        trackCount = 0
    }


}
