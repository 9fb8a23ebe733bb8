/*
 * Checks TimeUtils' duration formatting and its conversions between progress and time with plain
 * JUnit.
 */
package com.gallatra.musicplayer.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TimeUtilsTest {

    @Test
    public void formatsMinutesAndHours() {
        assertEquals("01:05", TimeUtils.formatDuration(65000));
        assertEquals("1:02:05", TimeUtils.formatDuration(3725000));
    }

    @Test
    public void seekMathHoldsForLongVideosAndAnUnknownLength() {
        // Ten hours at 50% gives five hours, 18000000 ms, and back; a zero total gives 0 instead
        // of dividing by zero.
        assertEquals(18000000, TimeUtils.progressToTime(50, 36000000));
        assertEquals(50, TimeUtils.getProgressPercentage(18000000, 36000000));
        assertEquals(0, TimeUtils.getProgressPercentage(5000, 0));
    }
}
