/*
 * Tracks every registered module by id and drives its lifecycle, along with the state, live
 * context and localized reason kept for it. enableAll orders modules so dependencies come first,
 * then tests each against config, storage and its dependencies before calling onEnable with a
 * fresh ModuleContext. A module counts as available to its dependents only once onEnable has
 * returned in that same pass. The contexts map keeps enable order, so disableAll can walk it
 * backwards, and reload reuses the stored context. A module with no context is not running, and
 * reload refuses it.
 */
package net.lorletix.essentials.core.module;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.text.MessageService;

public final class ModuleManager {

    private final ShadowCore core;
    /**
     * All four maps are keyed by module id. Re-registering an id replaces the module and resets
     * its state, but LinkedHashMap keeps the id's original position in the order.
     */
    private final Map<String, Module> registered = new LinkedHashMap<>();
    private final Map<String, ModuleState> states = new LinkedHashMap<>();
    private final Map<String, ModuleContext> contexts = new LinkedHashMap<>();
    /**
     * Holds the explanation shown for a module that is not running. A successful enable removes
     * it.
     */
    private final Map<String, MessageService.Line> reasons = new LinkedHashMap<>();

    public ModuleManager(ShadowCore core) {
        this.core = core;
    }

    public void register(Module module) {
        registered.put(module.id(), module);
        states.put(module.id(), ModuleState.DISABLED);
    }

    /** A module runs only when enabled in config (its own file's enabled flag and the modules map in the main config). */
    public boolean isConfigured(Module module) {
        // The module's own file overrides its default first, and the main map can then only veto.
        // Example: default true and own enabled false gives false even with modules.<id>: true.
        // With no own file, default true and modules.<id>: false also gives false.
        boolean enabled = module.enabledByDefault();
        ConfigFile own = core.configs().module(module.id());
        if (own != null && own.contains("enabled")) {
            enabled = own.getBool("enabled", enabled);
        }
        ConfigFile main = core.configs().main();
        if (main != null && main.contains("modules." + module.id())) {
            // The main map can only turn a module off, never on.
            enabled = enabled && main.getBool("modules." + module.id(), enabled);
        }
        return enabled;
    }

    /** Enable every configured module, in dependency order, isolating failures per module. */
    public void enableAll() {
        List<Module> ordered = sortByDependencies();
        // Only modules enabled earlier in this pass count toward dependencies. A dependency that
        // is configured off, failed or missing therefore blocks its dependents.
        Set<String> enabled = new HashSet<>();
        for (Module module : ordered) {
            String id = module.id();
            if (!isConfigured(module)) {
                states.put(id, ModuleState.DISABLED);
                reasons.put(id, new MessageService.Line("admin.status-reason-config"));
                continue;
            }
            if (module.requiresStorage() && !core.storage().isReady()) {
                states.put(id, ModuleState.SAFE_MODE);
                reasons.put(id, new MessageService.Line("admin.status-reason-storage"));
                core.logger().warning("Module '" + id + "' stays off: the database is not available.");
                continue;
            }
            List<String> missing = new ArrayList<>();
            // A dependency that was never registered also lands here. The sort skips unknown ids,
            // so here it is reported as missing.
            for (String dep : module.dependsOn()) {
                if (!enabled.contains(dep)) missing.add(dep);
            }
            if (!missing.isEmpty()) {
                states.put(id, ModuleState.MISSING_DEPENDENCY);
                reasons.put(id, new MessageService.Line("admin.status-reason-needs",
                        "modules", String.join(", ", missing)));
                core.logger().warning("Module '" + id + "' stays off: it needs " + String.join(", ", missing));
                continue;
            }
            // A new context is built on every attempt. It is stored only on success, so failed
            // modules leave no entry that disable or reload would act on.
            ModuleContext context = new ModuleContext(core, id);
            try {
                module.onEnable(context);
                contexts.put(id, context);
                states.put(id, ModuleState.ENABLED);
                reasons.remove(id);
                enabled.add(id);
            } catch (Exception e) {
                // Removes any listeners and timers the module registered before it threw, so a
                // half-started module leaves none of them running.
                context.unregisterAll();
                states.put(id, ModuleState.FAILED);
                String errorId = core.errors().report(e, "module:" + id);
                reasons.put(id, new MessageService.Line("admin.status-reason-failed", "id", errorId));
                core.logger().severe("Module '" + id + "' failed to start: " + e.getMessage());
            }
        }
    }

