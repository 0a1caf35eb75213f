/*
 * One class serves two commands: the accept flag chooses the name, alias, description and
 * permission, and tells TpaService.answer whether to accept or deny.
 */
package net.lorletix.essentials.module.teleport;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Serves both /tpaccept and /tpdeny. */
public final class TpAnswerCommand extends ShadowCommand {

    private final TpaService requests;
    private final boolean accept;

    public TpAnswerCommand(ShadowCore core, TpaService requests, boolean accept) {
        super(core, accept ? "tpaccept" : "tpdeny");
        this.requests = requests;
        this.accept = accept;
        aliases(accept ? "tpyes" : "tpno");
        description(accept ? "Accept a teleport request" : "Deny a teleport request");
        permission(accept ? "shadowessentials.command.tpaccept" : "shadowessentials.command.tpdeny");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        // The first argument, the requester's name, is passed to answer unchanged, along with the
        // accept flag.
        requests.answer(ctx.player(), ctx.str(0), accept);
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index != 0) return List.of();
        List<String> names = new ArrayList<>();
        Player player = ctx.playerOrNull();
        if (player == null) return names;
        List<TpaService.Request> pending = requests.pendingFor(player.getUniqueId());
        // The list from pendingFor is locked while it is iterated; requesters who are no longer
        // online are left out of the suggestions.
        synchronized (pending) {
            for (TpaService.Request request : pending) {
                Player from = Bukkit.getPlayer(request.from());
                if (from != null) names.add(from.getName());
            }
        }
        return names;
    }
}
