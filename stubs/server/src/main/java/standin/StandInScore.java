// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import org.bukkit.scoreboard.Score;

/** One entry of an objective; setting it stores the value there. */
public record StandInScore(StandInObjective objective, String entry) implements Score {

    @Override
    public void setScore(int score) {
        objective.scores.put(entry, score);
    }
}
