// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;

/** Scores by entry, a title and the slot it shows in (one objective per slot and board). */
public final class StandInObjective implements Objective {

    private final StandInScoreboard board;
    final Map<String, Integer> scores = new LinkedHashMap<>();
    private Component displayName;
    private DisplaySlot slot;
    private NumberFormat format;

    StandInObjective(StandInScoreboard board, Component displayName) {
        this.board = board;
        this.displayName = displayName;
    }

    public Component displayName() {
        return displayName;
    }

    public Map<String, Integer> scores() {
        return Collections.unmodifiableMap(scores);
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public void setDisplaySlot(DisplaySlot slot) {
        if (slot != null) for (StandInObjective other : board.objectives.values()) if (other.slot == slot) other.slot = null;
        this.slot = slot;
    }

    @Override
    public DisplaySlot getDisplaySlot() {
        return slot;
    }

    @Override
    public Score getScore(String entry) {
        return new StandInScore(this, entry);
    }

    @Override
    public void numberFormat(NumberFormat format) {
        this.format = format;
    }
}
