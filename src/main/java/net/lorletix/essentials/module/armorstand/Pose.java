/*
 * Immutable mapping from every PosePart to its Angles. The constructor fills any missing part with
 * that part's defaults, so get never yields null for a part. Every change returns a new Pose, and
 * equality compares the full map, which works because Angles are normalized.
 */
package net.lorletix.essentials.module.armorstand;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

public final class Pose {

    /**
     * Built from an empty map, so every part holds its own default angles.
     */
    private static final Pose DEFAULTS = new Pose(new EnumMap<>(PosePart.class));

    private final EnumMap<PosePart, Angles> parts;

    private Pose(EnumMap<PosePart, Angles> source) {
        EnumMap<PosePart, Angles> copy = new EnumMap<>(PosePart.class);
        for (PosePart part : PosePart.values()) {
            Angles value = source.get(part);
            copy.put(part, value == null ? part.defaults() : value);
        }
        this.parts = copy;
    }

    public static Pose defaults() {
        return DEFAULTS;
    }

    /**
     * Entries with a null key or value are dropped, and those parts take their defaults.
     */
    public static Pose of(Map<PosePart, Angles> values) {
        EnumMap<PosePart, Angles> map = new EnumMap<>(PosePart.class);
        if (values != null) {
            for (Map.Entry<PosePart, Angles> entry : values.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    map.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return new Pose(map);
    }

    public Angles get(PosePart part) {
        return parts.get(part);
    }

    public Pose with(PosePart part, Angles value) {
        EnumMap<PosePart, Angles> copy = new EnumMap<>(parts);
        // A null value resets the part to its default rather than storing null.
        copy.put(part, value == null ? part.defaults() : value);
        return new Pose(copy);
    }

    public Pose rotate(PosePart part, Axis axis, double delta) {
        return with(part, get(part).rotate(axis, delta));
    }

    public Pose reset(PosePart part) {
        return with(part, part.defaults());
    }

    /**
     * Writes the mirrored angles of the source onto its opposite part; the source part is left
     * unchanged.
     */
    public Pose mirrorOnto(PosePart source) {
        return with(source.opposite(), get(source).mirrored());
    }

    /**
     * Each part takes the mirrored angles of its opposite, so both sides swap at once rather than
     * one copying the other.
     */
    public Pose flipped() {
        EnumMap<PosePart, Angles> copy = new EnumMap<>(PosePart.class);
        for (PosePart part : PosePart.values()) {
            copy.put(part, get(part.opposite()).mirrored());
        }
        return new Pose(copy);
    }

    /**
     * Since angles are normalized on creation, a part set to 360 still compares equal to one set
     * to 0.
     */
    public boolean isDefault() {
        return equals(DEFAULTS);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof Pose pose) {
            return parts.equals(pose.parts);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(parts);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("Pose{");
        for (PosePart part : PosePart.values()) {
            out.append(part.key()).append('=').append(get(part).describe()).append(' ');
        }
        return out.append('}').toString();
    }
}
