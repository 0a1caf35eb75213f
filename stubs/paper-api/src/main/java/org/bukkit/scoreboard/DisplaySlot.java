// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.scoreboard;

/** Where an objective is shown. */
public enum DisplaySlot {
    SIDEBAR
}
