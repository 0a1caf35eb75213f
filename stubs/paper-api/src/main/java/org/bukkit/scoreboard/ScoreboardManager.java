// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.scoreboard;

/** Hands out the server's scoreboards. */
public interface ScoreboardManager {

    Scoreboard getMainScoreboard();

    Scoreboard getNewScoreboard();
}
