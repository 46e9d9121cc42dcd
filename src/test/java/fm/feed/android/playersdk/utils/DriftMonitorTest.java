/*
 * Drives DriftMonitor with real sleeps and fixed offsets, so assertNear allows 20 ms either way
 * for sleep jitter.
 */
package fm.feed.android.playersdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DriftMonitorTest {
    private final DriftMonitor monitor = new DriftMonitor();

    private static void assertNear(long expected, long actual) {
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) <= 20);
    }

    @Test
    public void driftCorrectionSkipsPastTenMilliseconds() throws Exception {
        monitor.startPlayEvent(0, 0, 0, 0);
        Thread.sleep(100);
        // About 100 ms have passed since the play event, so the correction is about 100.
        assertNear(100, monitor.getDriftCorrection(0));

        monitor.startPlayEvent(0, 0, 1000, 0);
        assertNear(-5000, monitor.getDriftCorrection(6000));

        monitor.startPlayEvent(0, 0, 0, 0);
        // A 5 ms offset gets no correction at all.
        assertEquals(0, monitor.getDriftCorrection(5));
    }

    @Test
    public void pausedTimeIsNotDrift() throws Exception {
        monitor.startPlayEvent(1000, 0, 0, 0);
        monitor.pauseDriftCorrection();
        Thread.sleep(100);
        monitor.resumeDriftCorrection();
        // The 100 ms slept while paused must not show up as correction.
        assertEquals(0, monitor.getDriftCorrection(0));
        assertNear(1000, monitor.getCumulativeDriftCorrection());
    }

    @Test
    public void cumulativeDriftCountsTrimmedTracksLessCrossFades() {
        monitor.startPlayEvent(200_000, 2000, 1000, 2000);
        monitor.updateDriftMonitor(10_000, 0, 0, 0);
        monitor.startPlayEvent(100_000, 2000, 0, 0);
        assertNear(305_000, monitor.getCumulativeDriftCorrection());

        // After the reset, only the next event's 5000 counts.
        monitor.resetCumulative();
        monitor.startPlayEvent(5000, 0, 0, 0);
        assertNear(5000, monitor.getCumulativeDriftCorrection());
    }
}
