/*
 * Handles the /team command for players: run takes the first argument (default info), lower-cases
 * it and hands off to one handler per subcommand, with any other word showing help. Each handler
 * checks the caller and its arguments first and aborts by throwing what ctx.fail returns, so a
 * failed check leaves everything unchanged. Handlers that need a rank go through require, which
 * finds the caller's team and tests their Team.Role, and handlers that take a member name go
 * through memberNamed. Direct changes to a Team are followed by teams.save(), while transfer and
 * disband put their changes in a callback given to the confirmation service. The nested TeamChat
 * offers the same chat-or-latch behaviour under its own command name, and complete supplies
 * suggestions for the first two arguments.
 */
package net.lorletix.essentials.module.team;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.text.MessageService;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * {@code /team}: one command tree with subcommands for creating and running a team.
 * Transfer and disband ask for confirmation first.
 */
public final class TeamCommand extends ShadowCommand {

    /**
     * Every team lookup, invite and save in the handlers goes through this service; the command
     * keeps no other team state.
     */
    private final TeamService teams;

    TeamCommand(ShadowCore core, TeamService teams) {
        super(core, "team");
        this.teams = teams;
        aliases("t", "party");
        description("Create and run your team");
        permission("shadowessentials.command.team");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        // This check comes before dispatch, so while teams are disabled even help, list and info
        // fail with teams.disabled.
        if (!teams.enabled()) throw ctx.fail("teams.disabled");

        // With no argument the subcommand defaults to info, so a bare /team shows the caller's own
        // team; Locale.ROOT keeps the lower-casing independent of the server locale, e.g. CREATE
        // becomes create.
        String sub = ctx.str(0, "info").toLowerCase(Locale.ROOT);
        switch (sub) {
            case "create" -> create(ctx);
            case "invite" -> invite(ctx);
            case "accept" -> accept(ctx);
            case "deny" -> deny(ctx);
            case "leave" -> leave(ctx);
            case "kick" -> kick(ctx);
            case "promote" -> setRole(ctx, true);
            case "demote" -> setRole(ctx, false);
            case "transfer" -> transfer(ctx);
            case "disband" -> disband(ctx);
            case "chat", "c" -> chat(ctx);
            case "open" -> open(ctx);
            case "join" -> join(ctx);
            case "list" -> list(ctx);
            case "info" -> info(ctx);
            // Any unrecognised word, for example /team foo, shows the help list rather than an
            // error.
            default -> help(ctx);
        }
    }

    // -- creation & membership -------------------------------------------------------

    private void help(CommandCtx ctx) {
        ctx.msg("teams.help-header");
        // The help entries are message keys passed to ctx.msg in this fixed order after the
        // header.
        for (String line : List.of("teams.help-create", "teams.help-invite", "teams.help-accept",
                "teams.help-leave", "teams.help-kick", "teams.help-promote", "teams.help-transfer",
                "teams.help-disband", "teams.help-chat", "teams.help-open", "teams.help-join",
                "teams.help-list", "teams.help-info")) {
            ctx.msg(line);
        }
    }

    private void create(CommandCtx ctx) {
        Player player = ctx.player();
        // Membership is checked before the name, so someone already on a team is told so even if
        // they gave no name.
        if (teams.of(player) != null) throw ctx.fail("teams.already-in-one");

        String name = ctx.str(1, "");
        if (name.isEmpty()) throw ctx.fail("teams.create-usage");

        // rejectName returns a message key when the name is refused and null when it is accepted;
        // the name goes along as a placeholder so the message can echo it.
        String rejection = teams.rejectName(ctx.sender(), name);
        if (rejection != null) throw ctx.fail(rejection, "name", name);

        Team team = teams.create(player, name);
        // Team.displayName() falls back to the id when the stored name is null or blank, so the
        // message always has a name to show.
        ctx.msg("teams.created", "team", MessageService.formatted(team.displayName()));
        core.audit().record(player, "team-create", team.id(), null);
    }

    private void invite(CommandCtx ctx) {
        Player player = ctx.player();
        // require both finds the caller's team and demands at least OFFICER, so plain members
        // cannot invite.
        Team team = require(ctx, Team.Role.OFFICER);
        Player target = ctx.onlinePlayer(1);

        // A target already on a team is refused; accept and join make the same check for the
        // joining player.
        if (teams.of(target) != null) throw ctx.fail("teams.target-already-in-one", "player", target.getName());
        // The cap depends on the inviter; accept checks the same one.
        if (team.size() >= teams.maxSizeFor(player.getUniqueId())) {
            // With a cap of 5 and 5 members the invite fails and the message shows max 5.
            throw ctx.fail("teams.full", "max", String.valueOf(teams.maxSizeFor(player.getUniqueId())));
        }

        teams.invite(team, player, target);
        ctx.msg("teams.invited", "player", target.getName());
        // The target gets two messages: who invited them to which team, and one carrying the team
        // id.
        core.messages().send(target, "teams.invite-received",
                "player", player.getName(), "team", MessageService.formatted(team.displayName()));
        core.messages().send(target, "teams.invite-how", "team", team.id());
    }

