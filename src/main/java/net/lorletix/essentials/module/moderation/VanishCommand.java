/*
 * Handles the vanish command in three branches chosen by the first argument. With no argument it
 * toggles the sender's own state. With "list" it prints the vanished online players. With any
 * other word it toggles the exact-named player, which needs an extra permission. Each toggle tells
 * the affected player the new state and records an audit entry with actor, target name and new
 * state. Tab completion offers "list" plus online names, and a static reminder routine pushes an
 * action-bar message to each vanished player.
 */
package net.lorletix.essentials.module.moderation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * {@code /vanish [player]} — toggle invisibility to normal players. {@code list} shows who's hidden.
 */
public final class VanishCommand extends ShadowCommand {

    private final VanishService vanish;

    public VanishCommand(ShadowCore core, VanishService vanish) {
        super(core, "vanish");
        this.vanish = vanish;
        aliases("v");
        description("Become invisible to normal players");
        permission("shadowessentials.command.vanish");
        audited();
    }

    @Override
    protected void run(CommandCtx ctx) {
        // "list" is checked case-insensitively before the name branch, so that word always selects
        // the listing rather than a player.
        String first = ctx.str(0);
        if (first != null && first.equalsIgnoreCase("list")) {
            list(ctx);
            return;
        }
        if (first != null) {
            other(ctx, first);
            return;
        }

        Player player = ctx.player();
        // toggle returns the new state after persisting it and reapplying visibility; that single
        // value picks the message key and becomes the audited value.
        boolean now = vanish.toggle(player);
        ctx.msg(now ? "moderation.vanish-on" : "moderation.vanish-off");
        core.audit().record(player, "vanish", player.getName(), String.valueOf(now));
    }

    private void other(CommandCtx ctx, String name) {
        // Acting on someone else needs the separate .other permission on top of the base command
        // permission.
        if (!ctx.sender().hasPermission("shadowessentials.command.vanish.other")) {
            throw ctx.fail("command.no-permission", "perm", "shadowessentials.command.vanish.other");
        }
        // Only a full exact name resolves; a partial name gives the unknown-player failure.
        Player target = Bukkit.getPlayerExact(name);
        if (target == null) {
            throw ctx.fail("command.unknown-player", "name", name);
        }
        boolean now = vanish.toggle(target);
        // The target gets the same on/off message as a self-toggle, while the sender gets the
        // -other variant naming the target.
        core.messages().send(target, now ? "moderation.vanish-on" : "moderation.vanish-off");
        ctx.msg(now ? "moderation.vanish-on-other" : "moderation.vanish-off-other", "player", target.getName());
        core.audit().record(ctx.sender(), "vanish", target.getName(), String.valueOf(now));
    }

    private void list(CommandCtx ctx) {
        // vanishedPlayers drops uuids with no online player, so the header count matches the
        // entries printed.
        List<Player> hidden = vanish.vanishedPlayers();
        if (hidden.isEmpty()) {
            ctx.msg("moderation.vanish-list-empty");
            return;
        }
        ctx.msg("moderation.vanish-list-header", "count", String.valueOf(hidden.size()));
        for (Player p : hidden) {
            ctx.msg("moderation.vanish-list-entry", "name", p.getName());
        }
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int arg, String partial) {
        if (arg != 0) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        // "list" is offered to everyone; names are added only for senders holding the .other
        // permission.
        out.add("list");
        if (ctx.sender().hasPermission("shadowessentials.command.vanish.other")) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (vanish.isVanished(online)
                        && !ctx.sender().hasPermission("shadowessentials.vanish.see")) {
                    continue; // can't target players that are invisible to you
                }
                out.add(online.getName());
            }
        }
        return out;
    }

    static void reminder(ShadowCore core, VanishService vanish) {
        // Nothing is sent when reminders are off or the vanished set is empty; otherwise each
        // online vanished player gets the message rendered for them.
        if (!vanish.reminder() || vanish.none()) {
            return;
        }
        for (Player p : vanish.vanishedPlayers()) {
            p.sendActionBar(core.messages().render(p, "moderation.vanish-reminder"));
        }
    }

    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
