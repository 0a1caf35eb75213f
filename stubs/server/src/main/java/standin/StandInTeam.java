// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import java.util.LinkedHashSet;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.scoreboard.Team;

/** Entries with a prefix and suffix; an entry is in at most one team of a board. */
public final class StandInTeam implements Team {

    private final StandInScoreboard board;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private Component prefix = Component.empty();
    private Component suffix = Component.empty();

    StandInTeam(StandInScoreboard board, String name) {
        this.board = board;
        this.name = name;
    }

    public Component prefix() {
        return prefix;
    }

    public Component suffix() {
        return suffix;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void prefix(Component prefix) {
        this.prefix = prefix;
    }

    @Override
    public void suffix(Component suffix) {
        this.suffix = suffix;
    }

    @Override
    public Set<String> getEntries() {
        return Set.copyOf(entries);
    }

    @Override
    public void addEntry(String entry) {
        for (StandInTeam team : board.teams.values()) team.entries.remove(entry);
        entries.add(entry);
    }

    @Override
    public void unregister() {
        board.teams.remove(name, this);
    }

    @Override
    public boolean hasEntry(String entry) {
        return entries.contains(entry);
    }
}