    private void accept(CommandCtx ctx) {
        Player player = ctx.player();
        if (teams.of(player) != null) throw ctx.fail("teams.already-in-one");

        // inviteOf returns a single pending invite or null; the invite holds the team id and the
        // inviter's UUID.
        TeamService.Invite invite = teams.inviteOf(player.getUniqueId());
        if (invite == null) throw ctx.fail("teams.no-invite");

        // The team is looked up again by id, and a null result means it no longer exists, which
        // ends in teams.gone.
        Team team = teams.byId(invite.team());
        if (team == null) throw ctx.fail("teams.gone");
        // Re-check the inviter's cap now: the team may have filled up since the invite went out.
        if (team.size() >= teams.maxSizeFor(invite.from())) {
            throw ctx.fail("teams.full", "max", String.valueOf(teams.maxSizeFor(invite.from())));
        }

        // The join is announced with teams.notify rather than ctx.msg, so the message is sent
        // through the service to the team.
        teams.join(team, player);
        teams.notify(team, "teams.member-joined", "player", player.getName());
    }

    private void deny(CommandCtx ctx) {
        Player player = ctx.player();
        // Checking first gives a no-invite error instead of clearing an invite that does not
        // exist.
        if (teams.inviteOf(player.getUniqueId()) == null) throw ctx.fail("teams.no-invite");
        teams.clearInvite(player.getUniqueId());
        ctx.msg("teams.invite-denied");
    }

    private void leave(CommandCtx ctx) {
        Player player = ctx.player();
        // MEMBER is the lowest Role, so any member, the owner included, passes this check; what
        // leaving does beyond that is up to teams.leave.
        Team team = require(ctx, Team.Role.MEMBER);

        teams.leave(team, player.getUniqueId());
        // The local team object is still held after leaving, so its display name is available for
        // both messages.
        ctx.msg("teams.left", "team", MessageService.formatted(team.displayName()));
        teams.notify(team, "teams.member-left", "player", player.getName());
    }

    private void kick(CommandCtx ctx) {
        Player player = ctx.player();
        Team team = require(ctx, Team.Role.OFFICER);
        String name = ctx.str(1, "");
        if (name.isEmpty()) throw ctx.fail("teams.kick-usage");

        // memberNamed only searches this team, so a player outside it gets not-a-member.
        UUID target = memberNamed(team, name);
        if (target == null) throw ctx.fail("teams.not-a-member", "player", name);
        // Self-kick is refused before the rank test, which would otherwise refuse it as outranked
        // because equal roles count as atLeast.
        if (target.equals(player.getUniqueId())) throw ctx.fail("teams.kick-self");

        // You can only move people below you. Stops an officer booting the owner.
        Team.Role mine = team.roleOf(player.getUniqueId());
        Team.Role theirs = team.roleOf(target);
        // Equal ranks also block, since atLeast compares ordinals with >=: an officer (1) cannot
        // kick another officer (1), while the owner (2) can kick an officer (1).
        if (theirs.atLeast(mine)) throw ctx.fail("teams.outranked", "player", name);

        teams.leave(team, target);
        teams.notify(team, "teams.member-kicked", "player", name, "by", player.getName());
        // Bukkit.getPlayer gives null for a player who is offline, who then gets no direct
        // message.
        Player online = Bukkit.getPlayer(target);
        if (online != null) {
            core.messages().send(online, "teams.you-were-kicked",
                    "team", MessageService.formatted(team.displayName()));
        }
    }

    private void setRole(CommandCtx ctx, boolean promote) {
        ctx.player();
        // Only the owner may promote or demote.
        Team team = require(ctx, Team.Role.OWNER);
        String name = ctx.str(1, "");

        UUID target = memberNamed(team, name);
        if (target == null) throw ctx.fail("teams.not-a-member", "player", name);
        // The owner's entry is never rewritten here, so ownership moves only through transfer.
        if (target.equals(team.owner())) throw ctx.fail("teams.cannot-change-owner");

        // Promote always sets OFFICER and demote always sets MEMBER, so repeating either changes
        // nothing; Team.role ignores a UUID that is not a member.
        team.role(target, promote ? Team.Role.OFFICER : Team.Role.MEMBER);
        // Each direct change to a Team is followed by save, as open does too.
        teams.save();
        teams.notify(team, promote ? "teams.promoted" : "teams.demoted", "player", name);
    }

