package net.lorletix.essentials.core.util;

import java.nio.ByteBuffer;
import java.util.UUID;

/** UUIDs as the 16 bytes of a {@code BINARY(16)} column. */
public final class UuidUtil {

    private UuidUtil() {
    }

    /** The 16 bytes, most significant half first; null stays null. */
    public static byte[] toBytes(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        // ByteBuffer is big-endian, so the bytes follow the order of the hex digits in the UUID's
        // text form.
        return ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits())
                .array();
    }

    /** The UUID back from its 16 bytes; null (an SQL NULL column) stays null. */
    public static UUID fromBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // A wrong length throws instead of returning null, so corrupt data is not read as a
        // missing value.
        if (bytes.length != 16) {
            throw new IllegalArgumentException("A UUID needs 16 bytes, got " + bytes.length);
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // Arguments run left to right, so the first eight bytes become the most significant half.
        return new UUID(buffer.getLong(), buffer.getLong());
    }
}
