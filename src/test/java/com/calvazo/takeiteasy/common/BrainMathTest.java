/*
 * Unit tests for BrainMath on hand-built maps from timestamp to level: session length and score,
 * the mean over a recent time window, and the share of readings past the relax and stress
 * thresholds.
 */
package com.calvazo.takeiteasy.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HashMap;

public class BrainMathTest {

    @Test
    public void scoreOfALongSessionCountsItsTime() {
        HashMap<Long, Integer> readings = new HashMap<>();
        // Sixty readings spaced 1003 ms apart span 59 × 1003 = 59177 ms from first to last.
        for (int i = 0; i < 60; i++) {
            readings.put(1_700_000_000_000L + i * 1003L, 90);
        }
        assertEquals(59177.0, BrainMath.getSessionTime(readings), 0);
        // relax 100 % times log10(59.177 s), plus the mean of 90, times 5
        assertEquals((int) (100 * Math.log10(59.177) + 90) * 5, BrainMath.getScore(readings));
    }

    @Test
    public void lastMeanIgnoresReadingsOlderThanTheWindow() {
        HashMap<Long, Integer> readings = new HashMap<>();
        long now = System.currentTimeMillis();
        // This reading is 31 s old, outside the 30 s window, so the mean covers only 40 and 60,
        // giving 50.
        readings.put(now - 31_000, 100);
        readings.put(now - 1_000, 40);
        readings.put(now, 60);
        assertEquals(50, BrainMath.getLastMean(readings, 30));
    }

    @Test
    public void pointsCountOnlyValuesStrictlyPastTheThresholds() {
        HashMap<Long, Integer> readings = new HashMap<>();
        readings.put(1L, 85);
        readings.put(2L, 86);
        readings.put(3L, 15);
        readings.put(4L, 14);
        // Only 86 is above 85 and only 14 is below 15, so each side counts one reading out of
        // four, which is 25.
        assertEquals(25, BrainMath.getRelax(readings));
        assertEquals(25, BrainMath.getStress(readings));
    }
}