    private void transfer(CommandCtx ctx) {
        Player player = ctx.player();
        Team team = require(ctx, Team.Role.OWNER);
        String name = ctx.str(1, "");

        UUID target = memberNamed(team, name);
        if (target == null) throw ctx.fail("teams.not-a-member", "player", name);

        // Nothing changes until the confirmation runs the callback, which uses the team and target
        // captured now and then transfers, saves and announces in that order.
        core.confirmations().ask(player, "teams.transfer-confirm", () -> {
            // Team.transfer makes the target OWNER, drops the previous owner to OFFICER, and does
            // nothing if the target is no longer a member.
            team.transfer(target);
            teams.save();
            teams.notify(team, "teams.transferred", "player", name);
        }, "player", name, "team", MessageService.formatted(team.displayName()));
    }

    private void disband(CommandCtx ctx) {
        Player player = ctx.player();
        Team team = require(ctx, Team.Role.OWNER);

        core.confirmations().ask(player, "teams.disband-confirm", () -> {
            // notify runs before disband, while the team still holds its members.
            teams.notify(team, "teams.disbanded", "team", MessageService.formatted(team.displayName()));
            teams.disband(team);
            // team.id() still works after disbanding because the local object keeps its fields.
            core.audit().record(player, "team-disband", team.id(), null);
        }, "team", MessageService.formatted(team.displayName()));
    }

    // -- communication & recruitment ------------------------------------------------

    private void chat(CommandCtx ctx) {
        Player player = ctx.player();
        // Only membership matters here, so the returned team is not used.
        require(ctx, Team.Role.MEMBER);

        // An empty message toggles the latched team channel instead of sending.
        String message = ctx.rest(1);
        if (message.isBlank()) {
            // The latch flips each time, off to on and on to off, and the reply reports the new
            // state.
            boolean on = !teams.chatLatched(player);
            teams.setChatLatched(player, on);
            ctx.msg(on ? "teams.chat-on" : "teams.chat-off");
            return;
        }
        teams.sendTeamChat(player, message);
    }

    private void open(CommandCtx ctx) {
        Team team = require(ctx, Team.Role.OWNER);
        // Each call toggles, so running /team open twice returns the team to its earlier setting.
        team.open(!team.open());
        teams.save();
        // team.open() is read after the flip, so the reply reflects the new setting.
        ctx.msg(team.open() ? "teams.now-open" : "teams.now-closed");
    }

    private void join(CommandCtx ctx) {
        Player player = ctx.player();
        if (teams.of(player) != null) throw ctx.fail("teams.already-in-one");

        Team team = teams.byId(ctx.str(1, ""));
        if (team == null) throw ctx.fail("teams.unknown", "team", ctx.str(1, ""));
        // Open teams skip the invite step; closed ones are entered only through invite and accept.
        if (!team.open()) throw ctx.fail("teams.not-open", "team", MessageService.formatted(team.displayName()));
        // No inviter is involved here, so the limit comes from teams.maxSize() rather than
        // maxSizeFor.
        if (team.size() >= teams.maxSize()) throw ctx.fail("teams.full", "max", String.valueOf(teams.maxSize()));

        teams.join(team, player);
        teams.notify(team, "teams.member-joined", "player", player.getName());
    }

    private void list(CommandCtx ctx) {
        Map<String, Team> all = teams.all();
        // An empty map returns early with teams.none instead of a header with a count of 0.
        if (all.isEmpty()) { ctx.msg("teams.none"); return; }

        ctx.msg("teams.list-header", "count", String.valueOf(all.size()));
        // Open teams are marked with an asterisk and closed ones with an empty string.
        for (Team team : all.values()) {
            ctx.msg("teams.list-entry",
                    "team", MessageService.formatted(team.displayName()),
                    "members", String.valueOf(team.size()),
                    "open", team.open() ? "*" : "");
        }
    }

    private void info(CommandCtx ctx) {
        Player player = ctx.player();
        // With an argument the team is looked up by that id; otherwise the caller's own team is
        // shown.
        Team team = ctx.has(1) ? teams.byId(ctx.str(1)) : teams.of(player);
        if (team == null) throw ctx.fail("teams.not-in-one");

        ctx.msg("teams.info-header",
                "team", MessageService.formatted(team.displayName()),
                "members", String.valueOf(team.size()),
                "max", String.valueOf(teams.maxSize()));

        // Members appear in the order they were added to the Team's LinkedHashMap; putting an
        // existing key again, as role and transfer do, keeps its place.
        for (Map.Entry<UUID, Team.Role> entry : team.members().entrySet()) {
            Player online = Bukkit.getPlayer(entry.getKey());
            // The live name is preferred; for offline members the stored Bukkit name is used,
            // which can be null, and then the UUID string is shown instead.
            String name = online != null ? online.getName()
                    : Bukkit.getOfflinePlayer(entry.getKey()).getName();
            ctx.msg("teams.info-member",
                    "player", name == null ? entry.getKey().toString() : name,
                    "role", ctx.text("teams.role-" + entry.getValue().name().toLowerCase(Locale.ROOT)),
                    "state", ctx.text(online != null ? "teams.state-online" : "teams.state-offline"));
        }
    }

