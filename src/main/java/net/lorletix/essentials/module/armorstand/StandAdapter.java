/*
 * Converts between the module's own stand model (kinds, poses, flags, equipment slots and snapshot
 * records) and live Paper entities, covering both armor stands and mannequins. capture reads each
 * supported aspect of an entity into a StandSnapshot through the per-aspect readers, and apply
 * writes a snapshot back through the matching writers, restricted to the requested StandPart set.
 * Every accessor dispatches on the entity's runtime type and does nothing for aspects that type
 * lacks, so callers may pass any Entity. The only shared state is the MiniMessage instance and the
 * Folia check, both fixed when the class is loaded.
 */
package net.lorletix.essentials.module.armorstand;

import com.destroystokyo.paper.SkinParts;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import io.papermc.paper.math.Rotations;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MainHand;

/**
 * Reads and writes stand state on the Bukkit/Paper entity API.
 *
 * <ul>
 *   <li>classic armor stand:  {@link org.bukkit.entity.ArmorStand}</li>
 *   <li>mannequin:  {@link org.bukkit.entity.Mannequin}</li>
 * </ul>
 */
final class StandAdapter {

    /**
     * Used only to turn components into MiniMessage strings for snapshots; turning stored text
     * back into components goes through the caller's customTags function instead.
     */
    private static final MiniMessage MINI = MiniMessage.miniMessage();
    /** Whether the server runs Folia. */
    private static final boolean FOLIA = detectFolia();

    private StandAdapter() {}

    /**
     * Probes for a class that exists only on Folia; a ClassNotFoundException means a regular
     * server. The result is computed once, when the class initialises.
     */
    private static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Teleports an entity, using the async API on Folia.
     */
    static void teleport(Entity entity, Location to) {
        // On Folia the returned future is not awaited, so the entity may still be at its old
        // position when this method returns; otherwise the move happens synchronously.
        if (FOLIA) entity.teleportAsync(to);
        else entity.teleport(to);
    }

    /** The {@link StandKind} an entity maps to, or {@code null} if it is not a stand-like entity. */
    static StandKind kindOf(Entity entity) {
        // Any other entity type yields null, which capture treats as not a stand.
        if (entity instanceof ArmorStand) return StandKind.ARMOR_STAND;
        if (entity instanceof Mannequin) return StandKind.MANNEQUIN;
        return null;
    }

    /** The concrete entity class to spawn for a kind. */
    static Class<? extends Entity> type(StandKind kind) {
        // Any kind other than MANNEQUIN, including null, spawns an ArmorStand.
        return kind == StandKind.MANNEQUIN ? Mannequin.class : ArmorStand.class;
    }

    // ── equipment ────────────────────────────────────────────────────────────

    static EquipmentSlot bukkit(EquipSlot slot) {
        // Exhaustive over EquipSlot, so adding a slot constant fails compilation here until it is
        // mapped; MAIN_HAND corresponds to Bukkit's HAND.
        return switch (slot) {
            case HEAD -> EquipmentSlot.HEAD;
            case CHEST -> EquipmentSlot.CHEST;
            case LEGS -> EquipmentSlot.LEGS;
            case FEET -> EquipmentSlot.FEET;
            case MAIN_HAND -> EquipmentSlot.HAND;
            case OFF_HAND -> EquipmentSlot.OFF_HAND;
        };
    }

    // ── pose ─────────────────────────────────────────────────────────────────

    static Pose pose(ArmorStand stand) {
        // Reads all six body parts into an EnumMap; a null rotation from the API becomes
        // Angles.ZERO through angles.
        Map<PosePart, Angles> parts = new EnumMap<>(PosePart.class);
        parts.put(PosePart.HEAD, angles(stand.getHeadRotations()));
        parts.put(PosePart.BODY, angles(stand.getBodyRotations()));
        parts.put(PosePart.LEFT_ARM, angles(stand.getLeftArmRotations()));
        parts.put(PosePart.RIGHT_ARM, angles(stand.getRightArmRotations()));
        parts.put(PosePart.LEFT_LEG, angles(stand.getLeftLegRotations()));
        parts.put(PosePart.RIGHT_LEG, angles(stand.getRightLegRotations()));
        return Pose.of(parts);
    }

