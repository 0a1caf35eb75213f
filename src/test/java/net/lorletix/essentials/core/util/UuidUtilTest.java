/*
 * Checks that UuidUtil turns a UUID into 16 bytes and back again, and that null passes through
 * both ways as null.
 */
package net.lorletix.essentials.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class UuidUtilTest {

    @Test
    void roundTripsThroughSixteenBytesAndKeepsNull() {
        UUID id = UUID.fromString("01234567-89ab-cdef-0123-456789abcdef");
        byte[] bytes = UuidUtil.toBytes(id);
        assertEquals(16, bytes.length);
        // The UUID's text starts with 01, so 0x01 in the first byte shows the most significant
        // byte comes first.
        assertEquals(0x01, bytes[0]);
        assertEquals(id, UuidUtil.fromBytes(bytes));
        assertNull(UuidUtil.toBytes(null));
        assertNull(UuidUtil.fromBytes(null));
    }
}
