/*
 * Keeps leaderboard rankings in an in-memory cache keyed by lowercase board id, so the command and
 * the lookup methods never wait on storage. Deaths and kills are added to a per-player buffer, and
 * each rebuild first merges that buffer into the stored player stats. It then queries storage for
 * the top rows of every config board and runs each registered provider's supplier on an async
 * thread. The rebuild runs on a global timer started at enable, once more at reload, and the
 * buffer is flushed and waited for at disable.
 */
package net.lorletix.essentials.module.leaderboard;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.module.ModuleContext;
import net.lorletix.essentials.core.storage.model.Records;
import net.lorletix.essentials.core.text.MessageService;
import net.lorletix.essentials.core.ui.ChatButtons;
import net.lorletix.essentials.core.util.NumberUtil;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

/**
 * Leaderboards. Kills and deaths are tracked by this module's own listener into the
 * database; data-only boards are declared in config; and any plugin can contribute a
 * provider through a {@link #register registered} supplier.
 *
 * <p>Rankings are rebuilt on a timer and on reload.</p>
 */
public final class LeaderboardModule implements net.lorletix.essentials.core.module.Module {

    /** A data-driven board declared under {@code boards:} in the module config. */
    public record Board(String id, String display, String stat, int size, String format) {
    }

    /** A registered provider contributed by another plugin. */
    public record Provider(String id, String display, Supplier<List<Records.TopEntry>> supplier) {
    }

    /**
     * Cleared and refilled by readConfig on enable and reload; insertion order follows the config
     * and sets the order in which ids() and the list command show boards.
     */
    private final Map<String, Board> boards = new LinkedHashMap<>();
    /**
     * Keyed by lowercase id; readConfig never clears it, so provider boards survive a reload.
     */
    private final Map<String, Provider> providers = new ConcurrentHashMap<>();
    /**
     * Each board's row list is replaced whole by rebuild callbacks; until the first rebuild for an
     * id finishes, top() returns an empty list.
     */
    private final Map<String, List<Records.TopEntry>> cache = new ConcurrentHashMap<>();
    /**
     * Per player, the summed stat deltas not yet written to storage; flushStats empties it.
     */
    private final Map<UUID, Map<String, Double>> pendingStats = new ConcurrentHashMap<>();

    private ShadowCore core;
    private Duration refresh = Duration.ofMinutes(5);
    private ScheduledTask rebuildTask;
    /**
     * Period of the running timer, kept so scheduleRebuild can tell whether the timer needs
     * replacing.
     */
    private long rebuildTicks;

    @Override
    public String id() {
        return "leaderboard";
    }

    @Override
    public boolean requiresStorage() {
        return true;
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        this.core = context.core();
        readConfig(context.config());
        context.publish(LeaderboardModule.class, this);
        context.listener(new StatListener());
        context.command("leaderboard", new TopCommand(core, this));
        // The first rebuild runs 200 ticks after enable.
        scheduleRebuild(200);
    }

    private void scheduleRebuild(long delayTicks) {
        // The period has a floor of 600 ticks: a 10 second refresh gives 200 ticks and is raised
        // to 600, while the 5 minute default gives 6000.
        long ticks = Math.max(600L, TimeUtil.toTicks(refresh));
        // With a timer already running at the same period, it is kept, so a reload that leaves the
        // refresh unchanged does not restart the timer.
        if (rebuildTask != null && ticks == rebuildTicks) {
            return;
        }
        if (rebuildTask != null) {
            // A failed cancel is swallowed so the new timer is still scheduled.
            try {
                rebuildTask.cancel();
            } catch (RuntimeException ignored) {
                // Best effort.
            }
        }
        rebuildTicks = ticks;
        rebuildTask = core.scheduler().globalTimer(this::rebuild, delayTicks, ticks);
    }

    private void readConfig(ConfigFile config) {
        boards.clear();
        // With no config, the boards stay empty and the refresh keeps its previous value.
        if (config == null) {
            return;
        }
        refresh = config.getDuration("refresh", Duration.ofMinutes(5));
        ConfigurationSection section = config.section("boards");
        if (section == null) {
            return;
        }
        // Only the direct children of boards are read; a child that is not a section is skipped.
        for (String id : section.getKeys(false)) {
            ConfigurationSection s = section.getConfigurationSection(id);
            if (s == null) {
                continue;
            }
            // The stat defaults to the board id and the size to 10 rows.
            boards.put(id.toLowerCase(Locale.ROOT), new Board(
                    id.toLowerCase(Locale.ROOT),
                    s.getString("display-name", id),
                    s.getString("stat", id),
                    s.getInt("size", 10),
                    s.getString("format", "<gray><rank>. <white><name> <dark_gray>- <yellow><value>")));
        }
    }

