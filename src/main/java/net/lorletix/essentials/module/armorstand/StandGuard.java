package net.lorletix.essentials.module.armorstand;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.essentials.core.protect.BuildProbe;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * <p>
 * The build- and region-safety rules for stands, on top of the core
 * {@link BuildProbe}.
 * </p>
 *
 * <p>
 * Region answers come from {@link BuildProbe#canBuild}; the
 * {@code shadowessentials.armorstand.bypass} permission skips every check
 * after the range check. Cached answers for a player are dropped through
 * {@link #forget(UUID)}.
 * </p>
 */
final class StandGuard {

    private static final long CACHE_MILLIS = 5000L;

    /** The outcome of one decision, carrying the lang key explaining it on failure. */
    enum Verdict {
        OK(null),
        GONE("armorstand.gone"),
        /** Not an armor stand or mannequin. */
        NOT_A_STAND("armorstand.not-a-stand"),
        /** An NPC stand. */
        NPC("armorstand.is-npc"),
        WORLD("armorstand.world-disabled"),
        TOO_FAR("armorstand.too-far"),
        LOCKED("armorstand.locked-by"),
        /** A region or claim refused the build here. */
        PROTECTED("armorstand.protected");

        private final String key;

        Verdict(final String key) {
            this.key = key;
        }

        String key() {
            return this.key;
        }

        boolean ok() {
            return this == OK;
        }
    }

    /** Internal marker so listeners can ignore the probe entities passing through. */
    private static final ThreadLocal<Boolean> PROBING = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private final StandService service;
    /** Per-player entries; keys start with the player's UUID followed by {@code @}. */
    private final Map<String, Long> allowed = new ConcurrentHashMap<>();

    StandGuard(final StandService service) {
        this.service = service;
    }

    /**
     * {@code true} while a probe event is being dispatched, ours or the
     * core {@link BuildProbe}'s.
     */
    static boolean probing() {
        // The thread-local flag covers probes this guard fires; the core probe reports its own, so
        // listeners see both through one call.
        return PROBING.get() || BuildProbe.probing();
    }

    // --- decisions on an existing stand ------------------------------------

    /**
     * Whether {@code player} may edit this stand: within edit range in the
     * same world, the world not disabled, not another player's lock, and a
     * buildable spot where the stand stands.
     */
    Verdict canEdit(final Player player, final Entity entity) {
        if (entity == null || !entity.isValid()) {
            return Verdict.GONE;
        }
        if (StandAdapter.kindOf(entity) == null) {
            return Verdict.NOT_A_STAND;
        }

        // NPC stands are refused before the bypass check.
        if (this.service.isNpc(entity)) {
            return Verdict.NPC;
        }

        // The edit range applies even with the bypass permission.
        final Location location = entity.getLocation();
        // Worlds are compared first because distanceSquared between locations in different worlds
        // throws. Comparing squares avoids a square root: an edit distance of 6 allows up to 36.
        if (!player.getWorld().equals(location.getWorld())
                || player.getLocation().distanceSquared(location)
                > this.service.editDistance() * this.service.editDistance()) {
            return Verdict.TOO_FAR;
        }

        // Bypass is checked after the range and NPC checks, so it skips only the world, lock and
        // region rules.
        if (player.hasPermission("shadowessentials.armorstand.bypass")) {
            return Verdict.OK;
        }
        if (this.service.worldDisabled(location.getWorld())) {
            return Verdict.WORLD;
        }

        final UUID owner = this.service.lockOwner(entity);
        // A lock held by the player themselves never blocks them; only another player's lock does.
        if (owner != null && !owner.equals(player.getUniqueId())) {
            return Verdict.LOCKED;
        }

        return regionAllows(player, location) ? Verdict.OK : Verdict.PROTECTED;
    }

    /**
     * Whether {@code player} may move a stand to {@code to}: no distance
     * condition applies, only bypass, disabled worlds and the region answer.
     */
    Verdict canMoveTo(final Player player, final Location to) {
        // No range check here: a carried stand may be moved anywhere the region answer allows.
        if (player.hasPermission("shadowessentials.armorstand.bypass")) {
            return Verdict.OK;
        }
        // A location without a world cannot be checked for a disabled world, so it is reported as
        // WORLD rather than passed on.
        if (to.getWorld() == null || this.service.worldDisabled(to.getWorld())) {
            return Verdict.WORLD;
        }
        return regionAllows(player, to) ? Verdict.OK : Verdict.PROTECTED;
    }

    // --- the region answer --------------------------------------------------

    /**
     * {@code true} if {@code player} may build at {@code at}, as answered by
     * the core build probe; always {@code true} when region checks are off.
     */
    boolean regionAllows(final Player player, final Location at) {
        if (!this.service.checkRegions()) {
            return true;
        }
        // Without a world there is nowhere to ask about, so the region answer is a refusal.
        if (at.getWorld() == null) {
            return false;
        }
        return this.service.core().buildProbe().canBuild(player, at);
    }

    // --- the construction vote ----------------------------------------------

    /**
     * Whether {@code player} may place a stand of {@code kind} at {@code at}:
     * an unspawned probe entity is offered to other plugins through an
     * {@link EntityPlaceEvent}, then the region answer is consulted.
     */
    Verdict canPlace(final Player player, final Location at, final Block against, final BlockFace face,
            final StandKind kind) {
        final World world = at.getWorld();
        if (world == null) {
            return Verdict.GONE;
        }
        if (player.hasPermission("shadowessentials.armorstand.bypass")) {
            return Verdict.OK;
        }
        if (this.service.worldDisabled(world)) {
            return Verdict.WORLD;
        }
        // With region checks off, the placement vote is skipped entirely and no probe entity is
        // created.
        if (!this.service.checkRegions()) {
            return Verdict.OK;
        }
        final Entity probe = probe(at, kind);
        // If the probe cannot be created, placement is refused rather than allowed without a vote.
        if (probe == null) {
            return Verdict.PROTECTED;
        }
        // The flag is set before the event fires so this module's own listeners ignore the probe;
        // the finally block clears it even if a listener throws, or later real placements would be
        // ignored too.
        PROBING.set(Boolean.TRUE);
        try {
            final EntityPlaceEvent place = new EntityPlaceEvent(probe, player,
                    against == null ? at.getBlock() : against, face == null ? BlockFace.UP : face,
                    EquipmentSlot.HAND);
            Bukkit.getPluginManager().callEvent(place);
            if (place.isCancelled()) {
                return Verdict.PROTECTED;
            }
        } finally {
            PROBING.set(Boolean.FALSE);
        }
        // Both the event vote and the build probe must agree; a plugin that only hooks one still
        // gets its say.
        return regionAllows(player, at) ? Verdict.OK : Verdict.PROTECTED;
    }

    /** Creates an unspawned, marked entity for the placement vote, or null when that fails. */
    private Entity probe(final Location at, final StandKind kind) {
        try {
            // createEntity builds the entity without adding it to the world, so nothing appears
            // for players during the vote.
            final Entity probe = at.getWorld().createEntity(at, StandAdapter.type(kind));
            this.service.markProbe(probe);
            return probe;
        } catch (final RuntimeException e) {
            this.service.logger().warning("Armor stand protection check failed at " + at + ": " + e.getMessage());
            return null;
        }
    }

    // --- bookkeeping ---------------------------------------------------------

    /** Drops every cached answer for {@code player}. */
    void forget(final UUID player) {
        // The @ ends the UUID, so one player's prefix can never match another player's keys.
        final String prefix = player + "@";
        this.allowed.keySet().removeIf(key -> key.startsWith(prefix));
        this.service.core().buildProbe().forget(player);
    }

    /** The owner's name, the first eight UUID characters when unknown, "?" for no owner. */
    static String ownerName(final UUID owner) {
        if (owner == null) {
            return "?";
        }
        final OfflinePlayer player = Bukkit.getOfflinePlayer(owner);
        // The first eight characters are the first hex group of the UUID, e.g. 1b2c3d4e for an
        // unknown player.
        return player.getName() == null ? owner.toString().substring(0, 8) : player.getName();
    }
}
