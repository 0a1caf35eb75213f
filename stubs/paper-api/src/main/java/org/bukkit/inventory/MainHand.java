// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.inventory;

public enum MainHand {
    LEFT, RIGHT
}
