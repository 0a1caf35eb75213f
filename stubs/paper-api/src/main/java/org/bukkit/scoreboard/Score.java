// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.scoreboard;

/** One entry's score in an objective. */
public interface Score {

    void setScore(int score);
}
