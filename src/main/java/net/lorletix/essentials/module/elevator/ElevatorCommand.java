/*
 * Prints the elevator listing for whoever runs the command. It shows one entry per configured
 * level with its blocks, reach and access rule, then the module's cooldown, protection and message
 * channel, any disabled worlds, and a count of config problems. The settings are fetched once into
 * a local, so every line of one listing comes from the same configuration. For a player it also
 * says, per level, whether that player may ride, and adds a line when they lack the use permission
 * altogether.
 */
package net.lorletix.essentials.module.elevator;

import java.util.Locale;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.text.MessageService;

import org.bukkit.entity.Player;

/**
 * Lists the elevator levels and who can ride them, together with the module's
 * settings.
 */
final class ElevatorCommand extends ShadowCommand {

    /**
     * Supplies the current settings and the same ride check the listener uses, so the listing
     * matches what riding allows.
     */
    private final ElevatorModule module;

    ElevatorCommand(ShadowCore core, ElevatorModule module) {
        super(core, "elevator");
        this.module = module;
        description("Lists the elevator levels and who can ride them");
        permission("shadowessentials.command.elevator");
    }

    @Override
    protected void run(CommandCtx ctx) {
        ElevatorSettings settings = module.settings();
        Player player = ctx.playerOrNull();

        if (settings.levels().isEmpty()) {
            ctx.msg("elevator.list-empty");
        } else {
            ctx.msg("elevator.list-header", "count", String.valueOf(settings.levels().size()));
            for (ElevatorLevels.Level level : settings.levels().all()) {
                // A locked level shows the permission node it needs; an open one needs only the
                // module's use permission.
                Object access = level.open()
                        ? new MessageService.Line("elevator.access-open")
                        : new MessageService.Line("elevator.access-permission",
                        "permission", level.permission());
                // Only a player gets told whether they can ride; the console
                // gets an empty placeholder.
                Object you = player == null ? ""
                        : new MessageService.Line(
                        module.canRide(player, level) ? "elevator.you-yes" : "elevator.you-no");

                // Blocks are printed by enum name in the level's own order, for example
                // "GOLD_BLOCK, IRON_BLOCK".
                ctx.msg("elevator.list-entry",
                        "level", level.id(),
                        "blocks", level.blocks().stream()
                                .map(Enum::name)
                                .collect(Collectors.joining(", ")),
                        "distance", String.valueOf(level.maxDistance()),
                        "access", access,
                        "you", you);
            }
        }

        // The channel name is lowercased with underscores dropped, so an underscored constant
        // reads as one word.
        ctx.msg("elevator.list-settings",
                "cooldown", ElevatorSettings.describe(settings.cooldown()),
                "protection", settings.protection().name().toLowerCase(Locale.ROOT),
                "channel", settings.channel().name().toLowerCase(Locale.ROOT).replace("_", ""));

        if (!settings.disabledWorlds().isEmpty()) {
            // A TreeSet sorts the worlds alphabetically and drops duplicates.
            ctx.msg("elevator.list-worlds",
                    "worlds", String.join(", ", new TreeSet<>(settings.disabledWorlds())));
        }
        // Only players get this line; the console has no permission to lack here.
        if (player != null && !player.hasPermission(ElevatorModule.PERM_USE)) {
            ctx.msg("elevator.list-no-use");
        }
        if (!settings.warnings().isEmpty()) {
            // Only the count is shown; the warning texts themselves go to the log when the config
            // is read.
            ctx.msg("elevator.list-warnings", "count", String.valueOf(settings.warnings().size()));
        }
    }
}
