/*
 * Listens for players quitting and, when the leaving player is on a team, sends that team the
 * member-offline message through TeamService.notify; players on no team are ignored.
 */
package net.lorletix.essentials.module.team;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Tells a team when one of its members goes offline.
 */
final class TeamListener implements Listener {

    private final TeamService teams;

    TeamListener(TeamService teams) {
        this.teams = teams;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        Team team = teams.of(player);
        if (team != null) teams.notify(team, "teams.member-offline", "player", player.getName());
    }
}
