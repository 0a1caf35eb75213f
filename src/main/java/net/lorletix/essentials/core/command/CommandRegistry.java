package net.lorletix.essentials.core.command;

import io.papermc.paper.command.brigadier.Commands;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.config.ConfigService;
import net.lorletix.essentials.core.text.MessageService;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;

/**
 * Collects commands from the modules and flushes them into Paper's command registrar.
 */
public final class CommandRegistry {

    /**
     * Primary name to queued command, in insertion order, which is also the order flush registers
     * them in.
     */
    private final Map<String, ShadowCommand> pending = new LinkedHashMap<>();
    private final Map<String, List<String>> byModule = new LinkedHashMap<>();
    private final Map<String, String> moduleOf = new LinkedHashMap<>();

    /** Every aliased name (and primary name) this install owns, in lower case, mapped to the owning
     *  command. Roots are claimed too, so an alias can never point at a command name another command
     *  already holds. */
    private final Map<String, String> claimed = new LinkedHashMap<>();

    /** Human-readable collisions; every place a binding is dropped is recorded here. */
    private final List<String> conflicts = new ArrayList<>();

    /**
     * An alias that an earlier command had, but which a later command's builtin alias took over.
     */
    public record StaleAlias(String moduleId, String command, String alias, String winner) {}

    private final List<StaleAlias> stale = new ArrayList<>();

    /**
     * What a command was registered with, so later edits to the config can be recognised.
     */
    public record Applied(String moduleId, String configKey, boolean enabled, String name, List<String> aliases) {}

    private final List<Applied> applied = new ArrayList<>();

    /**
     * The alias list is copied so later alias drops on the command do not change the recorded
     * snapshot.
     */
    public void noteApplied(String moduleId, String configKey, boolean enabled, String name, List<String> aliases) {
        applied.add(new Applied(moduleId, configKey, enabled, name, List.copyOf(aliases)));
    }

    /**
     * Compares the current module config files against what each command was registered with.
     */
    public List<MessageService.Line> driftedFromConfig(ConfigService configs) {
        List<MessageService.Line> drifted = new ArrayList<>();
        for (Applied entry : applied) {
            ConfigFile mc = configs.module(entry.moduleId());
            if (mc == null) {
                continue;
            }
            String file = "modules/" + entry.moduleId() + ".yml";
            // The recorded name is passed as the default, so a config without a name entry does
            // not read as a rename.
            CommandNames now = CommandNames.of(mc, entry.configKey(), entry.name());

            // An enable/disable change is reported alone. Renames and alias changes for that
            // command are then skipped.
            if (now.enabled() != entry.enabled()) {
                drifted.add(new MessageService.Line(
                        now.enabled() ? "admin.drift-enabled" : "admin.drift-disabled",
                        "command", entry.name(), "file", file));
                continue;
            }
            if (!now.enabled()) {
                continue;
            }
            if (!now.name().equalsIgnoreCase(entry.name())) {
                drifted.add(new MessageService.Line("admin.drift-renamed",
                        "command", entry.name(), "name", now.name(), "file", file));
            }
            for (String alias : now.aliases()) {
                if (alias == null || alias.isBlank()) {
                    continue;
                }
                // Only aliases that were added are reported. Aliases removed from config produce
                // no line.
                if (entry.aliases().stream().noneMatch(alias::equalsIgnoreCase)) {
                    drifted.add(new MessageService.Line("admin.drift-alias", "command", entry.name(), "alias", alias));
                }
            }
        }
        return drifted;
    }

    /**
     * Commands not registered because another plugin already has the name. Only filled when
     * {@link #coexist} is on.
     */
    private final List<String> skipped = new ArrayList<>();

    private boolean coexist;
    private int registered;