    /**
     * Writes all six parts unconditionally, so the Pose must return a non-null Angles for every
     * part, since rotations dereferences it directly.
     */
    static void pose(ArmorStand stand, Pose pose) {
        stand.setHeadRotations(rotations(pose.get(PosePart.HEAD)));
        stand.setBodyRotations(rotations(pose.get(PosePart.BODY)));
        stand.setLeftArmRotations(rotations(pose.get(PosePart.LEFT_ARM)));
        stand.setRightArmRotations(rotations(pose.get(PosePart.RIGHT_ARM)));
        stand.setLeftLegRotations(rotations(pose.get(PosePart.LEFT_LEG)));
        stand.setRightLegRotations(rotations(pose.get(PosePart.RIGHT_LEG)));
    }

    /**
     * Copies x, y and z straight across, so Angles hold the same degree values that rotations
     * later passes to Rotations.ofDegrees; a round trip leaves the values unchanged.
     */
    private static Angles angles(Rotations rotations) {
        return rotations == null ? Angles.ZERO : new Angles(rotations.x(), rotations.y(), rotations.z());
    }

    private static Rotations rotations(Angles angles) {
        return Rotations.ofDegrees(angles.x(), angles.y(), angles.z());
    }

    // ── flags ────────────────────────────────────────────────────────────────

    /** Reads the live value of {@code flag}, or {@code false} when the kind does not support it. */
    static boolean flag(Entity entity, StandFlag flag) {
        // Armor stands have no immovable property, so IMMOVABLE always reads false for them.
        if (entity instanceof ArmorStand stand) {
            return switch (flag) {
                case ARMS -> stand.hasArms();
                case BASE_PLATE -> stand.hasBasePlate();
                case SMALL -> stand.isSmall();
                case MARKER -> stand.isMarker();
                case VISIBLE -> stand.isVisible();
                case GRAVITY -> stand.hasGravity();
                case GLOWING -> stand.isGlowing();
                case INVULNERABLE -> stand.isInvulnerable();
                case IMMOVABLE -> false;
            };
        }
        // Mannequins store invisibility, so VISIBLE is the negation; the four armor-stand-only
        // flags read false.
        if (entity instanceof Mannequin mannequin) {
            return switch (flag) {
                case VISIBLE -> !mannequin.isInvisible();
                case GRAVITY -> mannequin.hasGravity();
                case GLOWING -> mannequin.isGlowing();
                case INVULNERABLE -> mannequin.isInvulnerable();
                case IMMOVABLE -> mannequin.isImmovable();
                case ARMS, BASE_PLATE, SMALL, MARKER -> false;
            };
        }
        // Entities of any other type report false for every flag.
        return false;
    }

    /**
     * Mirrors the reader: unsupported flag and kind pairs are no-ops, and VISIBLE on a mannequin
     * is written as setInvisible(!value), so writing a supported flag and reading it back returns
     * the written value.
     */
    static void flag(Entity entity, StandFlag flag, boolean value) {
        if (entity instanceof ArmorStand stand) {
            switch (flag) {
                case ARMS -> stand.setArms(value);
                case BASE_PLATE -> stand.setBasePlate(value);
                case SMALL -> stand.setSmall(value);
                case MARKER -> stand.setMarker(value);
                case VISIBLE -> stand.setVisible(value);
                case GRAVITY -> stand.setGravity(value);
                case GLOWING -> stand.setGlowing(value);
                case INVULNERABLE -> stand.setInvulnerable(value);
                case IMMOVABLE -> { /* not an armor stand property */ }
            }
            return;
        }
        if (entity instanceof Mannequin mannequin) {
            switch (flag) {
                case VISIBLE -> mannequin.setInvisible(!value);
                case GRAVITY -> mannequin.setGravity(value);
                case GLOWING -> mannequin.setGlowing(value);
                case INVULNERABLE -> mannequin.setInvulnerable(value);
                case IMMOVABLE -> mannequin.setImmovable(value);
                case ARMS, BASE_PLATE, SMALL, MARKER -> { /* not a mannequin property */ }
            }
        }
    }

    // ── equipment ────────────────────────────────────────────────────────────

