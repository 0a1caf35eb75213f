package net.lorletix.essentials.module.tablist;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.module.ModuleContext;
import net.lorletix.essentials.core.text.MessageService;
import net.lorletix.essentials.core.util.TimeUtil;
import net.lorletix.essentials.module.core.PlayerProfile;
import net.lorletix.essentials.module.core.ProfileService;
import net.lorletix.essentials.module.moderation.VanishService;
import net.lorletix.essentials.module.vip.VipService;
import net.lorletix.essentials.module.vip.VipTier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Per-world tablist and sidebar scoreboards.
 *
 * <p>This module keeps a separate {@link Scoreboard} per player (never the main one) with
 * sidebar line teams {@code sb_line_0..N}, so lines are updated through team prefixes without
 * flicker. Everything is driven by config.yml.</p>
 */
public final class TablistModule implements net.lorletix.essentials.core.module.Module {

    private static final String LINE_TEAM = "sb_line_";

    /** A configured sidebar: title, lines and the worlds it applies to. */
    private record Board(String id, String title, List<String> lines, List<String> worlds) {}

    private final Map<UUID, Scoreboard> boards = new ConcurrentHashMap<>();
    private final Map<UUID, List<Component>> lastLines = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> hidden = new ConcurrentHashMap<>();
    private final Map<String, Board> configured = new LinkedHashMap<>();
    /** Player name -> team name used to order the tablist, rebuilt each update cycle. */
    private volatile Map<String, String> teamNames = Map.of();
    /** Player name -> {prefix, suffix}. */
    private volatile Map<String, String[]> nameTags = Map.of();
    /** Viewers whose sorting teams are already registered, so applySorting() only runs again after a change. */
    private final Set<UUID> sortedBoards = ConcurrentHashMap.newKeySet();

    private ShadowCore core;
    private boolean tablistEnabled = true;
    private boolean scoreboardEnabled = true;
    private List<String> header = List.of(), footer = List.of();
    private String nameFormat = "<name>";
    private boolean nameTagsEnabled = true;
    private boolean sorting = true;
    private Duration updateInterval = Duration.ofSeconds(1);
    private ScheduledTask updateTask;
    /** Tick length the task was registered for; reload skips rescheduling when unchanged. */
    private long updateTicks;
    private List<String> ignoredWorlds = List.of();
    private boolean yieldToSkyblock = true;

    private final IslandBridge islands = new IslandBridge();

