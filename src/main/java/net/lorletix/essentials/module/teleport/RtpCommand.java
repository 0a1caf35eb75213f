package net.lorletix.essentials.module.teleport;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Consumer;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.util.LocationUtil;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * {@code /rtp} - random teleport.
 *
 * <p>A repeating prefill timer keeps up to {@code rtp.cache.size-per-world}
 * pre-found safe locations ready per allowed world; {@code /rtp} pops one in O(1).
 * When the cache is cold it falls back to an on-demand async search of up to
 * {@code rtp.max-attempts} so the command still works before the first
 * prefill tick. Chunk loading always goes through the platform async API
 * and confirmation through the owning region - both non-blocking.
 */
public final class RtpCommand extends ShadowCommand {

    private final TeleportService teleport;
    /**
     * Per-world queues of ready spots; the prefill timer adds at the tail and /rtp takes from the
     * head.
     */
    private final Map<String, Deque<Location>> cache = new ConcurrentHashMap<>();
    private final Random random = new Random();
    /**
     * World names with a prefill search in flight, so each world has at most one at a time.
     */
    private final Set<String> searching = ConcurrentHashMap.newKeySet();
    /**
     * Players with an on-demand search in flight; a second /rtp while searching only shows the
     * searching message.
     */
    private final Set<UUID> seeking = ConcurrentHashMap.newKeySet();
    // Worlds with no safe spot found in a row. Stops the prefill loop hammering
    // them (a void/empty world can never yield one) while a player /rtp in such
    // a world still searches on demand.
    private final Map<String, Integer> emptyRounds = new ConcurrentHashMap<>();
    private static final int MAX_EMPTY_ROUNDS = 5;

    private volatile List<String> worlds = List.of();
    private int minRadius = 500;
    private int maxRadius = 10000;
    private int centerX;
    private int centerZ;
    private int cacheSize = 20;
    private int maxAttempts = 20;
    private int minY = Integer.MIN_VALUE;
    private Duration rtpCooldown = Duration.ofMinutes(5);
    private BigDecimal cost = BigDecimal.ZERO;

    public RtpCommand(ShadowCore core, TeleportService teleport, ConfigFile config) {
        super(core, "rtp");
        this.teleport = teleport;
        aliases("wild", "randomtp");
        description("Teleport to a random safe location");
        permission("shadowessentials.command.rtp");
        playerOnly();
        configure(config);
        startPrefill(core);
    }

    public void configure(ConfigFile config) {
        if (config == null) {
            return;
        }
        minRadius = config.getInt("rtp.min-radius", 500, 0, 10_000_000);
        maxRadius = config.getInt("rtp.max-radius", 10_000, 1, 10_000_000);
        centerX = config.getInt("rtp.center.x", 0);
        centerZ = config.getInt("rtp.center.z", 0);
        // Disabling the cache sets the size to 0, which makes the prefill timer do nothing.
        cacheSize = config.getBool("rtp.cache.enabled", true) ? config.getInt("rtp.cache.size-per-world", 20, 0, 200) : 0;
        maxAttempts = config.getInt("rtp.max-attempts", 20, 1, 200);
        // Without the key, minY stays at Integer.MIN_VALUE so the height floor never rejects a
        // spot.
        minY = config.contains("rtp.min-y") ? config.getInt("rtp.min-y", 0) : Integer.MIN_VALUE;
        rtpCooldown = config.getDuration("rtp.cooldown", Duration.ofMinutes(5));
        if (rtpCooldown == null || rtpCooldown.isNegative()) {
            rtpCooldown = Duration.ZERO;
        }
        cost = config.getDecimal("rtp.cost.amount", BigDecimal.ZERO);
        worlds = List.copyOf(config.getStringList("rtp.worlds"));
        // Cached spots may fall outside new radius or world settings, so reload discards them.
        cache.clear(); // geometry may have changed with the radius/world config
        emptyRounds.clear();
    }

    /** Repeating timer keeping the per-world cache topped up. */
    private void startPrefill(ShadowCore core) {
        // Starts 100 ticks after construction and repeats every 40 ticks.
        core.scheduler().globalTimer(() -> {
            if (cacheSize <= 0) {
                return;
            }
            // Forget deleted worlds so a recreated same-named world gets a fresh chance.
            cache.keySet().removeIf(name -> Bukkit.getWorld(name) == null);
            for (World world : Bukkit.getWorlds()) {
                String name = world.getName();
                // Skip worlds outside the allow-list, non-autosaving worlds other than the
                // first one, and worlds that have had too many empty rounds in a row.
                if (!allowed(name) || (!world.isAutoSave() && !world.equals(Bukkit.getWorlds().get(0)))
                        || emptyRounds.getOrDefault(name, 0) >= MAX_EMPTY_ROUNDS) {
                    continue;
                }
                // Queues added while the timer sees the world; a deleted world's queue is dropped
                // above on the next tick.
                Deque<Location> queue = cache.computeIfAbsent(name, ignored -> new ConcurrentLinkedDeque<>());
                if (queue.size() >= cacheSize || !searching.add(name)) {
                    continue;
                }
                // Each prefill round spends 4 attempts, so 5 empty rounds in a row means 20 failed
                // tries.
                findCandidate(world, 4, found -> {
                    searching.remove(name);
                    if (found != null) {
                        emptyRounds.remove(name);
                        queue.addLast(found);
                        return;
                    }
                    int tries = emptyRounds.merge(name, 1, Integer::sum);
                    // Logged once, exactly when the count reaches the limit; later rounds are
                    // skipped by the guard above.
                    if (tries == MAX_EMPTY_ROUNDS) {
                        core.logger().info("RTP: no safe spot found in world '" + name + "' after "
                                + tries * 4 + " tries, so the background search stops there (an empty or island world?). "
                                + "/rtp typed in that world still searches on the spot.");
                    }
                });
            }
        }, 100L, 40L);
    }

