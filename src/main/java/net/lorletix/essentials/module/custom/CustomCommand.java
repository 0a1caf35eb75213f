/*
 * Turns one configuration definition into a server command. The constructor copies aliases,
 * description, permission, sender limits and cooldown into the base command, and update swaps in a
 * reloaded definition while keeping the registered name and aliases. On each call, run reads the
 * arguments by position, fills in defaults and checks each one against its type. It then does one
 * of three things: it runs only the console and broadcast lines for a console sender, it runs the
 * action list at once when there is no cost, or it withdraws the cost asynchronously and runs the
 * actions back on the player's scheduler. Tab completion gives suggestions for each argument type
 * from the same definition.
 */
package net.lorletix.essentials.module.custom;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.util.NumberUtil;
import net.lorletix.essentials.core.util.TimeUtil;
import net.lorletix.essentials.module.kit.KitService;
import net.lorletix.essentials.module.vip.VipService;
import net.lorletix.essentials.module.warp.WarpService;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * One command declared in the custom command config. Its behaviour comes entirely from the
 * definition: validate the arguments, charge the cost if there is one, then run the
 * action list.
 */
final class CustomCommand extends ShadowCommand {

    /**
     * Not final because update replaces it. run, complete, usage and cooldownOf all read whichever
     * definition is current when they are called.
     */
    private CustomCommandModule.Definition definition;

    CustomCommand(ShadowCore core, CustomCommandModule.Definition definition) {
        super(core, definition.name());
        this.definition = definition;

        aliases(definition.aliases().toArray(new String[0]));
        // A null or blank description falls back to the fixed text "Custom command".
        description(definition.description() == null || definition.description().isBlank()
                ? "Custom command" : definition.description());
        if (definition.permission() != null && !definition.permission().isBlank()) {
            permission(definition.permission());
        }
        if (definition.playerOnly()) {
            playerOnly();
        }
        if (definition.consoleOnly()) {
            consoleOnly();
        }
        // The cooldown key is "custom." plus the definition id, so id "heal" gives "custom.heal".
        // A null or zero duration registers no cooldown here.
        if (definition.cooldown() != null && !definition.cooldown().isZero()) {
            cooldown("custom." + definition.id(), definition.cooldown());
        }
        // Every use is audited.
        audited();
    }

    void update(CustomCommandModule.Definition updated) {
        this.definition = updated;
        // Rights, sender type and cooldown follow the file; the name and aliases stay as registered.
        permission(updated.permission() == null || updated.permission().isBlank() ? null : updated.permission());
        // The fields are assigned directly, so a false value from the reloaded file applies as
        // well as a true one.
        playerOnly = updated.playerOnly();
        consoleOnly = updated.consoleOnly();
        cooldown("custom." + updated.id(), updated.cooldown());
    }

    @Override
    protected void run(CommandCtx ctx) {
        // Insertion order follows the argument list, and runFromConsole replaces placeholders in
        // that order. If two arguments share a name, the later value overwrites the earlier one.
        Map<String, String> values = new LinkedHashMap<>();
        List<CustomCommandModule.Argument> arguments = definition.arguments();
        for (int i = 0; i < arguments.size(); i++) {
            CustomCommandModule.Argument argument = arguments.get(i);
            // A greedy argument reads from position i onward through ctx.rest, while every other
            // type reads only position i.
            String raw = argument.type() == CustomCommandModule.ArgumentType.GREEDY_STRING
                    ? ctx.rest(i) : ctx.str(i);
            if (raw == null || raw.isBlank()) {
                if (argument.required()) {
                    throw ctx.fail("custom.missing-argument", "argument", argument.name(),
                            "usage", usage());
                }
                // A missing optional argument takes its default, or the empty string when there is
                // none. The blank check on the next step then skips validation for it.
                raw = argument.def() == null ? "" : argument.def();
            }
            if (!raw.isBlank() && !validate(argument, raw)) {
                throw ctx.fail("custom.bad-argument", "argument", argument.name(),
                        "value", raw, "type", argument.type().name().toLowerCase(Locale.ROOT));
            }
            values.put(argument.name(), raw);
        }

        Player player = ctx.playerOrNull();
        if (player == null) {
            // Console: the cost has no one to charge.
            runFromConsole(values);
            return;
        }

        BigDecimal cost = definition.cost();
        // A null, zero or negative cost, or one the economy reports as free, runs the actions at
        // once with no withdrawal.
        if (cost == null || cost.signum() <= 0 || core.economy().isFree(cost)) {
            core.actions().run(player, definition.actions(), values);
            return;
        }
        // The withdrawal completes later. The callback moves back onto the player's entity
        // scheduler before it sends the failure message or runs the actions.
        core.economy().withdraw(player.getUniqueId(), cost, "custom-command")
                .thenAccept(result -> core.scheduler().entity(player, () -> {
                    if (!result.ok()) {
                        core.messages().send(player, "economy.not-enough",
                                "amount", core.economy().format(cost, core.messages().localeOf(player)));
                        return;
                    }
                    // The definition field is read when the callback runs, so a reload that lands
                    // during the withdrawal runs the new action list.
                    core.actions().run(player, definition.actions(), values);
                }));
    }

