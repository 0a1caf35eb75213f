// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.scoreboard;

import java.util.Set;

import net.kyori.adventure.text.Component;

/** A set of objectives, scores and teams a player can be shown. */
public interface Scoreboard {

    Objective registerNewObjective(String name, Criteria criteria, Component displayName);

    Objective getObjective(String name);

    Objective getObjective(DisplaySlot slot);

    void resetScores(String entry);

    /** Shows no objective in the slot. */
    void clearSlot(DisplaySlot slot);

    Team getTeam(String teamName);

    Set<Team> getTeams();

    Team registerNewTeam(String name);
}
