// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.scoreboard;

/** What drives an objective's scores. */
@FunctionalInterface
public interface Criteria {

    /** Scores change only when a plug-in sets them. */
    Criteria DUMMY = () -> "dummy";

    String getName();
}