    static ItemStack item(Entity entity, EquipSlot slot) {
        // Non-living entities and entities without equipment yield null, the same value as an
        // empty slot.
        if (!(entity instanceof LivingEntity living)) return null;
        EntityEquipment equipment = living.getEquipment();
        if (equipment == null) return null;
        ItemStack item = equipment.getItem(bukkit(slot));
        // Air is normalised to null so callers see a single empty value, and the clone keeps edits
        // to the returned stack away from the worn item.
        return item == null || item.getType().isAir() ? null : item.clone();
    }

    static void item(Entity entity, EquipSlot slot, ItemStack item) {
        if (!(entity instanceof LivingEntity living)) return;
        EntityEquipment equipment = living.getEquipment();
        if (equipment == null) return;
        // A null item is passed through, which clears the slot; otherwise a clone is equipped so
        // the caller's stack stays independent of the entity's.
        equipment.setItem(bukkit(slot), item == null ? null : item.clone());
    }

    /**
     * Only the ADDING_OR_CHANGING lock type is checked; mannequins and other entities always
     * report unlocked.
     */
    static boolean locked(Entity entity, EquipSlot slot) {
        return entity instanceof ArmorStand stand
                && stand.hasEquipmentLock(bukkit(slot), ArmorStand.LockType.ADDING_OR_CHANGING);
    }

    /**
     * Touches only the ADDING_OR_CHANGING lock, leaving other lock types on the slot as they were;
     * non-armor-stand entities are ignored.
     */
    static void lock(Entity entity, EquipSlot slot, boolean value) {
        if (!(entity instanceof ArmorStand stand)) return;
        if (value) stand.addEquipmentLock(bukkit(slot), ArmorStand.LockType.ADDING_OR_CHANGING);
        else stand.removeEquipmentLock(bukkit(slot), ArmorStand.LockType.ADDING_OR_CHANGING);
    }

    // ── scale ────────────────────────────────────────────────────────────────

    /** The entity's base scale, or {@code null} when it has no attribute instance. */
    static Double scale(Entity entity) {
        // Returns the base value, so attribute modifiers are not reflected; non-living entities
        // also yield null.
        if (!(entity instanceof LivingEntity living)) return null;
        AttributeInstance attribute = living.getAttribute(Attribute.SCALE);
        return attribute == null ? null : attribute.getBaseValue();
    }

    /**
     * Writes only the base value and performs no range check; entities without a scale attribute
     * are left unchanged.
     */
    static void scale(Entity entity, double value) {
        if (!(entity instanceof LivingEntity living)) return;
        AttributeInstance attribute = living.getAttribute(Attribute.SCALE);
        if (attribute != null) attribute.setBaseValue(value);
    }

    // ── mannequin ────────────────────────────────────────────────────────────

    static StandSnapshot.MannequinLook look(Mannequin mannequin) {
        // The skin is recorded as the profile's name, which stays null when the mannequin has no
        // profile.
        ResolvableProfile profile = mannequin.getProfile();
        String skin = profile == null ? null : profile.name();
        Component description = mannequin.getDescription();
        // null tells the applier to reset to the vanilla default, so store that case as null
        // rather than as its MiniMessage rendering.
        String descriptionText;
        // Null and empty descriptions both become the empty string, which look later writes back
        // as Component.empty(), keeping three distinct cases: empty, vanilla default and custom
        // text.
        if (description == null || description.equals(Component.empty())) {
            descriptionText = "";
        } else if (description.equals(Mannequin.defaultDescription())) {
            descriptionText = null;
        } else {
            descriptionText = MINI.serialize(description);
        }
        SkinParts parts = mannequin.getSkinParts();
        // Builds one bit per enabled skin part; for example, with only the cape and hat shown, the
        // mask is CAPE.bit() | HAT.bit() and every other bit is clear.
        int mask = 0;
        if (parts.hasCapeEnabled()) mask |= SkinPart.CAPE.bit();
        if (parts.hasJacketEnabled()) mask |= SkinPart.JACKET.bit();
        if (parts.hasLeftSleeveEnabled()) mask |= SkinPart.LEFT_SLEEVE.bit();
        if (parts.hasRightSleeveEnabled()) mask |= SkinPart.RIGHT_SLEEVE.bit();
        if (parts.hasLeftPantsEnabled()) mask |= SkinPart.LEFT_PANTS.bit();
        if (parts.hasRightPantsEnabled()) mask |= SkinPart.RIGHT_PANTS.bit();
        if (parts.hasHatsEnabled()) mask |= SkinPart.HAT.bit();
        // The entity pose is stored by enum name so entityPose can parse it back with valueOf, and
        // the main hand is reduced to a left-handed boolean.
        return new StandSnapshot.MannequinLook(skin, profile, mannequin.getPose().name(), descriptionText, mask,
                mannequin.getMainHand() == MainHand.LEFT);
    }

