package net.lorletix.essentials.module.moderation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.module.core.PlayerProfile;
import net.lorletix.essentials.module.core.ProfileService;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;

/**
 * Invisibility for staff via Bukkit's per-viewer entity visibility. A hidden player is hidden only
 * from players without {@code shadowessentials.vanish.see}.
 */
public final class VanishService {

    private final ShadowCore core;
    /** Online players currently vanished — kept in sync by {@link #set}. */
    private final Set<UUID> vanished = ConcurrentHashMap.newKeySet();

    /**
     * These defaults apply until configure() is given a non-null config. They must match the
     * fallback values in configure().
     */
    private boolean silentJoinQuit = true;
    private boolean blockPickup = true;
    private boolean blockTargeting = true;
    private boolean blockPressurePlates = true;
    private boolean invulnerable = true;
    private boolean freezeHunger = true;
    private boolean reminder = true;
    private boolean hideFromCounts = true;
    private boolean hideFromList = true;
    private boolean autoOnJoin = false;

    public VanishService(ShadowCore core) {
        this.core = core;
    }

    /** Loads behaviour flags from the given config. */
    void configure(ConfigFile c) {
        if (c == null) {
            return; // defaults
        }
        this.silentJoinQuit = c.getBool("vanish.silent-join-quit", true);
        this.blockPickup = c.getBool("vanish.block-pickup", true);
        this.blockTargeting = c.getBool("vanish.block-mob-targeting", true);
        this.blockPressurePlates = c.getBool("vanish.block-pressure-plates", true);
        this.invulnerable = c.getBool("vanish.invulnerable", true);
        this.freezeHunger = c.getBool("vanish.freeze-hunger", true);
        this.reminder = c.getBool("vanish.reminder", true);
        this.hideFromCounts = c.getBool("vanish.hide-from-player-count", true);
        this.hideFromList = c.getBool("vanish.hide-from-list", true);
        this.autoOnJoin = c.getBool("vanish.auto-on-join", false);
    }

    /** Whether {@code p} is currently vanished. */
    public boolean isVanished(Player p) {
        // A null player is never vanished, so callers can pass lookup results without checking
        // them first.
        return p != null && vanished.contains(p.getUniqueId());
    }

    /** Whether the player with this uuid is currently vanished. */
    public boolean isVanished(UUID uuid) {
        return uuid != null && vanished.contains(uuid);
    }

    /** Whether {@code target} is hidden from {@code viewer} (i.e. they're vanished and can't see it). */
    public boolean hiddenFrom(CommandSender viewer, Player target) {
        // Non-player senders such as the console are never treated as blind to vanished players.
        return isVanished(target) && viewer instanceof Player
                && !viewer.hasPermission("shadowessentials.vanish.see");
    }

    /** Static convenience for feature code: is {@code target} hidden from {@code viewer}? */
    public static boolean hidden(ShadowCore core, CommandSender viewer, Player target) {
        // This returns false when the vanish service is absent, so feature code can call it
        // unconditionally.
        VanishService vanish = core.serviceOrNull(VanishService.class);
        return vanish != null && vanish.hiddenFrom(viewer, target);
    }

    /** Whether nobody is currently vanished (lets hot-path listeners bail in O(1)). */
    public boolean none() {
        return vanished.isEmpty();
    }

