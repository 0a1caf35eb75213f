/*
 * Sets up the chat module: enabling it builds one ChatService from the core and the module config,
 * publishes it, and hands that same instance to a listener and to the messaging and channel
 * commands. The listener takes over each chat event. It tries, in order, staff chat, team chat,
 * mute handling and the filter. Anything left over is delivered by hand to the channel's
 * recipients, after the event's own viewers are emptied. Join and quit load and unload ignore data
 * and replace the join and quit messages with configured formats. A reload reconfigures the
 * existing service instead of building a new one.
 */
package net.lorletix.essentials.module.chat;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.module.ModuleContext;
import net.lorletix.essentials.module.moderation.StaffChatCommand;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class ChatModule implements net.lorletix.essentials.core.module.Module {

    /**
     * Turns Adventure components into plain strings, so chat text is handled as raw text with its
     * styling dropped.
     */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    /**
     * Null until onEnable runs; every listener and command built there shares this one instance.
     */
    private ChatService chat;

    @Override public String id() { return "chat"; }
    @Override public boolean requiresStorage() { return true; }
    @Override public List<String> dependsOn() { return List.of("core"); }

    @Override
    public void onEnable(ModuleContext context) {
        ShadowCore core = context.core();
        chat = new ChatService(core);
        chat.configure(context.config());
        // Published after configure, so the service handed out already has its settings loaded.
        context.publish(ChatService.class, chat);

        context.listener(new ChatListener(core, chat));

        context.command("msg", new MessageCommands.Msg(core, chat));
        context.command("reply", new MessageCommands.Reply(core, chat));
        context.command("ignore", new MessageCommands.Ignore(core, chat, true));
        context.command("unignore", new MessageCommands.Ignore(core, chat, false));
        context.command("ignorelist", new MessageCommands.IgnoreList(core, chat));
        context.command("socialspy", new MessageCommands.SocialSpy(core));
        context.command("broadcast", new BroadcastCommand(core));
        context.command("chat", new ChannelCommand(core, chat));
    }

    @Override
    public void onReload(ModuleContext context) {
        // Only runs if onEnable already built the service; a reload before enabling does nothing.
        if (chat != null) chat.configure(context.config());
    }

    /**
     * Holds the shared core and service, and handles join, quit and chat events for the module.
     */
    private record ChatListener(ShadowCore core, ChatService chat) implements Listener {

        /** Set the first time the event's viewers cannot be changed, so the warning is logged only once. */
        private static boolean warnedAboutViewers;

        @EventHandler
        public void onJoin(PlayerJoinEvent event) {
            // Ignores are loaded on join so the chat checks further down can look them up for this
            // player.
            chat.loadIgnores(uuidOf(event.getPlayer()));
            announce(event.getPlayer(), chat.announceJoin(), event::joinMessage);
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            announce(event.getPlayer(), chat.announceQuit(), event::quitMessage);
            // The quit message is built first, while the player's data is still loaded; the
            // per-player chat state and the login record are dropped after that.
            chat.unload(uuidOf(event.getPlayer()));
            core.login().forget(uuidOf(event.getPlayer()));
        }

        /**
         * Builds a join or quit line from the given format and passes it to the event setter; a
         * null format leaves the server's default message alone.
         */
        private void announce(Player player, String format, java.util.function.Consumer<Component> setMessage) {
            if (format == null) return; // nothing configured, the event's message is left as it is
            net.lorletix.essentials.module.core.ProfileService profiles =
                    core.serviceOrNull(net.lorletix.essentials.module.core.ProfileService.class);
            String display = profiles == null ? player.getName()
                    : profiles.of(player.getUniqueId()).map(net.lorletix.essentials.module.core.PlayerProfile::displayName)
                            .orElse(player.getName());
            // A display name equal to the account name is passed as plain text; any other name is
            // wrapped as formatted text so its styling is parsed.
            Object shownName = display.equals(player.getName()) ? display : net.lorletix.essentials.core.text.MessageService.formatted(display);
            String rankGroup = core.ranks().group(player.getUniqueId());
            net.kyori.adventure.text.Component clickableName = nameOf(player, shownName, rankGroup,
                    core.ranks().prefix(player.getUniqueId()), core.ranks().suffix(player.getUniqueId()));
            // The clickable name goes in as <name>, with the raw account name as <player>, the
            // world name as <world>, and the rank arguments ahead of them.
            setMessage.accept(core.messages().parse(format, ShadowCore.args(core.rankArgs(player.getUniqueId()), "name", clickableName, "player", player.getName(), "world", player.getWorld().getName())));
        }

        @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
        public void onChat(AsyncChatEvent event) {
            Player player = event.getPlayer();
            // Only the plain text goes on; any styling the client sent is dropped here, and colour
            // permission is checked again later in render.
            String raw = PLAIN.serialize(event.message());

            // Staff chat takes the message first.
            if (StaffChatCommand.latched(core, player)) {
                silence(event);
                // The handler may be running off the main thread, so the staff chat send is
                // scheduled on the global scheduler; team chat below works the same way.
                core.scheduler().global(() -> StaffChatCommand.send(core, player, raw));
                return;
            }

            // Team chat likewise.
            net.lorletix.essentials.module.team.TeamService teams =
                    this.core.serviceOrNull(net.lorletix.essentials.module.team.TeamService.class);
            if (teams != null && teams.chatLatched(player)) {
                silence(event);
                core.scheduler().global(() -> teams.sendTeamChat(player, raw));
                return;
            }

            // Mutes.
            net.lorletix.essentials.module.moderation.ModerationService moderation =
                    core.serviceOrNull(net.lorletix.essentials.module.moderation.ModerationService.class);
            if (moderation != null) {
                var mute = moderation.muteOf(player.getUniqueId());
                if (mute.isPresent()) {
                    silence(event);
                    // A shadow-muted sender is shown their own rendered message and nobody else
                    // gets it, so the mute is not visible to them.
                    if (moderation.shadowMuteEnabled()
                            && player.hasPermission("shadowessentials.moderation.shadowmute")) {
                        player.sendMessage(render(player, raw));
                        return;
                    }
                    // A permanent mute has a null expiry, so the time argument is empty; an expiry
                    // 90000 ms from now gives a 90-second duration for TimeUtil to format.
                    java.time.Duration left = mute.get().expiresAt() == null ? null
                            : java.time.Duration.ofMillis(mute.get().expiresAt() - System.currentTimeMillis());
                    core.messages().send(player, "moderation.you-are-muted",
                            "reason", mute.get().reason() == null ? "-" : mute.get().reason(),
                            "time", left == null ? "" : net.lorletix.essentials.core.util.TimeUtil.format(left));
                    return;
                }
            }

            // The filter runs only after the staff, team and mute checks; it can block the message
            // or hand back a changed text, and that text is what gets rendered and checked for
            // mentions.
            ChatService.FilterResult result = chat.filter(player, raw);
            if (result.blocked()) {
                silence(event);
                core.messages().send(player, result.reasonKey());
                return;
            }

            // The message is delivered by hand below, so the event's own viewers are emptied.
            silence(event);

            net.kyori.adventure.text.Component rendered = render(player, result.message());
            ChatService.Channel channel = chat.channelOf(player);
            // The sender is looked up afresh here, so the recipient list follows the channel as it
            // stands when the message is sent.
            List<Player> recipients = recipientsFor(player, channel);

            // Viewers who ignore the sender are skipped here.
            for (Player viewer : recipients) {
                // An ignore only hides messages from the viewer who set it; the sender and
                // everyone else still see them.
                if (chat.ignoresPlayer(uuidOf(viewer), uuidOf(player))) continue;
                viewer.sendMessage(rendered);
            }
            // The console always gets a copy.
            Bukkit.getConsoleSender().sendMessage(rendered);

            // The sender is inside their own radius, so the recipient list has them in it; a size
            // of 1 or less means nobody else was in range, e.g. an empty local area. Global
            // channels, with a negative radius, never warn.
            if (channel != null && channel.radius() > 0 && recipients.size() <= 1 && channel.emptyWarning() != null) {
                core.messages().sendRaw(player, channel.emptyWarning());
            }

            // Mentions are matched against the filtered text and only among players who were in
            // the recipient list.
            if (chat.mentionsEnabled()) notifyMentions(player, result.message(), recipients);
        }

        /** Stops the server delivering the message itself by clearing the event's viewers. */
        private void silence(AsyncChatEvent event) {
            try {
                event.viewers().clear();
            } catch (UnsupportedOperationException immutable) {
                // Read-only viewers on this build: warn once.
                if (warnedAboutViewers) return;
                warnedAboutViewers = true;
                core.logger().warning("Chat: this server build does not allow changing who sees a chat message, "
                        + "so messages this plugin means to hide are going through. Please report it.");
            }
        }

        /**
         * Rank prefix, suffix and group are read once and shared by the format lookup and the
         * name's hover text.
         */
        private net.kyori.adventure.text.Component render(Player player, String message) {
            String rankPrefix = core.ranks().prefix(player.getUniqueId());
            String rankSuffix = core.ranks().suffix(player.getUniqueId());
            String rankGroup = core.ranks().group(player.getUniqueId());
            String format = chat.formatFor(player, rankGroup);

            // The stored display name is formatted only when it differs from the account name.
            net.lorletix.essentials.module.core.ProfileService profiles =
                    core.serviceOrNull(net.lorletix.essentials.module.core.ProfileService.class);
            String display = profiles == null ? player.getName()
                    : profiles.of(player.getUniqueId()).map(net.lorletix.essentials.module.core.PlayerProfile::displayName)
                            .orElse(player.getName());
            Object shownName = display.equals(player.getName()) ? display : net.lorletix.essentials.core.text.MessageService.formatted(display);

            net.lorletix.essentials.module.chat.ChatService.Channel channel = chat.channelOf(player);
            String prefix = channel == null ? "" : channel.prefix();
            Object[] arguments = ShadowCore.args(core.rankArgs(player.getUniqueId()),
                    "name", nameOf(player, shownName, rankGroup, rankPrefix, rankSuffix), "player", player.getName(),
                    "channel", channel == null ? "" : net.lorletix.essentials.core.text.MessageService.formatted(channel.display()),
                    "world", player.getWorld().getName());

            // With colour permission the message is parsed as user text and put in place of <message>
            // after the format is parsed; otherwise it is passed as a plain argument.
            if (player.hasPermission(chat.colorPermission())) {
                // The format is parsed first and the literal <message> in the result is then
                // swapped for the player's parsed text, so their text is kept apart from the
                // format markup. This depends on <message> still being in the parsed output, which
                // is why no message argument is passed on this path.
                return core.messages().parse(prefix + format, arguments)
                        .replaceText(b -> b.matchLiteral("<message>")
                                .replacement(core.messages().parseUserFont(message)));
            }
            // Without colour permission the text goes in as an ordinary message argument rather
            // than being parsed as user markup.
            return core.messages().parse(prefix + format, ShadowCore.args(arguments, "message", message));
        }

        /** The name as shown, with the configured hover text and click suggestion attached. */
        private net.kyori.adventure.text.Component nameOf(Player player, Object display, String group,
                                                          String rankPrefix, String rankSuffix) {
            // The name is always run through the message parser, so a formatted display name is
            // styled before any hover or click is added.
            net.kyori.adventure.text.Component name = core.messages().parse("<name>", "name", display);
            if (!chat.nameInteractive()) return name;
            List<String> hoverLines = chat.nameHover();
            if (!hoverLines.isEmpty()) {
                net.kyori.adventure.text.Component tooltip = null;
                for (String line : hoverLines) {
                    net.kyori.adventure.text.Component rendered = core.messages().parse(line, ShadowCore.args(core.rankArgs(player.getUniqueId()), "name",
                            display, "player", player.getName()));
                    // Each hover line is rendered on its own and joined with newlines; with lines
                    // A and B the tooltip is A, a newline, then B.
                    tooltip = tooltip == null ? rendered : tooltip.append(net.kyori.adventure.text.Component.newline()).append(rendered);
                }
                if (tooltip != null) {
                    name = name.hoverEvent(net.kyori.adventure.text.event.HoverEvent
                            .showText(tooltip));
                }
            }
            String click = chat.nameClick();
            if (click != null && !click.isEmpty()) {
                // <player> in the click text becomes the account name, so a template like "/msg
                // <player> " puts in the real name even when a display name is shown.
                name = name.clickEvent(net.kyori.adventure.text.event.ClickEvent.suggestCommand(
                        click.replace("<player>", player.getName())));
            }
            return name;
        }

        // Players the channel reaches; ignores are handled by the caller.
        private List<Player> recipientsFor(Player sender, ChatService.Channel channel) {
            List<Player> recipients = new ArrayList<>();
            // A null channel or a negative radius means global chat: every online player, cut down
            // to those with the channel permission if it has one.
            if (channel == null || channel.radius() < 0) {
                recipients.addAll(Bukkit.getOnlinePlayers());
                if (channel != null && channel.permission() != null) {
                    recipients.removeIf(p -> !p.hasPermission(channel.permission()));
                }
                return recipients;
            }
            // Local chat reaches players within the radius in the sender's world; a cross-world
            // channel also reaches every player in other worlds.
            double squaredRange = (double) channel.radius() * channel.radius();
            for (Player to : Bukkit.getOnlinePlayers()) {
                // Players in other worlds pass this check only when the channel is cross-world.
                if (!channel.crossWorld() && !to.getWorld().equals(sender.getWorld())) continue;
                if (channel.permission() != null && !to.hasPermission(channel.permission())) continue;
                // Distance counts only within the sender's world; players in other worlds who got
                // this far are added no matter how far away they are.
                if (to.getWorld().equals(sender.getWorld())
                        && to.getLocation().distanceSquared(sender.getLocation()) > squaredRange) continue;
                recipients.add(to);
            }
            return recipients;
        }

        private void notifyMentions(Player sender, String message, List<Player> recipients) {
            // Matching ignores case: "Steve" in the message matches a viewer named steve. It is a
            // substring check, so a name inside a longer word also counts.
            String lower = message.toLowerCase(java.util.Locale.ROOT);
            for (Player viewer : recipients) {
                if (viewer.equals(sender)) continue;
                if (chat.ignoresPlayer(uuidOf(viewer), uuidOf(sender))) continue;
                if (!lower.contains(viewer.getName().toLowerCase(java.util.Locale.ROOT))) continue;
                // Players who turned mentions off hear nothing.
                net.lorletix.essentials.module.core.ProfileService profiles =
                        core.serviceOrNull(net.lorletix.essentials.module.core.ProfileService.class);
                // Without a profile service, or without a stored profile, mentions count as
                // switched on.
                if (profiles != null && profiles.of(viewer.getUniqueId())
                        .map(p -> p.flag(net.lorletix.essentials.module.core.PlayerProfile.Flag.MENTIONS_OFF))
                        .orElse(false)) continue;
                viewer.playSound(viewer.getLocation(), org.bukkit.Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f,
                        1.2f);
            }
        }
    }

    /** /chat <channel> — switch the channel your own chat goes to. */
    static final class ChannelCommand extends ShadowCommand {
        private final ChatService chat;
        ChannelCommand(ShadowCore core, ChatService chat) {
            super(core, "chat");
            this.chat = chat;
            description("Switch chat channel");
            permission("shadowessentials.command.chat");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            // With no argument the command shows the current channel; a null channel is shown as
            // empty text.
            String id = ctx.str(0);
            if (id == null) {
                ChatService.Channel current = chat.channelOf(ctx.player());
                ctx.msg("chat.channel-current", "channel", current == null ? "" : net.lorletix.essentials.core.text.MessageService.formatted(current.display()));
                return;
            }
            // The typed id is lowercased before lookup, so "Local" is looked up as "local".
            ChatService.Channel channel = chat.channels().get(id.toLowerCase(java.util.Locale.ROOT));
            if (channel == null) throw ctx.fail("chat.unknown-channel", "channel", id);
            if (channel.permission() != null && !ctx.sender().hasPermission(channel.permission())) {
                // A permission set on the channel is checked on top of the command's own
                // permission.
                throw ctx.fail("command.no-permission", "perm", channel.permission());
            }
            // Stored by the channel's own id, not the text typed.
            chat.channel(ctx.player(), channel.id());
            ctx.msg("chat.channel-changed", "channel", net.lorletix.essentials.core.text.MessageService.formatted(channel.display()));
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            // Only the first argument is completed, from the configured channel ids.
            return index == 0 ? new ArrayList<>(chat.channels().keySet()) : List.of();
        }
    }

    /** /broadcast — sends a message to every online player and the console. The command is audited. */
    static final class BroadcastCommand extends ShadowCommand {
        BroadcastCommand(ShadowCore core) {
            super(core, "broadcast");
            aliases("bc");
            description("Send a message to everyone");
            permission("shadowessentials.command.broadcast");
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            String message = ctx.rest(0);
            if (message.isBlank()) {
                ctx.msg("chat.broadcast-usage");
                return;
            }
            // The text is sanitized as staff text before it is formatted.
            Object shown = net.lorletix.essentials.core.text.MessageService.formatted(core.messages().sanitizeStaffText(message));
            // The formatted text is built once and the same object is sent to each online player
            // through the chat.broadcast message key.
            for (Player viewer : Bukkit.getOnlinePlayers()) {
                core.messages().send(viewer, "chat.broadcast", "message", shown);
            }
            // The console hears it too.
            core.messages().send(Bukkit.getConsoleSender(), "chat.broadcast", "message", shown);
        }
    }

    /**
     * Short helper for the player's UUID, used for the ignore lookups and the per-player data
     * calls.
     */
    private static java.util.UUID uuidOf(Player player) { return player.getUniqueId(); }
}