    @Override
    public void onReload(ModuleContext context) {
        readConfig(context.config());
        // Rankings are rebuilt at once; scheduleRebuild only replaces the timer if the refresh
        // period changed, in which case the next run waits one full period.
        rebuild();
        scheduleRebuild(rebuildTicks > 0 ? Math.max(600L, TimeUtil.toTicks(refresh)) : 200L);
    }

    @Override
    public void onDisable() {
        // Stats counted since the last rebuild are written, and waited for, before storage closes.
        try {
            // Waits at most 10 seconds; a timeout or a failed write is only logged.
            flushStats().get(10, TimeUnit.SECONDS);
        } catch (Exception exception) {
            core.logger().warning("Could not save the kill and death stats: " + exception.getMessage());
        }
    }

    /** Registers a board backed by another plugin's data source. */
    public void register(String id, String display, Supplier<List<Records.TopEntry>> supplier) {
        // Registering an existing id replaces its provider; its rows appear at the next rebuild.
        providers.put(id.toLowerCase(Locale.ROOT), new Provider(id.toLowerCase(Locale.ROOT), display, supplier));
        core.logger().info("Leaderboard registered by another plugin: " + id);
    }

    public void unregister(String id) {
        providers.remove(id.toLowerCase(Locale.ROOT));
        // The cached rows go too, so top() stops returning them at once.
        cache.remove(id.toLowerCase(Locale.ROOT));
    }

    public List<String> ids() {
        // Config boards come first, then providers; displayOf prefers the config board when both
        // use an id.
        List<String> ids = new ArrayList<>(boards.keySet());
        ids.addAll(providers.keySet());
        return ids;
    }

    public String displayOf(String id) {
        Board board = boards.get(id.toLowerCase(Locale.ROOT));
        if (board != null) {
            return board.display();
        }
        Provider provider = providers.get(id.toLowerCase(Locale.ROOT));
        return provider == null ? id : provider.display();
    }

    public List<Records.TopEntry> top(String id) {
        return cache.getOrDefault(id.toLowerCase(Locale.ROOT), List.of());
    }

    /** One row by rank; null outside the board. */
    public Records.TopEntry entry(String id, int rank) {
        List<Records.TopEntry> rows = top(id);
        // Ranks are 1-based: rank 1 reads index 0, and rank 0 or a rank past the last row gives
        // null.
        return rank >= 1 && rank <= rows.size() ? rows.get(rank - 1) : null;
    }

    public String format(String id, Records.TopEntry entry) {
        Board board = boards.get(id.toLowerCase(Locale.ROOT));
        // Provider boards have no Board, so they use the default template.
        String template = board == null
                ? "<gray><rank>. <white><name> <dark_gray>- <yellow><value>"
                : board.format();
        // Plain text replacement; the player name is inserted as it is.
        return template
                .replace("<rank>", String.valueOf(entry.rank()))
                .replace("<name>", entry.name())
                .replace("<value>", formatValue(id, entry.value()));
    }

    private String formatValue(String id, double value) {
        Board board = boards.get(id.toLowerCase(Locale.ROOT));
        String stat = board == null ? id : board.stat();
        // A playtime value is taken as milliseconds and shown as a duration with two units.
        if (stat.equals("playtime")) {
            return TimeUtil.format(Duration.ofMillis((long) value), 2);
        }
        // Other values are shown with no decimals, using US number formatting.
        return NumberUtil.format(BigDecimal.valueOf(value), 0, Locale.US);
    }

    private void rebuild() {
        // The flush is not awaited, so a board query may run before the new deltas are saved and
        // show them only at the next rebuild.
        flushStats();
        for (Board board : boards.values()) {
            core.storage().playerStats().top(board.stat(), board.size())
                    .thenAccept(rows -> cache.put(board.id(), rows))
                    .exceptionally(error -> null);
        }
        for (Provider provider : providers.values()) {
            // Each supplier runs on its own async task; a null result keeps the old rows, and an
            // exception is reported under "leaderboard:" plus the id.
            core.scheduler().async(() -> {
                try {
                    List<Records.TopEntry> rows = provider.supplier().get();
                    if (rows != null) {
                        cache.put(provider.id(), rows);
                    }
                } catch (Exception e) {
                    core.errors().report(e, "leaderboard:" + provider.id());
                }
            });
        }
    }