    private void runFromConsole(Map<String, String> values) {
        // Each "<name>" placeholder is replaced with its argument value. For example, "console:
        // give <target> diamond" with target=Steve becomes "console: give Steve diamond". The
        // prefix checks use lowercase, so "CONSOLE:" also matches.
        for (String raw : definition.actions()) {
            String action = raw;
            for (Map.Entry<String, String> entry : values.entrySet()) {
                action = action.replace("<" + entry.getKey() + ">", entry.getValue());
            }
            String lower = action.toLowerCase(Locale.ROOT);
            if (lower.startsWith("console:")) {
                String command = action.substring("console:".length()).trim();
                // A leading slash is dropped before dispatch, so "console: /say hi" runs as "say
                // hi".
                if (command.startsWith("/")) command = command.substring(1);
                final String finalCommand = command;
                core.scheduler().global(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCommand));
            } else if (lower.startsWith("broadcast:")) {
                // Without a player only console: and broadcast: lines are run.
                String message = action.substring("broadcast:".length());
                // The text after the prefix is sent raw to each online player, with no trimming.
                for (Player viewer : Bukkit.getOnlinePlayers()) {
                    core.messages().sendRaw(viewer, message);
                }
            }
        }
    }

    /**
     * For a required target and an optional amount this builds "/name <target> [amount]".
     */
    private String usage() {
        StringBuilder usage = new StringBuilder("/").append(name());
        for (CustomCommandModule.Argument argument : definition.arguments()) {
            usage.append(argument.required() ? " <" : " [").append(argument.name())
                    .append(argument.required() ? ">" : "]");
        }
        return usage.toString();
    }

    /**
     * Only the listed types are checked here; every other type passes. KIT, WARP and VIP_TIER also
     * pass any value when their service is not loaded.
     */
    private boolean validate(CustomCommandModule.Argument argument, String raw) {
        return switch (argument.type()) {
            case INTEGER -> isLong(raw);
            case DOUBLE, MONEY -> NumberUtil.parseAmount(raw) != null;
            case BOOLEAN -> raw.equalsIgnoreCase("true") || raw.equalsIgnoreCase("false");
            // The name must exactly match a player who is online, so offline names fail.
            case PLAYER -> Bukkit.getPlayerExact(raw) != null;
            case WORLD -> Bukkit.getWorld(raw) != null;
            case MATERIAL -> Material.matchMaterial(raw) != null;
            case DURATION -> TimeUtil.parse(raw) != null;
            case KIT -> {
                KitService kits = core.serviceOrNull(KitService.class);
                yield kits == null || kits.kit(raw).isPresent();
            }
            case WARP -> {
                WarpService warps = core.serviceOrNull(WarpService.class);
                yield warps == null || warps.warp(raw).isPresent();
            }
            case VIP_TIER -> {
                VipService vip = core.serviceOrNull(VipService.class);
                yield vip == null || vip.tier(raw).isPresent();
            }
            // A CHOICE with no configured values accepts anything. Otherwise the match ignores
            // case, so "YES" matches a value of "yes".
            case CHOICE -> argument.values().isEmpty()
                    || argument.values().stream().anyMatch(value -> value.equalsIgnoreCase(raw));
            default -> true;
        };
    }

    private static boolean isLong(String raw) {
        try {
            // The value is trimmed only for this check, so " 5 " passes, but the untrimmed text is
            // what goes into the values map.
            Long.parseLong(raw.trim());
            return true;
        } catch (NumberFormatException bad) {
            return false;
        }
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        List<CustomCommandModule.Argument> arguments = definition.arguments();
        // An index past the last declared argument gets no suggestions.
        if (index < 0 || index >= arguments.size()) {
            return List.of();
        }
        CustomCommandModule.Argument argument = arguments.get(index);
        return switch (argument.type()) {
            // The partial text is not used in this method, so every type returns its full list.
            case CHOICE -> argument.values();
            case PLAYER, OFFLINE_PLAYER -> {
                List<String> names = new ArrayList<>();
                for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
                yield names;
            }
            case WORLD -> {
                List<String> names = new ArrayList<>();
                for (org.bukkit.World world : Bukkit.getWorlds()) names.add(world.getName());
                yield names;
            }
            // MATERIAL and the number and duration types return fixed sample lists rather than
            // every valid value.
            case MATERIAL -> List.of("DIAMOND", "IRON_INGOT", "GOLD_INGOT", "EMERALD");
            case DURATION -> List.of("30s", "5m", "1h", "1d", "7d");
            case KIT -> {
                KitService kits = core.serviceOrNull(KitService.class);
                if (kits == null) yield List.of();
                yield new ArrayList<>(kits.kits().keySet());
            }
            case WARP -> {
                WarpService warps = core.serviceOrNull(WarpService.class);
                if (warps == null) yield List.of();
                List<String> names = new ArrayList<>();
                warps.all().forEach(warp -> names.add(warp.name()));
                yield names;
            }
            case VIP_TIER -> {
                VipService vip = core.serviceOrNull(VipService.class);
                if (vip == null) yield List.of();
                yield new ArrayList<>(vip.tiers().keySet());
            }
            case INTEGER -> List.of("1", "5", "10", "64");
            case DOUBLE, MONEY -> List.of("100", "1000", "10000");
            case BOOLEAN -> List.of("true", "false");
            // Falls back to the argument's default, or to a "<name>" placeholder when there is no
            // default.
            default -> argument.def() != null ? List.of(argument.def()) : List.of("<" + argument.name() + ">");
        };
    }

    /** @return the configured cooldown. */
    Duration cooldownOf() {
        // Reads the current definition, so after update it returns the reloaded value, which may
        // be null.
        return definition.cooldown();
    }
}
