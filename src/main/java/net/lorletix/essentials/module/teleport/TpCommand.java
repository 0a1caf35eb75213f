/*
 * Handles three forms: x y z with an optional world moves the sender to coordinates, one player
 * name moves the sender to that player, and two names move the first player to the second. Each
 * form uses instant options (no warmup, cooldown or cost, though the safety check and the /back
 * record stay on), and the confirmation is sent only from the arrival action, after the teleport
 * succeeds.
 */
package net.lorletix.essentials.module.teleport;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class TpCommand extends ShadowCommand {

    private final TeleportService teleport;

    public TpCommand(ShadowCore core, TeleportService teleport) {
        super(core, "tp");
        this.teleport = teleport;
        aliases("teleport");
        description("Teleport to a player or to coordinates");
        permission("shadowessentials.command.tp");
    }

    @Override
    protected void run(CommandCtx ctx) {
        if (!ctx.has(0)) {
            ctx.msg("teleport.tp-usage");
            return;
        }
        // All three of the first arguments must parse as numbers; otherwise the first argument is
        // treated as a player name, so "/tp 10 64 -5" moves to coordinates while "/tp Steve 64"
        // goes to the player branch.
        if (ctx.has(2) && isNumber(ctx.str(0)) && isNumber(ctx.str(1)) && isNumber(ctx.str(2))) {
            Player player = ctx.player();
            World world = ctx.has(3) ? Bukkit.getWorld(ctx.str(3)) : player.getWorld();
            if (world == null) throw ctx.fail("world.unknown", "world", ctx.str(3));
            Location target = new Location(world,
                    Double.parseDouble(ctx.str(0)),
                    Double.parseDouble(ctx.str(1)),
                    Double.parseDouble(ctx.str(2)),
                    player.getLocation().getYaw(), player.getLocation().getPitch());
            // The typed strings are echoed in the message rather than the landing spot, which the
            // safety check may have moved.
            String x = ctx.str(0);
            String y = ctx.str(1);
            String z = ctx.str(2);
            teleport.teleport(player, target, instant(), () ->
                    core.messages().send(player, "teleport.done-coords",
                            "x", x, "y", y, "z", z, "world", world.getName()));
            return;
        }
        Player from = ctx.onlinePlayer(0);
        if (ctx.has(1)) {
            Player to = ctx.onlinePlayer(1);
            CommandSender sender = ctx.sender();
            // The target's location is read on the target's own scheduler, and the confirmation
            // goes to the command sender, who may be neither player.
            core.scheduler().entityNow(to, () -> teleport.teleport(from, to.getLocation(),
                    instant(), () -> core.messages().send(sender, "teleport.moved-other",
                            "player", from.getName(), "target", to.getName())));
        } else {
            Player self = ctx.player();
            core.scheduler().entityNow(from, () -> teleport.teleport(self, from.getLocation(),
                    instant(), () -> core.messages().send(self, "teleport.done", "player", from.getName())));
        }
    }

    private TeleportService.Options instant() {
        return TeleportService.Options.instant();
    }

    private static boolean isNumber(String value) {
        if (value == null) return false;
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // Suggests every online player's name for the first two arguments, with no filtering by
        // partial input.
        if (index > 1) return List.of();
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
        return names;
    }
}
