/*
 * Runs the hologram feature as a module: enabling loads holograms from config into a store, builds
 * a renderer over that store, and publishes a HologramService to both the module context and
 * Bukkit's services manager. If a listed rival plugin is enabled and auto-disable is left on, only
 * the command is registered and no spawning, timers or listener are set up. Otherwise database
 * holograms are moved into the config file, everything is spawned after a delay, and repeating
 * tick, spin and visibility tasks run. The listener keeps per-player visibility and plugin-owned
 * holograms in step with joins, quits, world changes and other plugins disabling.
 */
package net.lorletix.essentials.module.hologram;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.api.hologram.HologramService;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.module.ModuleContext;
import net.lorletix.essentials.core.storage.model.Records;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;

public final class HologramModule implements net.lorletix.essentials.core.module.Module {
    /**
     * Checked in this order by detectRival, and the first enabled name is returned; CMI is last
     * and counts only under its own setting.
     */
    private static final List<String> RIVALS = List.of(
            "DecentHolograms", "HolographicDisplays", "FancyHolograms", "Holograms", "GHolo", "CMI"
    );
    private ShadowCore core;
    private HologramStore store;
    private HologramRenderer renderer;
    private HologramServiceImpl service;
    /**
     * Set once per enable from whether a rival was found, and read by onReload and refresh to skip
     * any spawning.
     */
    private boolean standDown;
    private String rival;

