/*
 * Checks formatDuration. 65432 ms gives 1:5.4 with unpadded seconds, and 99 ms gives 0:0.0.
 */
package com.weldalin.rythmapp.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DurationFormatterTest {

    @Test
    public void formatsMinutesSecondsAndTenths() {
        assertEquals("1:5.4", DurationFormatter.formatDuration(65432));
        assertEquals("0:0.0", DurationFormatter.formatDuration(99));
    }
}
