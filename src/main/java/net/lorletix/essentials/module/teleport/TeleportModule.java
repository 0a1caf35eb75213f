/*
 * Wires up the teleport module, which depends on core. onEnable builds and configures
 * TeleportService, publishes it and the TpaService request store for other modules, then registers
 * the listeners and nine commands. onReload reconfigures the service and the rtp command in place
 * without registering anything again. Move events are filtered down to block changes by players
 * with a pending teleport before they reach the service, and damage, death and quit events feed
 * the service and the request store.
 */
package net.lorletix.essentials.module.teleport;

import java.util.List;

import net.lorletix.essentials.core.module.ModuleContext;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Teleportation: tp/tphere/tpa/tpahere/tpaccept/tpdeny, back/top/rtp, the
 * teleport service, a listener for damage, death and quit, and a move
 * listener that only registers when the service needs it.
 */
public final class TeleportModule implements net.lorletix.essentials.core.module.Module {

    private TeleportService service;
    private TpaService requests;
    private RtpCommand rtp;

    @Override
    public String id() {
        return "teleport";
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        service = new TeleportService(context.core());
        // Configured before it is published and before needsMoveListener is asked below, so both
        // see the loaded settings.
        service.configure(context.config());
        context.publish(TeleportService.class, service);
        requests = new TpaService(context.core(), service, context.config());
        context.publish(TpaService.class, requests);

        context.listener(new TeleportListener(service, requests));
        // The check runs once, at enable. onReload does not revisit it, so a reload that starts
        // needing move events does not add the watcher.
        if (service.needsMoveListener()) {
            // Only pay for the move event when something is actually watching it.
            context.listener(new MoveWatcher(service));
        }

        context.command("tp", new TpCommand(context.core(), service));
        context.command("tphere", new TpHereCommand(context.core(), service));
        // The boolean picks the variant: tpa and tpahere share one class via false and true, and
        // tpaccept and tpdeny share another the same way.
        context.command("tpa", new TpaCommand(context.core(), requests, false));
        context.command("tpahere", new TpaCommand(context.core(), requests, true));
        context.command("tpaccept", new TpAnswerCommand(context.core(), requests, true));
        context.command("tpdeny", new TpAnswerCommand(context.core(), requests, false));
        context.command("back", new BackCommand(context.core(), service));
        // Kept in a field so onReload can call configure on this same instance.
        rtp = new RtpCommand(context.core(), service, context.config());
        context.command("rtp", rtp);
        context.command("top", new TopCommand(context.core(), service));
    }

    @Override
    public void onReload(ModuleContext context) {
        // The null checks cover a reload arriving before onEnable has created these objects.
        if (service != null) {
            service.configure(context.config());
        }
        if (rtp != null) {
            rtp.configure(context.config());
        }
    }

    /** Registered only when the service needs move events. */
    private record MoveWatcher(TeleportService service) implements Listener {
        /**
         * At MONITOR with ignoreCancelled, only moves that other listeners have left uncancelled
         * are seen.
         */
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onMove(PlayerMoveEvent event) {
            // Block-change filter: ignore head-turns and sub-block drift.
            Location from = event.getFrom();
            Location to = event.getTo();
            // Comparing block coordinates makes head turns and movement within one block return
            // early.
            if (from.getBlockX() == to.getBlockX()
                    && from.getBlockY() == to.getBlockY()
                    && from.getBlockZ() == to.getBlockZ()) {
                return;
            }
            // Cheap pending-state lookup first:
            if (!service.hasPending(event.getPlayer().getUniqueId())) {
                return;
            }
            service.onMove(event.getPlayer(), to);
        }
    }

    /** Damage handling and lifecycle cleanup for teleports and requests. */
    private record TeleportListener(TeleportService service, TpaService requests) implements Listener {

        /**
         * Any uncancelled damage to a player is passed on; non-player entities are ignored.
         */
        @EventHandler(ignoreCancelled = true)
        public void onDamage(EntityDamageEvent event) {
            if (event.getEntity() instanceof Player player) {
                service.onDamage(player);
            }
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onDeath(PlayerDeathEvent event) {
            // When enabled, the place of death is pushed onto the back stack, so /back can return
            // there.
            if (service.backOnDeath()) {
                service.pushBack(event.getEntity(), event.getEntity().getLocation());
            }
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            // On quit, the player's pending teleport state is cancelled and the request store is
            // cleared for them.
            service.cancel(event.getPlayer().getUniqueId(), null);
            requests.clear(event.getPlayer().getUniqueId());
        }
    }
}
