/*
 * Lists the command waits still holding a player back and lets staff clear them. A first argument
 * of reset goes to the reset branch. Any other first argument names an online player to inspect,
 * which needs a second permission. Rules the target can bypass, or whose remaining time is zero,
 * are left out. A ONCE rule is shown without a time, because its remaining span is a fixed ten
 * years rather than a countdown. Tab completion offers the same arguments, filtered by the same
 * permissions.
 */
package net.lorletix.essentials.module.rule;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** {@code /cooldowns} shows the waits you are on, and lets staff reset them. */
final class CooldownsCommand extends ShadowCommand {

    private final CommandRuleService rules;

    CooldownsCommand(ShadowCore core, CommandRuleService rules) {
        super(core, "cooldowns");
        this.rules = rules;
        aliases("cd");
        description("Show the command waits you are on");
        permission("shadowessentials.command.cooldowns");
    }

    @Override
    protected void run(CommandCtx ctx) {
        // The word reset wins over a player name in the first slot, so this branch is taken
        // whenever it appears there.
        if (ctx.has(0) && ctx.str(0).equalsIgnoreCase("reset")) {
            reset(ctx);
            return;
        }

        // From the console there is no player, so target stays null unless a name is given, and
        // the check below then fails with player-only.
        Player target = ctx.playerOrNull();
        if (ctx.has(0)) {
            if (!ctx.sender().hasPermission("shadowessentials.command.cooldowns.other")) {
                throw ctx.fail("command.no-permission", "perm", "shadowessentials.command.cooldowns.other");
            }
            target = ctx.onlinePlayer(0);
        }
        if (target == null) throw ctx.fail("command.player-only");

        List<String[]> waiting = new ArrayList<>();
        for (CommandRule rule : rules.rules()) {
            if (target.hasPermission(rule.bypassPermission())) continue;
            Duration left = rules.remaining(target, rule);
            if (left.isZero()) continue;
            // A null time marks a ONCE rule, which the loop below turns into the entry-once
            // message instead of a formatted time.
            waiting.add(new String[]{rule.id(), rule.mode() == CommandRule.Mode.ONCE ? null : TimeUtil.format(left)});
        }

        if (waiting.isEmpty()) {
            ctx.msg("rules.none", "player", target.getName());
            return;
        }
        ctx.msg("rules.header", "player", target.getName(), "count", String.valueOf(waiting.size()));
        for (String[] row : waiting) {
            if (row[1] == null) ctx.msg("rules.entry-once", "rule", row[0]);
            else ctx.msg("rules.entry", "rule", row[0], "time", row[1]);
        }
    }

    private void reset(CommandCtx ctx) {
        if (!ctx.sender().hasPermission("shadowessentials.command.cooldowns.reset")) {
            throw ctx.fail("command.no-permission", "perm", "shadowessentials.command.cooldowns.reset");
        }
        if (!ctx.has(1)) throw ctx.fail("rules.reset-usage");
        Player target = ctx.onlinePlayer(1);
        // The rule id is lowercased to match how ids are stored. With no third argument, null
        // clears every wait the player has, shown as * in the reply.
        String rule = ctx.has(2) ? ctx.str(2).toLowerCase(Locale.ROOT) : null;
        rules.reset(target.getUniqueId(), rule);
        ctx.msg("rules.reset", "player", target.getName(), "rule", rule == null ? "*" : rule);
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index == 0) {
            List<String> out = new ArrayList<>();
            if (ctx.sender().hasPermission("shadowessentials.command.cooldowns.reset")) out.add("reset");
            if (ctx.sender().hasPermission("shadowessentials.command.cooldowns.other")) {
                for (Player online : Bukkit.getOnlinePlayers()) out.add(online.getName());
            }
            return out;
        }
        // Player names are offered in the second slot only after reset, because viewing another
        // player uses the first slot.
        if (index == 1 && ctx.str(0, "").equalsIgnoreCase("reset")) {
            List<String> names = new ArrayList<>();
            for (Player online : Bukkit.getOnlinePlayers()) names.add(online.getName());
            return names;
        }
        if (index == 2 && ctx.str(0, "").equalsIgnoreCase("reset")) {
            List<String> ids = new ArrayList<>();
            for (CommandRule rule : rules.rules()) ids.add(rule.id());
            return ids;
        }
        return List.of();
    }
}
