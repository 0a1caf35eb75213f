/*
 * Builds custom commands from the module config's commands section and keeps one CustomCommand per
 * enabled entry. On enable, read fills the definitions map, then each definition is registered. On
 * reload, the map is rebuilt and each new definition is pushed into the already-registered command
 * found under its configured name. Entries without actions are skipped, arguments without a name
 * are dropped, and arguments with an unknown type fall back to STRING.
 */
package net.lorletix.essentials.module.custom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.module.ModuleContext;
import net.lorletix.essentials.core.util.NumberUtil;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Commands declared in the module's config.
 *
 * <p>Every enabled entry under {@code commands:} becomes a command. An argument has a
 * {@code name} and a {@code type}; its value is substituted into the actions. The actions
 * are the entire behaviour of the command. A {@code cost} is withdrawn before the actions run.
 */
public final class CustomCommandModule implements net.lorletix.essentials.core.module.Module {

    /** One declared argument: its name, its type, whether it is required and its choices. */
    record Argument(String name, ArgumentType type, boolean required, String def, List<String> values) {}

    /** A command as declared in the file: its name, its arguments, the cost and the actions. */
    record Definition(String id, String name, List<String> aliases, String description,
                      String permission, java.time.Duration cooldown, BigDecimal cost,
                      boolean consoleOnly, boolean playerOnly, List<Argument> arguments,
                      List<String> actions) {}

    /** The argument types a custom command can take. */
    enum ArgumentType {
        STRING, GREEDY_STRING, INTEGER, DOUBLE, BOOLEAN, PLAYER, OFFLINE_PLAYER, WORLD,
        MATERIAL, MONEY, DURATION, KIT, WARP, VIP_TIER, CHOICE;

        /**
         * Returns null for a null or unrecognised name instead of throwing. Trimming and
         * upper-casing with the root locale let " integer" match INTEGER whatever the default
         * locale is.
         */
        static ArgumentType of(String raw) {
            if (raw == null) return null;
            try {
                return ArgumentType.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException unknown) {
                return null;
            }
        }
    }

    /**
     * Keyed by the lower-cased config id, so two ids that differ only in case collapse into one
     * entry, and the later one in the file wins. Insertion order follows the file, which is also
     * the registration order.
     */
    private final Map<String, Definition> definitions = new LinkedHashMap<>();

    @Override
    public String id() {
        return "custom-command";
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        ShadowCore core = context.core();
        read(core, context.config());

        for (Definition definition : definitions.values()) {
            context.commandAlways(new CustomCommand(core, definition));
        }
        if (!definitions.isEmpty()) {
            core.logger().info("Custom commands loaded: " + definitions.size());
        }
    }

    /**
     * The definitions are read again and swapped into the registered commands found by name.
     * The command objects themselves stay registered; a command removed from the file is
     * logged and stays registered until the next restart.
     */
    @Override
    public void onReload(ModuleContext context) {
        // The copy must be taken before read clears the map, or removed ids could not be found
        // afterwards.
        Map<String, Definition> before = new LinkedHashMap<>(definitions);
        read(context.core(), context.config());
        for (Definition definition : definitions.values()) {
            net.lorletix.essentials.core.command.ShadowCommand live =
                    context.core().commands().get(definition.name());
            if (live instanceof CustomCommand custom) {
                custom.update(definition);
            }
        }
        // Compares ids, not command names, between the old and the new map.
        for (String id : before.keySet()) {
            if (!definitions.containsKey(id)) {
                context.core().logger().info("Custom command /" + id + " was removed from the file; "
                        + "it stays registered until the next restart.");
            }
        }
    }

    private void read(ShadowCore core, ConfigFile config) {
        definitions.clear();
        if (config == null) return;
        ConfigurationSection root = config.section("commands");
        if (root == null) return;

        for (String id : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(id);
            // An entry is enabled unless it says enabled: false.
            if (section == null || !section.getBoolean("enabled", true)) continue;

            List<String> actions = section.getStringList("actions");
            if (actions.isEmpty()) {
                core.logger().warning("Custom command " + id + " has no actions; skipped.");
                continue;
            }

            List<Argument> arguments = new ArrayList<>();
            for (Map<?, ?> raw : section.getMapList("arguments")) {
                Argument argument = readArgument(core, id, raw);
                if (argument != null) arguments.add(argument);
            }

            // The name defaults to the raw id, and both are lower-cased. Example: cost: {amount:
            // 25} passes "25" to parseAmount. With no cost key the default is null, which
            // parseAmount turns into BigDecimal.ZERO.
            definitions.put(id.toLowerCase(Locale.ROOT), new Definition(
                    id.toLowerCase(Locale.ROOT),
                    section.getString("name", id).toLowerCase(Locale.ROOT),
                    section.getStringList("aliases"),
                    section.getString("description", ""),
                    section.getString("permission"),
                    parseDuration(section.getString("cooldown")),
                    parseAmount(section.getString("cost.amount",
                            section.contains("cost") ? "0" : null)),
                    section.getBoolean("console-only", false),
                    section.getBoolean("player-only", false),
                    arguments,
                    actions));
        }
    }

    private Argument readArgument(ShadowCore core, String commandId, Map<?, ?> raw) {
        Object name = raw.get("name");
        if (name == null) {
            core.logger().warning("An argument of " + commandId + " has no name; skipped.");
            return null;
        }
        // String.valueOf turns a missing type into the text "null". That text matches no constant,
        // so the warning is logged and STRING is used.
        ArgumentType type = ArgumentType.of(String.valueOf(raw.get("type")));
        if (type == null) {
            core.logger().warning("Unknown argument type in " + commandId + ": " + raw.get("type"));
            type = ArgumentType.STRING;
        }
        List<String> values = new ArrayList<>();
        Object rawValues = raw.get("values");
        // A values entry that is not a list is ignored, which leaves the choices empty. Each list
        // element is stored as its string form.
        if (rawValues instanceof List<?> list) {
            for (Object value : list) values.add(String.valueOf(value));
        }
        // An argument is required when the key is absent. Otherwise only a case-insensitive "true"
        // keeps it required, so required: yes makes it optional. A missing default stays null
        // rather than becoming "null".
        return new Argument(String.valueOf(name), type,
                raw.get("required") == null || Boolean.parseBoolean(String.valueOf(raw.get("required"))),
                raw.get("default") == null ? null : String.valueOf(raw.get("default")),
                values);
    }

    private static java.time.Duration parseDuration(String raw) {
        // A missing or blank cooldown yields null without calling TimeUtil.
        return raw == null || raw.isBlank() ? null : TimeUtil.parse(raw);
    }

    private static BigDecimal parseAmount(String raw) {
        // A missing or blank amount yields ZERO, and so does a null result from NumberUtil. The
        // stored cost is therefore never null.
        if (raw == null || raw.isBlank()) return BigDecimal.ZERO;
        BigDecimal parsed = NumberUtil.parseAmount(raw);
        return parsed == null ? BigDecimal.ZERO : parsed;
    }
}
