/*
 * Runs a player's action list entry by entry: caller placeholders are filled in, each entry is
 * split into a type and argument by runOne, and if entries are decided through Conditions.test. A
 * sleep entry ends the current pass and schedules the untouched remainder, so one chain may finish
 * across several ticks. Commands, experience, levels, kit claims, inventory closing and menus go
 * through the core scheduler, while messages, titles, sounds, economy and VIP calls happen
 * directly. An exception in one entry is reported and the chain moves on to the next.
 */
package net.lorletix.essentials.core.action;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.title.Title;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.text.MessageService;
import net.lorletix.essentials.core.util.NumberUtil;
import net.lorletix.essentials.core.util.TimeUtil;
import net.lorletix.essentials.module.kit.KitService;
import net.lorletix.essentials.module.vip.VipService;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Executes action chains of {@code type:argument} entries.
 *
 * <p>Two rules define the model:
 * <ul>
 *   <li>{@code if:} acts as a guard: when its condition fails and there is no else branch, the
 *       rest of the chain is aborted.</li>
 *   <li>{@code stop} returns {@code false}, which aborts the rest of the chain.</li>
 * </ul>
 *
 * <p>{@code sleep:DURATION} splits the chain and schedules the remainder.
 */
public final class ActionRunner {

    private final ShadowCore core;

    public ActionRunner(ShadowCore core) {
        this.core = core;
    }

    /** Run a {@code ;}-separated chain. */
    public void run(Player player, String chain) {
        // A null or blank string runs nothing. Splitting happens before any entry is parsed, so
        // every ';' ends an entry, including one meant as a title's subtitle separator; the list
        // overload keeps it intact.
        if (chain == null || chain.isBlank()) {
            return;
        }
        run(player, List.of(chain.split(";")));
    }

    public void run(Player player, List<String> actions) {
        run(player, actions, Map.of());
    }

    public void run(Player player, List<String> actions, Map<String, String> arguments) {
        // Without a player nothing runs, since runOne always reads the player's name and UUID.
        if (actions == null || player == null) {
            return;
        }
        for (int i = 0; i < actions.size(); i++) {
            String raw = actions.get(i);
            if (raw == null || raw.isBlank()) {
                continue;
            }
            // Caller arguments are substituted before the sleep check, so an argument value can
            // itself form a sleep entry; <player> and <uuid> are filled in later by runOne.
            String action = substitute(raw.trim(), arguments);

            if (action.toLowerCase(Locale.ROOT).startsWith("sleep:")) {
                var delay = TimeUtil.parse(action.substring("sleep:".length()));
                // A delay that fails to parse or is not positive is skipped and the chain
                // continues without waiting.
                if (delay == null || delay.isNegative() || delay.isZero()) {
                    continue;
                }
                // Capture the remainder and resume later. Re-check the player so a recipient who
                // logged out mid-delay does not receive the payload.
                List<String> rest = new ArrayList<>(actions.subList(i + 1, actions.size()));
                // The remainder is copied because subList is only a view of the caller's list; a
                // delay that converts to zero ticks still waits one tick.
                long ticks = Math.max(1L, TimeUtil.toTicks(delay));
                core.scheduler().globalLater(() -> {
                    if (player.isOnline()) {
                        // The remainder re-enters this method with the same arguments, so any
                        // later sleep splits it again.
                        run(player, rest, arguments);
                    }
                }, ticks);
                return;
            }

            // Only stop, a failed permission:has check and a failed if guard return false; every
            // other entry, including one that threw, lets the chain go on.
            if (!runOne(player, action)) {
                return;
            }
        }
    }

    /** Replace {@code <param>} tokens supplied by the caller. */
    private static String substitute(String action, Map<String, String> arguments) {
        if (arguments.isEmpty()) {
            return action;
        }
        String result = action;
        for (Map.Entry<String, String> entry : arguments.entrySet()) {
            result = result.replace("<" + entry.getKey() + ">", entry.getValue());
        }
        return result;
    }

