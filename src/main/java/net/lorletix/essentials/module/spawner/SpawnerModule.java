package net.lorletix.essentials.module.spawner;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.module.ModuleContext;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Spawner pick-up and placement: break a spawner with the right tool and it becomes an item that
 * remembers its mob; place that item and it becomes a spawner of that mob again. Configurable per-world
 * and per-mob permission.
 *
 * <p>If another spawner plugin is running, this module stands aside and registers no listener or command.
 * Set {@code conflict.auto-disable: false} to override.
 */
public final class SpawnerModule implements net.lorletix.essentials.core.module.Module {

    private ShadowCore core;
    private SpawnerService spawners;

    @Override
    public String id() {
        return "spawner";
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(final ModuleContext context) {
        core = context.core();
        spawners = new SpawnerService(core);
        spawners.configure(context.config());
        // Published before the rival check, so other modules can use the service even when this
        // module stands aside.
        context.publish(SpawnerService.class, spawners);

        // The config switch is checked inside, so auto-disable off means the module always takes
        // over.
        final String rival = rivalSpawnerPlugin(context.config());
        if (rival != null) {
            // Never run two handlers over one block: stand aside and defer to the other plugin.
            core.logger().info("Spawners: " + rival + " is installed and handles spawners, so this module "
                    + "stands aside. Set conflict.auto-disable to false in modules/spawner.yml to take over anyway.");
            // Returning here registers neither listener nor command, so no spawner gating from
            // this module runs at all.
            return;
        }

        context.listener(new SpawnerListener(core, spawners));
        context.command("spawner", new SpawnerCommand(core, spawners));
        context.logger().info("Spawners: pickup " + describe(spawners.pickupWorlds(), spawners.pickupEverywhere())
                + ", placing " + describe(spawners.placeWorlds(), spawners.placeEverywhere()));
    }

    /** Other plugins that may already manage spawner pick-up. */
    private static final List<String> SPAWNER_RIVALS = List.of(
            "ShadowSpawners", "SilkSpawners", "EpicSpawners",
            "MineableSpawners", "SpawnerSilk", "UltimateStacker", "RoseStacker", "WildStacker");

    /**
     * Plugins that only count as a rival while they hold a service registration; being enabled alone is
     * not enough for them.
     */
    private static final Set<String> LICENSED = Set.of("ShadowSpawners",
            "ShadowMinions", "ShadowLogin", "ShadowBlocker", "ShadowGames",
            "ShadowCustomizer", "ShadowBattlePass", "ShadowOneBlock", "ShadowAcidIsland");

    /** The first enabled rival spawner plugin, or null when there is none or the check is switched off. */
    private String rivalSpawnerPlugin(final ConfigFile config) {
        // A missing config counts as auto-disable on.
        if (config != null && !config.getBool("conflict.auto-disable", true)) {
            return null;
        }
        // Checked in list order; the first running match is the one named in the log.
        for (final String name : SPAWNER_RIVALS) {
            if (running(Bukkit.getPluginManager().getPlugin(name))) {
                return name;
            }
        }
        return null;
    }

    /** Is the plugin enabled (and, for a licensed one, holding a service registration)? */
    private static boolean running(final Plugin plugin) {
        // Installed but disabled plugins do not count.
        if (plugin == null || !plugin.isEnabled()) {
            return false;
        }
        if (!LICENSED.contains(plugin.getName())) {
            return true;
        }
        // A listed plugin only counts once it has at least one service registered.
        return !Bukkit.getServicesManager().getRegistrations(plugin).isEmpty();
    }

    @Override
    public void onReload(final ModuleContext context) {
        // Only tunables reload; whether the module stood aside is decided once at enable.
        spawners.configure(context.config());
    }

    private static String describe(final Set<String> worlds, final boolean everywhere) {
        if (everywhere) {
            return "everywhere";
        }
        return worlds.isEmpty() ? "nowhere" : "in " + worlds.size() + " world(s)";
    }

    /** Lower-cases world names so config entries match {@link org.bukkit.World#getName()} regardless of case. */
    static Set<String> worldList(final ConfigFile config, final String path) {
        final Set<String> out = new HashSet<>();
        for (final String name : config.getStringList(path)) {
            // Lower-cased to match canPickupIn and canPlaceIn, which lower-case the world name
            // before lookup.
            out.add(name.toLowerCase(Locale.ROOT));
        }
        return out;
    }
}