    @Override public String id() { return "tablist"; }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        core = context.core();
        readConfig(context.config());
        yieldSidebar();
        context.listener(new TablistListener());
        context.command("scoreboard", new ScoreboardCommand(core, this));
        scheduleUpdates();
    }

    /**
     * Registers the tick loop at the configured rate. Cancels any previous task first so a config
     * reload can change the rate instead of stacking a second timer on top of the first. The rate
     * never goes below 10 ticks.
     */
    private void scheduleUpdates() {
        // Rates are floored at 10 ticks: a configured 100 ms (2 ticks) still runs every 10 ticks.
        long ticks = Math.max(10, TimeUtil.toTicks(updateInterval));
        if (updateTask != null) {
            // Same rate: keep the existing loop.
            if (ticks == updateTicks) {
                return;
            }
            // Cancel failures are swallowed so the new timer is always registered.
            try { updateTask.cancel(); } catch (RuntimeException ignored) {}
        }
        updateTicks = ticks;
        updateTask = core.scheduler().globalTimer(this::updateAll, ticks, ticks);
    }

    @Override
    public void onDisable() {
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
        for (Player player : Bukkit.getOnlinePlayers()) player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        boards.clear();
        lastLines.clear();
    }

    @Override
    public void onReload(ModuleContext context) {
        readConfig(context.config());
        yieldSidebar();
        // The boards are dropped before setup(), so every online player gets a new scoreboard
        // built from the new config.
        boards.clear();
        lastLines.clear();
        // Rebuild each player's sidebar from the new config right away.
        for (Player player : Bukkit.getOnlinePlayers()) setup(player);
        // Config carries the sidebar update rate, so a reload can change the cadence too.
        scheduleUpdates();
    }

    /** Turns our sidebar off, with a warning, when another scoreboard plugin manages it. */
    private void yieldSidebar() {
        // conflictingPlugin() is called twice; both calls give the same result while the plugin
        // set is unchanged.
        if (scoreboardEnabled && conflictingPlugin() != null) {
            core.logger().warning("Scoreboard disabled: " + conflictingPlugin() + " is already managing it.");
            scoreboardEnabled = false;
        }
    }

    /**
     * Returns the name of another plugin that already drives its own sidebar, or null.
     *
     * <p>Only one plugin can own the scoreboard display slot; if two rewrite it every tick they
     * fight and the sidebar flickers.</p>
     */
    private String conflictingPlugin() {
        for (String name : List.of("FeatherBoard", "TAB", "Scoreboard-revision", "AnimatedScoreboard")) {
            if (Bukkit.getPluginManager().getPlugin(name) != null) return name;
        }
        return null;
    }

    /**
     * Online player count; when vanish is installed, vanished players are left out.
     */
    private int visibleOnline() {
        VanishService vanish = core.serviceOrNull(VanishService.class);
        return vanish == null
                ? Bukkit.getOnlinePlayers().size()
                : vanish.visibleCount();
    }

    private void readConfig(ConfigFile config) {
        configured.clear();
        // A null config clears the boards but keeps the previous values of every other setting.
        if (config == null) return;
        tablistEnabled = config.getBool("tablist.enabled", true);
        scoreboardEnabled = config.getBool("scoreboard.enabled", true);
        header = config.getStringList("tablist.header");
        footer = config.getStringList("tablist.footer");
        nameFormat = config.getString("tablist.name-format", "<name>");
        nameTagsEnabled = config.getBool("tablist.nametag", true);
        sorting = config.getBool("tablist.sorting.enabled", true);
        updateInterval = config.getDuration("scoreboard.update-interval", Duration.ofSeconds(1));
        ignoredWorlds = config.getStringList("scoreboard.ignored-worlds");
        yieldToSkyblock = config.getBool("scoreboard.yield-to-skyblock", false);
        // Re-resolve island data on reload.
        islands.forget();
        var section = config.section("scoreboard.boards");
        if (section == null) return;
        for (String id : section.getKeys(false)) {
            var s = section.getConfigurationSection(id);
            if (s == null) continue;
            // Board ids are lower-cased, so "Default" and "Skyblock" in config match the lookups
            // for "default" and "skyblock".
            configured.put(id.toLowerCase(Locale.ROOT), new Board(id.toLowerCase(Locale.ROOT),
                    s.getString("title", ""),
                    s.getStringList("lines"),
                    s.getStringList("worlds")));
        }
    }

    private void setup(Player player) {
        if (!scoreboardEnabled) return;
        UUID uuid = player.getUniqueId();
        Scoreboard board = boards.computeIfAbsent(uuid, k -> Bukkit.getScoreboardManager().getNewScoreboard());
        // Put the player on their own board; covers join, reload and showing the sidebar again
        // after it was hidden.
        if (player.getScoreboard() != board) player.setScoreboard(board);
        // Clearing both marks makes the next cycle redraw all lines and re-register the sorting
        // teams on this board.
        lastLines.remove(uuid);
        sortedBoards.remove(uuid);
    }

    /**
     * Flips one player's sidebar on or off. Toggled off they switch back to the server's main
     * scoreboard rather than ours.
     *
     * @return true when the sidebar is now visible
     */
    public boolean toggle(Player player) {
        boolean nowHidden = !hidden.getOrDefault(player.getUniqueId(), false);
        hidden.put(player.getUniqueId(), nowHidden);
        if (nowHidden) {
            player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
            // The board is discarded, not kept. Showing the sidebar again builds a fresh
            // scoreboard via setup().
            boards.remove(player.getUniqueId());
            lastLines.remove(player.getUniqueId());
        } else {
            setup(player);
        }
        return !nowHidden;
    }

    private Board boardFor(Player player) {
        String world = player.getWorld().getName();
        for (Board board : configured.values()) {
            if (board.worlds().isEmpty()) continue;
            // Boards are checked in config order (LinkedHashMap), so the first board listing the
            // world wins. Boards without a worlds list are skipped in this pass.
            if (board.worlds().contains(world)) return board;
        }
        // A "skyblock" board without a worlds list applies to the island world, but only when no
        // board lists the world explicitly.
        Board skyblock = configured.get("skyblock");
        if (skyblock != null && skyblock.worlds().isEmpty()) {
            String islandWorld = islands.worldName();
            // An empty island world name means no island world is known, so the skyblock board is
            // not chosen.
            if (!islandWorld.isEmpty() && islandWorld.equals(world)) return skyblock;
        }
        // Falls back to the "default" board. The result is null when none is configured, and
        // updateScoreboard() then does nothing.
        return configured.get("default");
    }

    private void updateAll() {
        // Rebuild the sorting map once per cycle; per-viewer team registration happens in
        // applySorting().
        if (tablistEnabled && sorting) refreshTeamNames();
        for (Player player : Bukkit.getOnlinePlayers()) {
            try {
                if (tablistEnabled) updateTablist(player);
                if (scoreboardEnabled
                        && !hidden.getOrDefault(player.getUniqueId(), false)
                        && !sidebarSuspended(player)) {
                    updateScoreboard(player);
                } else if (scoreboardEnabled && sidebarSuspended(player)) {
                    clearSidebar(player);
                }
            } catch (Exception ex) {
                core.errors().report(ex, "tablist-update");
            }
        }
    }

    private void updateTablist(Player player) {
        player.sendPlayerListHeaderAndFooter(join(player, header), join(player, footer));
        // With the default format the list name is never set, so the client shows the plain name.
        if (!nameFormat.equals("<name>")) {
            player.playerListName(render(player, nameFormat));
        }
        // Teams live in the viewer's private scoreboard, so applySorting() has to register them
        // per viewer.
        if (sorting) applySorting(player);
    }

    /**
     * Recomputes the team of each online player, once per update cycle.
     * Team names encode a sort weight; actual team entry is added per viewer in applySorting().
     */
    private void refreshTeamNames() {
        VipService vip = core.serviceOrNull(VipService.class);
        Map<String, String> next = new HashMap<>();
        Map<String, String[]> tags = new HashMap<>();
        for (Player target : Bukkit.getOnlinePlayers()) {
            int weight = vip == null ? 0
                    : vip.primaryTier(target.getUniqueId()).map(VipTier::weight).orElse(0);
            // Three-digit zero-padded so lexicographic sort order matches numeric priority.
            // Ranks weigh on their own so a mod appears above players who carry no VIP tier.
            weight = Math.max(weight, core.ranks().weight(target.getUniqueId()));
            // Higher weight gives a smaller prefix, so higher ranks sort first. Weight 50 gives
            // "949_"; weights above 999 clamp to "000" and negative weights clamp to "999".
            String teamName = String.format("%03d_%s", Math.max(0, Math.min(999, 999 - weight)), target.getName());
            // Team names are capped at 16 characters.
            if (teamName.length() > 16) teamName = teamName.substring(0, 16);
            next.put(target.getName(), teamName);
            // Captured here, not in applySorting(): teams are registered per viewer, so a rank that
            // changes after a viewer joined would otherwise never reach anyone who is already online.
            tags.put(target.getName(), new String[] {
                    core.ranks().prefix(target.getUniqueId()), core.ranks().suffix(target.getUniqueId())});
        }
        // Compare before publishing: every update cycle runs this, and an unchanged map means no
        // viewer has anything new to re-apply.
        if (next.equals(teamNames) && sameTags(tags)) return;
        teamNames = next;
        nameTags = tags;
        // Everyone's teams need reapplying.
        sortedBoards.clear();
    }

    private boolean sameTags(Map<String, String[]> candidate) {
        if (candidate.size() != nameTags.size()) return false;
        for (Map.Entry<String, String[]> entry : candidate.entrySet()) {
            String[] current = nameTags.get(entry.getKey());
            // Assumes both prefix and suffix are non-null, because each is compared with equals().
            if (current == null || !current[0].equals(entry.getValue()[0]) || !current[1].equals(entry.getValue()[1])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Registers ordering teams into this viewer's scoreboard from the cached map - no recompute.
     * Teams are defined on every viewer's scoreboard independently, so without this pass nobody
     * sees one player's grouping. Skipped when the view is not ours: no board yet, or the viewer
     * hid the sidebar and cleared.
     */
    private void applySorting(Player viewer) {
        Scoreboard board = boards.get(viewer.getUniqueId());
        if (board == null) return;
        // Runs once per viewer until the team map changes or the viewer's board is set up again.
        if (!sortedBoards.add(viewer.getUniqueId())) return;

        for (Map.Entry<String, String> entry : teamNames.entrySet()) {
            Team team = board.getTeam(entry.getValue());
            if (team == null) team = board.registerNewTeam(entry.getValue());
            if (!team.hasEntry(entry.getKey())) team.addEntry(entry.getKey());
            if (!nameTagsEnabled) continue;
            String[] tag = nameTags.get(entry.getKey());
            if (tag == null) continue;
            team.prefix(tag[0].isEmpty() ? Component.empty() : core.messages().parse(tag[0]));
            team.suffix(tag[1].isEmpty() ? Component.empty() : core.messages().parse(tag[1]));
        }

        // Drop the sorting teams left behind by players who have left. The sidebar's own sb_line_
        // teams are managed separately and never touched here.
        Set<String> live = new HashSet<>(teamNames.values());
        // Iterates over a copy, because unregistering a team while walking the live team set could
        // invalidate it.
        for (Team team : new ArrayList<>(board.getTeams())) {
            // Sidebar line teams share this scoreboard and must survive the cleanup, or the
            // sidebar would lose its lines.
            if (team.getName().startsWith(LINE_TEAM)) continue;
            if (!live.contains(team.getName())) team.unregister();
        }
    }

    /**
     * Whether this player's sidebar should be left untouched.
     *
     * <p>An ignored world gets nothing of ours at all. With yield-to-skyblock the island world is
     * left to the SkyBlock plugin.</p>
     */
    private boolean sidebarSuspended(Player player) {
        String world = player.getWorld().getName();
        if (!ignoredWorlds.isEmpty() && ignoredWorlds.contains(world)) return true;
        if (yieldToSkyblock && world.equals(islands.worldName())) return true;
        return false;
    }

    /** Takes our sidebar off the slot in a suspended world, so it does not stay there frozen. */
    private void clearSidebar(Player player) {
        Scoreboard board = boards.get(player.getUniqueId());
        Objective objective = board == null ? null : board.getObjective("shadow");
        if (objective != null && objective.getDisplaySlot() == DisplaySlot.SIDEBAR) board.clearSlot(DisplaySlot.SIDEBAR);
    }

    private void updateScoreboard(Player player) {
        Board board = boardFor(player);
        if (board == null) return;
        // Use the player's board from setup(); create and assign one if it does not exist yet.
        Scoreboard scoreboard = boards.computeIfAbsent(player.getUniqueId(), key -> {
            Scoreboard created = Bukkit.getScoreboardManager().getNewScoreboard();
            player.setScoreboard(created);
            return created;
        });
        // The player's live scoreboard may have changed underneath us. If another plugin shows its
        // own sidebar there, leave it alone; otherwise re-apply ours.
        Scoreboard current = player.getScoreboard();
        if (current != scoreboard) {
            // Only a board other than ours and other than the main board that shows a sidebar
            // counts as another plugin's. In that case we back off without overwriting it.
            boolean theirs = current != null
                    && current != Bukkit.getScoreboardManager().getMainScoreboard()
                    && current.getObjective(DisplaySlot.SIDEBAR) != null;
            if (theirs) return;
            player.setScoreboard(scoreboard);
            // After the scoreboard is re-assigned, the cached lines no longer reflect what the
            // client sees, so the next diff must re-send every line.
            lastLines.remove(player.getUniqueId());
        }
        Objective objective = scoreboard.getObjective("shadow");
        if (objective == null) {
            objective = scoreboard.registerNewObjective("shadow", Criteria.DUMMY, render(player, board.title()));
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);
            // Hide the score numbers next to each line.
            objective.numberFormat(NumberFormat.blank());
            lastLines.remove(player.getUniqueId());
        } else {
            objective.displayName(render(player, board.title()));
            if (objective.getDisplaySlot() != DisplaySlot.SIDEBAR) {
                objective.setDisplaySlot(DisplaySlot.SIDEBAR);
                objective.numberFormat(NumberFormat.blank());
                // Forces a full re-apply below; otherwise an unchanged set of lines would leave the
                // slot empty.
                lastLines.remove(player.getUniqueId());
            }
        }

        // Stable per-line entries + per-line teams: prefix-only updates, never flicker.
        List<Component> rendered = lines(player, board);
        // Unchanged since last tick - skip the per-packet prefix/score churn entirely.
        List<Component> previous = lastLines.get(player.getUniqueId());
        // List equality on Components. On the first tick or after a reset, previous is null and
        // the lines always get applied.
        if (rendered.equals(previous)) return;
        lastLines.put(player.getUniqueId(), rendered);
        for (int i = 0; i < rendered.size(); i++) {
            String entry = entryOf(i);
            Team line = scoreboard.getTeam(LINE_TEAM + i);
            if (line == null) line = scoreboard.registerNewTeam(LINE_TEAM + i);
            if (!line.hasEntry(entry)) line.addEntry(entry);
            line.prefix(rendered.get(i));
            // Scores count down from the line count, so the first configured line sits at the top.
            // With 5 lines the scores are 5,4,3,2,1.
            objective.getScore(entry).setScore(rendered.size() - i);
        }
        // Clear any stale trailing lines from a previous (longer) render, removing their teams.
        for (int i = rendered.size(); ; i++) {
            Team stale = scoreboard.getTeam(LINE_TEAM + i);
            if (stale == null) break;
            for (String entry : new ArrayList<>(stale.getEntries())) scoreboard.resetScores(entry);
            stale.unregister();
        }
    }

    private List<Component> lines(Player player, Board board) {
        // The island id is resolved on demand: only a board that asks for an island lookup is
        // worth paying for, and a server with no SkyBlock pays nothing per line.
        String islandId = null;
        boolean asked = false;
        List<Component> out = new ArrayList<>(board.lines().size());
        for (String line : board.lines()) {
            if (line != null && line.contains("%island_")) {
                // The island lookup runs at most once per render, however many lines use an island
                // placeholder. A null result is remembered too.
                if (!asked) {
                    islandId = islands.islandOf(player.getUniqueId());
                    asked = true;
                }
                // Island lines are skipped for players without an island.
                if (islandId == null) continue;
            }
            out.add(render(player, line, islandId));
        }
        return out;
    }

    /** Lines are keyed by a fixed, distinct invisible code so ordering stays stable. */
    private static String entryOf(int index) {
        // The first 16 lines use a single colour code each; from index 16 on, trailing spaces keep
        // entries distinct. Index 17 gives code "1" plus one space, and index 33 gives "1" plus
        // two spaces.
        char code = "0123456789abcdef".charAt(index % 16);
        return "§" + code + "§r" + " ".repeat(index / 16);
    }

    private Component join(Player player, List<String> lines) {
        Component result = Component.empty();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) result = result.append(Component.newline());
            result = result.append(render(player, lines.get(i)));
        }
        return result;
    }

    private Component render(Player player, String raw) {
        // The island is only looked up when the text uses an island placeholder.
        return render(player, raw, raw != null && raw.contains("%island_")
                ? islands.islandOf(player.getUniqueId()) : null);
    }

    private Component render(Player player, String raw, String islandId) {
        if (raw == null || raw.isEmpty()) return Component.empty();
        // Resolve %key% placeholders in a single scan; substituted text is never re-examined, so
        // a value that itself contains %...% is left as it is.
        String text = raw;
        int start = text.indexOf('%');
        while (start >= 0) {
            int end = text.indexOf('%', start + 1);
            // An unmatched '%' ends the scan and leaves the rest of the text unchanged.
            if (end < 0) break;
            String token = text.substring(start + 1, end);
            String value = null;
            // Our own placeholder resolver first, then the built-in tokens.
            if (token.startsWith("shadowessentials_")) {
                value = core.placeholders().resolve(player, token.substring("shadowessentials_".length()));
            }
            if (value == null) value = builtin(player, token, islandId);
            if (value != null) {
                // The token and both percent signs are replaced by the value. Scanning resumes
                // after the value, so a value containing '%' is never treated as a new token.
                text = text.substring(0, start) + value + text.substring(end + 1);
                // Continue AFTER the inserted text: substituted values are literal, never rescanned.
                start = text.indexOf('%', start + value.length());
            } else {
                // An unknown token is kept verbatim. The search restarts at its closing '%', which
                // can then open the next token: in "50% off %world%", "% off " is unknown and
                // "%world%" still resolves.
                start = end;
            }
        }
        // The display name rides in as a pre-formatted Component so it is not re-interpreted as
        // MiniMessage. A name built from &-codes or hex renders to <white>, <#...>, <obf> tags;
        // as a plain string the parser would treat <white> as an unknown tag and print it literally.
        return core.messages().parse(text,
                ShadowCore.args(core.rankArgs(player.getUniqueId()), "player", player.getName(), "name", displayNameOf(player)));
    }

    /**
     * The colour-formatted display name for the <name> placeholder - nickname if present, else the
     * real name. Returned as a Component so its colours survive MiniMessage.
     */
    private Object displayNameOf(Player player) {
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        if (profiles == null) return player.getName();
        String name = profiles.of(player.getUniqueId())
                .map(PlayerProfile::displayName)
                .orElse(player.getName());
        // The plain name is passed as a String; only a differing nickname is pre-formatted into a
        // Component.
        return name.equals(player.getName()) ? name : MessageService.formatted(name);
    }

    /**
     * Resolves one placeholder, or null when it isn't one of ours (so a genuinely stray percent
     * sign survives). Island placeholders resolve to an empty string when there is no island.
     */
    private String builtin(Player player, String token, String islandId) {
        if (token.startsWith("island_") || token.equals("has_island")) return island(player, token, islandId);
        return switch (token) {
            case "player", "player_name" -> player.getName();
            case "world" -> player.getWorld().getName();
            case "ping" -> String.valueOf(player.getPing());
            case "online" -> String.valueOf(visibleOnline());
            case "max_players" -> String.valueOf(Bukkit.getMaxPlayers());
            // Server TPS can briefly report above 20; it is capped so the display never exceeds
            // 20.0. Locale.US keeps the decimal point a dot.
            case "tps" -> String.format(Locale.US, "%.1f", Math.min(20.0, Bukkit.getTPS()[0]));
            case "rank_prefix" -> core.ranks().prefix(player.getUniqueId());
            case "rank_suffix" -> core.ranks().suffix(player.getUniqueId());
            case "rank_group" -> core.ranks().group(player.getUniqueId());
            default -> null;
        };
    }

    /** Island placeholders for the viewer's own island. */
    private String island(Player player, String token, String islandId) {
        if (token.equals("has_island")) {
            // Even without a resolved island id, the bridge is asked directly whether the player
            // has an island.
            boolean has = islandId != null || islands.hasIsland(player.getUniqueId());
            return core.messages().plain(core.messages().render(player,
                    has ? "tablist.has-island-yes" : "tablist.has-island-no"));
        }
        if (islandId == null) return "";
        return switch (token) {
            case "island_name" -> {
                String owner = islands.ownerName(islandId);
                yield owner.isEmpty() ? "" : core.messages().plain(core.messages().render(player,
                        "tablist.island-name", "owner", owner));
            }
            case "island_owner" -> islands.ownerName(islandId);
            case "island_role" -> islands.role(player.getUniqueId(), islandId);
            case "island_level" -> String.valueOf(islands.level(islandId));
            case "island_members" -> String.valueOf(islands.members(islandId));
            case "island_max_members" -> {
                int max = islands.maxMembers(islandId);
                // A negative maximum from the bridge is shown as "?".
                yield max < 0 ? "?" : String.valueOf(max);
            }
            case "island_radius" -> String.valueOf(islands.radius(islandId));
            case "island_bank" -> core.economy().format(
                    BigDecimal.valueOf(islands.bank(islandId)), Locale.US);
            default -> null;
        };
    }

    private final class TablistListener implements Listener {
        @EventHandler
        public void onPluginEnable(PluginEnableEvent event) {
            // Island data may come from a plugin that loads later; re-resolve it then.
            if (event.getPlugin().getName().startsWith("Shadow")) islands.forget();
        }

        @EventHandler
        public void onPluginDisable(PluginDisableEvent event) {
            if (event.getPlugin().getName().startsWith("Shadow")) islands.forget();
        }

        @EventHandler
        public void onJoin(PlayerJoinEvent event) {
            // The setup is delayed 10 ticks after join and scheduled on the player's own
            // scheduler.
            core.scheduler().entityLater(event.getPlayer(), () -> setup(event.getPlayer()), 10);
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            UUID uuid = event.getPlayer().getUniqueId();
            boards.remove(uuid);
            lastLines.remove(uuid);
            hidden.remove(uuid);
            sortedBoards.remove(uuid);
            core.ranks().forget(uuid);
            // Teams hold entries by name; drop the cache so offline players stop appearing.
            teamNames = Map.of();
        }
    }

    /** /scoreboard shows or hides the sidebar for the sender only. */
    static final class ScoreboardCommand extends ShadowCommand {
        private final TablistModule module;

        ScoreboardCommand(ShadowCore core, TablistModule module) {
            super(core, "scoreboard");
            this.module = module;
            aliases("sb-toggle", "sidebar");
            description("Show or hide the sidebar");
            permission("shadowessentials.command.scoreboard");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            boolean visible = module.toggle(ctx.player());
            ctx.msg(visible ? "tablist.scoreboard-shown" : "tablist.scoreboard-hidden");
        }
    }

    private String nameOf(ProfileService profiles, Player player) {
        return profiles.of(player.getUniqueId()).map(PlayerProfile::displayName).orElse(player.getName());
    }
}