    static void look(Mannequin mannequin, StandSnapshot.MannequinLook look, Function<String, Component> customTags) {
        // A stored ResolvableProfile takes priority; with no profile and a null skin name, the
        // mannequin is reset to the default profile.
        if (look.profile() instanceof ResolvableProfile rp) {
            mannequin.setProfile(rp);
        } else if (look.skin() == null) {
            mannequin.setProfile(Mannequin.defaultProfile());
        } // a bare player-name skin with no resolved profile can't be applied here — skipped.
        // Reverses the encoding from look(Mannequin): null restores the vanilla default, an empty
        // string sets an empty component, and any other text is rendered through customTags.
        if (look.description() == null) {
            mannequin.setDescription(Mannequin.defaultDescription());
        } else if (look.description().isEmpty()) {
            mannequin.setDescription(Component.empty());
        } else {
            mannequin.setDescription(customTags.apply(look.description()));
        }
        skinParts(mannequin, look.skinParts());
        mannequin.setMainHand(look.leftHanded() ? MainHand.LEFT : MainHand.RIGHT);
        // The boolean result is ignored, so an unknown or unsupported pose name leaves the current
        // pose in place.
        entityPose(mannequin, look.entityPose());
    }

    /**
     * Starts from the mannequin's current mutable parts, sets all seven from the mask, then passes
     * the object back through setSkinParts; mask bits belonging to no listed part have no effect.
     */
    static void skinParts(Mannequin mannequin, int mask) {
        SkinParts.Mutable parts = mannequin.getSkinParts();
        parts.setCapeEnabled(SkinPart.CAPE.in(mask));
        parts.setJacketEnabled(SkinPart.JACKET.in(mask));
        parts.setLeftSleeveEnabled(SkinPart.LEFT_SLEEVE.in(mask));
        parts.setRightSleeveEnabled(SkinPart.RIGHT_SLEEVE.in(mask));
        parts.setLeftPantsEnabled(SkinPart.LEFT_PANTS.in(mask));
        parts.setRightPantsEnabled(SkinPart.RIGHT_PANTS.in(mask));
        parts.setHatsEnabled(SkinPart.HAT.in(mask));
        mannequin.setSkinParts(parts);
    }

    /** Applies {@code raw} only when it names a pose the mannequin actually supports. */
    static boolean entityPose(Mannequin mannequin, String raw) {
        // Returns false for null, for names that are not Pose constants (valueOf throws
        // IllegalArgumentException), for poses outside Mannequin.validPoses(), and when setPose
        // throws UnsupportedOperationException. Parsing is case-insensitive, so "sitting" and
        // "SITTING" both resolve.
        if (raw == null) return false;
        try {
            org.bukkit.entity.Pose pose = org.bukkit.entity.Pose.valueOf(raw.toUpperCase(Locale.ROOT));
            if (!Mannequin.validPoses().contains(pose)) return false;
            mannequin.setPose(pose, true);
            return true;
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            return false;
        }
    }

    // ── whole stand ──────────────────────────────────────────────────────────