    /** @return false when the chain must be aborted */
    private boolean runOne(Player player, String raw) {
        String action = raw
            .replace("<player>", player.getName())
            .replace("<uuid>", player.getUniqueId().toString());

        // Only the first colon splits, so "money:take:50" gives type "money" and argument
        // "take:50". The argument is not trimmed, so leading spaces reach message text unchanged;
        // commands and names trim for themselves.
        int colon = action.indexOf(':');
        String type = (colon < 0 ? action : action.substring(0, colon)).toLowerCase(Locale.ROOT);
        String argument = colon < 0 ? "" : action.substring(colon + 1);

        try {
            switch (type) {
                case "stop" -> {
                    return false;
                }
                case "player", "command" -> {
                    // strip trims and drops one leading slash, so "player: /spawn" runs "spawn".
                    String command = strip(argument);
                    core.scheduler().entity(player, () -> player.performCommand(command));
                }
                case "console" -> {
                    String command = strip(argument);
                    core.scheduler().global(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
                }
                case "message", "msg" -> core.messages().sendRaw(player, argument);
                case "lang" -> core.messages().send(player, argument.trim());
                case "actionbar" -> player.sendActionBar(core.messages().parse(argument));
                case "title" -> {
                    // The subtitle follows the first ';' and is empty when there is none.
                    String[] parts = argument.split(";", 2);
                    player.showTitle(Title.title(
                        core.messages().parse(parts[0]),
                        core.messages().parse(parts.length > 1 ? parts[1] : "")));
                }
                case "broadcast" -> {
                    for (Player viewer : Bukkit.getOnlinePlayers()) {
                        core.messages().sendRaw(viewer, argument);
                    }
                }
                case "sound" -> playSound(player, argument);
                case "money" -> money(player, argument);
                case "xp" -> {
                    // amountOf reads the second colon part when there is one, so "xp:10" and
                    // "xp:give:10" both give 10; an unparsable value gives 0.
                    int amount = amountOf(argument);
                    core.scheduler().entity(player, () -> player.giveExp(amount));
                }
                case "level" -> {
                    int amount = amountOf(argument);
                    // The sum is clamped at 0: a level-3 player given "level:-5" ends at level 0.
                    core.scheduler().entity(player, () -> player.setLevel(Math.max(0, player.getLevel() + amount)));
                }
                case "kit" -> kit(player, argument);
                case "vip" -> vip(player, argument);
                case "permission" -> {
                    // Only "permission:has:<node>" does anything: it aborts the chain when the node is missing.
                    String[] parts = argument.split(":", 2);
                    if (parts.length == 2 && parts[0].equalsIgnoreCase("has")) {
                        return player.hasPermission(parts[1]);
                    }
                }
                case "close" -> core.scheduler().entity(player, player::closeInventory);
                case "warp" -> {
                    // Go through the command dispatcher so whichever /warp handler is installed is used.
                    String name = argument.trim();
                    if (name.isEmpty()) {
                        core.logger().warning("Action 'warp:' without a warp name.");
                        // break only leaves the switch, so a missing name logs and the chain
                        // continues.
                        break;
                    }
                    core.scheduler().entity(player, () -> player.performCommand("warp " + name));
                }
                case "menu" -> {
                    // Open a ShadowCommand menu through its console command instead of importing it.
                    String name = argument.trim();
                    if (name.isEmpty()) {
                        core.logger().warning("Action 'menu:' without a menu name.");
                        break;
                    }
                    // Checked by name on every run; when absent the entry logs and is skipped
                    // without aborting the chain.
                    if (Bukkit.getPluginManager().getPlugin("ShadowCommand") == null) {
                        core.logger().warning("Action 'menu:" + name
                            + "' needs ShadowCommand, which is not installed.");
                        break;
                    }
                    // The console runs "scmd menu NAME PLAYER", opening the menu for the acting
                    // player.
                    core.scheduler().global(() -> Bukkit.dispatchCommand(
                        Bukkit.getConsoleSender(), "scmd menu " + name + " " + player.getName()));
                }
                case "if" -> {
                    if (!branch(player, argument)) {
                        return false; // a failed guard stops the chain
                    }
                }
                default -> core.logger().warning("Unknown action type: " + type);
            }
        } catch (Exception e) {
            // The action type is passed as context, and the method still returns true, so a
            // failing entry does not abort the chain.
            core.errors().report(e, "action:" + type);
        }
        return true;
    }

    /**
     * {@code if: condition ? then...} with an optional {@code : else...} branch.
     *
     * <p>Without {@code ?} the result of the condition is returned. Otherwise returns true when a
     * branch applied (the condition held, or an else branch ran), false when the condition failed
     * and there is no else branch.
     */
    private boolean branch(Player player, String argument) {
        // Example: " level:10 ? msg:Well done : msg:Keep going" gives condition "level:10", then
        // part "msg:Well done" and else part "msg:Keep going". Only the first '?' splits.
        int question = argument.indexOf('?');
        if (question < 0) {
            return Conditions.test(core, player, argument);
        }
        String condition = argument.substring(0, question).trim();
        String rest = argument.substring(question + 1);

        // The else separator needs a space on each side, so the colon in "msg:..." is not mistaken
        // for it; the first " : " wins, so a then part cannot contain one.
        int separator = rest.indexOf(" : ");
        String thenPart = separator < 0 ? rest.trim() : rest.substring(0, separator).trim();
        String elsePart = separator < 0 ? null : rest.substring(separator + 3).trim();

        if (Conditions.test(core, player, condition)) {
            if (!thenPart.isBlank()) {
                // runOne's result is dropped, so a stop or failed guard inside a branch does not
                // end the outer chain; only this method returning false does.
                runOne(player, thenPart);
            }
            return true;
        }
        if (elsePart != null && !elsePart.isBlank()) {
            runOne(player, elsePart);
            return true;
        }
        return false;
    }

    private static String strip(String command) {
        String value = command.trim();
        return value.startsWith("/") ? value.substring(1) : value;
    }

    private void money(Player player, String argument) {
        // Expects "give:AMOUNT" or "take:AMOUNT"; any first word other than take deposits, and
        // "money:100" has one part and does nothing.
        String[] parts = argument.split(":");
        if (parts.length < 2) {
            return;
        }
        BigDecimal amount = NumberUtil.parseAmount(parts[1]);
        if (amount == null) {
            return;
        }
        if (parts[0].equalsIgnoreCase("take")) {
            core.economy().withdraw(player.getUniqueId(), amount, "action");
        } else {
            core.economy().deposit(player.getUniqueId(), amount, "action");
        }
    }

    private void kit(Player player, String argument) {
        String[] parts = argument.split(":");
        if (parts.length < 2) {
            return;
        }
        // Without KitService, or for an unknown kit id, the entry does nothing.
        KitService kits = core.serviceOrNull(KitService.class);
        if (kits == null) {
            return;
        }
        String kitId = parts[1];
        kits.kit(kitId).ifPresent(kit -> core.scheduler().entity(player, () -> kits.claim(player, kit, true)));
    }

    private void vip(Player player, String argument) {
        String[] parts = argument.split(":");
        if (parts.length < 2) {
            return;
        }
        VipService vip = core.serviceOrNull(VipService.class);
        if (vip == null) {
            return;
        }
        String tier = parts[1];
        // A third part is parsed as the grant duration; if absent or unparsable, grant receives
        // null. Take ignores it.
        Duration duration = parts.length > 2 ? TimeUtil.parse(parts[2]) : null;
        if (parts[0].equalsIgnoreCase("take")) {
            vip.revoke(player.getUniqueId(), tier);
        } else {
            vip.grant(player.getUniqueId(), tier, duration, "action");
        }
    }

    private void playSound(Player player, String argument) {
        String[] parts = argument.split(":");
        // Format is SOUND:volume:pitch with the last two optional; an unknown sound does nothing
        // and unparsable volume or pitch fall back to 1.
        Sound sound = MessageService.soundOf(parts[0]);
        if (sound == null) {
            return;
        }
        float volume = parts.length > 1 ? parseFloat(parts[1], 1f) : 1f;
        float pitch = parts.length > 2 ? parseFloat(parts[2], 1f) : 1f;
        player.playSound(player.getLocation(), sound, volume, pitch);
    }

    private static int amountOf(String argument) {
        String[] parts = argument.split(":");
        String value = parts.length > 1 ? parts[1] : parts[0];
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static float parseFloat(String value, float fallback) {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