    /** The online players currently vanished. */
    public List<Player> vanishedPlayers() {
        // The shared empty list is returned here, so callers must not modify the result.
        if (vanished.isEmpty()) {
            return List.of();
        }
        List<Player> out = new ArrayList<>();
        for (UUID uuid : vanished) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) {
                out.add(p);
            }
        }
        return out;
    }

    /** Number of online players not hidden by vanish (all online players when count hiding is off). */
    public int visibleCount() {
        // This skips the per-player scan when count hiding is off or nobody is vanished. Example:
        // with 10 online and 2 vanished, the result is 8.
        if (!hideFromCounts || vanished.isEmpty()) {
            return Bukkit.getOnlinePlayers().size();
        }
        int n = 0;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!isVanished(p)) {
                n++;
            }
        }
        return n;
    }

    boolean silentJoinQuit() {
        return silentJoinQuit;
    }

    boolean blockPickup() {
        return blockPickup;
    }

    boolean blockTargeting() {
        return blockTargeting;
    }

    boolean blockPressurePlates() {
        return blockPressurePlates;
    }

    boolean invulnerable() {
        return invulnerable;
    }

    boolean freezeHunger() {
        return freezeHunger;
    }

    boolean reminder() {
        return reminder;
    }

    /** Whether vanished players are stripped from the {@code /list} output. */
    boolean hideFromList() {
        return hideFromList;
    }

    /** Whether players with {@code shadowessentials.vanish.auto} start vanished on join. */
    boolean autoOnJoin() {
        return autoOnJoin;
    }

    /** Sets vanish on/off for {@code p}, applying visibility and behaviour. Persists the flag. */
    public boolean set(Player p, boolean vanish) {
        if (vanish) {
            // The in-memory set is updated first, because applyTo reads isVanished() to decide
            // what to hide.
            vanished.add(p.getUniqueId());
        } else {
            vanished.remove(p.getUniqueId());
        }
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        if (profiles != null) {
            // The flag is persisted so that restore() and the silent-join check can see it on the
            // next login.
            profiles.of(p).flag(PlayerProfile.Flag.VANISH, vanish);
        }
        applyTo(p);
        applyBehaviour(p, vanish);
        return vanish;
    }

    /** Toggles {@code p}'s vanish state. @return the new state */
    public boolean toggle(Player p) {
        return set(p, !isVanished(p));
    }

    /**
     * Re-applies a player's persisted vanish state on join — i.e. their live visibility and
     * behaviour. With auto-vanish enabled, a player with {@code shadowessentials.vanish.auto}
     * vanishes as well.
     */
    public void restore(Player p) {
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        boolean want = profiles != null && profiles.of(p).flag(PlayerProfile.Flag.VANISH);
        // Auto-vanish only adds; it never clears a persisted vanish.
        if (!want && autoOnJoin && p.hasPermission("shadowessentials.vanish.auto")) {
            want = true; // auto-vanish-on-join
        }
        if (want) {
            set(p, true); // re-apply visibility + behaviour and persist
        } else {
            // Leaving this player out of the set keeps them visible. Nothing is pushed to viewers,
            // because a fresh join starts out shown.
            vanished.remove(p.getUniqueId());
        }
    }

    /** Removes a departed player so {@code vanished} doesn't accrete uuids of players who left. */
    void forget(Player p) {
        vanished.remove(p.getUniqueId());
    }

    // ---- visibility ----

    /**
     * Re-evaluates whether every other online player can see {@code target}: vanished means hidden
     * (except from those with {@code shadowessentials.vanish.see}), otherwise shown.
     */
    public void applyTo(Player target) {
        boolean hidden = isVanished(target);
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            // A player is never hidden from themselves.
            if (viewer.equals(target)) {
                continue;
            }
            update(viewer, target, hidden);
        }
    }

    /** Syncs visibility of every other online player toward {@code viewer}. */
    public void applyAllTo(Player viewer) {
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.equals(viewer)) {
                continue;
            }
            update(viewer, other, isVanished(other));
        }
    }

    private void update(Player viewer, Player target, boolean hidden) {
        // This runs on the viewer's entity scheduler, because visibility calls belong to the
        // viewer's thread. The permission is also checked there, at run time.
        core.scheduler().entityNow(viewer, () -> {
            // Viewers with vanish.see always get showEntity, which also undoes any earlier hide.
            if (hidden && !viewer.hasPermission("shadowessentials.vanish.see")) {
                viewer.hideEntity(core.plugin(), target);
            } else {
                viewer.showEntity(core.plugin(), target);
            }
        });
    }

    // ---- behaviour ----

    /** Applies the in-game side effects: sleeping ignore, collidability, pickup, silence, invuln, mob targeting. */
    private void applyBehaviour(Player p, boolean vanish) {
        core.scheduler().entityNow(p, () -> applyBehaviourNow(p, vanish));
    }

    private void applyBehaviourNow(Player p, boolean vanish) {
        p.setSleepingIgnored(vanish); // excluded from "% sleeping" for skipping the night
        p.setCollidable(!vanish);     // can't push / block entities
        // Pickup is only disabled when block-pickup is on; otherwise vanished players keep picking
        // up items.
        p.setCanPickupItems(!vanish || !blockPickup);
        p.setSilent(vanish);
        // When invulnerability is configured off, the invulnerable flag is left untouched here,
        // including on unvanish.
        if (invulnerable) {
            p.setInvulnerable(vanish); // god-mode while hidden
        }
        if (vanish) {
            // Stop anything already targeting them.
            for (Entity nearby : p.getNearbyEntities(32, 32, 32)) {
                if (nearby instanceof Mob mob && p.equals(mob.getTarget())) {
                    mob.setTarget(null);
                }
            }
        }
    }

    /** Shows every vanished online player to everyone again. */
    void unhideAll() {
        // This iterates a copy so that joins and quits changing the set cannot disturb the loop.
        // The set itself is left unchanged.
        for (UUID uuid : new ArrayList<>(vanished)) {
            Player p = Bukkit.getPlayer(uuid);
            if (p == null) {
                continue;
            }
            for (Player viewer : Bukkit.getOnlinePlayers()) {
                if (!viewer.equals(p)) {
                    core.scheduler().entityNow(viewer, () -> viewer.showEntity(core.plugin(), p));
                }
            }
        }
    }
}