    /**
     * Captures {@code entity} into a transportable snapshot, or {@code null} when it is not a
     * stand-like entity.
     */
    static StandSnapshot<ItemStack> capture(Entity entity, boolean withEquipment) {
        StandKind kind = kindOf(entity);
        if (kind == null) return null;

        // Records only the flags the kind supports, so apply later writes back only those.
        Map<StandFlag, Boolean> flags = new EnumMap<>(StandFlag.class);
        for (StandFlag flag : StandFlag.values()) {
            if (flag.supports(kind)) flags.put(flag, flag(entity, flag));
        }

        Component customName = entity.customName();
        // A custom name is kept as MiniMessage text; an entity without one stores null, which
        // apply turns into a cleared name.
        String name = customName == null ? null : MINI.serialize(customName);

        // Locks are always captured. Equipment is captured only when withEquipment is set;
        // otherwise the map is null, which apply reads as leaving equipment untouched. Empty slots
        // are left out of the map.
        Set<EquipSlot> locked = EnumSet.noneOf(EquipSlot.class);
        Map<EquipSlot, ItemStack> equipment = withEquipment ? new EnumMap<>(EquipSlot.class) : null;
        for (EquipSlot slot : EquipSlot.values()) {
            if (locked(entity, slot)) locked.add(slot);
            if (equipment != null) {
                ItemStack item = item(entity, slot);
                if (item != null) equipment.put(slot, item);
            }
        }

        // Placement keeps the coordinates and yaw but not the world or pitch; apply uses the
        // target entity's current world and a pitch of 0.
        Location at = entity.getLocation();
        StandSnapshot.Placement placement = new StandSnapshot.Placement(
                at.getX(), at.getY(), at.getZ(), at.getYaw());

        // Pose is filled only for armor stands and look only for mannequins, and the other is
        // null; scale is null when the entity has no scale attribute.
        return new StandSnapshot<>(kind,
                entity instanceof ArmorStand stand ? pose(stand) : null,
                flags, name, entity.isCustomNameVisible(), locked, scale(entity),
                entity instanceof Mannequin mannequin ? look(mannequin) : null,
                placement, equipment);
    }

    /**
     * Applies {@code state} onto {@code entity}, restoring only the requested {@code parts}.
     * {@code customTags} renders custom names/descriptions.
     */
    static void apply(Entity entity, StandSnapshot<ItemStack> state, Set<StandPart> parts,
                      Function<String, Component> customTags) {
        // Each part is gated by the parts set and, where the part depends on the kind, by the
        // entity type and a non-null snapshot value, so a snapshot of one kind applied to the
        // other kind skips those parts.
        if (parts.contains(StandPart.POSE) && entity instanceof ArmorStand stand && state.pose() != null) {
            pose(stand, state.pose());
        }
        if (parts.contains(StandPart.FLAGS)) {
            for (Map.Entry<StandFlag, Boolean> entry : state.flags().entrySet()) {
                flag(entity, entry.getKey(), entry.getValue());
            }
        }
        if (parts.contains(StandPart.NAME)) {
            // A null or blank stored name clears the custom name; any other name is rendered
            // through customTags.
            entity.customName(state.name() == null || state.name().isBlank()
                    ? null : customTags.apply(state.name()));
            entity.setCustomNameVisible(state.nameVisible() && state.name() != null);
        }
        // Every slot's lock is set to match the snapshot, so slots missing from lockedSlots are
        // unlocked rather than left as they were.
        if (parts.contains(StandPart.LOCKS) && entity instanceof ArmorStand) {
            for (EquipSlot slot : EquipSlot.values()) {
                lock(entity, slot, state.lockedSlots().contains(slot));
            }
        }
        // A null scale means the captured entity had no scale attribute, so the current scale is
        // kept.
        if (parts.contains(StandPart.SCALE) && state.scale() != null) {
            scale(entity, state.scale());
        }
        if (parts.contains(StandPart.LOOK) && entity instanceof Mannequin mannequin && state.look() != null) {
            look(mannequin, state.look(), customTags);
        }
        if (parts.contains(StandPart.EQUIPMENT) && state.equipment() != null) {
            // Iterates over all slots rather than over map entries, so any slot absent from the
            // captured map is emptied on the target.
            for (EquipSlot slot : EquipSlot.values()) {
                item(entity, slot, state.equipment().get(slot)); // null clears the slot
            }
        }
        // Builds the destination in the entity's current world with pitch 0, teleports there, then
        // sets the body yaw of living entities to the stored yaw as well.
        if (parts.contains(StandPart.POSITION) && state.placement() != null) {
            StandSnapshot.Placement placement = state.placement();
            Location to = new Location(entity.getWorld(),
                    placement.x(), placement.y(), placement.z(), placement.yaw(), 0f);
            teleport(entity, to);
            if (entity instanceof LivingEntity living) living.setBodyYaw(placement.yaw());
        }
    }
}
