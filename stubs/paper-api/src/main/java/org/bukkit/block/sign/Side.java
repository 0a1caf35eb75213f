// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.block.sign;

public enum Side {
    FRONT, BACK
}
