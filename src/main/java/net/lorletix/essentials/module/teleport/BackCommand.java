/*
 * Defines /back for players only, behind its permission. It pops a position from the player's back
 * stack through TeleportService and teleports there with the default options, announcing arrival
 * as the service decides.
 */
package net.lorletix.essentials.module.teleport;

import java.util.List;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Returns the player to a previous position from the back stack. */
public final class BackCommand extends ShadowCommand {

    private final TeleportService teleport;

    public BackCommand(ShadowCore core, TeleportService teleport) {
        super(core, "back");
        this.teleport = teleport;
        description("Return to your previous position");
        permission("shadowessentials.command.back");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        Player sender = ctx.player();
        // Optional back-stack index, 1 when omitted.
        int skipBack = ctx.intOr(0, 1);
        // popBack gives null when nothing is stored at that depth; ctx.fail then throws, ending
        // the command with the no-back message.
        Location position = teleport.popBack(sender, skipBack);
        if (position == null) {
            throw ctx.fail("teleport.no-back");
        }
        teleport.teleport(sender, position, teleport.defaults(), teleport.announceArrival(sender));
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int argIndex, String input) {
        // Suggests 1 to 3 for the first argument only; other numbers are still accepted by intOr.
        return argIndex == 0 ? List.of("1", "2", "3") : List.of();
    }
}
