// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit;

public enum WorldType {
    NORMAL,
    FLAT,
    LARGE_BIOMES,
    AMPLIFIED
}
