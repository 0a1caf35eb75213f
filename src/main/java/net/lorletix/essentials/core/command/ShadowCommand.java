package net.lorletix.essentials.core.command;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Base class for every ShadowEssentials command.
 *
 * <p>Subclasses implement {@link #run(CommandCtx)} and optionally {@link #complete}. Everything the
 * subclass would otherwise repeat — permission check, sender type, cooldown, error reporting,
 * timing, audit — happens once in {@link #execute} here.
 */
public abstract class ShadowCommand implements BasicCommand {

    /** Per-command cooldown bypass; {@code <command>} is replaced by the command name. */
    public static final String PERM_BYPASS_COOLDOWN = "shadowessentials.bypass.cooldown.<command>";

    protected final ShadowCore core;

    private String name;
    private final List<String> aliases = new ArrayList<>();

    /**
     * Aliases the subclass declared itself, kept apart from ones added from config and from what
     * survived the conflict pass.
     */
    private final Set<String> builtinAliases = new java.util.LinkedHashSet<>();
    private String permission;
    private String description = "";
    protected boolean playerOnly;
    protected boolean consoleOnly;
    private String cooldownKey;
    private Duration cooldown = Duration.ZERO;
    private boolean audit;

    protected ShadowCommand(ShadowCore core, String name) {
        this.core = core;
        this.name = name;
    }

    // ------------------------------------------------------------------------------------------
    // Fluent configuration.
    // ------------------------------------------------------------------------------------------
    protected ShadowCommand aliases(String... values) {
        for (String v : values) {
            if (v != null && !v.isBlank()) {
                String lower = v.toLowerCase(java.util.Locale.ROOT);
                aliases.add(lower);
                builtinAliases.add(lower);
            }
        }
        return this;
    }

    protected ShadowCommand permission(String node) {
        this.permission = node;
        return this;
    }

    protected ShadowCommand description(String text) {
        this.description = text == null ? "" : text;
        return this;
    }

    protected ShadowCommand playerOnly() {
        this.playerOnly = true;
        return this;
    }

    protected ShadowCommand consoleOnly() {
        this.consoleOnly = true;
        return this;
    }

    protected ShadowCommand cooldown(String key, Duration duration) {
        this.cooldownKey = key;
        this.cooldown = duration == null ? Duration.ZERO : duration;
        return this;
    }

    /** Append to the audit log on successful execution. */
    protected ShadowCommand audited() {
        this.audit = true;
        return this;
    }

    /**
     * Applies a name and alias override read from the module's config.
     */
    public void configureFromConfig(String configuredName, java.util.List<String> configuredAliases) {
        if (configuredName != null && !configuredName.isBlank()) {
            // Blank or null names leave the constructor name in place. Note that the constructor
            // name itself is not lower-cased here.
            this.name = configuredName.toLowerCase(java.util.Locale.ROOT);
        }
        if (configuredAliases != null) {
            for (String alias : configuredAliases) {
                if (alias != null && !alias.isBlank()) {
                    String lower = alias.toLowerCase(java.util.Locale.ROOT);
                    // Config aliases are appended after builtin ones without duplicates, and never
                    // enter builtinAliases.
                    if (!aliases.contains(lower)) {
                        aliases.add(lower);
                    }
                }
            }
        }
        // An alias identical to the name is dropped.
        aliases.remove(name);
    }

    /** Keeps only the aliases the registry did not drop. */
    void retainAliases(java.util.Collection<String> kept) {
        aliases.retainAll(kept);
    }

    /** The registry calls this when another command's builtin alias takes this alias over. */
    void dropAlias(String alias) {
        aliases.remove(alias);
    }

    /** True if the subclass itself declared this alias rather than it coming from config. */
    boolean declaresAlias(String alias) {
        return builtinAliases.contains(alias);
    }

    // ------------------------------------------------------------------------------------------
    // Accessors used by the help / registry machinery.
    // ------------------------------------------------------------------------------------------
    public String name() {
        return name;
    }

    public List<String> aliases() {
        return aliases;
    }

    public String descriptionText() {
        return description;
    }

    public String permission() {
        return permission;
    }

    public boolean canUse(CommandSender sender) {
        return permission == null || sender.hasPermission(permission);
    }

    // ------------------------------------------------------------------------------------------
    // Contract for subclasses.
    // ------------------------------------------------------------------------------------------

    /** Handler body. Throw {@link CommandFailure} for an expected, user-facing failure. */
    protected abstract void run(CommandCtx ctx);

    /** Suggestions for the argument being typed. The plumbing filters them by the current prefix. */
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        return List.of();
    }

    // ------------------------------------------------------------------------------------------
    // Brigadier plumbing (final — subclasses must not need to touch it).
    // ------------------------------------------------------------------------------------------

    @Override
    public final void execute(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();

        // Checks run in this order: sender type, permission, cooldown. A console sender of a
        // player-only command therefore sees the player-only message rather than a permission
        // error.
        if (playerOnly && !(sender instanceof Player)) {
            core.messages().send(sender, "command.player-only");
            return;
        }
        if (consoleOnly && sender instanceof Player) {
            core.messages().send(sender, "command.console-only");
            return;
        }
        if (permission != null && !sender.hasPermission(permission)) {
            core.messages().send(sender, "command.no-permission", "perm", permission);
            return;
        }
        // Only players are cooldown-limited. A zero cooldown or no key disables it, and either the
        // global or the per-command bypass node skips the check.
        if (sender instanceof Player player && cooldownKey != null && !cooldown.isZero()
                && !player.hasPermission("shadowessentials.bypass.cooldown")
                && !player.hasPermission(PERM_BYPASS_COOLDOWN.replace("<command>", name))) {
            long left = core.cooldowns().remaining(cooldownKey, player.getUniqueId());
            if (left > 0) {
                core.messages().send(sender, "command.cooldown", "time", TimeUtil.formatMillis(left));
                return;
            }
        }

        CommandCtx ctx = new CommandCtx(core, source, args);
        long startedNanos = System.nanoTime();
        try {
            // The handler runs only after every gate has passed, so run can rely on the permission
            // and sender type holding.
            run(ctx);
        } catch (CommandFailure failure) {
            if (failure.messageKey() != null) {
                core.messages().send(sender, failure.messageKey(), failure.placeholders());
            }
            // Failures return before the cooldown and audit below, so a failed or rejected attempt
            // neither starts a cooldown nor writes an audit entry. A CommandFailure with a null
            // key fails silently.
            return;
        } catch (Exception e) {
            String id = core.errors().report(e, "command:" + name);
            core.messages().send(sender, "command.internal-error", "id", id);
            return;
        } finally {
            // Timing is recorded on success, expected failure and error alike.
            core.profiler().recordCommand(name, System.nanoTime() - startedNanos);
        }

        // Unlike the pre-check, only the global bypass node is tested here. A holder of just the
        // per-command bypass still gets the cooldown set, but it is never enforced on them.
        if (sender instanceof Player player && cooldownKey != null && !cooldown.isZero()
                && !player.hasPermission("shadowessentials.bypass.cooldown")) {
            core.cooldowns().set(cooldownKey, player.getUniqueId(), cooldown);
        }
        if (audit) {
            // The first argument goes in separately, or null when there are none. The full joined
            // argument line is recorded as well.
            core.audit().record(sender, name, args.length == 0 ? null : args[0],
                    String.join(" ", args));
        }
    }

    @Override
    public final Collection<String> suggest(CommandSourceStack source, String[] args) {
        if (permission != null && !source.getSender().hasPermission(permission)) {
            return List.of();
        }
        // The argument being typed is the last one. With no arguments, index 0 and an empty prefix
        // are passed.
        int index = Math.max(0, args.length - 1);
        String partial = args.length == 0 ? "" : args[args.length - 1];
        try {
            List<String> raw = complete(new CommandCtx(core, source, args), index, partial);
            if (raw.isEmpty()) {
                return raw;
            }
            // Prefix matching ignores case, and null suggestions are discarded.
            String needle = partial.toLowerCase(Locale.ROOT);
            List<String> filtered = new ArrayList<>(raw.size());
            for (String s : raw) {
                if (s != null && s.toLowerCase(Locale.ROOT).startsWith(needle)) {
                    filtered.add(s);
                }
            }
            return filtered;
        } catch (Exception e) {
            // Tab-completion must never throw into the client.
            return List.of();
        }
    }

    /**
     * Expected failure with a message. Stack trace suppressed — these are control flow, not bugs.
     */
    public static final class CommandFailure extends RuntimeException {
        private final String messageKey;
        private final Object[] placeholders;

        public CommandFailure(String messageKey, Object... placeholders) {
            // No cause, suppression disabled and no stack trace captured, which keeps this cheap
            // to throw as control flow.
            super(messageKey, null, false, false);
            this.messageKey = messageKey;
            this.placeholders = placeholders;
        }

        public String messageKey() {
            return messageKey;
        }

        public Object[] placeholders() {
            return placeholders;
        }
    }
}
