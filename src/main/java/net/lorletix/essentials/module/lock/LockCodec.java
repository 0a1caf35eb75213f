/*
 * Turns a list of Lock records into bytes and back, using DataOutputStream and DataInputStream.
 * encode writes the header, then builds each lock's body with body and prefixes it with its
 * length. decode reads the fields back in the same order through lock and the matching reader
 * helpers, which must mirror the writers field for field. decode does not throw; any bad input
 * yields a Decoded with an empty list, so one broken record discards the whole list.
 */
package net.lorletix.essentials.module.lock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/*
 * The binary format: a version byte, a lock count, then length-prefixed lock records. A newer
 * version is reported as FUTURE rather than as garbage.
 */
public final class LockCodec {

    /**
     * The version byte is written first, and decode accepts only this exact value.
     */
    public static final int VERSION = 1;
    /**
     * This bounds only the initial capacity of the decoded list, not the lock count itself.
     */
    private static final int MAX_LOCKS = 4096;
    /**
     * This caps each list count read through count; a larger count throws and makes the whole
     * decode GARBAGE.
     */
    private static final int MAX_ENTRIES = 1024;
    /**
     * This caps each record body at 1 MiB.
     */
    private static final int MAX_LOCK_BYTES = 1 << 20;

    private LockCodec() {
    }

    public enum Status {OK, GARBAGE, FUTURE}

    /**
     * version is -1 when the input was empty or an exception ended decoding.
     */
    public record Decoded(List<Lock> locks, Status status, int version) {
        public boolean ok() {
            return status == Status.OK;
        }
    }

    public static byte[] encode(List<Lock> locks) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(VERSION);
            // The lock count is an int, while each list inside a lock uses a 16-bit count.
            out.writeInt(locks.size());
            for (Lock lock : locks) {
                byte[] body = body(lock);
                // The length prefix lets decode read each body into its own buffer, so a malformed
                // record cannot read into the next one.
                out.writeInt(body.length);
                out.write(body);
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static byte[] body(Lock lock) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        uuid(out, lock.id());
        out.writeInt(lock.revision());
        uuid(out, lock.owner());
        // Mode and role are stored by ordinal, so reordering either enum changes what stored data
        // means.
        out.writeByte(lock.mode().ordinal());
        out.writeInt(lock.flags());
        out.writeLong(lock.created());
        // Only the low 8 bits are written; the constructor's 0..255 clamp makes readUnsignedByte
        // return the same value.
        out.writeByte(lock.autoClose());
        positions(out, lock.blocks());
        positions(out, lock.signs());
        out.writeShort(lock.members().size());
        for (Lock.Member member : lock.members()) {
            uuid(out, member.id());
            out.writeByte(member.role().ordinal());
            out.writeLong(member.expires());
        }
        strings(out, lock.groups());
        strings(out, lock.pending());
        out.flush();
        return bytes.toByteArray();
    }

    public static Decoded decode(byte[] raw) {
        // Null or empty input is GARBAGE with version -1.
        if (raw == null || raw.length == 0) return new Decoded(List.of(), Status.GARBAGE, -1);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));
            int version = in.readUnsignedByte();
            if (version > VERSION) return new Decoded(List.of(), Status.FUTURE, version);
            // A version below the current one has no reader, so it is treated as GARBAGE.
            if (version < VERSION) return new Decoded(List.of(), Status.GARBAGE, version); // no old format exists yet
            int count = in.readInt();
            // Each record needs at least its 4-byte length, so the count cannot exceed the
            // remaining bytes divided by 4; 20 bytes left allow at most 5.
            if (count < 0 || count > in.available() / 4)
                return new Decoded(List.of(), Status.GARBAGE, version);
            List<Lock> locks = new ArrayList<>(Math.min(count, MAX_LOCKS));
            for (int i = 0; i < count; i++) {
                int length = in.readInt();
                // Rejecting lengths beyond the bytes still available catches truncated input
                // before allocating the buffer.
                if (length <= 0 || length > MAX_LOCK_BYTES || length > in.available())
                    return new Decoded(List.of(), Status.GARBAGE, version);
                byte[] body = new byte[length];
                in.readFully(body);
                // Reading past the end of a body throws EOFException, which becomes GARBAGE; bytes
                // left over in a body are ignored.
                locks.add(lock(new DataInputStream(new ByteArrayInputStream(body))));
            }
            return new Decoded(List.copyOf(locks), Status.OK, version);
        } catch (IOException | RuntimeException broken) {
            return new Decoded(List.of(), Status.GARBAGE, -1);
        }
    }

    private static Lock lock(DataInputStream in) throws IOException {
        UUID id = uuid(in);
        int revision = in.readInt();
        UUID owner = uuid(in);
        int modeIndex = in.readUnsignedByte();
        // An unknown mode index falls back to PRIVATE instead of failing; roles fall back to USER
        // the same way.
        Lock.Mode mode = modeIndex < Lock.Mode.values().length
                ? Lock.Mode.values()[modeIndex] : Lock.Mode.PRIVATE;
        int flags = in.readInt();
        long created = in.readLong();
        int autoClose = in.readUnsignedByte();
        List<LockPos> blocks = positions(in);
        List<LockPos> signs = positions(in);
        int memberCount = count(in);
        List<Lock.Member> members = new ArrayList<>(memberCount);
        for (int i = 0; i < memberCount; i++) {
            UUID member = uuid(in);
            int roleIndex = in.readUnsignedByte();
            long expires = in.readLong();
            members.add(new Lock.Member(member, roleIndex < Lock.Role.values().length
                    ? Lock.Role.values()[roleIndex] : Lock.Role.USER, expires));
        }
        List<String> groups = strings(in);
        List<String> pending = strings(in);
        return new Lock(id, revision, owner, mode, flags, autoClose, created, blocks, signs, members, groups, pending);
    }

    private static void uuid(DataOutputStream out, UUID value) throws IOException {
        out.writeLong(value.getMostSignificantBits());
        out.writeLong(value.getLeastSignificantBits());
    }

    private static UUID uuid(DataInputStream in) throws IOException {
        // The order must match the writer: most significant bits first.
        return new UUID(in.readLong(), in.readLong());
    }

    private static void positions(DataOutputStream out, List<LockPos> list) throws IOException {
        out.writeShort(list.size());
        for (LockPos p : list) {
            out.writeInt(p.x());
            out.writeInt(p.y());
            out.writeInt(p.z());
        }
    }

    private static List<LockPos> positions(DataInputStream in) throws IOException {
        int count = count(in);
        List<LockPos> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) list.add(new LockPos(in.readInt(), in.readInt(), in.readInt()));
        return list;
    }

    private static void strings(DataOutputStream out, List<String> list) throws IOException {
        out.writeShort(list.size());
        // writeUTF throws UTFDataFormatException for a string longer than 65535 encoded bytes, and
        // encode rethrows it as IllegalStateException.
        for (String value : list) out.writeUTF(value);
    }

    private static List<String> strings(DataInputStream in) throws IOException {
        int count = count(in);
        List<String> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) list.add(in.readUTF());
        return list;
    }

    private static int count(DataInputStream in) throws IOException {
        // The count is read unsigned, giving 0..65535 before the MAX_ENTRIES check.
        int count = in.readUnsignedShort();
        if (count > MAX_ENTRIES) throw new IOException("too many entries: " + count);
        return count;
    }
}
