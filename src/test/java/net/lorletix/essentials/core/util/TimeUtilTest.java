/*
 * Checks TimeUtil.parse on unit tokens written together, on a space before a unit and on the words
 * forever and never; also format's output and the tick conversion.
 */
package net.lorletix.essentials.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class TimeUtilTest {

    @Test
    void parsesContiguousTokensAndSpecialWords() {
        // 1h30m15s is 3600 + 1800 + 15 = 5415 seconds.
        assertEquals(Duration.ofSeconds(5415), TimeUtil.parse("1h30m15s"));
        assertEquals(Duration.ofHours(2), TimeUtil.parse("2 h"));
        assertEquals(TimeUtil.PERMANENT, TimeUtil.parse("forever"));
        assertEquals(Duration.ZERO, TimeUtil.parse("never"));
        // A space between two tokens is refused, though a space before a unit alone is accepted.
        assertNull(TimeUtil.parse("1h 30m"));
        assertNull(TimeUtil.parse("5parsecs"));
        assertNull(TimeUtil.parse("abc"));
    }

    @Test
    void formatsLargestUnitsSkippingZeros() {
        assertEquals("1d5m", TimeUtil.format(Duration.ofDays(1).plusMinutes(5).plusSeconds(3)));
        assertEquals("0s", TimeUtil.format(Duration.ofMillis(900)));
        assertEquals("∞", TimeUtil.format(TimeUtil.PERMANENT));
        // 1234 ms at 50 ms per tick is 24.68 ticks; the expected 24 shows the fraction is dropped.
        assertEquals(24L, TimeUtil.toTicks(Duration.ofMillis(1234)));
    }
}
