/*
 * Runs the plugin's lifecycle on Paper. Enabling passes a migration check, builds the shared core,
 * loads configuration, and connects storage with a safe-mode fallback. It then loads messages and
 * the word filter, wires listeners and integrations, registers and enables every module, reports
 * config problems, hooks command registration into Paper's command lifecycle event, starts metrics
 * when storage works, and prints a banner. The banner step also removes aliases now owned by other
 * commands from the module config files. Disabling stops web services, modules, tasks and storage
 * in turn.
 */
package net.lorletix.essentials;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.essentials.api.suite.SuiteRegistry;
import net.lorletix.essentials.core.command.CommandRegistry;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.gui.MenuManager;
import net.lorletix.essentials.core.migration.FromShadowBasics;
import net.lorletix.essentials.core.text.WordFilterListener;
import net.lorletix.essentials.metrics.Metrics;
import net.lorletix.essentials.module.afk.AfkModule;
import net.lorletix.essentials.module.armorstand.ArmorStandModule;
import net.lorletix.essentials.module.autotool.AutoToolModule;
import net.lorletix.essentials.module.chat.ChatModule;
import net.lorletix.essentials.module.core.CoreModule;
import net.lorletix.essentials.module.custom.CustomCommandModule;
import net.lorletix.essentials.module.elevator.ElevatorModule;
import net.lorletix.essentials.module.hologram.HologramModule;
import net.lorletix.essentials.module.home.HomeModule;
import net.lorletix.essentials.module.inventory.InventoryModule;
import net.lorletix.essentials.module.kit.KitModule;
import net.lorletix.essentials.module.leaderboard.LeaderboardModule;
import net.lorletix.essentials.module.lock.LockModule;
import net.lorletix.essentials.module.mail.MailModule;
import net.lorletix.essentials.module.moderation.ModerationModule;
import net.lorletix.essentials.module.motd.MotdModule;
import net.lorletix.essentials.module.npc.NpcModule;
import net.lorletix.essentials.module.particle.ParticleModule;
import net.lorletix.essentials.module.player.PlayerModule;
import net.lorletix.essentials.module.portal.PortalModule;
import net.lorletix.essentials.module.reward.RewardModule;
import net.lorletix.essentials.module.rule.CommandRuleModule;
import net.lorletix.essentials.module.rules.RulesModule;
import net.lorletix.essentials.module.sign.SignModule;
import net.lorletix.essentials.module.skin.SkinModule;
import net.lorletix.essentials.module.spawn.SpawnModule;
import net.lorletix.essentials.module.spawner.SpawnerModule;
import net.lorletix.essentials.module.tablist.TablistModule;
import net.lorletix.essentials.module.team.TeamModule;
import net.lorletix.essentials.module.teleport.TeleportModule;
import net.lorletix.essentials.module.vip.VipModule;
import net.lorletix.essentials.module.voucher.VoucherModule;
import net.lorletix.essentials.module.warp.WarpModule;
import net.lorletix.essentials.module.world.WorldModule;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class ShadowEssentialsPlugin extends JavaPlugin {

    /**
     * Stays null when the migration check fails, and onDisable uses that as its sign that nothing
     * was started.
     */
    private ShadowCore core;
    /**
     * Stays null when storage failed, so onDisable checks it before stopping.
     */
    private Metrics metrics;

    @Override
    public void onEnable() {
        // Start of the duration stored in the core and shown in the banner.
        long start = System.currentTimeMillis();

        // A false result disables the plugin before the core exists, so onDisable returns at once.
        if (!FromShadowBasics.prepare(this)) {
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        core = new ShadowCore(this);

        // Must run before main() and before anything below reads settings. main may still be null,
        // which every later use checks.
        core.configs().load();
        ConfigFile main = core.configs().main();

        // A false value leads to safe mode, skips metrics, and adds the SAFE MODE mark in the
        // banner.
        boolean storageOk = false;
        try {
            core.storage().connect(main);
            storageOk = true;
        } catch (Exception exception) {
            getLogger().severe("Could not initialise storage: " + exception.getMessage());
            // fail-safe defaults to true, but a null main config takes the disable branch.
            if (main != null && main.getBool("storage.fail-safe", true)) {
                getLogger().warning("Entering safe mode: modules that need storage stay off.");
            } else {
                getLogger().severe("storage.fail-safe is false, disabling the plugin.");
                getServer().getPluginManager().disablePlugin(this);
                // Returning stops all further wiring. core is already set, so onDisable will still
                // run its shutdown steps.
                return;
            }
        }
        // Auditing defaults to on, but it is off when there is no main config.
        core.audit().enabled(main != null && main.getBool("core.audit-log", true));

        // Messages load after configs because MessageService reads from ConfigService.
        core.messages().load();
        core.messages().reportOutdated();
        core.wordFilter().load();
        getLogger().info("Blocked words loaded: " + core.wordFilter().size());
        // Registered after the filter has loaded its word list.
        getServer().getPluginManager().registerEvents(new WordFilterListener(core), this);
        getLogger().info("Languages loaded: " + core.messages().languages().size()
                + " (default " + core.messages().defaultLocale() + ")");

        // Cached hooks are dropped whenever a plugin enables or disables.
        getServer().getPluginManager().registerEvents(core.suite(), this);
        // Both handlers fire for every plugin that enables or disables, not only those known to
        // the suite.
        getServer().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onEnable(PluginEnableEvent e) {
                core.hooks().forget();
            }
            @EventHandler
            public void onDisable(PluginDisableEvent e) {
                core.hooks().forget();
            }
        }, this);

        // Announce this plugin to the suite.
        core.suite().announce(SuiteRegistry.PluginInfo.builder("shadowessentials")
                .displayName("ShadowEssentials")
                .version(getPluginMeta().getVersion())
                .apiVersion(1)
                .build());

        // Economy settings apply only with a main config. The detect calls below run either way.
        if (main != null) {
            core.economy().configure(main.getString("economy.provider", "AUTO"),
                    main.getString("economy.currency", "default"),
                    main.getBool("economy.free-when-missing", true));
        }
        core.customItems().detect();
        core.ranks().detect();
        core.login().detect(this);
        // Webhooks and the web API are configured and started only with a main config, while
        // onDisable stops them unconditionally.
        if (main != null) {
            core.webhooks().configure(main);
            core.webApi().configure(main);
            core.webApi().start();
        }
        Bukkit.getPluginManager().registerEvents(new MenuManager(), this);

        // Modules are only registered here. None is enabled until enableAll below, after storage,
        // integrations and menus are in place.
        core.modules().register(new CoreModule());
        core.modules().register(new TeleportModule());
        core.modules().register(new HomeModule());
        core.modules().register(new WarpModule());
        core.modules().register(new SpawnModule());
        core.modules().register(new KitModule());
        core.modules().register(new VipModule());
        core.modules().register(new PlayerModule());
        core.modules().register(new ModerationModule());
        core.modules().register(new ChatModule());
        core.modules().register(new AfkModule());
        core.modules().register(new MailModule());
        core.modules().register(new RewardModule());
        core.modules().register(new VoucherModule());
        core.modules().register(new LeaderboardModule());
        core.modules().register(new TablistModule());
        core.modules().register(new HologramModule());
        core.modules().register(new WorldModule());
        core.modules().register(new CustomCommandModule());
        core.modules().register(new SignModule());
        core.modules().register(new PortalModule());
        core.modules().register(new MotdModule());
        core.modules().register(new CommandRuleModule());
        core.modules().register(new TeamModule());
        core.modules().register(new RulesModule());
        core.modules().register(new SpawnerModule());
        core.modules().register(new ParticleModule());
        core.modules().register(new NpcModule());
        core.modules().register(new InventoryModule());
        core.modules().register(new ArmorStandModule());
        core.modules().register(new ElevatorModule());
        core.modules().register(new AutoToolModule());
        core.modules().register(new LockModule());
        core.modules().register(new SkinModule());
        core.modules().enableAll();

        // Logged once the modules have read their settings, so bad values they met are listed.
        // Config problems are only logged. Loading continues with whatever values were read.
        List<String> configProblems = core.configs().problems();
        // The list holds problems recorded while files loaded and while modules read their
        // settings.
        if (!configProblems.isEmpty()) {
            getLogger().warning("Configuration problems found (" + configProblems.size() + "):");
            for (String problem : configProblems) {
                getLogger().warning("  " + problem);
            }
        }

        // Registered after the modules are enabled.
        core.placeholders().register();

        // Flush command registrations whenever Paper (re)loads command data.
        ConfigFile mainConfig = core.configs().main();
        // Defaults to false and is also false when there is no main config. It must be set before
        // the lifecycle handler flushes commands.
        core.commands().coexist(mainConfig != null && mainConfig.getBool("migration.coexist", false));
        // Paper may fire this event more than once. Each time, the queued commands are flushed to
        // the registrar and the names left to other plugins are logged.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            core.commands().flush(event.registrar());
            for (String extra : core.commands().skipped()) {
                getLogger().info("Coexist: /" + extra
                        + " left to the plugin that already provides it.");
            }
        });

        // Metrics are skipped entirely in safe mode.
        if (storageOk) {
            // Statistics default to on, including when no main config exists.
            boolean wantStats = mainConfig == null || mainConfig.getBool("metrics.enabled", true);
            metrics = Metrics.create(this, wantStats);
            // Locale.ROOT keeps lowercasing independent of the server locale, so a Turkish locale
            // cannot change the letter I.
            metrics.chart("storage", () -> core.storage().mode().name().toLowerCase(Locale.ROOT));
            metrics.start();
        }

        // Measured after metrics start but before the banner and alias pruning.
        long elapsed = System.currentTimeMillis() - start;
        core.startupMillis(elapsed);
        printBanner(storageOk, elapsed);
    }

    @Override
    public void onDisable() {
        // Null only when the migration check failed, so there is nothing to stop.
        if (core == null) return;
        // Null in safe mode or when enabling stopped before metrics.
        if (metrics != null) metrics.stop();
        // Web services stop first and storage last, so writes made while modules disable and tasks
        // cancel can still be flushed before storage shuts down.
        core.webApi().stop();
        core.webhooks().shutdown();
        core.modules().disableAll();
        core.scheduler().cancelAll();
        core.storage().flush();
        core.storage().shutdown();
        getLogger().info("ShadowEssentials stopped cleanly.");
    }

    private void printBanner(boolean storageOk, long elapsed) {
        getLogger().info("+-- ShadowEssentials " + getPluginMeta().getVersion() + " ---------------------");
        getLogger().info("|  Server    " + Bukkit.getMinecraftVersion()
                + " | Java " + System.getProperty("java.version")
                + " | Folia: " + (core.scheduler().isFolia() ? "yes" : "no"));
        getLogger().info("|  Storage   " + core.storage().describe()
                + (storageOk ? "" : " (SAFE MODE)"));
        getLogger().info("|  Languages " + core.messages().languages().size()
                + " | default " + core.messages().defaultLocale());
        getLogger().info("|  Modules   " + core.modules().enabledCount() + "/"
                + core.modules().totalCount() + " enabled");
        // Commands queued for the next command lifecycle flush at the moment the banner prints.
        getLogger().info("|  Commands  " + core.commands().pendingCount() + " queued");
        getLogger().info("|  Economy   " + core.economy().source());
        getLogger().info("|  Ranks     " + core.ranks().source());
        getLogger().info("|  Web       webhooks: " + (core.webhooks().isEnabled() ? "on" : "off")
                + " | api: " + (core.webApi().isRunning() ? "on" : "off"));
        getLogger().info("|  Startup   " + elapsed + " ms");
        getLogger().info("+-------------------------------------------------");
        // Conflicts are logged after the banner so they stand out below it.
        for (String conflict : core.commands().conflicts()) {
            getLogger().warning("Command conflict: " + conflict);
        }
        // Runs once per enable, at the end of the banner.
        pruneDeadAliases();
    }

    /**
     * Drops aliases another command now owns and writes the change into the
     * module's modules/*.yml.
     */
    private void pruneDeadAliases() {
        // Skips stale entries whose module has no config file or no commands section.
        for (CommandRegistry.StaleAlias stale : core.commands().staleAliases()) {
            ConfigFile module = core.configs().module(stale.moduleId());
            if (module == null) continue;
            ConfigurationSection commands = module.section("commands");
            if (commands == null) continue;
            for (String key : commands.getKeys(false)) {
                ConfigurationSection entry = commands.getConfigurationSection(key);
                if (entry == null) continue;
                // Matches when the key equals the command, or when the entry's name, defaulting to
                // the key, equals it, ignoring case. For example, key "tpa" with name
                // "teleportask" matches the command "teleportask".
                if (!key.equalsIgnoreCase(stale.command())
                        && !stale.command().equalsIgnoreCase(entry.getString("name", key))) {
                    continue;
                }
                // Copied into an ArrayList so removeIf works on a list that can be changed.
                List<String> aliases = new ArrayList<>(entry.getStringList("aliases"));
                // Removes every alias equal to the stale one, ignoring case.
                boolean removed = aliases.removeIf(a -> a.equalsIgnoreCase(stale.alias()));
                // Nothing is written when the alias was not listed, so the file stays untouched.
                if (!removed) continue;

                // Writes the reduced list back and saves once for each matching entry.
                module.set("commands." + key + ".aliases", aliases);
                module.save();
                getLogger().info("/" + stale.alias() + " belongs to /" + stale.winner()
                        + ", so it has been removed from the aliases of /" + stale.command()
                        + " in modules/" + stale.moduleId() + ".yml. Nothing changes for players:"
                        + " /" + stale.alias() + " already went to /" + stale.winner() + ".");
            }
        }
    }

    /**
     * Returns null before enabling or after a failed migration check.
     */
    public ShadowCore core() { return core; }
}
