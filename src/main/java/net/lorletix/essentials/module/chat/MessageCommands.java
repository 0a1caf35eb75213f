/*
 * Provides the private-messaging commands, which all work through ChatService state. Msg and Reply
 * both end in deliver, which checks mutes and ignores, runs the word filter, sends the message to
 * both sides, records the reply pair and forwards a copy to social spies. Ignore adds or removes
 * entries in ChatService's ignore sets, while IgnoreList reads the stored records, which carry
 * names. SocialSpy toggles the profile flag that deliver checks for each online player.
 */
package net.lorletix.essentials.module.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.text.WordFilter;
import net.lorletix.essentials.core.text.WordFilterService;
import net.lorletix.essentials.module.core.PlayerProfile;
import net.lorletix.essentials.module.core.ProfileService;
import net.lorletix.essentials.module.moderation.ModerationService;
import net.lorletix.essentials.module.moderation.VanishService;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Private messaging: /msg, /reply, ignore, social spy. */
public final class MessageCommands {

    /**
     * A static holder for the command classes, so it is never instantiated.
     */
    private MessageCommands() {
    }

    /**
     * Tab completion leaves out the sender and any player that vanish hides from the sender.
     */
    private static List<String> onlineNames(CommandCtx ctx) {
        List<String> names = new ArrayList<>();
        Player self = ctx.playerOrNull();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.equals(self) || VanishService.hidden(ctx.core(), ctx.sender(), player)) {
                continue;
            }
            names.add(player.getName());
        }
        return names;
    }

    /** Shared private-message delivery used by /msg and /reply. */
    static void deliver(ShadowCore core, ChatService chat, CommandSender sender, Player target, String rawMessage) {
        String message = rawMessage;
        // A console sender is null here, so the mute check, the ignore check and reply tracking
        // are all skipped for it.
        Player from = sender instanceof Player player ? player : null;

        // A muted player cannot send private messages. Only players are checked for mutes.
        if (from != null) {
            ModerationService moderation = core.serviceOrNull(ModerationService.class);
            if (moderation != null && moderation.muteOf(from.getUniqueId()).isPresent()) {
                // Sends an empty time placeholder because only whether a mute exists is checked
                // here.
                core.messages().send(from, "moderation.muted-command", "time", "");
                return;
            }
            // Receiving players ignore messages silently: the sender gets a confirmation as if sent.
            if (chat.ignoresPlayer(target.getUniqueId(), from.getUniqueId())) {
                core.messages().send(from, "chat.msg-sent",
                        ShadowCore.args(core.rankArgs(target.getUniqueId(), "target"),
                                "target", target.getName(), "message", message));
                return;
            }
        }
        // Only a player can hold the bypass, so messages from the console are always
        // word-filtered.
        if (from == null || !from.hasPermission("shadowessentials.chat.bypass-filter")) {
            WordFilter.Result words = core.wordFilter().check(WordFilterService.Surface.PRIVATE_MESSAGE, message);
            if (words.blocked()) {
                core.messages().send(sender, "chat.blocked-word");
                return;
            }
            if (words.changed()) {
                message = words.message();
            }
        }
        String fromName = sender.getName();
        // Each side gets its own rank placeholders; a console sender gets empty ones.
        Object[] targetRank = core.rankArgs(target.getUniqueId(), "target");
        // The console has no rank, so the sender placeholders are filled with empty strings for
        // the templates.
        Object[] senderRank = from == null
                ? new Object[]{"sender_prefix", "", "sender_suffix", "", "sender_group", ""}
                : core.rankArgs(from.getUniqueId(), "sender");
        core.messages().send(sender, "chat.msg-sent",
                ShadowCore.args(targetRank, "target", target.getName(), "message", message));
        core.messages().send(target, "chat.msg-received",
                ShadowCore.args(senderRank, "sender", fromName, "message", message));
        // A quiet sound cue so a private message is not missed.
        target.playSound(target.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6f, 1.6f);
        if (from != null) {
            // Replies are tracked only between players, so the console never becomes a reply
            // target.
            chat.rememberReply(from.getUniqueId(), target.getUniqueId());
        }
        // Without ProfileService the message has already been delivered, and only the spy copies
        // are skipped.
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        if (profiles == null) {
            return;
        }
        // Forward a copy to every other player with social spy enabled.
        for (Player spy : Bukkit.getOnlinePlayers()) {
            // Leaves out both participants. For a console sender, from is null and
            // spy.equals(null) is false.
            if (spy.equals(from) || spy.equals(target) || !spy.hasPermission("shadowessentials.command.socialspy")) {
                continue;
            }
            // A player with no loaded profile counts as not listening.
            boolean listening = profiles.of(spy.getUniqueId())
                    .map(profile -> profile.flag(PlayerProfile.Flag.SOCIAL_SPY)).orElse(false);
            if (listening) {
                core.messages().send(spy, "chat.socialspy-entry",
                        ShadowCore.args(ShadowCore.args(senderRank, targetRank), "sender", fromName,
                                "target", target.getName(), "message", message));
            }
        }
    }

    public static final class Msg extends ShadowCommand {

        private final ChatService chat;

        public Msg(ShadowCore core, ChatService chat) {
            super(core, "msg");
            this.chat = chat;
            aliases("tell", "w", "whisper", "pm");
            description("Send a private message");
            permission("shadowessentials.command.msg");
        }

        @Override
        protected void run(CommandCtx ctx) {
            // Only the first argument is resolved as a player, and everything from index 1 on is
            // the message.
            Player target = ctx.onlinePlayer(0);
            // A vanished player counts as offline.
            if (VanishService.hidden(core, ctx.sender(), target)) {
                // Gives the same message as for an unknown player, so a vanished target looks
                // offline.
                throw ctx.fail("command.unknown-player", "name", ctx.str(0));
            }
            String message = ctx.rest(1);
            if (message.isBlank()) {
                ctx.msg("chat.msg-usage");
                return;
            }
            // playerOrNull is null for the console, so only a player can hit the self check.
            if (target.equals(ctx.playerOrNull())) {
                throw ctx.fail("chat.msg-self");
            }
            deliver(core, chat, ctx.sender(), target, message);
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? onlineNames(ctx) : List.of();
        }
    }

    public static final class Reply extends ShadowCommand {

        private final ChatService chat;

        public Reply(ShadowCore core, ChatService chat) {
            super(core, "reply");
            this.chat = chat;
            aliases("r");
            description("Reply to the last private message");
            permission("shadowessentials.command.msg");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            String message = ctx.rest(0);
            if (message.isBlank()) {
                ctx.msg("chat.reply-usage");
                return;
            }
            // The target is whoever rememberReply last paired with this player, which can be a
            // player who messaged them.
            UUID targetId = chat.replyTarget(player.getUniqueId());
            if (targetId == null) {
                throw ctx.fail("chat.nobody-to-reply");
            }
            // A stored partner can be offline because unload clears only the leaving player's own
            // entry.
            Player target = Bukkit.getPlayer(targetId);
            if (target == null) {
                throw ctx.fail("chat.reply-offline");
            }
            deliver(core, chat, player, target, message);
        }
    }

    public static final class Ignore extends ShadowCommand {

        private final ChatService chat;
        private final boolean add;

        public Ignore(ShadowCore core, ChatService chat, boolean add) {
            // One class serves both commands, and the add flag picks the name, the description and
            // the action.
            super(core, add ? "ignore" : "unignore");
            this.chat = chat;
            this.add = add;
            description(add ? "Stop seeing a player" : "See a player again");
            permission("shadowessentials.command.ignore");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            Player target = ctx.onlinePlayer(0);
            if (target.equals(player)) {
                throw ctx.fail("chat.ignore-self");
            }
            if (add) {
                // Only adding checks the unignorable permission, so an existing ignore can always
                // be removed.
                if (target.hasPermission("shadowessentials.social.unignorable")) {
                    throw ctx.fail("chat.cannot-ignore", "player", target.getName());
                }
                chat.addIgnore(player.getUniqueId(), target.getUniqueId(), target.getName());
                ctx.msg("chat.ignored", "player", target.getName());
            } else {
                chat.removeIgnore(player.getUniqueId(), target.getUniqueId());
                ctx.msg("chat.unignored", "player", target.getName());
            }
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? onlineNames(ctx) : List.of();
        }
    }

    public static final class IgnoreList extends ShadowCommand {

        private final ChatService chat;

        public IgnoreList(ShadowCore core, ChatService chat) {
            super(core, "ignorelist");
            this.chat = chat;
            description("Show who you are ignoring");
            permission("shadowessentials.command.ignore");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            // Reads storage rather than the in-memory set because the records hold the ignored
            // names. The reply is passed through core.scheduler().entity for the player before it
            // is sent.
            core.storage().social().ignores(player.getUniqueId()).thenAccept(records ->
                    core.scheduler().entity(player, () -> {
                        if (records.isEmpty()) {
                            core.messages().send(player, "chat.ignore-empty");
                            return;
                        }
                        List<String> names = new ArrayList<>();
                        records.forEach(record -> names.add(record.ignoredName()));
                        core.messages().send(player, "chat.ignore-list", "players", String.join(", ", names));
                    }));
        }
    }

    public static final class SocialSpy extends ShadowCommand {

        public SocialSpy(ShadowCore core) {
            super(core, "socialspy");
            description("See other players' private messages");
            permission("shadowessentials.command.socialspy");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            ProfileService profiles = core.serviceOrNull(ProfileService.class);
            if (profiles == null) {
                throw ctx.fail("common.storage-unavailable");
            }
            // toggle returns the new state of the flag, which picks the on or off message.
            boolean enabled = profiles.of(player).toggle(PlayerProfile.Flag.SOCIAL_SPY);
            ctx.msg(enabled ? "chat.socialspy-on" : "chat.socialspy-off");
        }
    }
}