    // -- helpers ---------------------------------------------------------------------

    /** The caller's team, provided they hold {@code atLeast} rank within it. */
    private Team require(CommandCtx ctx, Team.Role atLeast) {
        Player player = ctx.player();
        Team team = teams.of(player);
        if (team == null) throw ctx.fail("teams.not-in-one");

        Team.Role role = team.roleOf(player.getUniqueId());
        // A null role is treated like too low a rank; require(OFFICER) lets OFFICER and OWNER
        // through and stops MEMBER.
        if (role == null || !role.atLeast(atLeast)) {
            // The required rank is passed as a MessageService.Line built from its key, e.g.
            // teams.role-owner, rather than as plain text.
            throw ctx.fail("teams.need-role",
                    "role", new MessageService.Line("teams.role-" + atLeast.name().toLowerCase(Locale.ROOT)));
        }
        return team;
    }

    /** Resolve a member by the name we'd show them, online or not. */
    private UUID memberNamed(Team team, String name) {
        // Matching is case-insensitive and walks the members in insertion order, returning the
        // first hit, with the live name tried before the stored one.
        for (UUID member : team.members().keySet()) {
            Player online = Bukkit.getPlayer(member);
            if (online != null && online.getName().equalsIgnoreCase(name)) return member;

            // Reached for offline members and for online ones whose live name did not match; a
            // null stored name is skipped.
            String known = Bukkit.getOfflinePlayer(member).getName();
            if (known != null && known.equalsIgnoreCase(name)) return member;
        }
        // null means no member matched, which every caller turns into teams.not-a-member.
        return null;
    }

    // -- tab completion -------------------------------------------------------------

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // Index 0 is the subcommand; this list has run's cases apart from the c alias.
        if (index == 0) {
            return List.of("create", "invite", "accept", "deny", "leave", "kick", "promote",
                    "demote", "transfer", "disband", "chat", "open", "join", "list", "info");
        }
        // Only the second argument gets suggestions; later positions get none.
        if (index != 1) return List.of();

        String sub = ctx.str(0, "").toLowerCase(Locale.ROOT);
        Player player = ctx.playerOrNull();
        // With no player there is no team, so the member-name suggestions come back empty.
        Team team = player == null ? null : teams.of(player);

        return switch (sub) {
            // Only online members are offered, although memberNamed also matches offline members
            // typed in full.
            case "kick", "promote", "demote", "transfer" -> {
                List<String> names = new ArrayList<>();
                if (team != null) {
                    for (UUID member : team.members().keySet()) {
                        Player online = Bukkit.getPlayer(member);
                        if (online != null) names.add(online.getName());
                    }
                }
                yield names;
            }
            case "invite" -> {
                List<String> names = new ArrayList<>();
                for (Player online : Bukkit.getOnlinePlayers()) {
                    // Players already on a team are left out, in line with the check invite makes.
                    if (teams.of(online) == null) names.add(online.getName());
                }
                yield names;
            }
            // The keys of teams.all() are copied into a new list.
            case "join", "info" -> new ArrayList<>(teams.all().keySet());
            default -> List.of();
        };
    }

    /**
     * {@code /teamchat}: sends a message to the caller's team, or toggles the
     * latched team channel when no message is given.
     */
    public static final class TeamChat extends ShadowCommand {

        private final TeamService teams;

        TeamChat(ShadowCore core, TeamService teams) {
            super(core, "teamchat");
            this.teams = teams;
            aliases("tc");
            description("Talk to your team, or latch the channel on");
            permission("shadowessentials.command.team");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            // Only membership is checked, with no rank required, as with require(MEMBER) in the
            // chat subcommand.
            if (teams.of(player) == null) throw ctx.fail("teams.not-in-one");

            // The message starts at the first argument here, since there is no subcommand word to
            // skip.
            String message = ctx.rest(0);
            if (message.isBlank()) {
                boolean on = !teams.chatLatched(player);
                teams.setChatLatched(player, on);
                ctx.msg(on ? "teams.chat-on" : "teams.chat-off");
                return;
            }
            teams.sendTeamChat(player, message);
        }
    }
}
