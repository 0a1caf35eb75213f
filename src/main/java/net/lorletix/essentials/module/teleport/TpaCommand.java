/*
 * Serves /tpa and /tpahere, with the here flag choosing the name, permission and request direction
 * passed to TpaService.send; /tpa also answers to two aliases.
 */
package net.lorletix.essentials.module.teleport;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.module.moderation.VanishService;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class TpaCommand extends ShadowCommand {

    private final TpaService requests;
    private final boolean here;

    public TpaCommand(ShadowCore core, TpaService requests, boolean here) {
        super(core, here ? "tpahere" : "tpa");
        this.requests = requests;
        this.here = here;
        if (!here) aliases("call", "tpask");
        description(here ? "Ask a player to come to you" : "Ask to teleport to a player");
        permission(here ? "shadowessentials.command.tpahere" : "shadowessentials.command.tpa");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        Player to = ctx.onlinePlayer(0);
        // A target hidden from the sender is reported as an unknown player, so the reply does not
        // show that the player is online.
        if (VanishService.hidden(core, ctx.sender(), to)) throw ctx.fail("command.unknown-player", "name", ctx.str(0));
        requests.send(ctx.player(), to, here);
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index != 0) return List.of();
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Leaves out the caller and any player hidden from the sender.
            if (!player.equals(ctx.playerOrNull()) && !VanishService.hidden(core, ctx.sender(), player))
                names.add(player.getName());
        }
        return names;
    }
}
