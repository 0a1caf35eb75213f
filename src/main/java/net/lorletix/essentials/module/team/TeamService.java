/*
 * Keeps teams in memory in an insertion-ordered map keyed by lowercase id, with a reverse index
 * from player UUID to team id and a map of pending invites keyed by the invited player. Create,
 * join, leave and disband update the team and the reverse index together, then call save, which
 * rewrites the whole "teams" section of teams.yml from memory; load rebuilds both maps from that
 * file. Invites carry an absolute expiry time and are dropped only when inviteOf finds them stale,
 * when they are used or cleared, or when their team is disbanded. Team chat is a profile flag read
 * and written through ProfileService, and chat messages pass mute and word-filter checks before
 * going to online members and the spy stream.
 */
package net.lorletix.essentials.module.team;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.text.MessageService;
import net.lorletix.essentials.core.text.WordFilter;
import net.lorletix.essentials.core.text.WordFilterService;
import net.lorletix.essentials.core.ui.SpyService;
import net.lorletix.essentials.module.core.PlayerProfile;
import net.lorletix.essentials.module.core.ProfileService;
import net.lorletix.essentials.module.moderation.ModerationService;
import net.lorletix.essentials.module.vip.VipService;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The teams store: definitions, membership, invites, and persistence.
 * Teams are kept in memory and the membership changes rewrite teams.yml.
 */
public final class TeamService {

    private final ShadowCore core;
    /**
     * Keys are always the lowercased name. Insertion order means all() and save walk teams in the
     * order they were created or loaded.
     */
    private final Map<String, Team> teams = new LinkedHashMap<>();
    /**
     * Reverse index from player to team id. It must stay in step with each team's members map, so
     * every membership change below writes both.
     */
    private final Map<UUID, String> byPlayer = new ConcurrentHashMap<>();
    /**
     * At most one invite per invited player, keyed by that player's UUID.
     */
    private final Map<UUID, Invite> invites = new ConcurrentHashMap<>();

    private boolean enabled = true;
    private int maxSize = 8;
    private int minNameLength = 3;
    private int maxNameLength = 16;
    private long inviteMillis = 120_000L;
    private boolean allowTags = true;

    public TeamService(ShadowCore core) {
        this.core = core;
    }

    void configure(ConfigFile config) {
        if (config == null) {
            return;
        }
        enabled = config.getBool("enabled", true);
        maxSize = config.getInt("max-size", 8, 2, 200);
        minNameLength = config.getInt("name.min-length", 3, 1, 32);
        maxNameLength = config.getInt("name.max-length", 16, 1, 48);
        // The timeout is floored at five seconds: a configured 2s becomes 5000 ms, while the
        // default two minutes gives 120000 ms.
        inviteMillis = Math.max(5000L, config.getDuration("invite-timeout", Duration.ofMinutes(2)).toMillis());
        allowTags = config.getBool("allow-tags", true);
    }

    public boolean enabled() {
        return enabled;
    }

    public int maxSize() {
        return maxSize;
    }

    public boolean allowTags() {
        return allowTags;
    }

    /**
     * Returns the live map rather than a copy, so changes made through it reach the store but are
     * not written to teams.yml until save runs.
     */
    public Map<String, Team> all() {
        return teams;
    }

    /** The team with this id, or null. */
    public Team byId(String id) {
        // Ids are stored lowercase, so "Red" and "RED" find the same team; a null id yields null
        // instead of throwing.
        return id == null ? null : teams.get(id.toLowerCase(Locale.ROOT));
    }

    /** The team a player plays for, or null. */
    public Team of(UUID player) {
        String id = byPlayer.get(player);
        // Two lookups: player to id, then id to team. An id with no matching team also gives null.
        return id == null ? null : teams.get(id);
    }

    public Team of(Player player) {
        return of(player.getUniqueId());
    }

    /** The team size cap for one player, VIP can lift it. */
    public int maxSizeFor(UUID player) {
        VipService vip = core.serviceOrNull(VipService.class);
        if (vip == null) {
            return maxSize;
        }
        double multiplier = vip.multiplier(player, "teams.size-multiplier", 1.0D);
        // VIP can only raise the cap: a multiplier at or below 1 keeps the base. For example, base
        // 8 with 1.5 gives 12, and with 1.3 gives 10.4, which rounds to 10.
        return multiplier <= 1.0D ? maxSize : (int) Math.round(maxSize * multiplier);
    }

