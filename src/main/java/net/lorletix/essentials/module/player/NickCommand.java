/*
 * Handles /nick and the nested /realname command, both working through a NickService handed in by
 * the constructor. The run method checks that nicknames are enabled and an argument exists, then
 * picks the target (the sender, or a named online player when there are two or more arguments). A
 * clearing word removes the stored nickname. Any other text is checked by NickService.reject,
 * restyled by filterStyle and stored with set. RealNameCommand resolves a query through
 * NickService.find and shows the account name next to the rendered nickname.
 */
package net.lorletix.essentials.module.player;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.text.MessageService;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * /nick: sets or clears the nickname of the sender or of another player.
 */
public final class NickCommand extends ShadowCommand {

    private final NickService nicks;

    NickCommand(ShadowCore core, NickService nicks) {
        super(core, "nick");
        this.nicks = nicks;
        aliases("nickname");
        description("Change the name shown in chat and the tab list");
        permission("shadowessentials.command.nick");
        cooldown("nick", Duration.ofSeconds(5));
        audited();
    }

    @Override
    protected void run(CommandCtx ctx) {
        if (!nicks.enabled()) {
            throw ctx.fail("player.nick-disabled");
        }
        if (!ctx.has(0)) {
            throw ctx.fail("player.nick-usage");
        }

        // `/nick <name>` for yourself, `/nick <player> <name>` for someone
        // else. A first argument that is the name of an online player is
        // taken as the target, not as a nickname.
        Player target = ctx.playerOrNull();
        int argIndex = 0;
        // A lookup is only tried with two or more arguments, so `/nick Steve` with Steve online
        // sets the sender's own nickname to Steve, while `/nick Steve Bob` gives Steve the
        // nickname Bob.
        Player named = ctx.size() > 1 ? Bukkit.getPlayerExact(ctx.str(0)) : null;
        if (named != null) {
            if (!ctx.sender().hasPermission("shadowessentials.command.nick.other")) {
                throw ctx.fail("command.no-permission",
                        "perm", "shadowessentials.command.nick.other");
            }
            target = named;
            argIndex = 1;
        }
        // Reached when playerOrNull gave null and no online player was named, leaving nobody to
        // rename.
        if (target == null) {
            throw ctx.fail("command.player-only");
        }

        // With a named target, argIndex 1 skips the player name so only the remaining text becomes
        // the nickname.
        String nickname = ctx.rest(argIndex);

        // `off`, `reset`, `clear` or `none` clears the nickname.
        if (isClearing(nickname)) {
            nicks.clear(target);
            // When someone else is renamed, both the sender and the target get a message.
            if (target.equals(ctx.sender())) {
                ctx.msg("player.nick-cleared");
            } else {
                ctx.msg("player.nick-cleared-other", "player", target.getName());
                core.messages().send(target, "player.nick-cleared");
            }
            return;
        }

        // `reject` returns the message key to fail with, or null when the
        // nickname is acceptable.
        String problem = nicks.reject(ctx.sender(), target, nickname);
        if (problem != null) {
            // The placeholders use this class's own config reads, which share NickService's
            // defaults and ranges (3 within 1 to 32, 16 within 1 to 64).
            throw ctx.fail(problem,
                    "min", String.valueOf(minLength()),
                    "max", String.valueOf(maxLength()),
                    "nick", nickname);
        }

        // The filtered result is what gets stored, so tags the sender lacks permission for stay in
        // the stored nickname as literal text.
        String accepted = nicks.filterStyle(ctx.sender(), nickname);
        nicks.set(target, accepted);

        // The preview shows the name as it will render.
        Object[] vars = {
                "nick", MessageService.formatted(nicks.prefix() + accepted),
                "player", target.getName()
        };
        if (target.equals(ctx.sender())) {
            ctx.msg("player.nick-set", vars);
        } else {
            ctx.msg("player.nick-set-other", vars);
            core.messages().send(target, "player.nick-set", vars);
        }
    }

    private boolean isClearing(String nickname) {
        // Locale.ROOT makes `OFF` or `Reset` match regardless of the server's default locale.
        String word = nickname.toLowerCase(Locale.ROOT);
        return word.equals("off") || word.equals("reset")
                || word.equals("clear") || word.equals("none");
    }

    private int minLength() {
        // When the player module has no config file, the defaults apply without consulting any
        // file.
        return core.configs().module("player") == null ? 3
                : core.configs().module("player").getInt("nick.min-length", 3, 1, 32);
    }

    private int maxLength() {
        return core.configs().module("player") == null ? 16
                : core.configs().module("player").getInt("nick.max-length", 16, 1, 64);
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // Completion is offered only for the first argument, whether it is a nickname or a target.
        if (index != 0) return List.of();
        // `off` is always offered first.
        List<String> out = new ArrayList<>(List.of("off"));
        if (ctx.sender().hasPermission("shadowessentials.command.nick.other")) {
            for (Player player : Bukkit.getOnlinePlayers()) out.add(player.getName());
        }
        return out;
    }

    /**
     * /realname &lt;nickname&gt; - shows which account is behind a nickname.
     */
    public static final class RealNameCommand extends ShadowCommand {

        private final NickService nicks;

        RealNameCommand(ShadowCore core, NickService nicks) {
            super(core, "realname");
            this.nicks = nicks;
            aliases("whois");
            description("Show which account is behind a nickname");
            permission("shadowessentials.command.realname");
        }

        @Override
        protected void run(CommandCtx ctx) {
            if (!ctx.has(0)) {
                throw ctx.fail("player.realname-usage");
            }
            String query = ctx.str(0);
            // A nickname match on any online player wins over an exact account name, so a query
            // can resolve to someone whose real name differs.
            Player match = nicks.find(query);
            if (match == null) {
                throw ctx.fail("command.unknown-player", "name", query);
            }
            // A player without a nickname is shown with their account name in both places.
            String nick = nicks.raw(match);
            ctx.msg("player.realname",
                    "player", match.getName(),
                    "nick", nick == null ? match.getName()
                            : MessageService.formatted(nicks.prefix() + nick));
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            if (index != 0) return List.of();
            List<String> out = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                String nick = nicks.raw(player);
                // Styling is stripped so the suggestions are the plain text that find compares
                // against.
                out.add(nick == null ? player.getName() : nicks.plain(nick));
            }
            return out;
        }
    }
}
