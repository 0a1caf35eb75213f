/*
 * Wires the particle feature into the plugin and runs its per-tick animation. On enable it builds
 * a ParticleService from the module config and loads block anchors. It publishes the service and a
 * public API wrapper, also registering the wrapper with Bukkit's services manager. It registers
 * the join and quit listener and the particles command, then starts a global repeating timer that
 * feeds an ever-rising counter to tick(). Reload reconfigures the same service instance and
 * restarts the timer only when the interval has changed.
 */
package net.lorletix.essentials.module.particle;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.List;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.module.ModuleContext;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.ServicePriority;

/**
 * Cosmetic particle effects, plus the public particle API service.
 */
public final class ParticleModule implements net.lorletix.essentials.core.module.Module {

    private ParticleService particles;
    /**
     * Mirrors the service's enabled setting after every configure; ParticleServiceImpl receives
     * this module and can read it through isEnabled().
     */
    private boolean enabled = true;

    /** Runs once per configured interval. */
    private ScheduledTask tickTask;
    private int tickInterval;
    /**
     * Incremented on every timer run and never reset, even when the timer is replaced; the
     * renderer takes it modulo each shape's period to animate.
     */
    private long counter;

    @Override
    public String id() {
        return "particles";
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onEnable(ModuleContext context) {
        particles = new ParticleService(context.core());
        particles.configure(context.config());
        particles.loadAnchors(context.config());
        enabled = particles.enabled();

        context.publish(ParticleService.class, particles);
        context.listener(new Watcher(context.core()));
        context.command("particles", new ParticleCommand(context.core(), particles));

        ParticleServiceImpl api = new ParticleServiceImpl(particles, this);
        context.publish(net.lorletix.essentials.api.particle.ParticleService.class, api);
        Bukkit.getServicesManager().register(
            net.lorletix.essentials.api.particle.ParticleService.class, api,
            context.core().plugin(), ServicePriority.Normal);

        schedule(context);

        // Load everyone who is already online.
        for (Player online : Bukkit.getOnlinePlayers()) {
            particles.load(online);
        }

        context.logger().info("Particle effects loaded: " + particles.effects().size()
            + " (" + particles.anchors().size() + " on blocks)");
    }

    @Override
    public void onReload(ModuleContext context) {
        particles.configure(context.config());
        particles.loadAnchors(context.config());
        enabled = particles.enabled();
        schedule(context);
    }

    private void schedule(ModuleContext context) {
        int interval = particles.intervalTicks();
        // When the interval is unchanged, the running timer is kept, so a reload does not restart
        // it.
        if (tickTask != null && interval == tickInterval) {
            return;
        }
        if (tickTask != null) {
            // A failure while cancelling is swallowed so the replacement timer still gets
            // scheduled.
            try {
                tickTask.cancel();
            } catch (RuntimeException ignored) {
            }
        }
        tickInterval = interval;
        // The first run and the period are both the interval, so with an interval of 2, tick runs
        // every 2 ticks starting 2 ticks from now.
        tickTask = context.core().scheduler().globalTimer(
            () -> particles.tick(counter++), interval, interval);
    }

    private final class Watcher implements Listener {

        private final ShadowCore core;

        Watcher(ShadowCore core) {
            this.core = core;
        }

        @EventHandler
        public void onJoin(PlayerJoinEvent event) {
            // Loading runs 2 ticks after the join, on the player's own entity scheduler rather
            // than inside the event.
            core.scheduler().entityLater(event.getPlayer(),
                () -> particles.load(event.getPlayer()), 2L);
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            // Unloading is keyed by UUID only, matching how wornBy looks players up.
            particles.unload(event.getPlayer().getUniqueId());
        }
    }
}
