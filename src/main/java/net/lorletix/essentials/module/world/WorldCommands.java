/*
 * Implements the world-management, time, weather, entity-removal and server-performance chat
 * commands as nested command classes that share a few static helpers. Each command reads its
 * arguments through the command context and validates them. Invalid input fails with a message key
 * before any world is touched. Valid commands either report straight away or hand the world change
 * to the scheduler's global region. Deleting or resetting a world runs the file work
 * asynchronously and reports the result back on the global region. World arguments default to the
 * sender's own world, or to the first loaded world for the console, and that first world is
 * refused by unload, delete and reset.
 */
package net.lorletix.essentials.module.world;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.ui.ChatButtons;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;

/**
 * World, time, weather, entity and performance commands.
 * <p>
 * World, time, weather and gamerule changes that run after the command
 * returns are scheduled on the global region.
 */
final class WorldCommands {

    /**
     * Accepted names for new worlds: one to 32 ASCII letters, digits, underscores or hyphens.
     * Because matches() requires the whole string to fit, "my_world-2" passes, while "../x", a
     * name with a space, or a 33-character name fails.
     */
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9_-]{1,32}");

    /**
     * Only holds static helpers and nested command classes, so it is never instantiated.
     */
    private WorldCommands() {}

    /**
     * Names of every currently loaded world, in the server's order, offered as tab-completion
     * candidates wherever a world argument is expected.
     */
    private static List<String> worldNames() {
        List<String> names = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) names.add(world.getName());
        return names;
    }

    /** The world argument, or the sender's own world (the main world for console) when omitted. */
    private static World worldOf(CommandCtx ctx, int index) {
        // With no argument at the index, the sender decides: a player gets their own world, and
        // any other sender gets the first entry of Bukkit.getWorlds().
        if (!ctx.has(index)) {
            return ctx.isPlayer() ? ctx.player().getWorld() : Bukkit.getWorlds().get(0);
        }
        // A name that matches no loaded world aborts through the thrown ctx.fail, so callers
        // always receive a non-null world.
        World world = Bukkit.getWorld(ctx.str(index));
        if (world == null) throw ctx.fail("world.unknown", "world", ctx.str(index));
        return world;
    }

    // ====================================================================
    // /world <action> ...
    // ====================================================================

    static final class WorldCommand extends ShadowCommand {

        /**
         * Used to load, adopt, create and forget worlds, and to look up and apply per-world rules
         * after a load.
         */
        private final WorldModule module;

        WorldCommand(ShadowCore core, WorldModule module) {
            super(core, "world");
            this.module = module;
            description("Load, inspect and configure worlds");
            permission("shadowessentials.command.world");
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            // The first argument picks the sub-command, lower-cased with the root locale so
            // matching does not depend on the server's language. No argument, or an unrecognised
            // one, falls through to the listing.
            String action = ctx.str(0, "list").toLowerCase(Locale.ROOT);
            switch (action) {
                case "list" -> list(ctx);
                case "tp" -> teleport(ctx);
                case "load" -> load(ctx);
                case "unload" -> unload(ctx);
                case "create" -> create(ctx);
                case "delete" -> delete(ctx);
                case "reset" -> reset(ctx);
                case "info" -> info(ctx);
                case "gamerule" -> gamerule(ctx);
                default -> list(ctx);
            }
        }

        /**
         * Prints a header with the world count, then one line per loaded world with its
         * environment, player count, loaded chunk count and entity count.
         */
        private void list(CommandCtx ctx) {
            ctx.msg("world.list-header", "count", String.valueOf(Bukkit.getWorlds().size()));
            for (World world : Bukkit.getWorlds()) {
                ctx.msg("world.list-entry",
                        "world", world.getName(),
                        "environment", world.getEnvironment().name().toLowerCase(Locale.ROOT),
                        "players", String.valueOf(world.getPlayers().size()),
                        "chunks", String.valueOf(world.getLoadedChunks().length),
                        "entities", String.valueOf(world.getEntities().size()));
            }
        }

        /**
         * The sender is taken as a player. teleportAsync does not block, so the confirmation
         * message goes out before the teleport has completed.
         */
        private void teleport(CommandCtx ctx) {
            Player player = ctx.player();
            World world = Bukkit.getWorld(ctx.str(1, ""));
            if (world == null) throw ctx.fail("world.unknown", "world", ctx.str(1, ""));

            player.teleportAsync(world.getSpawnLocation());
            ctx.msg("world.teleported", "world", world.getName());
        }

        private void load(CommandCtx ctx) {
            String name = ctx.str(1);
            // A missing name prints the usage instead of failing.
            if (name == null) {
                ctx.msg("world.load-usage");
                return;
            }
            // A name that is already loaded is refused. Otherwise a directory of that name must
            // exist inside the server's world container before any load is attempted.
            if (Bukkit.getWorld(name) != null) {
                throw ctx.fail("world.already-loaded", "world", name);
            }
            File folder = new File(Bukkit.getWorldContainer(), name);
            if (!folder.isDirectory()) throw ctx.fail("world.no-folder", "world", name);

            WorldKind kind = WorldKind.byName(ctx.str(2, ""));
            // A third argument that is present but matches no kind is rejected with the list of
            // valid names, rather than being silently ignored.
            if (ctx.has(2) && kind == null) {
                throw ctx.fail("world.bad-kind", "kind", ctx.str(2, ""),
                        "kinds", String.join(", ", WorldKind.names()));
            }

            ctx.msg("world.loading", "world", name);
            // An explicit kind adopts the folder with that preset;
            // otherwise the folder is loaded as it is.
            World world = kind != null ? module.adopt(name, kind) : module.load(name);
            // A null world from the module means the load or adopt did not succeed.
            if (world == null) throw ctx.fail("world.load-failed", "world", name);

            // When the module has rules for this world, they are applied right after loading so
            // the world starts with its configured settings.
            WorldModule.Rules rules = module.rulesOf(world);
            if (rules != null) module.apply(world, rules);
            ctx.msg("world.loaded", "world", name);
        }

        private void unload(CommandCtx ctx) {
            World world = Bukkit.getWorld(ctx.str(1, ""));
            if (world == null) throw ctx.fail("world.unknown", "world", ctx.str(1, ""));
            // The first world in the server's list is treated as the main world and is never
            // unloaded.
            if (world.equals(Bukkit.getWorlds().get(0))) {
                throw ctx.fail("world.cannot-unload-main");
            }

            // Move players out first so the unload can go through.
            World fallback = Bukkit.getWorlds().get(0);
            // Iterates over a copy because teleporting a player out changes the world's own player
            // list.
            for (Player player : new ArrayList<>(world.getPlayers())) {
                player.teleport(fallback.getSpawnLocation());
                core.messages().send(player, "world.evacuated", "world", world.getName());
            }

            // Unloads with saving enabled. A false result leaves the world loaded and is reported
            // as a failure.
            if (!Bukkit.unloadWorld(world, true)) {
                throw ctx.fail("world.unload-failed", "world", world.getName());
            }
            ctx.msg("world.unloaded", "world", world.getName());
        }

        /**
         * Create a new world, optionally of a preset {@link WorldKind} and with
         * a fixed seed. Creating saves a new world to disk, so we confirm the
         * name is free, reject path tricks, and create the world one tick later
         * on the global region.
         */
        private void create(CommandCtx ctx) {
            // Creation needs its own permission on top of the base command permission.
            if (!ctx.sender().hasPermission("shadowessentials.command.world.create")) {
                throw ctx.fail("command.no-permission", "perm", "shadowessentials.command.world.create");
            }
            String name = ctx.str(1);
            if (name == null) {
                ctx.msg("world.create-usage");
                ctx.msg("world.create-kinds", "kinds", String.join(", ", WorldKind.names()));
                return;
            }
            // The name is checked against SAFE_NAME before it is used to build a file path.
            if (!SAFE_NAME.matcher(name).matches()) {
                throw ctx.fail("world.bad-name", "world", name);
            }
            if (Bukkit.getWorld(name) != null) {
                throw ctx.fail("world.already-loaded", "world", name);
            }
            // Even an unloaded folder of that name blocks creation, so an existing world on disk
            // is never overwritten.
            if (new File(Bukkit.getWorldContainer(), name).exists()) {
                throw ctx.fail("world.folder-exists", "world", name);
            }

            // Optional kind, then optional --seed <n> and --no-structures.
            String rawKind = ctx.str(2, "normal");
            // If the third argument is already an option, no kind was given and the normal preset
            // is used. For example, "/world create test --seed 42" yields kind normal with seed
            // 42.
            if (rawKind.startsWith("--")) rawKind = "normal";
            WorldKind kind = WorldKind.byName(rawKind);
            if (kind == null) {
                throw ctx.fail("world.bad-kind", "kind", rawKind, "kinds", String.join(", ", WorldKind.names()));
            }
            Long seed = null;
            boolean structures = true;
            String[] args = ctx.args();
            // Scans from the third argument onward, and the kind word itself matches neither
            // option, so it is passed over. "--seed" consumes the next argument by
            // pre-incrementing i. A trailing "--seed" with nothing after it is ignored and leaves
            // the seed null.
            for (int i = 2; i < args.length; i++) {
                String option = args[i].toLowerCase(Locale.ROOT);
                if (option.equals("--no-structures")) {
                    structures = false;
                } else if (option.equals("--seed") && i + 1 < args.length) {
                    seed = seedOf(args[++i]);
                }
            }

            ctx.msg("world.creating", "world", name, "kind", kind.id());
            // seed and structures are reassigned above, so effectively final copies are needed for
            // capture by the scheduled lambda.
            final WorldKind finalKind = kind;
            final Long finalSeed = seed;
            final boolean finalStructures = structures;
            // Create on the global region one tick later, then report back to the sender.
            core.scheduler().globalLater(() -> {
                // A null result from the module is reported as a failed creation. On success, the
                // sender also receives a clickable button whose command is "/world tp " followed
                // by the new name.
                World created = module.create(name, finalKind, finalSeed, finalStructures);
                if (created == null) {
                    core.messages().send(ctx.sender(), "world.create-failed", "world", name);
                } else {
                    core.messages().send(ctx.sender(), "world.created",
                            "world", name, "kind", finalKind.id());
                    core.messages().send(ctx.sender(), "world.go-there",
                            "link", ChatButtons.link(core, ctx.sender(),
                                    core.messages().render(ctx.sender(), "world.go-there-label"),
                                    "/world tp " + name,
                                    "world.go-there-hover", "world", name));
                }
            }, 1L);
        }

        /**
         * Surrounding spaces are trimmed, so " 42 " gives 42 and "-7" gives -7. Text that fails to
         * parse, including a number outside the long range, falls back to String.hashCode(), an
         * int widened to long.
         */
        private long seedOf(String raw) {
            // A seed that doesn't parse as a number is hashed, so any word
            // is still a usable, reproducible seed.
            try { return Long.parseLong(raw.trim()); }
            catch (NumberFormatException e) { return raw.hashCode(); }
        }

        private void delete(CommandCtx ctx) {
            // Deletion works both for loaded worlds and for unloaded world folders. It always
            // passes a confirmation step before performDelete runs.
            if (!ctx.sender().hasPermission("shadowessentials.command.world.delete")) {
                throw ctx.fail("command.no-permission", "perm", "shadowessentials.command.world.delete");
            }
            String name = ctx.str(1);
            if (name == null) {
                ctx.msg("world.delete-usage");
                return;
            }
            World live = Bukkit.getWorld(name);
            File folder = new File(Bukkit.getWorldContainer(), name);
            // A world can exist on disk but not be loaded. It can still be
            // removed, but only when the name is sane AND the folder really
            // is a Minecraft world - never an arbitrary path.
            if (live == null && !isWorldFolder(name, folder)) {
                throw ctx.fail("world.unknown", "world", name);
            }
            // The main world is refused only when it is loaded under this name. An unloaded folder
            // has already been vetted by isWorldFolder.
            if (live != null && live.equals(Bukkit.getWorlds().get(0))) {
                throw ctx.fail("world.cannot-delete-main");
            }
            // The loaded world's own name, when there is one, is the name used for the prompts,
            // messages and the later delete.
            String target = live != null ? live.getName() : name;

            // A player must accept two prompts in turn. The second is only asked from inside the
            // first one's accept action, and only accepting the second runs the delete.
            if (ctx.sender() instanceof Player player) {
                core.confirmations().ask(player, "world.delete-confirm-1",
                        () -> core.confirmations().ask(player, "world.delete-confirm-2",
                                () -> performDelete(player, target), "world", target),
                        "world", target);
                return;
            }
            // Console: an extra explicit confirm argument instead of the in-game prompts.
            if (!"confirm".equalsIgnoreCase(ctx.str(2, ""))) {
                ctx.msg("world.delete-console-confirm", "world", target);
                return;
            }
            // A null actor routes every later message to the console through tell.
            performDelete(null, target);
        }

        private void performDelete(Player actor, String name) {
            // The world is looked up again because the confirmation may arrive long after the
            // command, and the world may have been loaded or unloaded in between.
            World loaded = Bukkit.getWorld(name);
            if (loaded != null) {
                World fallback = Bukkit.getWorlds().get(0);
                for (Player player : new ArrayList<>(loaded.getPlayers())) {
                    player.teleport(fallback.getSpawnLocation());
                    core.messages().send(player, "world.evacuated", "world", name);
                }
                // Unloads without saving, since the folder is about to be removed. If the unload
                // is refused, the folder is left untouched and the actor is told.
                if (!Bukkit.unloadWorld(loaded, false)) {
                    tell(actor, "world.unload-failed", "world", name);
                    return;
                }
            }
            tell(actor, "world.delete-working", "world", name);
            File folder = new File(Bukkit.getWorldContainer(), name);
            // File deletion runs off the main thread. Its outcome is then handed back to the
            // global region, where the actor is told and the module forgets the world.
            core.scheduler().async(() -> {
                String failed = deleteTree(folder);
                core.scheduler().global(() -> {
                    if (failed != null) {
                        tell(actor, "world.delete-failed", "world", name, "file", failed);
                        return;
                    }
                    // Only a fully successful delete clears the module's record of the world.
                    module.forget(name);
                    tell(actor, "world.deleted", "world", name);
                });
            });
        }

        /**
         * Whether {@code name} is safe to treat as a deletable world folder: a
         * plain single segment (no path separators or dot-traversal) that is a
         * directory holding a {@code level.dat}.
         */
        static boolean isWorldFolder(String name, File folder) {
            // Rejects blank names, any "..", forward or back slashes and leading dots, so
            // "../plugins" or ".hidden" never resolve to a folder. A name such as "old_map" must
            // still be a directory with a level.dat file inside.
            if (name == null || name.isBlank()
                    || name.contains("..") || name.contains("/") || name.contains("\\")
                    || name.startsWith(".")) {
                return false;
            }
            return folder.isDirectory() && new File(folder, "level.dat").isFile();
        }

        private void tell(Player actor, String key, Object... placeholders) {
            // A null actor means the console ran the command, so the message goes to the console
            // sender instead.
            core.messages().send(actor == null ? Bukkit.getConsoleSender() : actor, key, placeholders);
        }

        /**
         * Delete a directory tree, returning the name of the first entry that
         * could not be removed (so the caller can name it) or {@code null} on
         * success. Each entry gets up to six tries, 120 ms apart, before the
         * delete is reported failed.
         */
        private String deleteTree(File file) {
            // A missing entry counts as already deleted.
            if (!file.exists()) return null;
            // listFiles returns null for a plain file or an unreadable directory. In that case
            // only the entry itself is deleted.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    String failed = deleteTree(child);
                    // Stops at the first child that could not be removed and passes its name up,
                    // so parent directories are not attempted once a child fails.
                    if (failed != null) return failed;
                }
            }
            for (int attempt = 0; attempt < 6; attempt++) {
                // Also counts as success when the entry vanished even though delete() returned
                // false. Each failed attempt sleeps 120 ms, so an entry that never goes away costs
                // six sleeps, about 720 ms, before its name is returned.
                if (file.delete() || !file.exists()) return null;
                try {
                    Thread.sleep(120L);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag and stops retrying this entry, which is then
                    // reported as the failed one.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return file.getName();
        }

        /**
         * Delete a world's folder and load it again under the same name. The
         * console cannot run a reset because it is confirmed in-game.
         */
        private void reset(CommandCtx ctx) {
            // Reset needs its own permission on top of the base command permission.
            if (!ctx.sender().hasPermission("shadowessentials.command.world.reset")) {
                throw ctx.fail("command.no-permission", "perm", "shadowessentials.command.world.reset");
            }
            // Taken as a player because the confirmation prompts are asked of one.
            Player player = ctx.player();
            World world = Bukkit.getWorld(ctx.str(1, ""));
            if (world == null) throw ctx.fail("world.unknown", "world", ctx.str(1, ""));
            if (world.equals(Bukkit.getWorlds().get(0))) {
                throw ctx.fail("world.cannot-reset-main");
            }
            String name = world.getName();
            // Two nested prompts, as in delete. Only the name is captured, and performReset looks
            // the world up again when it finally runs.
            core.confirmations().ask(player, "world.reset-confirm-1",
                    () -> core.confirmations().ask(player, "world.reset-confirm-2",
                            () -> performReset(player, name), "world", name),
                    "world", name);
        }

        /** Executed after the confirmations: wipe on disk, then regenerate. */
        private void performReset(Player actor, String name) {
            World loaded = Bukkit.getWorld(name);
            // If the world was unloaded while the prompts were open, the reset stops with an
            // unknown-world message.
            if (loaded == null) {
                core.messages().send(actor, "world.unknown", "world", name);
                return;
            }
            World fallback = Bukkit.getWorlds().get(0);
            for (Player player : new ArrayList<>(loaded.getPlayers())) {
                player.teleport(fallback.getSpawnLocation());
                core.messages().send(player, "world.evacuated", "world", name);
            }
            // The folder is captured before unloading, because the World object is not used after
            // the unload.
            File folder = loaded.getWorldFolder();
            // No save on unload, since the files are deleted next.
            if (!Bukkit.unloadWorld(loaded, false)) {
                tell(actor, "world.unload-failed", "world", name);
                return;
            }
            core.messages().send(actor, "world.reset-working", "world", name);
            // The audit entry is written once the world is unloaded, before its folder is deleted.
            core.audit().record(actor, "world-reset", name, null);
            core.scheduler().async(() -> {
                // deleteRecursively reports only whether the top folder itself went away. A file
                // left inside keeps the folder, so the result is false and the reset is reported
                // as failed.
                boolean deleted = deleteRecursively(folder);
                core.scheduler().global(() -> {
                    if (!deleted) {
                        core.messages().send(actor, "world.reset-failed", "world", name);
                        return;
                    }
                    // After a successful wipe, the world is loaded again under the same name. Its
                    // per-world rules are then reapplied, as after /world load.
                    World fresh = module.load(name);
                    if (fresh == null) {
                        core.messages().send(actor, "world.reset-failed", "world", name);
                        return;
                    }
                    WorldModule.Rules rules = module.rulesOf(fresh);
                    if (rules != null) module.apply(fresh, rules);
                    core.messages().send(actor, "world.reset-done", "world", name);
                });
            });
        }

        /**
         * Delete a file or directory tree. Returns {@code true} when the top
         * entry itself was removed, {@code false} when it was missing or stayed.
         */
        private static boolean deleteRecursively(File file) {
            // A null or missing entry returns false, which performReset reports as a failed reset.
            if (file == null || !file.exists()) return false;
            File[] children = file.listFiles();
            if (children != null) {
                // Child results are not checked. Only the top entry's delete() decides the return
                // value.
                for (File child : children) deleteRecursively(child);
            }
            return file.delete();
        }

        private void info(CommandCtx ctx) {
            // The second argument names the world. Without it, the sender's world, or the main
            // world for the console, is shown.
            World world = worldOf(ctx, 1);
            ctx.msg("world.info-header", "world", world.getName());
            ctx.msg("world.info-line", "key", ctx.text("world.info-environment"),
                    "value", world.getEnvironment().name().toLowerCase(Locale.ROOT));
            ctx.msg("world.info-line", "key", ctx.text("world.info-seed"),
                    "value", String.valueOf(world.getSeed()));
            ctx.msg("world.info-line", "key", ctx.text("world.info-difficulty"),
                    "value", world.getDifficulty().name());
            ctx.msg("world.info-line", "key", ctx.text("world.info-pvp"),
                    "value", String.valueOf(world.getPVP()));
            ctx.msg("world.info-line", "key", ctx.text("world.info-time"),
                    "value", String.valueOf(world.getTime()));
            ctx.msg("world.info-line", "key", ctx.text("world.info-players"),
                    "value", String.valueOf(world.getPlayers().size()));
            ctx.msg("world.info-line", "key", ctx.text("world.info-chunks"),
                    "value", String.valueOf(world.getLoadedChunks().length));
            ctx.msg("world.info-line", "key", ctx.text("world.info-entities"),
                    "value", String.valueOf(world.getEntities().size()));
        }

        private void gamerule(CommandCtx ctx) {
            String worldName = ctx.str(1);
            String ruleName = ctx.str(2);
            String value = ctx.str(3);
            // Expects a world, a rule name and a value. If any of the three is missing, the usage
            // is printed.
            if (worldName == null || ruleName == null || value == null) {
                ctx.msg("world.gamerule-usage");
                return;
            }
            World world = Bukkit.getWorld(worldName);
            if (world == null) throw ctx.fail("world.unknown", "world", worldName);

            // GameRules.byName maps the typed name to a rule, and null means no such rule.
            GameRule rule = GameRules.byName(ruleName);
            if (rule == null) {
                throw ctx.fail("world.unknown-gamerule", "rule", ruleName);
            }

            Object parsed;
            // Boolean rules use Boolean.parseBoolean, which gives true only for "true" in any case
            // and false for every other text. Every other rule is parsed as an int, so "10"
            // becomes 10 and "ten" fails.
            if (rule.getType() == Boolean.class) {
                parsed = Boolean.parseBoolean(value);
            } else {
                try {
                    parsed = Integer.parseInt(value.trim());
                } catch (NumberFormatException e) {
                    throw ctx.fail("world.bad-gamerule-value", "value", value);
                }
            }

            // Applied on the global region right away. setGameRule returns false when the world
            // rejects the value, and that is reported with the same message as a parse failure.
            core.scheduler().globalNow(() -> {
                boolean ok = rule.getType() == Boolean.class
                        ? world.setGameRule(rule, (Boolean) parsed)
                        : world.setGameRule(rule, (Integer) parsed);
                if (!ok) {
                    ctx.msg("world.bad-gamerule-value", "value", value);
                    return;
                }
                ctx.msg("world.gamerule-set", "world", world.getName(),
                        "rule", rule.getName(), "value", value);
            });
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            // Argument positions: 0 is the sub-command, and 1 is a loaded world name except for
            // create, where the name is new. Position 2 is a rule for gamerule or a kind for
            // create and load, and positions from 3 on take the create options.
            if (index == 0) return List.of("list", "tp", "create", "delete", "load", "unload", "info", "gamerule", "reset");
            if (index == 1) {
                return "create".equalsIgnoreCase(ctx.str(0)) ? List.of() : worldNames();
            }
            if (index == 2 && "gamerule".equalsIgnoreCase(ctx.str(0))) {
                return GameRules.names();
            }
            if (index == 2 && ("create".equalsIgnoreCase(ctx.str(0)) || "load".equalsIgnoreCase(ctx.str(0)))) {
                return WorldKind.names();
            }
            if (index >= 3 && "create".equalsIgnoreCase(ctx.str(0))) {
                return List.of("--seed", "--no-structures");
            }
            return List.of();
        }
    }

    // ====================================================================
    // /time
    // ====================================================================

    static final class TimeCommand extends ShadowCommand {

        /**
         * Named times in ticks. For example, "night" sets 13000 and "noon" sets 6000.
         */
        private static final Map<String, Long> PRESETS = Map.of(
                "day", 1000L, "noon", 6000L, "sunset", 12000L,
                "night", 13000L, "midnight", 18000L, "sunrise", 23000L);

        TimeCommand(ShadowCore core) {
            super(core, "time");
            description("Set or add world time");
            permission("shadowessentials.command.time");
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            // With no arguments, only the current time is reported, for the sender's world or for
            // the main world when run from the console.
            if (!ctx.has(0)) {
                World current = ctx.isPlayer() ? ctx.player().getWorld() : Bukkit.getWorlds().get(0);
                ctx.msg("world.time-now", "world", current.getName(),
                        "time", String.valueOf(current.getTime()));
                return;
            }

            // /time <day|night|12345>           -> set
            // /time set|add <value> [world]      -> explicit
            String first = ctx.str(0).toLowerCase(Locale.ROOT);
            String action;
            String value;
            int worldIndex;
            // "set" and "add" shift the value to the second argument and the world to the third.
            // For example, "/time night" sets 13000 in the sender's world, and "/time add 500
            // world_nether" adds 500 ticks there.
            if (first.equals("set") || first.equals("add")) {
                action = first;
                value = ctx.str(1);
                worldIndex = 2;
            } else {
                action = "set";
                value = first;
                worldIndex = 1;
            }
            // A bare "/time set" or "/time add" with nothing after it shows the usage.
            if (value == null) {
                ctx.msg("world.time-usage");
                return;
            }

            World world = worldOf(ctx, worldIndex);
            // Preset names are tried first, case-insensitively, then a plain number of ticks. Any
            // other text fails.
            Long ticks = PRESETS.get(value.toLowerCase(Locale.ROOT));
            if (ticks == null) {
                try {
                    ticks = Long.parseLong(value.trim());
                } catch (NumberFormatException e) {
                    throw ctx.fail("world.bad-time", "value", value);
                }
            }
            long time = ticks;
            boolean add = action.equals("add");
            // Changed on the global region. add is relative to the world's time when the task
            // runs, and the reply quotes the time read back after the change.
            core.scheduler().globalNow(() -> {
                if (add) world.setTime(world.getTime() + time);
                else world.setTime(time);
                ctx.msg("world.time-set", "world", world.getName(),
                        "time", String.valueOf(world.getTime()));
            });
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            if (index == 0) {
                List<String> out = new ArrayList<>(List.of("set", "add"));
                out.addAll(PRESETS.keySet());
                return out;
            }
            if (index == 1) return new ArrayList<>(PRESETS.keySet());
            if (index == 2) return worldNames();
            return List.of();
        }
    }

    // ====================================================================
    // /weather
    // ====================================================================

    static final class WeatherCommand extends ShadowCommand {

        WeatherCommand(ShadowCore core) {
            super(core, "weather");
            description("Change the weather");
            permission("shadowessentials.command.weather");
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            // The weather word comes first, then an optional duration, then an optional world.
            String which = ctx.str(0);
            if (which == null) {
                ctx.msg("world.weather-usage");
                return;
            }
            // When a second argument exists it is read as a duration, which moves the world name
            // to the third position, as in "/weather rain 20m world".
            Duration duration = ctx.has(1) ? ctx.duration(1) : null;
            World world = worldOf(ctx, duration == null ? 1 : 2);

            // Without a duration, 6000 ticks are used. A converted duration is clamped to
            // Integer.MAX_VALUE before the int cast, so a large value cannot wrap to a negative
            // number.
            int ticks = duration == null
                    ? 6000
                    : (int) Math.min(Integer.MAX_VALUE, TimeUtil.toTicks(duration));

            String choice = which.toLowerCase(Locale.ROOT);
            // The word is checked before anything is scheduled. "storm" then behaves like "rain",
            // and "sun" takes the default branch together with "clear".
            if (!List.of("rain", "storm", "thunder", "clear", "sun").contains(choice)) {
                throw ctx.fail("world.bad-weather", "value", which);
            }

            core.scheduler().globalNow(() -> {
                // rain turns on storm without thunder. Thunder turns on both and gives both timers
                // the same length. Clear turns both off, with the weather timer set to the chosen
                // tick count.
                switch (choice) {
                    case "rain", "storm" -> {
                        world.setStorm(true);
                        world.setThundering(false);
                        world.setWeatherDuration(ticks);
                    }
                    case "thunder" -> {
                        world.setStorm(true);
                        world.setThundering(true);
                        world.setThunderDuration(ticks);
                        world.setWeatherDuration(ticks);
                    }
                    default -> {
                        world.setStorm(false);
                        world.setThundering(false);
                        world.setWeatherDuration(ticks);
                    }
                }
                ctx.msg("world.weather-set", "world", world.getName(),
                        "weather", ctx.text("world.weather-" + choice));
            });
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            if (index == 0) return List.of("clear", "rain", "thunder");
            if (index == 1) return List.of("5m", "20m", "1h");
            if (index == 2) return worldNames();
            return List.of();
        }
    }

    // ====================================================================
    // /killall [entity] [radius] [world]
    // ====================================================================

    static final class KillAllCommand extends ShadowCommand {

        /**
         * Source of the default radius, the confirmation threshold, the protected entity types and
         * the named and tamed skipping settings.
         */
        private final WorldModule module;

        KillAllCommand(ShadowCore core, WorldModule module) {
            super(core, "killall");
            this.module = module;
            aliases("butcher");
            description("Remove entities");
            permission("shadowessentials.command.killall");
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            // The type name is upper-cased and matched against EntityType constants, so "zombie"
            // finds ZOMBIE. "all" in any case leaves the filter null, which matches every type.
            String typeName = ctx.str(0, "all");
            EntityType filter = null;
            if (!typeName.equalsIgnoreCase("all")) {
                try {
                    filter = EntityType.valueOf(typeName.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    throw ctx.fail("world.unknown-entity", "type", typeName);
                }
            }
            // The radius falls back to the module's default. A radius of zero or less means no
            // distance limit.
            int radius = ctx.intOr(1, module.defaultRadius());
            World world = worldOf(ctx, 2);
            // Only a player has a centre to measure from. From the console, a positive radius
            // therefore collects nothing.
            Location center = ctx.isPlayer() ? ctx.player().getLocation() : null;

            List<Entity> targets = collect(world, filter, radius, center);
            if (targets.isEmpty()) {
                ctx.msg("world.killall-none");
                return;
            }

            // Large removals by a player need a confirmation, and the threshold is inclusive.
            // Console senders are never asked and remove at once.
            if (targets.size() >= module.confirmAbove() && ctx.isPlayer()) {
                Player player = ctx.player();
                int count = targets.size();
                core.confirmations().ask(player, "world.killall-confirm", () -> {
                    // Re-collect: the world has moved on since we asked.
                    int done = remove(collect(world, finalFilter(typeName), radius, player.getLocation()));
                    core.messages().send(player, "world.killall-done",
                            "count", String.valueOf(done), "world", world.getName());
                }, "count", String.valueOf(count), "world", world.getName());
                return;
            }

            int removed = remove(targets);
            ctx.msg("world.killall-done", "count", String.valueOf(removed), "world", world.getName());
        }

        /**
         * Gives null for "all", which means every type. Invalid names were already rejected in run
         * before any confirmation was asked.
         */
        private EntityType finalFilter(String typeName) {
            if (typeName.equalsIgnoreCase("all")) return null;
            try {
                return EntityType.valueOf(typeName.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        private List<Entity> collect(World world, EntityType filter, int radius, Location center) {
            List<Entity> targets = new ArrayList<>();
            // The squared radius avoids a square root per entity. A radius of 16 gives 256, and a
            // radius of zero or less gives -1, which turns the distance check off.
            double radiusSq = radius <= 0 ? -1 : (double) radius * radius;
            for (Entity entity : world.getEntities()) {
                if (filter != null && entity.getType() != filter) continue;
                // Protected types from the module and all players are skipped whatever the filter,
                // as are named or tamed entities when the module is set to spare them.
                if (module.protectedTypes().contains(entity.getType())) continue;
                if (entity instanceof Player) continue;
                // A named entity is one someone cared enough to name, so
                // killall can spare it too.
                if (module.skipNamed() && entity.customName() != null) continue;
                if (module.skipTamed() && entity instanceof Tameable tame && tame.isTamed()) continue;
                // Only applies with a positive radius. With radius 16, an entity 17 blocks away
                // (289 > 256) is skipped.
                if (radiusSq > 0) {
                    if (center == null || !world.equals(center.getWorld())) continue; // no center in this world: nowhere to measure from
                    if (entity.getLocation().distanceSquared(center) > radiusSq) continue;
                }
                targets.add(entity);
            }
            return targets;
        }

        /**
         * Counts only entities still valid at removal time, so entities that died or were removed
         * between collecting and the confirmation are not counted.
         */
        private int remove(List<Entity> targets) {
            int removed = 0;
            for (Entity entity : targets) {
                if (!entity.isValid()) continue;
                if (entity instanceof LivingEntity living) living.remove();
                else entity.remove();
                removed++;
            }
            return removed;
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            if (index == 0) return List.of("all", "ZOMBIE", "SKELETON", "CREEPER", "ITEM", "ARROW", "COW");
            if (index == 1) return List.of("-1", "16", "32", "64");
            if (index == 2) return worldNames();
            return List.of();
        }
    }

    // ====================================================================
    // /tps
    // ====================================================================

    static final class TpsCommand extends ShadowCommand {

        /**
         * Provides the detailed-TPS and history settings and the history recorder.
         */
        private final WorldModule module;

        TpsCommand(ShadowCore core, WorldModule module) {
            super(core, "tps");
            this.module = module;
            description("Server performance at a glance");
            permission("shadowessentials.command.tps");
        }

        @Override
        protected void run(CommandCtx ctx) {
            // Each slot missing from the returned array is shown as 20, both in the line below and
            // for the verdict.
            double[] tps = Bukkit.getTPS();

            // Classic display: the last 1, 5 and 15 minutes, capped at 20.
            double one = Math.min(20.0, tps.length > 0 ? tps[0] : 20.0);

            // The one-minute value is capped at 20 before the verdict. Above 19 is good, above 17
            // up to 19 is a warning, and 17 or less is bad, so both 18.5 and exactly 19.0 warn.
            ctx.msg("world.tps-header");
            ctx.msg("world.tps-line",
                    "one", format(tps.length > 0 ? tps[0] : 20.0),
                    "five", format(tps.length > 1 ? tps[1] : 20.0),
                    "fifteen", format(tps.length > 2 ? tps[2] : 20.0));

            // The verdict line tells an admin, at a glance, whether there is
            // an actual problem - gated on the last minute only.
            ctx.msg(one > 19 ? "world.tps-good" : one > 17 ? "world.tps-warn" : "world.tps-bad");

            // The extra detail follows its own module setting, while history() checks a separate
            // one.
            if (module.detailedTps()) detailed(ctx);
            history(ctx);
        }

        /** MSPT, memory and load - the numbers behind a TPS that is under threat. */
        private void detailed(CommandCtx ctx) {
            Runtime runtime = Runtime.getRuntime();
            // Used heap is allocated minus free, converted to whole mebibytes (1048576 bytes each)
            // and truncated. max is the JVM's heap ceiling.
            long used = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
            long max = runtime.maxMemory() / 1048576L;

            int chunks = 0;
            int entities = 0;
            // Chunk and entity totals are summed across every loaded world.
            for (World world : Bukkit.getWorlds()) {
                chunks += world.getLoadedChunks().length;
                entities += world.getEntities().size();
            }

            // Average tick time in milliseconds with two decimals, using a US locale so the
            // separator is always a dot.
            ctx.msg("world.tps-mspt", "mspt",
                    String.format(Locale.US, "%.2f", Bukkit.getAverageTickTime()));
            ctx.msg("world.tps-memory", "used", String.valueOf(used), "max", String.valueOf(max));
            ctx.msg("world.tps-load", "chunks", String.valueOf(chunks),
                    "entities", String.valueOf(entities),
                    "players", String.valueOf(Bukkit.getOnlinePlayers().size()));
        }

        /** The recorded TPS history from {@link TpsHistory}, when enabled. */
        private void history(CommandCtx ctx) {
            TpsHistory history = module.tpsHistory();
            // Nothing is printed without a history object or when history is disabled.
            if (history == null || !module.tpsHistoryEnabled()) return;

            ctx.msg("world.tps-history-header");
            // The history lines arrive as ready-built components for this sender and are sent
            // directly, not through a message key.
            for (Component line : history.lines(ctx.sender())) {
                ctx.sender().sendMessage(line);
            }
            ctx.msg("world.tps-history-legend");
        }

        /**
         * Caps at 20 and formats with two decimals in a US locale. For example, 19.987 becomes
         * "19.99" and 20.3 becomes "20.00".
         */
        private static String format(double tps) {
            return String.format(Locale.US, "%.2f", Math.min(20.0, tps));
        }
    }

    // ====================================================================
    // /entitycount [world]
    // ====================================================================

    static final class EntityCountCommand extends ShadowCommand {

        /**
         * Supplies the entity count at which a chunk is reported as a hotspot.
         */
        private final WorldModule module;

        EntityCountCommand(ShadowCore core, WorldModule module) {
            super(core, "entitycount");
            this.module = module;
            aliases("entities");
            description("Entities per type, and the worst chunks");
            permission("shadowessentials.command.entitycount");
        }

        @Override
        protected void run(CommandCtx ctx) {
            // The optional first argument names the world.
            World world = worldOf(ctx, 0);

            // Insertion-ordered maps keep tied counts in first-seen order, because the sorts below
            // are stable.
            Map<EntityType, Integer> byType = new LinkedHashMap<>();
            Map<String, Integer> byChunk = new LinkedHashMap<>();
            int total = 0;
            for (Entity entity : world.getEntities()) {
                byType.merge(entity.getType(), 1, Integer::sum);
                Chunk chunk = entity.getLocation().getChunk();
                // Chunks are keyed by their "x, z" coordinates as text, so two entities in the
                // same chunk merge into one count.
                byChunk.merge(chunk.getX() + ", " + chunk.getZ(), 1, Integer::sum);
                total++;
            }

            ctx.msg("world.entitycount-header", "world", world.getName(), "total", String.valueOf(total));
            // The top 15 types by count, most numerous first.
            byType.entrySet().stream()
                    .sorted(Map.Entry.<EntityType, Integer>comparingByValue().reversed())
                    .limit(15)
                    .forEach(entry -> ctx.msg("world.entitycount-entry",
                            "type", entry.getKey().name().toLowerCase(Locale.ROOT),
                            "count", String.valueOf(entry.getValue())));

            // The hotspot list is the actionable part: it names the chunks
            // that hold the most entities.
            List<Map.Entry<String, Integer>> worst = new ArrayList<>(byChunk.entrySet());
            worst.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
            // Hotspots are listed only when the fullest chunk reaches the module's warning
            // threshold. Then up to five chunks are shown, including any below the threshold.
            if (!worst.isEmpty() && worst.get(0).getValue() >= module.entityWarnThreshold()) {
                ctx.msg("world.entitycount-hotspot-header");
                for (int i = 0; i < worst.size() && i < 5; i++) {
                    ctx.msg("world.entitycount-hotspot", "chunk", worst.get(i).getKey(),
                            "count", String.valueOf(worst.get(i).getValue()));
                }
            }
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? worldNames() : List.of();
        }
    }

    // ====================================================================
    // /gc
    // ====================================================================

    /**
     * Reports memory use. The name is {@code /gc} but it never forces a
     * garbage collection; it only reports.
     */
    static final class MemoryCommand extends ShadowCommand {

        MemoryCommand(ShadowCore core) {
            super(core, "gc");
            aliases("memory", "mem");
            description("Memory usage (does not force a collection)");
            permission("shadowessentials.command.gc");
        }

        @Override
        protected void run(CommandCtx ctx) {
            Runtime runtime = Runtime.getRuntime();
            // All values are whole mebibytes, and used is allocated minus free. For example, 2048
            // allocated and 512 free show 1536 used.
            long max = runtime.maxMemory() / 1048576L;
            long total = runtime.totalMemory() / 1048576L;
            long free = runtime.freeMemory() / 1048576L;
            long used = total - free;

            ctx.msg("world.memory-header");
            ctx.msg("world.memory-line", "key", ctx.text("world.memory-max"), "value", max + " MB");
            ctx.msg("world.memory-line", "key", ctx.text("world.memory-allocated"), "value", total + " MB");
            ctx.msg("world.memory-line", "key", ctx.text("world.memory-used"), "value", used + " MB");
            ctx.msg("world.memory-line", "key", ctx.text("world.memory-free"), "value", free + " MB");
            // Uptime is the JVM's own, read from the runtime MXBean in milliseconds.
            ctx.msg("world.memory-line", "key", ctx.text("world.memory-uptime"),
                    "value", TimeUtil.format(Duration.ofMillis(ManagementFactory.getRuntimeMXBean().getUptime())));
            ctx.msg("world.memory-note");
        }
    }
}
