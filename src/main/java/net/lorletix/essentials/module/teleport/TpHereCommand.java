/*
 * Moves the named online player to the caller's current position with instant options, and
 * confirms to the caller from the arrival action.
 */
package net.lorletix.essentials.module.teleport;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Pulls another player to you. */
public final class TpHereCommand extends ShadowCommand {

    private final TeleportService teleport;

    public TpHereCommand(ShadowCore core, TeleportService teleport) {
        super(core, "tphere");
        this.teleport = teleport;
        aliases("s");
        description("Bring a player to your position");
        permission("shadowessentials.command.tphere");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        Player target = ctx.onlinePlayer(0);
        Player self = ctx.player();
        // The caller is told only once the target has actually arrived.
        teleport.teleport(target, self.getLocation(), TeleportService.Options.instant(),
                () -> core.messages().send(self, "teleport.brought", "player", target.getName()));
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // Only the first argument gets suggestions: every online player's name.
        if (index != 0) return List.of();
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
        return names;
    }
}
