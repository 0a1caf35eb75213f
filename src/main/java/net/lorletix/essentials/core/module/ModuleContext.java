package net.lorletix.essentials.core.module;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandNames;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.gui.MenuLayout;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

/** Per-module scope handed to {@link Module#onEnable}. Listeners and timers registered here are tracked and removed on disable or reload. */
public final class ModuleContext {

    /**
     * The config captured at construction is only a fallback for config() when the registry no
     * longer resolves this module's file.
     */
    private final ShadowCore core;
    private final String moduleId;
    private final ConfigFile config;
    private final List<Listener> listeners = new ArrayList<>();
    private final List<ScheduledTask> tasks = new ArrayList<>();

    public ModuleContext(ShadowCore core, String moduleId) {
        this.core = core;
        this.moduleId = moduleId;
        this.config = core.configs().module(moduleId);
    }

    public ShadowCore core() {
        return core;
    }

    public String moduleId() {
        return moduleId;
    }

    /** The module's {@code modules/<id>.yml}, re-resolved so reloads see fresh values. */
    public ConfigFile config() {
        ConfigFile current = core.configs().module(moduleId);
        // A null lookup falls back to the file seen at construction, so a module whose file
        // vanished on reload keeps its old values.
        return current != null ? current : config;
    }

    /** Register a Bukkit listener. It is unregistered automatically when the module is disabled or reloaded. */
    public void listener(Listener listener) {
        // A null listener is ignored and never tracked.
        if (listener == null) return;
        Bukkit.getPluginManager().registerEvents(listener, core.plugin());
        listeners.add(listener);
    }

    /**
     * Register a command, honoring name and alias overrides from the module config. A command disabled in the
     * module config is not registered at all.
     */
    public void command(String configKey, ShadowCommand command) {
        String defaultName = command.name();
        CommandNames names = CommandNames.of(config(), configKey, defaultName);
        // The resolved names are recorded even for a disabled command, with the default name
        // standing in, so the command registry knows about every configured key.
        core.commands().noteApplied(moduleId, configKey, names.enabled(),
                names.enabled() ? names.name() : defaultName, names.aliases());
        if (!names.enabled()) {
            core.logger().info("Command /" + defaultName + " is disabled in modules/" + moduleId + ".yml");
            return;
        }
        command.configureFromConfig(names.name(), names.aliases());
        add(command);
    }

    /**
     * Register a command whose name is fixed by the plugin. Unlike
     * {@link #command(String, ShadowCommand)} it cannot be renamed or disabled from config.
     */
    public void commandAlways(ShadowCommand command) {
        add(command);
    }

    /** Queues the command and tells the profiler which module owns it, for {@code /se profile <module>}. */
    private void add(ShadowCommand command) {
        core.commands().add(moduleId, command);
        core.profiler().attribute(command.name(), core.commands().moduleOf(command.name()));
    }

    /** Load a menu layout from {@code menus/<name>.yml} for this module to open. */
    public MenuLayout menu(String name) {
        return new MenuLayout(core.configs().get("menus/" + name + ".yml"), core.messages());
    }

    /** Publish a service for other modules to resolve. */
    public <T> void publish(Class<T> type, T instance) {
        core.publish(type, instance);
    }

    /** Run a repeating global task. Auto-cancelled on disable or reload. */
    public void timer(Runnable task, long delayTicks, long periodTicks) {
        ScheduledTask scheduled = core.scheduler().globalTimer(task, delayTicks, periodTicks);
        // A timer the scheduler could not create returns null and is not tracked, so there is
        // nothing to cancel for it later.
        if (scheduled != null) tasks.add(scheduled);
    }

    /** Drop everything this context registered. Called by the registry; also used during reload. */
    void unregisterAll() {
        for (Listener listener : listeners) {
            HandlerList.unregisterAll(listener);
        }
        listeners.clear();
        for (ScheduledTask task : tasks) {
            // A failing cancel is swallowed so the remaining tasks are still cancelled and the
            // list still cleared.
            try { task.cancel(); } catch (Exception ignored) { }
        }
        tasks.clear();
    }

    public Logger logger() {
        return core.logger();
    }
}
