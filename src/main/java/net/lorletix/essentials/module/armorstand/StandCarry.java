package net.lorletix.essentials.module.armorstand;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.essentials.ShadowCore;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * The in-flight carry state machine: at most one carry per player, with the stand
 * following the looked-at point every tick until the player confirms or cancels.
 */
final class StandCarry {

    private final ShadowCore core;
    private final StandService service;

    private static final class Session {
        final Entity stand;
        /** Where the stand was standing when the carry began; the snap-back destination. */
        final Location origin;
        /** The stand's state before the carry, recorded for undo once it is placed. May be {@code null}. */
        final StandSnapshot<ItemStack> before;
        /**
         * {@code true} when this stand was just created for the carry. Cancelling removes it
         * instead of snapping it home.
         */
        final boolean fresh;
        /** Was this stand paid for? Cancelling a fresh carry refunds it. */
        final boolean paid;
        /**
         * The start time drives both justStarted and the carry timeout.
         */
        final long started = System.currentTimeMillis();
        ScheduledTask task;
        int ticks;

        Session(Entity stand, Location origin, StandSnapshot<ItemStack> before,
                boolean fresh, boolean paid) {
            this.stand = stand;
            this.origin = origin;
            this.before = before;
            this.fresh = fresh;
            this.paid = paid;
        }
    }

    /** One carry per player. */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    StandCarry(ShadowCore core, StandService service) {
        this.core = core;
        this.service = service;
    }

    boolean carrying(UUID player) {
        return sessions.containsKey(player);
    }

    /** Is {@code stand} currently being carried? */
    boolean carried(Entity stand) {
        for (Session session : sessions.values()) {
            // A linear scan over all sessions; this is how one stand is kept from being carried by
            // two players at once.
            if (session.stand.equals(stand)) return true;
        }
        return false;
    }

    /** Was this carry started moments ago? */
    boolean justStarted(UUID player) {
        Session session = sessions.get(player);
        // Within 350 ms of start, for example so the click that began the carry is not also read
        // as a confirm.
        return session != null && System.currentTimeMillis() - session.started < 350L;
    }

