package net.lorletix.essentials.core.module;

import java.util.List;

/** Contract every feature module implements. */
public interface Module {

    /** Stable id matching the {@code modules/<id>.yml} config file and the {@code modules} map in config. */
    String id();

    /** Modules whose {@link #onEnable(ModuleContext)} must run before this one, as ids. */
    default List<String> dependsOn() { return List.of(); }

    /** Whether this module needs the database; the registry withholds it in safe mode when storage is off. */
    default boolean requiresStorage() { return false; }

    /** Default enabled state before any config override. */
    default boolean enabledByDefault() { return true; }

    /** Called when the module starts. Any listeners, commands, tasks, or published services go through {@code context}. */
    void onEnable(ModuleContext context) throws Exception;

    /** Called when the module is disabled, before the context's listeners and tasks are removed. */
    default void onDisable() { }

    /** Called on reload. Default re-creates the module from its current config; override for cheaper reloads. */
    default void onReload(ModuleContext context) throws Exception {
        // Listeners and timers are dropped before onDisable and onEnable runs against the same
        // context, so anything registered by the fresh onEnable is tracked again for the next
        // disable or reload.
        context.unregisterAll();
        // onDisable runs after the context is cleared here, the reverse of the order the registry
        // uses when disabling a module outright.
        onDisable();
        onEnable(context);
    }
}
