/*
 * Checks that parseAmount takes a K suffix in either case, with a dot or comma decimal, and
 * rejects a doubled suffix or blank input; also that format rounds down and that compact shortens
 * large amounts to one decimal.
 */
package net.lorletix.essentials.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class NumberUtilTest {

    @Test
    void parsesSuffixedAmounts() {
        // compareTo is used rather than equals so that scale differences, such as 2500 against
        // 2500.0, do not fail the check.
        assertEquals(0, new BigDecimal("2500").compareTo(NumberUtil.parseAmount("2.5K")));
        assertEquals(0, new BigDecimal("1500").compareTo(NumberUtil.parseAmount("1,5k")));
        assertNull(NumberUtil.parseAmount("1kk"));
        assertNull(NumberUtil.parseAmount(" "));
    }

    @Test
    void formatsRoundingDownAndCompacts() {
        assertEquals("1,234.99", NumberUtil.format(new BigDecimal("1234.999"), 2, Locale.US));
        assertEquals("1.2M", NumberUtil.compact(BigDecimal.valueOf(1_234_567), Locale.US));
        // 950,000 stays in thousands as 950.0k and does not become 1.0M.
        assertEquals("950.0k", NumberUtil.compact(BigDecimal.valueOf(950_000), Locale.US));
    }
}
