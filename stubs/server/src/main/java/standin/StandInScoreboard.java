// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/** Objectives and teams by name. */
public final class StandInScoreboard implements Scoreboard {

    final Map<String, StandInObjective> objectives = new LinkedHashMap<>();
    final Map<String, StandInTeam> teams = new LinkedHashMap<>();

    @Override
    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        StandInObjective objective = new StandInObjective(this, displayName);
        objectives.put(name, objective);
        return objective;
    }

    @Override
    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    @Override
    public Objective getObjective(DisplaySlot slot) {
        for (StandInObjective objective : objectives.values()) if (objective.getDisplaySlot() == slot) return objective;
        return null;
    }

    @Override
    public void resetScores(String entry) {
        for (StandInObjective objective : objectives.values()) objective.scores.remove(entry);
    }

    @Override
    public void clearSlot(DisplaySlot slot) {
        Objective shown = getObjective(slot);
        if (shown != null) shown.setDisplaySlot(null);
    }

    @Override
    public Team getTeam(String teamName) {
        return teams.get(teamName);
    }

    @Override
    public Set<Team> getTeams() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(teams.values()));
    }

    @Override
    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        StandInTeam team = new StandInTeam(this, name);
        teams.put(name, team);
        return team;
    }
}