    /** The message key rejecting a new team name, or null when the name is acceptable. */
    public String rejectName(CommandSender sender, String name) {
        // Length, character and taken checks use the lowercase form; the word filter below is
        // given the name as typed.
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.length() < minNameLength) {
            return "teams.name-too-short";
        }
        if (lower.length() > maxNameLength) {
            return "teams.name-too-long";
        }
        // After lowering, only letters, digits, underscore and hyphen pass, so "My Team" is
        // rejected for its space.
        if (!lower.matches("[a-z0-9_-]+")) {
            return "teams.name-bad-characters";
        }
        // Since ids are lowercase, a new "RED" collides with an existing "red".
        if (teams.containsKey(lower)) {
            return "teams.name-taken";
        }
        // The team name goes through the nickname surface of the word filter; any match rejects
        // it.
        if (core.wordFilter().check(WordFilterService.Surface.NICKNAME, name).matched() != null) {
            return "teams.name-blocked";
        }
        return null;
    }

    /** Creates a team with the given player as its owner. */
    public Team create(Player owner, String name) {
        // The id is the lowercase name while the display name keeps its casing. put replaces any
        // team already stored under this id, so callers are expected to run rejectName first.
        String id = name.toLowerCase(Locale.ROOT);
        Team team = new Team(id, name, owner.getUniqueId(), System.currentTimeMillis());
        teams.put(id, team);
        byPlayer.put(owner.getUniqueId(), id);
        save();
        return team;
    }

    /** Removes a team and all its memberships. */
    public void disband(Team team) {
        // Each member loses their reverse-index entry. Online members also get team chat switched
        // off; offline members keep the flag, but chatLatched reports false for them once they
        // have no team.
        for (UUID member : new ArrayList<>(team.members().keySet())) {
            byPlayer.remove(member);
            Player online = Bukkit.getPlayer(member);
            if (online != null) {
                setChatLatched(online, false);
            }
        }
        teams.remove(team.id());
        // Invites pointing at the removed team are dropped, so inviteOf no longer returns them.
        invites.values().removeIf(invite -> invite.team().equals(team.id()));
        save();
    }

    /** Adds a player to a team as a member. */
    public void join(Team team, Player player) {
        // Neither the size cap nor existing membership is checked here. Callers must check
        // maxSizeFor and of() first, or a player already in another team stays in that team's
        // member list while byPlayer points here.
        team.add(player.getUniqueId(), Team.Role.MEMBER);
        byPlayer.put(player.getUniqueId(), team.id());
        // Joining consumes the player's pending invite.
        invites.remove(player.getUniqueId());
        save();
    }

    /** Removes a player and drops their chat latch. Promotes the heir when the owner leaves. */
    public void leave(Team team, UUID player) {
        // The heir takes over before the owner goes, as transfer steps the old owner down to officer.
        if (player.equals(team.owner()) && team.heir() != null) {
            team.transfer(team.heir());
        }
        // Runs after any transfer above, so the new owner is set before the old owner is removed.
        team.remove(player);
        byPlayer.remove(player);
        Player online = Bukkit.getPlayer(player);
        if (online != null) {
            setChatLatched(online, false);
        }
        // A team left with no members is dropped from the store, so the save below writes it out
        // of teams.yml.
        if (team.members().isEmpty()) {
            teams.remove(team.id());
        }
        save();
    }

    // ========= invitations =========

    /** Notes a pending invitation, replacing any earlier one for the same player. */
    public void invite(Team team, Player from, Player target) {
        // The expiry is absolute wall-clock time, for example now plus 120000 ms with the default
        // timeout. A new invite replaces the earlier one, even when that one was for another team.
        invites.put(target.getUniqueId(), new Invite(team.id(), from.getUniqueId(),
                System.currentTimeMillis() + inviteMillis));
    }

    /** The outstanding invitation for a player, or null after it has timed out or been used. */
    public Invite inviteOf(UUID player) {
        Invite invite = invites.get(player);
        if (invite == null) {
            return null;
        }
        // The comparison is strict, so an invite still counts at exactly its expiry millisecond.
        // Stale entries are removed as they are read.
        if (invite.expiresAt() < System.currentTimeMillis()) {
            invites.remove(player);
            return null;
        }
        return invite;
    }

    public void clearInvite(UUID player) {
        invites.remove(player);
    }

    // ========= team chat =========

    public boolean chatLatched(Player player) {
        // A stale TEAM_CHAT flag is ignored when teams are disabled or the player has no team.
        if (!enabled || of(player) == null) {
            return false;
        }
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        // Without ProfileService the latch always reads false.
        return profiles != null && profiles.of(player).flag(PlayerProfile.Flag.TEAM_CHAT);
    }

    public void setChatLatched(Player player, boolean on) {
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        if (profiles == null) {
            return;
        }
        profiles.of(player).flag(PlayerProfile.Flag.TEAM_CHAT, on);
        // Turning team chat on clears staff chat, so the two latches are not left on together.
        // Turning it off leaves staff chat as it was.
        if (on) {
            profiles.of(player).flag(PlayerProfile.Flag.STAFF_CHAT, false);
        }
    }

    /** Delivers a team-chat message to the team and mirrors it into the spy stream. */
    public void sendTeamChat(Player player, String rawMessage) {
        Team team = of(player);
        if (team == null) {
            core.messages().send(player, "teams.not-in-one");
            return;
        }
        ModerationService moderation = core.serviceOrNull(ModerationService.class);
        // A muted player gets the muted-command message with an empty time placeholder, and
        // nothing is sent.
        if (moderation != null && moderation.muteOf(player.getUniqueId()).isPresent()) {
            core.messages().send(player, "moderation.muted-command", "time", "");
            return;
        }
        String message = rawMessage;
        // Players with the bypass permission skip the filter entirely, including blocking.
        if (!player.hasPermission("shadowessentials.chat.bypass-filter")) {
            WordFilter.Result words = core.wordFilter().check(WordFilterService.Surface.TEAM_CHAT, message);
            if (words.blocked()) {
                core.messages().send(player, "chat.blocked-word");
                return;
            }
            // The filter may return a rewritten text, which replaces the message only when it
            // reports a change.
            if (words.changed()) {
                message = words.message();
            }
        }
        // The arguments are built once, with the rank placeholders merged with the player, team
        // and message pairs, and are reused for every member and the spy report.
        Object[] arguments = ShadowCore.args(core.rankArgs(player.getUniqueId()),
                "player", player.getName(), "team", MessageService.formatted(team.displayName()), "message", message);
        // Collects only the online members who actually received the message, and hands them to
        // the spy report.
        List<CommandSender> heard = new ArrayList<>();
        for (UUID member : team.members().keySet()) {
            Player online = Bukkit.getPlayer(member);
            if (online == null) {
                continue;
            }
            core.messages().send(online, "teams.chat", arguments);
            heard.add(online);
        }
        core.spy().report(SpyService.Channel.TEAM, arguments, heard.toArray(new CommandSender[0]));
    }

    /** A message to every online member of a team. */
    public void notify(Team team, String key, Object... placeholders) {
        // Offline members are skipped; unlike team chat, no mute or filter check applies.
        for (UUID member : team.members().keySet()) {
            Player online = Bukkit.getPlayer(member);
            if (online != null) {
                core.messages().send(online, key, placeholders);
            }
        }
    }

    // ========= persistence =========

    /** Loads teams.yml, skipping teams that cannot be read. */
    public void load() {
        // Both maps are cleared first, so a reload replaces the in-memory state completely. A
        // missing file or section leaves no teams; pending invites are kept.
        teams.clear();
        byPlayer.clear();
        ConfigFile file = core.configs().get("teams.yml");
        if (file == null) {
            return;
        }
        ConfigurationSection root = file.section("teams");
        if (root == null) {
            return;
        }
        for (String id : root.getKeys(false)) {
            ConfigurationSection node = root.getConfigurationSection(id);
            if (node == null) {
                continue;
            }
            try {
                // A missing owner reads as the empty default, which makes UUID.fromString throw;
                // the catch below then skips this team.
                UUID owner = UUID.fromString(node.getString("owner", ""));
                // The section key is lowercased into the id and also serves as the display name
                // when "name" is absent.
                Team team = new Team(id.toLowerCase(Locale.ROOT), node.getString("name", id), owner,
                        node.getLong("created", 0L));
                team.open(node.getBoolean("open", false));
                team.tag(node.getString("tag", null));
                ConfigurationSection members = node.getConfigurationSection("members");
                if (members != null) {
                    for (String raw : members.getKeys(false)) {
                        UUID member = UUID.fromString(raw);
                        // Stored roles are uppercased before valueOf, with MEMBER as the default.
                        // An unknown role or a malformed member UUID throws and skips the whole
                        // team.
                        Team.Role role = Team.Role.valueOf(members.getString(raw, "MEMBER").toUpperCase(Locale.ROOT));
                        team.add(member, role);
                    }
                }
                // The owner is added with the OWNER role after the members list, whether or not
                // the file lists them there.
                team.add(owner, Team.Role.OWNER);
                teams.put(team.id(), team);
                // If the same player appears in two teams, the reverse index ends up pointing at
                // whichever team loaded last.
                for (UUID member : team.members().keySet()) {
                    byPlayer.put(member, team.id());
                }
            } catch (Exception e) {
                // A failure in one team is logged and skips only that team; teams read before it
                // stay loaded.
                core.logger().warning("teams.yml: the team '" + id + "' could not be read and was skipped: " + e.getMessage());
            }
        }
    }

    /** Writes all teams to teams.yml. */
    public void save() {
        ConfigFile file = core.configs().get("teams.yml");
        if (file == null) {
            return;
        }
        // The whole section is cleared first, so removed teams and members disappear from the
        // file. Every team is then rewritten on each membership change.
        file.set("teams", null);
        for (Team team : teams.values()) {
            String path = "teams." + team.id();
            file.set(path + ".name", team.displayName());
            file.set(path + ".owner", team.owner().toString());
            file.set(path + ".created", team.createdAt());
            file.set(path + ".open", team.open());
            // With Bukkit configuration, setting a null tag removes the key, and load then reads
            // null back.
            file.set(path + ".tag", team.tag());
            for (Map.Entry<UUID, Team.Role> entry : team.members().entrySet()) {
                // Members are written as UUID string to role name, which is the form load parses
                // with UUID.fromString and valueOf.
                file.set(path + ".members." + entry.getKey(), entry.getValue().name());
            }
        }
        file.save();
    }

    /** A pending invitation. */
    public record Invite(String team, UUID from, long expiresAt) {
    }
}