    private boolean allowed(String worldName) {
        // An empty allow-list permits every world.
        return worlds.isEmpty() || worlds.contains(worldName);
    }

    @Override
    protected void run(CommandCtx ctx) {
        Player sender = ctx.player();
        // Defaults to the sender's world when no world is named.
        World world = ctx.has(0) ? Bukkit.getWorld(ctx.str(0)) : sender.getWorld();
        if (world == null) {
            throw ctx.fail("world.unknown", "world", ctx.str(0));
        }
        if (!allowed(world.getName())) {
            throw ctx.fail("teleport.rtp-disabled-world", "world", world.getName());
        }
        // The rtp cooldown gates /rtp specifically, not the shared /tp* one:
        if (!rtpCooldown.isZero() && !sender.hasPermission("shadowessentials.bypass.tp-cooldown")) {
            long remaining = core.cooldowns().remaining("rtp", sender.getUniqueId());
            if (remaining > 0L) {
                throw ctx.fail("command.cooldown", "time", TimeUtil.formatMillis(remaining));
            }
        }

        Deque<Location> queue = cache.get(world.getName());
        // A spot is used once; if the cache is empty a fresh search runs instead of waiting for
        // prefill.
        Location cached = queue == null ? null : queue.pollFirst(); // O(1)
        if (cached != null) {
            send(sender, cached);
            return;
        }
        // On-demand search (cold cache): async, one outstanding per player.
        ctx.msg("teleport.rtp-searching");
        if (!seeking.add(sender.getUniqueId())) {
            return; // already searching
        }
        findCandidate(world, maxAttempts, found -> {
            seeking.remove(sender.getUniqueId());
            // The player may have logged off during the async search; nothing is sent then.
            if (!sender.isOnline()) {
                return;
            }
            if (found == null) {
                core.messages().send(sender, "teleport.rtp-failed");
                return;
            }
            send(sender, found);
        });
    }

    private void send(Player sender, Location target) {
        // One-off options: the configured rtp cooldown, optional cost:
        TeleportService.Options options = teleport.withOverrides(null, rtpCooldown, cost, "rtp");
        teleport.teleport(sender, target, options, teleport.announceArrival(sender));
    }

    /**
     * Searches for a safe spot. Invokes the callback with the location, or
     * with null after exhausting {@code attempts}.
     */
    private void findCandidate(World world, int attempts, Consumer<Location> callback) {
        attempt(world, attempts, callback);
    }

    private void attempt(World world, int attemptsLeft, Consumer<Location> callback) {
        if (attemptsLeft <= 0) {
            callback.accept(null);
            return;
        }
        double angle = random.nextDouble() * Math.PI * 2;
        // Distance falls in [minRadius, maxRadius); if max is not above min the spread is 1 block.
        double distance = minRadius + random.nextDouble() * Math.max(1, maxRadius - minRadius);
        // Casting truncates toward zero, so spots near the axes may land a block closer to the
        // centre.
        int x = (int) (centerX + Math.cos(angle) * distance);
        int z = (int) (centerZ + Math.sin(angle) * distance);
        // x >> 4 gives the chunk coordinate, flooring negatives correctly: x = -1 is chunk -1.
        world.getChunkAtAsync(x >> 4, z >> 4, true).whenComplete((chunk, error) -> {
            if (error != null || chunk == null) {
                // Each failure recurses from the callback, using up one attempt, until the count
                // reaches zero.
                attempt(world, attemptsLeft - 1, callback); // void worlds and unloadable chunks just retry
                return;
            }
            // Surface + safety read chunk data - hop onto the owning region's thread.
            core.scheduler().region(new Location(world, x, 64, z), () -> {
                Location surface = surface(world, x, z);
                // Spots within two blocks of the world bottom or below the configured minY are
                // rejected.
                if (surface == null || surface.getBlockY() <= world.getMinHeight() + 2
                        || surface.getBlockY() < minY
                        || !LocationUtil.isSafe(surface, null, 2, true)) {
                    attempt(world, attemptsLeft - 1, callback);
                    return;
                }
                callback.accept(surface);
            });
        });
    }

    /**
     * Resting floor at a column. On worlds without a ceiling that's the
     * column's highest spot. On ceilinged worlds (the nether) the column's top
     * is the roof, so this scans down from below the logical height for the
     * first standing spot (solid floor, two passables above), or null.
     */
    private static Location surface(World world, int x, int z) {
        if (!world.hasCeiling()) {
            return LocationUtil.highestAt(world, x, z, 0.0F, 0.0F);
        }
        // Start 3 below the logical top so the ceiling and the two air blocks above it are
        // skipped.
        int top = Math.min(world.getMaxHeight(), world.getMinHeight() + world.getLogicalHeight()) - 3;
        // Stops above minHeight + 1 so y - 1 never goes below the world floor.
        for (int y = top; y > world.getMinHeight() + 1; y--) {
            if (world.getBlockAt(x, y, z).isPassable()
                    && world.getBlockAt(x, y + 1, z).isPassable()
                    && !world.getBlockAt(x, y - 1, z).isPassable()) {
                // Centered in the block so the player does not clip into neighbouring walls.
                return new Location(world, x + 0.5, y, z + 0.5);
            }
        }
        return null;
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int argIndex, String input) {
        if (argIndex != 0) {
            return List.of();
        }
        List<String> names = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            if (allowed(world.getName())) {
                names.add(world.getName());
            }
        }
        return names;
    }

    /** The rtp cooldown as lowercase readable text. */
    private String describeCooldown() {
        return TimeUtil.format(rtpCooldown).toLowerCase(Locale.ROOT);
    }
}
