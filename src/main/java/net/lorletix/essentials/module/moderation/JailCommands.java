/*
 * Lets staff create, delete, list and visit jail cells. Cells are kept in the moderation module's
 * config under jail.cells.<name>. SetJail and DelJail edit that section, save it, then call
 * moderation.configure, which rebuilds the in-memory cell map that every command and tab
 * completion reads. Names are lowercased before use, so lookups ignore case.
 */
package net.lorletix.essentials.module.moderation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.config.ConfigFile;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** Commands for managing jail cells — admins place them in-game. */
public final class JailCommands {

    /**
     * Only a holder for the nested command classes.
     */
    private JailCommands() {}

    /**
     * Allows 1 to 32 lowercase letters, digits, underscores and hyphens. Matching happens after
     * lowercasing, so "Cell_A" is stored as "cell_a". A dot or space is rejected, which keeps the
     * name one segment of the dotted key built in SetJail.
     */
    private static final Pattern VALID = Pattern.compile("[a-z0-9_-]{1,32}");

    /** /setjail <name> — create (or move) a cell at the sender's position. */
    public static final class SetJail extends ShadowCommand {

        private final ModerationService moderation;

        public SetJail(ShadowCore core, ModerationService moderation) {
            super(core, "setjail");
            this.moderation = moderation;
            aliases("addjail");
            description("Create or move a jail cell at your position");
            permission("shadowessentials.command.setjail");
            playerOnly();
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            String name = ctx.str(0, "").toLowerCase(Locale.ROOT);
            // With no argument the name is empty and the usage message is shown.
            if (name.isEmpty()) throw ctx.fail("moderation.jail-set-usage");
            if (!VALID.matcher(name).matches()) throw ctx.fail("moderation.jail-bad-name", "cell", name);

            ConfigFile config = core.configs().module("moderation");
            if (config == null) throw ctx.fail("moderation.jail-no-config");

            // Checked before writing so the reply can say whether an existing cell was moved or a
            // new one created.
            boolean existed = moderation.cells().containsKey(name);
            Location at = player.getLocation();
            String path = "jail.cells." + name;
            // Writes the position field by field under the cell's key, so a second /setjail with
            // the same name overwrites these values.
            config.set(path + ".world", at.getWorld().getName());
            config.set(path + ".x", round(at.getX()));
            config.set(path + ".y", round(at.getY()));
            config.set(path + ".z", round(at.getZ()));
            config.set(path + ".yaw", round(at.getYaw()));
            config.set(path + ".pitch", round(at.getPitch()));
            // configure runs after the save and reads the same config object, so the live map
            // matches what was just written.
            config.save();
            moderation.configure(config); // live-reload the cell map

            // The reply shows block coordinates, the floor of each axis, while the stored values
            // keep two decimals.
            ctx.msg(existed ? "moderation.jail-moved" : "moderation.jail-created",
                    "cell", name, "world", at.getWorld().getName(),
                    "x", String.valueOf(at.getBlockX()), "y", String.valueOf(at.getBlockY()),
                    "z", String.valueOf(at.getBlockZ()));
        }

        /**
         * Keeps two decimal places: 12.3456 becomes Math.round(1234.56) / 100 = 12.35. Because
         * Math.round rounds halves up, -0.125 becomes -12 / 100 = -0.12.
         */
        private static double round(double value) {
            return Math.round(value * 100.0) / 100.0;
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            // Completes the first argument from a fresh copy of the current cell names.
            return index == 0 ? new ArrayList<>(moderation.cells().keySet()) : List.of();
        }
    }

    /** /deljail <name> — remove a cell from the config and live set. */
    public static final class DelJail extends ShadowCommand {

        private final ModerationService moderation;

        public DelJail(ShadowCore core, ModerationService moderation) {
            super(core, "deljail");
            this.moderation = moderation;
            aliases("removejail");
            description("Delete a jail cell");
            permission("shadowessentials.command.deljail");
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            String name = ctx.str(0, "").toLowerCase(Locale.ROOT);
            if (name.isEmpty()) throw ctx.fail("moderation.jail-del-usage");
            // Only cells present in the live map can be deleted.
            if (!moderation.cells().containsKey(name)) {
                throw ctx.fail("moderation.jail-unknown", "cell", name);
            }
            Player player = ctx.playerOrNull();
            // Deferred so a player can confirm first. When it runs it fetches the config again and
            // stops quietly if none is available. Setting the key to null drops the whole cell
            // section.
            Runnable work = () -> {
                ConfigFile config = core.configs().module("moderation");
                if (config == null) return;
                config.set("jail.cells." + name, null);
                config.save();
                moderation.configure(config);
                core.messages().send(ctx.sender(), "moderation.jail-deleted", "cell", name);
            };
            // Players jailed in this cell; an occupied cell gets its own confirmation.
            // The console deletes without being asked.
            int inside = moderation.jailedIn(name);
            if (player == null) { work.run(); return; }
            core.confirmations().ask(player,
                    inside > 0 ? "moderation.jail-delete-confirm-occupied"
                            : "moderation.jail-delete-confirm",
                    work, "cell", name, "count", String.valueOf(inside));
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? new ArrayList<>(moderation.cells().keySet()) : List.of();
        }
    }

    /** /jails — the configured cells. */
    public static final class Jails extends ShadowCommand {

        private final ModerationService moderation;

        public Jails(ShadowCore core, ModerationService moderation) {
            super(core, "jails");
            this.moderation = moderation;
            aliases("jaillist");
            description("List the jail cells");
            permission("shadowessentials.command.jails");
        }

        @Override
        protected void run(CommandCtx ctx) {
            Map<String, ModerationService.Cell> cells = moderation.cells();
            if (cells.isEmpty()) {
                ctx.msg("moderation.jail-none");
                return;
            }
            ctx.msg("moderation.jail-header", "count", String.valueOf(cells.size()));
            // Coordinates are cast to int, which truncates toward zero. A cell at x = -3.7
            // therefore lists as -3, while /setjail reported its block as -4.
            for (ModerationService.Cell cell : cells.values()) {
                ctx.msg("moderation.jail-entry",
                        "cell", cell.name(), "world", cell.world(),
                        "x", String.valueOf((int) cell.x()),
                        "y", String.valueOf((int) cell.y()),
                        "z", String.valueOf((int) cell.z()),
                        "count", String.valueOf(moderation.jailedIn(cell.name())));
            }
        }
    }

    /** /jailtp <cell> — teleport to a cell. */
    public static final class JailTp extends ShadowCommand {

        private final ModerationService moderation;

        public JailTp(ShadowCore core, ModerationService moderation) {
            super(core, "jailtp");
            this.moderation = moderation;
            description("Teleport to a jail cell");
            permission("shadowessentials.command.jailtp");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            String name = ctx.str(0, "").toLowerCase(Locale.ROOT);
            ModerationService.Cell cell = moderation.cells().get(name);
            if (cell == null) throw ctx.fail("moderation.jail-unknown", "cell", name);
            // The cell's world must be loaded under its stored name; otherwise the command fails
            // and names the world.
            World world = Bukkit.getWorld(cell.world());
            if (world == null) {
                throw ctx.fail("moderation.jail-world-missing", "cell", name, "world", cell.world());
            }
            // The teleport runs asynchronously, and the confirmation is sent straight away without
            // waiting for it to finish.
            ctx.player().teleportAsync(new Location(world, cell.x(), cell.y(), cell.z(),
                    cell.yaw(), cell.pitch()));
            ctx.msg("moderation.jail-teleported", "cell", name);
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? new ArrayList<>(moderation.cells().keySet()) : List.of();
        }
    }
}
