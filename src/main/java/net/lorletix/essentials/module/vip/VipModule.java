/*
 * Runs the VIP feature's lifecycle. On enable it builds a VipService, loads tiers and config,
 * publishes the service, and loads or unloads each player's grants on join and quit. It also
 * starts a repeating expiry check and registers /vip. Reload re-reads tiers and config, drops
 * cached grants, and reschedules the timer only if its interval changed; disable cancels the timer
 * and drops cached data.
 */
package net.lorletix.essentials.module.vip;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.time.Duration;
import java.util.List;

import net.lorletix.essentials.core.module.ModuleContext;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Tiered VIP grants: sets up the service, loads and unloads grants on
 * join/quit, checks expiries periodically and registers {@code /vip}.
 */
public final class VipModule implements net.lorletix.essentials.core.module.Module {

    private VipService service;
    private ScheduledTask expiryTask;
    /**
     * Holds the interval the current task was started with, so a reload with an unchanged interval
     * can keep that task.
     */
    private long expiryTicks;

    @Override
    public String id() {
        return "vip";
    }

    @Override
    public boolean requiresStorage() {
        return true;
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        service = new VipService(context.core());
        service.loadTiers();
        service.configure(context.config());
        // The service is published only after its tiers and config are loaded.
        context.publish(VipService.class, service);

        context.listener(new Listener() {
            @EventHandler
            public void onJoin(PlayerJoinEvent event) {
                // Grants are loaded per player when they join and released when they quit.
                service.loadGrants(event.getPlayer().getUniqueId());
            }

            @EventHandler
            public void onQuit(PlayerQuitEvent event) {
                service.unload(event.getPlayer().getUniqueId());
            }
        });

        scheduleExpiries(context);
        context.command("vip", new VipCommand(context.core(), service, context.menu("vip")));
    }

    @Override
    public void onDisable() {
        // Clearing the field after cancelling lets a later scheduleExpiries start a new task.
        if (expiryTask != null) { expiryTask.cancel(); expiryTask = null; }
        if (service != null) service.invalidateAll();
    }

    @Override
    public void onReload(ModuleContext context) {
        // A reload before onEnable has created the service does nothing.
        if (service == null) return;
        service.loadTiers();
        service.configure(context.config());
        service.invalidateAll();
        scheduleExpiries(context);
    }

    private void scheduleExpiries(ModuleContext context) {
        Duration interval = context.config() == null ? Duration.ofMinutes(1)
                : context.config().getDuration("check-interval", Duration.ofMinutes(1));
        // A floor of 20 ticks means a zero or tiny interval still gives a one-second timer.
        long ticks = Math.max(20L, TimeUtil.toTicks(interval));
        // An existing task with the same interval is kept as is.
        if (expiryTask != null && ticks == expiryTicks) return;
        if (expiryTask != null) {
            // Any runtime exception from cancelling the old task is ignored so that the new task
            // is still scheduled.
            try { expiryTask.cancel(); } catch (RuntimeException ignored) {}
        }
        expiryTicks = ticks;
        // The first check runs after one interval, then repeats every interval.
        expiryTask = context.core().scheduler().globalTimer(service::checkExpiries, ticks, ticks);
    }
}