    @Override
    public String id() {
        return "hologram";
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        core = context.core();
        ConfigFile config = context.config();

        store = new HologramStore(core);
        store.load(config);
        renderer = new HologramRenderer(core, store);
        // With no config file the distance is 32; otherwise the configured value, defaulting to
        // 32, is read with the limits 0 and 512.
        renderer.spawnDistance(config == null ? 32 : config.getInt("visibility.spawn-distance", 32, 0, 512));

        service = new HologramServiceImpl(core, this);
        context.publish(HologramService.class, service);
        // Registered before rival detection, so other plugins can still reach the service while
        // the module stands down.
        Bukkit.getServicesManager().register(HologramService.class, service, core.plugin(), ServicePriority.Normal);

        rival = detectRival(config);
        standDown = rival != null;
        if (standDown) {
            core.logger().warning("Holograms: " + rival + " is installed, so this module is standing down."
                    + " Set hologram.conflict.auto-disable to false in modules/hologram.yml to run both anyway.");
            // Stand-down registers only the command and returns, leaving the renderer built but
            // with nothing spawned and no timers or listener.
            context.command("hologram", new HologramCommand(core, this));
            return;
        }

        // The import is asynchronous and calls spawnAll itself once anything is moved, so it may
        // finish before or after the delayed first spawn below.
        importFromStorage();

        // delayed first spawn: clear leftovers, spawn all, then apply visibility
        core.scheduler().globalLater(() -> {
            // Orphans are cleared before spawnAll so entities left from an earlier run are not
            // doubled by the new ones.
            int removed = renderer.cleanupOrphans();
            if (removed > 0) {
                core.logger().info("Removed " + removed + " leftover hologram entities.");
            }
            renderer.spawnAll();
            if (!store.all().isEmpty()) {
                core.logger().info("Holograms loaded: " + store.all().size());
            }
            for (Player player : Bukkit.getOnlinePlayers()) {
                renderer.applyVisibility(player);
            }
        }, 40);

        // periodic tick, spin and visibility refresh
        core.scheduler().globalTimer(renderer::tick, 60, 10);
        // Both timers start at 60, after the first spawn at 40; spin repeats every 4 while tick
        // repeats every 10.
        core.scheduler().globalTimer(renderer::spin, 60, 4);
        // Visibility is reapplied to every online player every 100, independent of the join and
        // world-change events.
        core.scheduler().globalTimer(() -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                renderer.applyVisibility(player);
            }
        }, 100, 100);

        context.listener(new HologramListener());
        context.command("hologram", new HologramCommand(core, this));
    }

    @Override
    public void onDisable() {
        if (renderer != null) renderer.despawnAll();
        // Nulling the service after unregistering from both Bukkit and the core makes a second
        // onDisable skip this block.
        if (service != null) {
            Bukkit.getServicesManager().unregister(HologramService.class, service);
            core.unpublish(HologramService.class);
            service = null;
        }
    }

    @Override
    public void onReload(ModuleContext context) {
        // Entities from the old config are despawned before the store reloads; the spawn distance
        // changes only when a config file is present.
        if (renderer != null) renderer.despawnAll();
        store.load(context.config());
        if (renderer != null && context.config() != null) {
            renderer.spawnDistance(context.config().getInt("visibility.spawn-distance", 32, 0, 512));
        }
        // standDown is not recomputed here, so adding or removing a rival plugin takes effect only
        // on the next enable.
        if (standDown) {
            return;
        }
        renderer.spawnAll();
        for (Player player : Bukkit.getOnlinePlayers()) {
            renderer.applyVisibility(player);
        }
    }

    /**
     * Moves holograms stored in the database into modules/hologram.yml,
     * deleting each from the database once saved.
     */
    private void importFromStorage() {
        if (!core.storage().isReady()) {
            return;
        }
        core.storage().holograms().loadAll().thenAccept(records -> {
            if (records.isEmpty()) {
                return;
            }
            // Records are applied inside a global scheduler task, so the store and renderer are
            // changed there rather than in the future's callback.
            core.scheduler().global(() -> {
                int moved = 0;
                for (Records.HologramRecord record : records) {
                    // An id already in the config is skipped and its database row is kept, so the
                    // config copy wins and the row is seen again on the next enable.
                    if (store.get(record.id()) != null) {
                        continue;
                    }
                    // The raw map follows the config layout: coordinates go through
                    // HologramStore.round, and a click action becomes a one-item actions list with
                    // radius 1.0.
                    Map<String, Object> raw = new LinkedHashMap<>();
                    raw.put("world", record.world());
                    raw.put("x", HologramStore.round(record.x()));
                    raw.put("y", HologramStore.round(record.y()));
                    raw.put("z", HologramStore.round(record.z()));
                    raw.put("lines", new ArrayList<>(record.lines()));
                    if (record.showIf() != null) {
                        raw.put("show-if", record.showIf());
                    }
                    if (record.clickAction() != null) {
                        Map<String, Object> click = new LinkedHashMap<>();
                        click.put("actions", List.of(record.clickAction()));
                        click.put("radius", 1.0);
                        raw.put("click", click);
                    }
                    Hologram hologram = new Hologram(record.id(), raw);
                    // The Hologram object itself gets the unrounded coordinates, a copy of the
                    // lines and the store's default style.
                    hologram.position(record.world(), record.x(), record.y(), record.z());
                    hologram.lines(new ArrayList<>(record.lines()));
                    hologram.style(store.defaults());
                    store.save(hologram);
                    // The database row is deleted only after store.save, and moved counts each
                    // record handled this way.
                    core.storage().holograms().delete(record.id());
                    moved++;
                }
                if (moved > 0) {
                    core.logger().info("Moved " + moved + " hologram(s) from the database into modules/hologram.yml.");
                    renderer.spawnAll();
                }
            });
        });
    }

    private String detectRival(ConfigFile config) {
        // Auto-disable set to false skips detection entirely; a missing config file counts as
        // auto-disable on.
        if (config != null && !config.getBool("conflict.auto-disable", true)) {
            return null;
        }
        for (String name : RIVALS) {
            Plugin plugin = Bukkit.getPluginManager().getPlugin(name);
            if (plugin == null || !plugin.isEnabled()) {
                continue;
            }
            // CMI only counts as a rival when conflict.include-cmi is set
            if (name.equals("CMI") && config != null && !config.getBool("conflict.include-cmi", false)) {
                // With no config file CMI is treated as a rival like the others; this notice is
                // logged on each detection while CMI is enabled but not included.
                core.logger().info("Holograms: CMI is installed. If you use its holograms, set"
                        + " conflict.include-cmi to true in modules/hologram.yml.");
                continue;
            }
            return name;
        }
        return null;
    }

    HologramStore store() {
        return store;
    }

    HologramRenderer renderer() {
        return renderer;
    }

    boolean standDown() {
        return standDown;
    }

    String rival() {
        return rival;
    }

    /**
     * Despawns the hologram first, so a deleted id ends there; for one still in the store, a tick
     * and a visibility pass for all online players are scheduled on the global scheduler.
     */
    void refresh(String id) {
        if (standDown) {
            return;
        }
        renderer.despawn(id);
        Hologram hologram = store.get(id);
        if (hologram == null) {
            return;
        }
        core.scheduler().global(() -> {
            renderer.tick();
            for (Player player : Bukkit.getOnlinePlayers()) {
                renderer.applyVisibility(player);
            }
        });
    }

    private final class HologramListener implements Listener {
        @EventHandler
        public void onJoin(PlayerJoinEvent event) {
            Player player = event.getPlayer();
            // apply visibility a short while after joining
            core.scheduler().entityLater(player, () -> {
                // Private holograms are hidden from the player before the general visibility rules
                // are applied.
                renderer.hidePrivateFrom(player);
                renderer.applyVisibility(player);
            }, 20);
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            // Drops the renderer's state for the leaving player.
            renderer.forget(event.getPlayer());
        }

        @EventHandler
        public void onPluginDisable(PluginDisableEvent event) {
            String name = event.getPlugin().getName();
            // The module's own plugin is ignored here; its shutdown goes through onDisable.
            if (name.equals(core.plugin().getName())) {
                return;
            }
            int removed = 0;
            // Only holograms whose owner equals the disabling plugin's name are despawned and
            // deleted, and removed counts them for the log line.
            for (Hologram hologram : store.owned()) {
                if (!name.equals(hologram.owner())) {
                    continue;
                }
                renderer.despawn(hologram.id());
                store.delete(hologram.id());
                removed++;
            }
            if (removed > 0) {
                core.logger().info("Removed " + removed + " hologram(s) left behind by " + name + ".");
            }
        }

        @EventHandler
        public void onChangedWorld(PlayerChangedWorldEvent event) {
            renderer.applyVisibility(event.getPlayer());
        }

        @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
        public void onClick(PlayerInteractEntityEvent event) {
            Hologram hologram = renderer.hologramOf(event.getRightClicked());
            if (hologram == null) {
                return;
            }
            // The event is cancelled for any hologram entity and either hand, but actions run only
            // for the main hand, so one click triggers them once; a hologram the player cannot see
            // still absorbs the click without running actions.
            event.setCancelled(true);
            if (event.getHand() != EquipmentSlot.HAND) {
                return;
            }
            Player player = event.getPlayer();
            if (!renderer.visibleTo(hologram, player)) {
                return;
            }
            core.actions().run(player, hologram.clickActions());
        }
    }
}
