/*
 * Runs the skin module, which depends on the core module. onEnable either stays dormant, if
 * enabled is AUTO and SkinsRestorer is installed, or builds the settings and a SkinManager. In the
 * second case it registers the login listener and the skin command, publishes the manager
 * internally and as a Bukkit service, and schedules a cache purge. onReload gives the existing
 * manager freshly read settings, and onDisable undoes the service registration and shuts the
 * manager down.
 */
package net.lorletix.essentials.module.skin;

import java.util.List;
import java.util.Locale;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.api.skin.SkinService;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.module.ModuleContext;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.ServicePriority;

/** The skin module: changes skins, fully self-contained. No SkinsRestorer required. */
public final class SkinModule implements net.lorletix.essentials.core.module.Module {

    private ShadowCore core;
    private SkinManager skins;
    private boolean serviceRegistered;
    /**
     * Set only when SkinsRestorer is present in AUTO mode. In that case skins stays null, and
     * onReload and onDisable skip the manager.
     */
    private boolean dormant;

    @Override public String id() { return "skin"; }

    @Override public List<String> dependsOn() { return List.of("core"); }

    @Override
    public void onEnable(ModuleContext context) {
        core = context.core();
        ConfigFile config = context.config();

        // 'enabled: AUTO' steps aside: SkinsRestorer then owns /skin, and everything below
        // (commands, service publication) stays off.
        String mode = config == null ? "AUTO"
                : config.getString("enabled", "AUTO").trim().toUpperCase(Locale.ROOT);
        // With no config file the mode counts as AUTO. Only AUTO together with a loaded
        // SkinsRestorer makes the module dormant; any other value goes on to enable it.
        if (mode.equals("AUTO") && Bukkit.getPluginManager().getPlugin("SkinsRestorer") != null) {
            dormant = true;
            core.logger().info("SkinsRestorer is installed: the skin module steps aside and "
                    + "/skin stays SkinsRestorer's (enabled: AUTO in modules/skin.yml). "
                    + "Write enabled: true to use ours instead.");
            return;
        }

        // Settings warnings are logged here, once per enable.
        SkinSettings settings = read(config);
        skins = new SkinManager(core, settings);

        context.listener(new Joins());
        context.command("skin", new SkinCommand(core, skins));

        // The same manager is published under both its own class and the service interface.
        context.publish(SkinManager.class, skins);
        context.publish(SkinService.class, skins);
        // Other plugins get skins through this service.
        try {
            // If registration throws, the warning is logged and serviceRegistered stays false, so
            // onDisable does not try to unregister.
            Bukkit.getServicesManager().register(SkinService.class, skins, core.plugin(), ServicePriority.Normal);
            serviceRegistered = true;
        } catch (RuntimeException e) {
            core.logger().warning("Could not publish the SkinService: " + e.getMessage());
        }

        // Purge unused cache entries off the main thread: 5 minutes after start, then every 12 hours.
        context.timer(() -> core.scheduler().async(skins::purgeUnused), 20L * 300, 20L * 3600 * 12);

        // Only logs a note; apply-live is still kept in the settings.
        if (core.scheduler().isFolia() && settings.applyLive()) {
            core.logger().info("Folia: skins change from the next join (apply-live waits for a "
                    + "check on Folia).");
        }
    }

    @Override
    public void onReload(ModuleContext context) {
        // A dormant module has no manager to update, so reload does nothing.
        if (dormant || skins == null) {
            return;
        }
        skins.settings(read(context.config()));
    }

    @Override
    public void onDisable() {
        if (serviceRegistered) {
            Bukkit.getServicesManager().unregister(SkinService.class, skins);
            serviceRegistered = false;
        }
        // core is null if onEnable never ran; skins is null if the module was dormant.
        if (core != null) {
            core.unpublish(SkinService.class);
        }
        if (skins != null) {
            skins.shutdown();
        }
    }

    /**
     * Logs each warning from parsing and returns the settings unchanged.
     */
    private SkinSettings read(ConfigFile config) {
        SkinSettings settings = SkinSettings.read(config);
        for (String warning : settings.warnings()) {
            core.logger().warning(warning);
        }
        return settings;
    }

    private final class Joins implements Listener {

        /** Prepares the skin of an allowed login; a failure is reported, never blocks the login. */
        @EventHandler(priority = EventPriority.HIGH)
        public void onPreLogin(AsyncPlayerPreLoginEvent event) {
            // Logins already refused by an earlier listener are skipped. HIGH priority lets
            // lower-priority listeners decide first.
            if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
                return;
            }
            // A runtime failure is reported under the "skin-prelogin" tag and the login goes
            // ahead.
            try {
                skins.preLogin(event);
            } catch (RuntimeException e) {
                core.errors().report(e, "skin-prelogin");
            }
        }

        /**
         * MONITOR runs after all other priorities have handled the join.
         */
        @EventHandler(priority = EventPriority.MONITOR)
        public void onJoin(PlayerJoinEvent event) {
            skins.joined(event.getPlayer());
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            skins.quit(event.getPlayer().getUniqueId());
        }
    }
}