    /**
     * Queues a command for registration, dropping a name or alias that is already claimed.
     */
    public void add(String moduleId, ShadowCommand command) {
        if (command == null) {
            return;
        }
        String name = command.name().toLowerCase(Locale.ROOT);

        // The primary name is checked against both names and aliases already claimed. A clash
        // drops the whole command, aliases included.
        String holder = claimed.get(name);
        if (holder != null) {
            conflicts.add("/" + name + " (" + moduleId + ") is already taken by /" + holder
                    + "; the second one was dropped");
            return;
        }

        Set<String> kept = new LinkedHashSet<>();
        for (String raw : command.aliases()) {
            String alias = raw.toLowerCase(Locale.ROOT);
            String taken = claimed.get(alias);
            if (taken == null) {
                kept.add(alias);
                continue;
            }

            // The alias is taken. A builtin alias of this command takes it over from a command that
            // only got it from config; in every other case this command's alias is dropped.
            ShadowCommand incumbent = pending.get(taken);
            // Builtin status is checked against the alias itself, so an incumbent counts as
            // builtin only if its own subclass declared this exact alias.
            boolean incumbentIsBuiltin = incumbent != null && incumbent.declaresAlias(alias);
            boolean joinerIsBuiltin = command.declaresAlias(alias);

            // Takeover needs the newcomer builtin and the incumbent config-only. Two builtins or
            // two config aliases keep first-come ownership. Because primary names map to
            // themselves, an alias equal to another command's name is that command's root; it is
            // never dropped that way.
            if (joinerIsBuiltin && !incumbentIsBuiltin && incumbent != null && !alias.equals(taken)) {
                incumbent.dropAlias(alias);
                claimed.remove(alias);
                kept.add(alias);
                stale.add(new StaleAlias(moduleOf.getOrDefault(taken, "?"), taken, alias, name));
                continue;
            }

            conflicts.add("alias /" + alias + " of /" + name + " is already taken by /" + taken
                    + "; the alias was dropped. Change it in modules/" + moduleId + ".yml if you want it"
                    + " here instead.");
        }
        // Drops the command's aliases that lost a conflict, so what gets registered matches what
        // was claimed.
        command.retainAliases(kept);
        // The name is claimed alongside the aliases, so a later alias can never shadow this
        // command's root.
        claimed.put(name, name);
        for (String alias : kept) {
            claimed.put(alias, name);
        }

        pending.put(name, command);
        byModule.computeIfAbsent(moduleId, k -> new ArrayList<>()).add(name);
        moduleOf.put(name, moduleId);
    }

    public List<String> conflicts() {
        return conflicts;
    }

    public List<StaleAlias> staleAliases() {
        return stale;
    }

    public String moduleOf(String command) {
        return moduleOf.getOrDefault(command.toLowerCase(Locale.ROOT), "?");
    }

    /** Opt into coexisting with other plugins. */
    public void coexist(boolean enabled) {
        this.coexist = enabled;
    }

    public List<String> skipped() {
        return skipped;
    }

    public void flush(Commands registrar) {
        // The counters reset on each flush, so flushing again reports only the latest pass.
        registered = 0;
        skipped.clear();
        for (ShadowCommand command : pending.values()) {
            // Only checked when coexist is on. Otherwise a same-named plugin command is registered
            // over regardless.
            if (coexist && takenByAnotherPlugin(command.name())) {
                skipped.add(command.name());
                continue;
            }
            registrar.register(command.name(), command.descriptionText(), command.aliases(), command);
            registered++;
        }
    }

    /**
     * True if a plugin command with this name belongs to a plugin other than ShadowEssentials.
     */
    private static boolean takenByAnotherPlugin(String name) {
        PluginCommand existing = Bukkit.getPluginCommand(name);
        if (existing == null) {
            return false;
        }
        // Matches by plugin name, case-insensitively. A command owned by this plugin's own name
        // never counts as taken.
        return !existing.getPlugin().getName().equalsIgnoreCase("ShadowEssentials");
    }

    public int registeredCount() {
        return registered;
    }

    public int pendingCount() {
        return pending.size();
    }

    public List<String> commandsOf(String moduleId) {
        return byModule.getOrDefault(moduleId, List.of());
    }

    /**
     * Lookup is by primary name only. An alias returns null.
     */
    public ShadowCommand get(String name) {
        return pending.get(name.toLowerCase(Locale.ROOT));
    }

    public Map<String, ShadowCommand> all() {
        return pending;
    }
}
