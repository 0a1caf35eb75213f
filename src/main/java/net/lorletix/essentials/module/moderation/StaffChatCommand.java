/*
 * Runs a staff-only chat channel. With text, send broadcasts it to each online holder of
 * shadowessentials.chat.staff; with no text, a player's STAFF_CHAT profile flag is toggled as a
 * latch. send filters the text, adds rank arguments, broadcasts, logs, tells a speaker nobody
 * heard them and reports to the spy service.
 */
package net.lorletix.essentials.module.moderation;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.text.WordFilter;
import net.lorletix.essentials.core.text.WordFilterService;
import net.lorletix.essentials.core.ui.SpyService;
import net.lorletix.essentials.module.core.PlayerProfile;
import net.lorletix.essentials.module.core.ProfileService;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class StaffChatCommand extends ShadowCommand {

    public StaffChatCommand(ShadowCore core) {
        super(core, "staffchat");
        aliases("sc");
        description("Talk to the staff, or latch the channel on");
        permission("shadowessentials.command.staffchat");
    }

    @Override
    protected void run(CommandCtx ctx) {
        String message = ctx.rest(0);
        // Empty text toggles the latch; the console has no player profile, so it gets the usage
        // error instead.
        if (message.isBlank()) {

            Player player = ctx.playerOrNull();
            if (player == null) {
                throw ctx.fail("moderation.staff-chat-usage");
            }
            boolean on = toggle(core, player);
            ctx.msg(on ? "moderation.staff-chat-on" : "moderation.staff-chat-off");
            return;
        }
        send(core, ctx.sender(), message);
    }

    /**
     * Returns the new latch state, or false when ProfileService is not available; turning staff
     * chat on also switches TEAM_CHAT off.
     */
    public static boolean toggle(ShadowCore core, Player player) {
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        if (profiles == null) {
            return false;
        }
        boolean on = profiles.of(player).toggle(PlayerProfile.Flag.STAFF_CHAT);
        if (on) {
            profiles.of(player).flag(PlayerProfile.Flag.TEAM_CHAT, false);
        }
        return on;
    }

    /**
     * Reads the latch without changing it, and is false when ProfileService is not available.
     */
    public static boolean latched(ShadowCore core, Player player) {
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        return profiles != null && profiles.of(player).flag(PlayerProfile.Flag.STAFF_CHAT);
    }

    public static void send(ShadowCore core, CommandSender sender, String rawMessage) {
        String message = rawMessage;

        // The console and players without the bypass permission go through the word filter; a
        // blocked result stops the send, and a changed result replaces the text.
        if (!(sender instanceof Player speaker) || !speaker.hasPermission("shadowessentials.chat.bypass-filter")) {
            WordFilter.Result words = core.wordFilter().check(WordFilterService.Surface.STAFF_CHAT, message);
            if (words.blocked()) {
                core.messages().send(sender, "chat.blocked-word");
                return;
            }
            if (words.changed()) {
                message = words.message();
            }
        }
        String from = sender.getName();
        // The console gets empty rank placeholders, so the same message template renders for it.
        Object[] rank = sender instanceof Player speaker
                ? core.rankArgs(speaker.getUniqueId())
                : new Object[]{"rank_prefix", "", "rank_suffix", "", "rank_group", ""};
        Object[] arguments = ShadowCore.args(rank, "player", from, "message", message);
        boolean heard = false;
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.hasPermission("shadowessentials.chat.staff")) {
                core.messages().send(viewer, "moderation.staff-chat", arguments);
                heard = true;
            }
        }
        // The log line is written only for the console or for speakers who hold the staff
        // permission.
        if (!(sender instanceof Player)
                || sender.hasPermission("shadowessentials.chat.staff")) {
            core.logger().info("[StaffChat] " + from + ": " + message);
        }
        // heard also counts the sender if they hold the staff permission, so the alone notice goes
        // to a player only when no online player holds it.
        if (!heard && sender instanceof Player) {
            core.messages().send(sender, "moderation.staff-chat-alone");
        }

        // The spy report gets the same arguments as the broadcast, together with the current staff
        // list.
        core.spy().report(SpyService.Channel.STAFF, arguments, staffOnline().toArray(new CommandSender[0]));
    }

    private static List<Player> staffOnline() {
        List<Player> out = new ArrayList<>();
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.hasPermission("shadowessentials.chat.staff")) {
                out.add(viewer);
            }
        }
        return out;
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        return List.of();
    }
}