    /** Begins carrying {@code stand}; its current location is the snap-back point. */
    void start(Player player, Entity stand, boolean fresh, boolean paid) {
        if (sessions.containsKey(player.getUniqueId())) {
            core.messages().send(player, "armorstand.carry-busy");
            return;
        }
        if (carried(stand)) {
            core.messages().send(player, "armorstand.carry-taken");
            return;
        }
        // The snapshot leaves equipment out, so undoing a carry never touches the items on the
        // stand.
        Session session = new Session(stand, stand.getLocation(),
                StandAdapter.capture(stand, false), fresh, paid);
        // The session must be in the map before the timer starts; the first tick looks it up, and
        // a null task removes it again.
        sessions.put(player.getUniqueId(), session);
        // The retired callback runs when the player's scheduler drops the task, such as on logout,
        // and settles the carry with no message.
        session.task = core.scheduler().entityTimer(player, () -> tick(player),
                () -> cancelQuietly(player.getUniqueId()), 1L, 1L);
        if (session.task == null) {
            // The player's entity scheduler refused the task; unwind the session.
            sessions.remove(player.getUniqueId());
            return;
        }
        core.messages().send(player, "armorstand.carry-start");
        player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.6f, 1.2f);
    }

    // ── the move loop ────────────────────────────────────────────────────────

    private void tick(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null) return;
        Entity stand = session.stand;

        long elapsed = System.currentTimeMillis() - session.started;
        // A stand in another world could not follow the aim point, so a world change ends the
        // carry.
        if (!player.isOnline() || !stand.isValid() || !stand.getWorld().equals(player.getWorld())) {
            // Logout, a removed stand or a world change cancels rather than leaving a stranded stand.
            cancel(player, "armorstand.carry-cancelled");
            return;
        }
        if (elapsed > service.carryTimeout().toMillis()) {
            cancel(player, "armorstand.carry-timeout");
            return;
        }

        Location target = aim(player, stand);
        // Move the stand on its own entity thread.
        core.scheduler().entityNow(stand, () -> {
            if (stand.isValid()) StandAdapter.teleport(stand, target);
        });

        // The action bar is refreshed on ticks 0, 20, 40 and so on, about once a second, not on
        // every tick.
        if (session.ticks++ % 20 == 0) {
            player.sendActionBar(core.messages().render(player, "armorstand.carry-bar"));
        }
    }

    /**
     * Where the carried stand belongs this tick: on top of the block the player aims at, or
     * in front of the player at the carry distance, stopping short of any block in the way.
     */
    private Location aim(Player player, Entity stand) {
        Location eye = player.getEyeLocation();
        Vector direction = eye.getDirection();

        RayTraceResult hit = player.getWorld().rayTraceBlocks(eye, direction,
                service.carryReach(), FluidCollisionMode.NEVER, true);

        Location target;
        // Aiming at the top face of a block: stand on it.
        if (hit != null && hit.getHitBlockFace() == BlockFace.UP) {
            target = hit.getHitPosition().toLocation(player.getWorld());
        } else {
            double distance = service.carryDistance();
            if (hit != null) {
                // A block between the player and the point: stop short of it.
                distance = Math.max(1.0, Math.min(distance,
                        eye.toVector().distance(hit.getHitPosition()) - 0.4));
            }
            target = eye.clone().add(direction.clone().multiply(distance));
            // Lower the point to the stand's feet, since Location is the feet.
            double footOffset = stand instanceof ArmorStand s && s.isSmall() ? 0.5 : 0.95;
            target.subtract(0, footOffset, 0);
        }

        Location origin = stand.getLocation();
        // The yaw stays at the stand's current value, so the stand does not spin with the player's
        // view while carried.
        target.setYaw(origin.getYaw());
        target.setPitch(0f);
        return target;
    }

    // ── resolution ───────────────────────────────────────────────────────────

    /**
     * Drops the stand where it floats, if {@link StandGuard#canMoveTo} allows it there.
     * On failure the player is told why and the carry is cancelled, putting the stand back.
     */
    void confirm(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null) return;
        Entity stand = session.stand;
        if (!stand.isValid()) {
            cancel(player, "armorstand.carry-cancelled");
            return;
        }
        // Judge the drop on the stand's own thread.
        core.scheduler().entityNow(stand, () -> {
            // The check is made at the stand's live location, not at a newly aimed point.
            StandGuard.Verdict verdict = service.guard.canMoveTo(player, stand.getLocation());
            if (!verdict.ok()) {
                service.deny(player, verdict, stand);
                // A null key sends no extra message, since deny has already told the player why.
                cancel(player, null);
                return;
            }
            // Stopping before recording history means a confirm that runs again finds no session
            // and cannot record twice.
            stop(player.getUniqueId());

            // A fresh stand has no earlier state worth undoing, so only moves of existing stands
            // are recorded.
            if (!session.fresh && session.before != null) {
                // Record the prior state so the move can be undone.
                service.history().record(player.getUniqueId(), stand.getUniqueId(),
                        null, session.before, System.currentTimeMillis());
            }
            player.playSound(stand.getLocation(), Sound.ENTITY_ARMOR_STAND_PLACE, 0.8f, 1.1f);
            core.messages().send(player, "armorstand.carry-placed");
        });
    }

    /** Cancels the carry and puts the stand back where it was picked up. */
    void cancel(Player player, String messageKey) {
        Session session = stop(player.getUniqueId());
        if (session == null) return;
        restore(session);
        // Cancelling a paid fresh stand removes it in restore and refunds the player.
        if (session.fresh && session.paid) service.refundStand(player);
        if (messageKey != null) core.messages().send(player, messageKey);
    }

    /** Cancels quietly — the player already left, so there is nobody to message. */
    private void cancelQuietly(UUID player) {
        Session session = stop(player);
        if (session != null) {
            restore(session);
            // A paid fresh stand is returned as an item dropped at its origin.
            if (session.fresh && session.paid && session.origin.getWorld() != null) {
                core.scheduler().regionNow(session.origin, () ->
                        session.origin.getWorld().dropItemNaturally(session.origin, new ItemStack(Material.ARMOR_STAND)));
            }
        }
    }

    /** A fresh carry ends by removing the stand it created; anything else snaps back to {@code origin}. */
    private void restore(Session session) {
        Entity stand = session.stand;
        core.scheduler().entityNow(stand, () -> {
            if (!stand.isValid()) return;
            if (session.fresh) {
                stand.remove();
            } else {
                // The stand is teleported back to its origin, which also restores the yaw it had
                // when picked up.
                StandAdapter.teleport(stand, session.origin);
            }
        });
    }

    private Session stop(UUID player) {
        Session session = sessions.remove(player);
        if (session != null && session.task != null) {
            try {
                // The task may have ended already, so a failure to cancel it is ignored.
                session.task.cancel();
            } catch (RuntimeException ignored) {
                /* already cancelled / retired */
            }
        }
        return session;
    }

    /**
     * Settles every live carry at once, synchronously.
     */
    void stopAll() {
        // A copy of the keys is used because stop removes entries while the loop runs.
        for (UUID player : new ArrayList<>(sessions.keySet())) {
            Session session = stop(player);
            if (session == null) continue;
            Entity stand = session.stand;
            try {
                if (stand.isValid()) {
                    if (session.fresh) {
                        stand.remove();
                        Player owner = Bukkit.getPlayer(player);
                        // The refund goes only to an owner who is still online; an offline owner
                        // gets nothing here.
                        if (session.paid && owner != null) service.refundStand(owner);
                    } else {
                        StandAdapter.teleport(stand, session.origin);
                    }
                }
            } catch (RuntimeException ignored) {
                /* keep settling the remaining carries */
            }
        }
    }
}