    /** Buffer one stat increment; persisted on the next rebuild or when the module is disabled. */
    public void increment(UUID player, String stat, double delta) {
        // Deltas for the same player and stat add up: two kills before a flush leave kills at 2.0.
        pendingStats.computeIfAbsent(player, key -> new ConcurrentHashMap<>())
                .merge(stat, delta, Double::sum);
    }

    private CompletableFuture<Void> flushStats() {
        if (pendingStats.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        // The copy holds the deltas being written while new increments start filling the emptied
        // buffer.
        Map<UUID, Map<String, Double>> snapshot = new LinkedHashMap<>(pendingStats);
        pendingStats.clear();
        List<CompletableFuture<Void>> writes = new ArrayList<>();
        // For each player, the stored stats are loaded, the deltas are added and the result is
        // saved: stored kills 10 plus a pending 2 saves 12.
        snapshot.forEach((uuid, deltas) -> writes.add(core.storage().playerStats().load(uuid)
                .thenCompose(existing -> {
                    Map<String, Double> merged = new LinkedHashMap<>(existing);
                    deltas.forEach((stat, delta) -> merged.merge(stat, delta, Double::sum));
                    return core.storage().playerStats().save(uuid, merged);
                })));
        // Completes once every player's save has completed, which is what onDisable waits for.
        return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
    }

    /** Built-in kills/deaths tracking. */
    private final class StatListener implements Listener {
        @EventHandler
        public void onDeath(PlayerDeathEvent event) {
            // The victim always gets a death; the killer gets a kill only when it is a different
            // player.
            Player victim = event.getEntity();
            increment(victim.getUniqueId(), "deaths", 1);
            Player killer = victim.getKiller();
            if (killer != null && !killer.equals(victim)) {
                increment(killer.getUniqueId(), "kills", 1);
            }
        }
    }

    static final class TopCommand extends ShadowCommand {
        private final LeaderboardModule module;

        TopCommand(ShadowCore core, LeaderboardModule module) {
            super(core, "leaderboard");
            this.module = module;
            aliases("top10", "lb");
            description("Show a leaderboard");
            permission("shadowessentials.command.leaderboard");
        }

        @Override
        protected void run(CommandCtx ctx) {
            // Without an argument, every board is listed as a clickable link that runs this
            // command with that board id.
            String id = ctx.str(0);
            if (id == null) {
                if (module.ids().isEmpty()) {
                    ctx.msg("leaderboard.none");
                    return;
                }
                ctx.msg("leaderboard.list-header");
                for (String boardId : module.ids()) {
                    ctx.msg("leaderboard.list-entry",
                            "board", ChatButtons.link(core, ctx.sender(), Component.text(boardId),
                                    "/" + name() + " " + boardId, "leaderboard.list-hover"),
                            "name", MessageService.formatted(module.displayOf(boardId)));
                }
                return;
            }

            // Only the cache is read, so an unknown id and a board not yet built both give the
            // empty message.
            List<Records.TopEntry> rows = module.top(id);
            if (rows.isEmpty()) {
                ctx.msg("leaderboard.empty", "board", id);
                return;
            }
            ctx.msg("leaderboard.header", "board", MessageService.formatted(module.displayOf(id)));
            for (Records.TopEntry entry : rows) {
                ctx.raw(module.format(id, entry));
            }
            // Senders that are not players, such as the console, get no own-rank line.
            Player player = ctx.playerOrNull();
            if (player == null) {
                return;
            }
            // Point out the player's own rank when they are on the board.
            for (Records.TopEntry entry : rows) {
                // Rows without a player UUID are skipped; only the first matching row is reported.
                if (entry.player() != null && entry.player().equals(player.getUniqueId())) {
                    ctx.msg("leaderboard.your-position", "rank", String.valueOf(entry.rank()));
                    return;
                }
            }
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            // Only the first argument is completed, with every board id.
            return index == 0 ? module.ids() : List.of();
        }
    }
}
