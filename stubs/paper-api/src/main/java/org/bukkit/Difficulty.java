// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit;

public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD
}