    /** Disable modules in reverse order so dependents stop before what they depend on. */
    public void disableAll() {
        // Copies the ids first because disable removes each id from contexts during the loop.
        List<String> ids = new ArrayList<>(contexts.keySet());
        for (int i = ids.size() - 1; i >= 0; i--) {
            disable(ids.get(i));
        }
    }

    public void disable(String id) {
        Module module = registered.get(id);
        // The context is removed before the unknown-id check, so the entry is dropped even for an
        // id with no registered module.
        ModuleContext context = contexts.remove(id);
        if (module == null) return;
        try {
            module.onDisable();
        } catch (Exception e) {
            // A failing onDisable is reported but does not stop cleanup. Listeners and timers are
            // still removed, and the state becomes DISABLED.
            core.errors().report(e, "module-disable:" + id);
        }
        if (context != null) context.unregisterAll();
        states.put(id, ModuleState.DISABLED);
    }

    /** Reload one module in place. */
    public boolean reload(String id) {
        Module module = registered.get(id);
        if (module == null) return false;
        ModuleContext context = contexts.get(id);
        // A module that is not currently running has no context and cannot be reloaded.
        if (context == null) return false;
        try {
            module.onReload(context);
            states.put(id, ModuleState.ENABLED);
            return true;
        } catch (Exception e) {
            // The context stays in contexts, so a degraded module is still stopped by disableAll
            // and can be reloaded again.
            states.put(id, ModuleState.DEGRADED);
            core.errors().report(e, "module-reload:" + id);
            return false;
        }
    }

    public void reloadAll() {
        // Reloads run in enable order. Each result is ignored, and failures show only as DEGRADED
        // states.
        for (String id : new ArrayList<>(contexts.keySet())) {
            reload(id);
        }
    }

    /** Resolve dependency order (simple topological sort). Cycles are logged; unknown dependencies are skipped. */
    private List<Module> sortByDependencies() {
        // This is a depth-first post-order walk, so each module is appended after its registered
        // dependencies. Example: with A registered before B and A depending on B, the result is
        // [B, A].
        List<Module> result = new ArrayList<>();
        Set<String> done = new HashSet<>();
        Set<String> visiting = new HashSet<>();
        for (Module module : registered.values()) {
            visit(module, done, visiting, result);
        }
        return result;
    }

    private void visit(Module module, Set<String> done, Set<String> visiting, List<Module> result) {
        String id = module.id();
        if (done.contains(id)) return;
        // A module already on the current path means a cycle. The walk stops there, and the module
        // is appended when its own visit unwinds. Example: A→B→A yields [B, A], then enableAll
        // marks B as missing A and A as missing B.
        if (!visiting.add(id)) {
            core.logger().warning("Circular module dependency involving '" + id + "'");
            return;
        }
        for (String dep : module.dependsOn()) {
            Module dependency = registered.get(dep);
            if (dependency != null) visit(dependency, done, visiting, result);
        }
        visiting.remove(id);
        done.add(id);
        result.add(module);
    }

    /**
     * Returns the live map, so callers see later changes and could modify it.
     */
    public Map<String, ModuleState> states() {
        return states;
    }

    public ModuleState state(String id) {
        // An unknown id reads as DISABLED, and isEnabled below likewise returns false for it.
        return states.getOrDefault(id, ModuleState.DISABLED);
    }

    /** The localized explanation of a module's current state, where one was recorded. */
    public MessageService.Line reason(String id) {
        return reasons.get(id);
    }

    public boolean isEnabled(String id) {
        return states.get(id) == ModuleState.ENABLED;
    }

    public int enabledCount() {
        // Counts only modules whose state is exactly ENABLED. DEGRADED modules are excluded even
        // though they still hold a context.
        return (int) states.values().stream().filter(s -> s == ModuleState.ENABLED).count();
    }

    public int totalCount() {
        return registered.size();
    }

    public Map<String, Module> registered() {
        return registered;
    }
}
