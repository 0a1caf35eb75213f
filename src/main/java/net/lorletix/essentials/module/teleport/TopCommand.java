/*
 * Teleports the player to the highest location at their own x and z, keeping their facing, using
 * the service's default warmup, cooldown and cost, and announces the landing coordinates once they
 * arrive.
 */
package net.lorletix.essentials.module.teleport;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.util.LocationUtil;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class TopCommand extends ShadowCommand {

    private final TeleportService teleport;

    public TopCommand(ShadowCore core, TeleportService teleport) {
        super(core, "top");
        this.teleport = teleport;
        description("Teleport to the highest block above you");
        permission("shadowessentials.command.top");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        Player player = ctx.player();
        Location here = player.getLocation();
        Location top = LocationUtil.highestAt(player.getWorld(), here.getX(), here.getZ(),
                here.getYaw(), here.getPitch());
        // A missing result, or one at or below the world's minimum height, fails the command with
        // the no-top message.
        if (top == null || top.getBlockY() <= player.getWorld().getMinHeight()) {
            throw ctx.fail("teleport.no-top");
        }
        teleport.teleport(player, top, teleport.defaults(), teleport.announceArrival(player));
    }
}
