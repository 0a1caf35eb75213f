package net.lorletix.essentials.module.armorstand;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An immutable capture of one stand's editable state.
 *
 * <p>Everything the editor changes is data: a pose, a flag map, a lock set, a
 * display name. Keeping that as plain values is what makes copy, paste and
 * templates the same operation — swap which snapshot the stand is showing.</p>
 *
 * <p>The generic parameter is the platform item type, so nothing in this
 * record imports Bukkit.</p>
 *
 * @param <I> the platform item-stack type
 */
public record StandSnapshot<I>(
        StandKind                kind,
        Pose                     pose,
        Map<StandFlag, Boolean>  flags,
        String                   name,
        boolean                  nameVisible,
        Set<EquipSlot>           lockedSlots,
        Double                   scale,
        MannequinLook            look,
        Placement                placement,
        Map<EquipSlot, I>        equipment
) {

    /**
     * A mannequin's look.
     *
     * <p>{@code profile} is the resolved skin held as one opaque value.</p>
     *
     * @param skin        what the look was asked for, as written
     * @param profile     the resolved skin, or {@code null} for the default
     * @param entityPose  a pose token ("STANDING")
     * @param description the description line, or {@code null}
     * @param skinParts   the bitmask of worn skin layers
     * @param leftHanded  whether the mannequin is left-handed
     */
    public record MannequinLook(
            String skin,
            Object profile,
            String entityPose,
            String description,
            int    skinParts,
            boolean leftHanded) {

        public MannequinLook withSkin(String value, Object resolved) {
            return new MannequinLook(value, resolved, entityPose, description, skinParts, leftHanded);
        }

        public MannequinLook withEntityPose(String value) {
            return new MannequinLook(skin, profile, value, description, skinParts, leftHanded);
        }

        public MannequinLook withDescription(String value) {
            return new MannequinLook(skin, profile, entityPose, value, skinParts, leftHanded);
        }

        public MannequinLook withSkinParts(int value) {
            return new MannequinLook(skin, profile, entityPose, description, value, leftHanded);
        }

        public MannequinLook withLeftHanded(boolean value) {
            return new MannequinLook(skin, profile, entityPose, description, skinParts, value);
        }
    }

    /** Where the stand stands. */
    public record Placement(double x, double y, double z, float yaw) { }

    public StandSnapshot {
        // Defensive, immutable copies. A snapshot is a value: nothing held by a
        // builder may reach the live entity by mutating a shared map.
        EnumMap<StandFlag, Boolean> copy = new EnumMap<>(StandFlag.class);
        if (flags != null) {
            for (var entry : flags.entrySet()) {
                // Null keys or values are skipped rather than rejected, so a partly filled map
                // still builds a snapshot.
                if (entry.getKey() == null || entry.getValue() == null) continue;
                // A flag this kind of stand can't hold is dropped.
                if (!entry.getKey().supports(kind)) continue;
                copy.put(entry.getKey(), entry.getValue());
            }
        }
        flags = Collections.unmodifiableMap(copy);

        EnumSet<EquipSlot> locks = EnumSet.noneOf(EquipSlot.class);
        // Locks are kept only on an armor stand; for any other kind the set is always empty,
        // whatever was passed in.
        if (lockedSlots != null && kind == StandKind.ARMOR_STAND) locks.addAll(lockedSlots);
        lockedSlots = Collections.unmodifiableSet(locks);

        // Only an armor stand records a pose.
        if (kind != StandKind.ARMOR_STAND) pose = null;
        else if (pose == null) pose = Pose.defaults();

        if (kind != StandKind.MANNEQUIN) look = null;

        // A null equipment map stays null on purpose, meaning "no equipment recorded". It is not
        // turned into an empty map, because an empty map strips worn gear on paste.
        if (equipment != null) {
            EnumMap<EquipSlot, I> items = new EnumMap<>(EquipSlot.class);
            for (var entry : equipment.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) continue;
                items.put(entry.getKey(), entry.getValue());
            }
            equipment = Collections.unmodifiableMap(items);
        }
    }

    // Static factories -------------------------------------------------------

    /** A sensible starting point for a stand that has no state to copy from. */
    public static <I> StandSnapshot<I> fresh(StandKind kind) {
        EnumMap<StandFlag, Boolean> flags = new EnumMap<>(StandFlag.class);
        for (StandFlag flag : StandFlag.values()) {
            if (!flag.supports(kind)) continue;
            // Defaults: a base plate, a visible body, gravity on.
            boolean on = switch (flag) {
                case BASE_PLATE, VISIBLE, GRAVITY -> true;
                default -> false;
            };
            flags.put(flag, on);
        }
        // Only a mannequin gets a look, starting with every skin layer worn. For other kinds the
        // constructor would null it anyway.
        MannequinLook look = kind == StandKind.MANNEQUIN
                ? new MannequinLook(null, null, "STANDING", null, SkinPart.ALL, false)
                : null;
        // The pose is always passed in, but the constructor clears it for every kind except an
        // armor stand. The placement is null so a paste of a fresh snapshot never moves the
        // target.
        return new StandSnapshot<I>(kind, Pose.defaults(), flags, null, false,
                EnumSet.noneOf(EquipSlot.class), 1.0D, look, null, Map.of());
    }

    // Queries ----------------------------------------------------------------

    /** Whether a flag is on. An absent flag is off. */
    public boolean flag(StandFlag flag) {
        return Boolean.TRUE.equals(flags.get(flag));
    }

    // Copy (functional updates) ---------------------------------------------

    public StandSnapshot<I> withPose(Pose value) {
        return new StandSnapshot<>(kind, value, flags, name, nameVisible, lockedSlots, scale, look, placement, equipment);
    }

    public StandSnapshot<I> withFlag(StandFlag flag, boolean value) {
        EnumMap<StandFlag, Boolean> copy = new EnumMap<>(StandFlag.class);
        // Copies the current flags before adding one. The constructor then drops the new flag
        // again if this kind can't support it, so the result may equal this snapshot.
        copy.putAll(flags);
        copy.put(flag, value);
        return new StandSnapshot<>(kind, pose, copy, name, nameVisible, lockedSlots, scale, look, placement, equipment);
    }

    public StandSnapshot<I> withName(String value, boolean visible) {
        return new StandSnapshot<>(kind, pose, flags, value, visible, lockedSlots, scale, look, placement, equipment);
    }

    public StandSnapshot<I> withLockedSlots(Set<EquipSlot> value) {
        return new StandSnapshot<>(kind, pose, flags, name, nameVisible, value, scale, look, placement, equipment);
    }

    public StandSnapshot<I> withScale(Double value) {
        return new StandSnapshot<>(kind, pose, flags, name, nameVisible, lockedSlots, value, look, placement, equipment);
    }

    public StandSnapshot<I> withLook(MannequinLook value) {
        return new StandSnapshot<>(kind, pose, flags, name, nameVisible, lockedSlots, scale, value, placement, equipment);
    }

    public StandSnapshot<I> withPlacement(Placement value) {
        return new StandSnapshot<>(kind, pose, flags, name, nameVisible, lockedSlots, scale, look, value, equipment);
    }

    public StandSnapshot<I> withEquipment(Map<EquipSlot, I> value) {
        return new StandSnapshot<>(kind, pose, flags, name, nameVisible, lockedSlots, scale, look, placement, value);
    }

    /**
     * Drops the equipment.
     *
     * @return a snapshot with no equipment at all
     */
    public StandSnapshot<I> withoutEquipment() {
        return withEquipment(null);
    }

    /**
     * Whether this snapshot is carrying anything to equip at all.
     *
     * <p>Distinct from an empty map: {@code null} is "no equipment recorded",
     * and a paste of such a snapshot leaves worn gear untouched. A recorded
     * empty map strips it.</p>
     *
     * @return {@code true} when there is an equipment map on offer
     */
    public boolean hasEquipment() {
        return equipment != null;
    }

    // Paste ------------------------------------------------------------------

    /**
     * Applies the chosen {@linkplain StandPart parts} of this snapshot to a
     * target snapshot.
     *
     * @param target the stand being overwritten
     * @param parts  which parts to take
     * @return a snapshot that is {@code target} with those parts replaced
     */
    public StandSnapshot<I> pasteOnto(StandSnapshot<I> target, Set<StandPart> parts) {
        StandSnapshot<I> out = target;
        // With no parts chosen, the target itself is returned unchanged, not a copy.
        if (parts == null || parts.isEmpty()) return out;

        // Pose can only be painted across when both ends can hold one.
        if (parts.contains(StandPart.POSE) && kind == StandKind.ARMOR_STAND
                && target.kind() == StandKind.ARMOR_STAND && pose != null) {
            out = out.withPose(pose);
        }

        if (parts.contains(StandPart.FLAGS)) {
            // Paint only the flags the target can carry.
            for (var entry : flags.entrySet()) {
                // Flags are filtered by the target's kind, not by this snapshot's kind. Only flags
                // present in this snapshot are painted, and others on the target keep their
                // values.
                if (!entry.getKey().supports(target.kind())) continue;
                out = out.withFlag(entry.getKey(), entry.getValue());
            }
        }
        if (parts.contains(StandPart.NAME))   out = out.withName(name, nameVisible);
        if (parts.contains(StandPart.LOCKS) && kind == StandKind.ARMOR_STAND
                && target.kind() == StandKind.ARMOR_STAND) {
            out = out.withLockedSlots(lockedSlots);
        }
        // Scale is only pasted when both sides record one. A null scale on the target means it has
        // none to overwrite.
        if (parts.contains(StandPart.SCALE) && scale != null && target.scale() != null) {
            out = out.withScale(scale);
        }

        // Skin only crosses onto a mannequin, and only as a whole.
        if (parts.contains(StandPart.LOOK) && look != null && target.kind() == StandKind.MANNEQUIN) {
            out = out.withLook(look);
        }
        if (parts.contains(StandPart.POSITION) && placement != null) out = out.withPlacement(placement);
        // A snapshot with no recorded equipment leaves the target's gear alone. A recorded empty
        // map still gets pasted and strips it.
        if (parts.contains(StandPart.EQUIPMENT) && equipment != null) out = out.withEquipment(equipment);

        return out;
    }

    /**
     * The parts of this snapshot that differ from another, compared by value.
     *
     * @param other the snapshot to compare against
     * @param among the parts to actually consider
     * @return the subset of {@code among} that differs
     */
    public Set<StandPart> differences(StandSnapshot<I> other, Set<StandPart> among) {
        EnumSet<StandPart> out = EnumSet.noneOf(StandPart.class);
        // An empty set of parts gives an empty result. A null set throws.
        for (StandPart part : among) {
            boolean same = switch (part) {
                case POSE        -> Objects.equals(pose, other.pose);
                case FLAGS       -> flags.equals(other.flags);
                case NAME        -> Objects.equals(name, other.name) && nameVisible == other.nameVisible;
                case LOCKS       -> lockedSlots.equals(other.lockedSlots);
                case SCALE       -> Objects.equals(scale, other.scale);
                case LOOK        -> Objects.equals(look, other.look);
                case POSITION    -> Objects.equals(placement, other.placement);
                // Null and an empty map count as different here, matching the distinction
                // hasEquipment draws.
                case EQUIPMENT   -> Objects.equals(equipment, other.equipment);
            };
            if (!same) out.add(part);
        }
        return out;
    }
}
