package com.calvazo.takeiteasy.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HashMap;

public class BrainMathTest {

    @Test
    public void scoreOfALongSessionCountsItsTime() {
        HashMap<Long, Integer> readings = new HashMap<>();
        for (int i = 0; i < 60; i++) {
            readings.put(1_700_000_000_000L + i * 1003L, 90);
        }
        assertEquals(59177.0, BrainMath.getSessionTime(readings), 0);
        // relax 100 % times log10(59.177 s), plus the mean of 90, times 5
        assertEquals((int) (100 * Math.log10(59.177) + 90) * 5, BrainMath.getScore(readings));
    }
}
