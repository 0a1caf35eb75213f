// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.block.data;

public interface Bisected extends BlockData {

    Half getHalf();

    enum Half {
        TOP, BOTTOM
    }
}
