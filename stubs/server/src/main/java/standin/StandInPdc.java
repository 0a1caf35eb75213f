// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Typed values by key, for items, entities, chunks and block states. */
public final class StandInPdc implements PersistentDataContainer {

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    /**
     * The value is only cast to the primitive type and toPrimitive is never called, so a type
     * whose complex and primitive classes differ fails here with ClassCastException; Bukkit
     * converts the value through toPrimitive first.
     */
    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // The API's types keep their values as they are, so the value is its own primitive.
        values.put(Objects.requireNonNull(key, "key"), copy(type.getPrimitiveType().cast(Objects.requireNonNull(value, "value"))));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    /**
     * fromPrimitive is never called either. A stored value of another class gives null here, where
     * Bukkit throws IllegalArgumentException for a mismatched type.
     */
    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(copy(value)) : null;
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return new LinkedHashSet<>(values.keySet());
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    public StandInPdc copy() {
        StandInPdc out = new StandInPdc();
        values.forEach((key, value) -> out.values.put(key, copy(value)));
        return out;
    }

    private static Object copy(Object value) {
        return switch (value) {
            case byte[] a -> a.clone();
            case int[] a -> a.clone();
            case long[] a -> a.clone();
            case null, default -> value;
        };
    }

    /** Writes every value with a one-byte tag of its type. */
    public void write(DataOutput out) throws IOException {
        out.writeInt(values.size());
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            out.writeUTF(entry.getKey().asString());
            switch (entry.getValue()) {
                case Byte v -> { out.writeByte(0); out.writeByte(v); }
                case Short v -> { out.writeByte(1); out.writeShort(v); }
                case Integer v -> { out.writeByte(2); out.writeInt(v); }
                case Long v -> { out.writeByte(3); out.writeLong(v); }
                case Float v -> { out.writeByte(4); out.writeFloat(v); }
                case Double v -> { out.writeByte(5); out.writeDouble(v); }
                case String v -> { out.writeByte(6); out.writeUTF(v); }
                case byte[] v -> { out.writeByte(7); out.writeInt(v.length); out.write(v); }
                case int[] v -> { out.writeByte(8); out.writeInt(v.length); for (int i : v) out.writeInt(i); }
                case long[] v -> { out.writeByte(9); out.writeInt(v.length); for (long l : v) out.writeLong(l); }
                default -> throw new IOException("Cannot write " + entry.getValue().getClass());
            }
        }
    }

    public static StandInPdc read(DataInput in) throws IOException {
        StandInPdc pdc = new StandInPdc();
        for (int n = in.readInt(); n > 0; n--) {
            NamespacedKey key = NamespacedKey.fromString(in.readUTF());
            Object value = switch (in.readByte()) {
                case 0 -> in.readByte();
                case 1 -> in.readShort();
                case 2 -> in.readInt();
                case 3 -> in.readLong();
                case 4 -> in.readFloat();
                case 5 -> in.readDouble();
                case 6 -> in.readUTF();
                case 7 -> {
                    byte[] a = new byte[in.readInt()];
                    in.readFully(a);
                    yield a;
                }
                case 8 -> {
                    int[] a = new int[in.readInt()];
                    for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                    yield a;
                }
                case 9 -> {
                    long[] a = new long[in.readInt()];
                    for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                    yield a;
                }
                default -> throw new IOException("Unknown value tag");
            };
            pdc.values.put(key, value);
        }
        return pdc;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StandInPdc other) || other.values.size() != values.size()) return false;
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            if (!other.values.containsKey(entry.getKey()) || !Objects.deepEquals(entry.getValue(), other.values.get(entry.getKey()))) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            hash += entry.getKey().hashCode() ^ Arrays.deepHashCode(new Object[] {entry.getValue()});
        }
        return hash;
    }

    @Override
    public String toString() {
        return values.keySet().toString();
    }
}
