// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.block;

/** A snapshot of a block; changes reach the world through {@link #update(boolean, boolean)}. */
public interface BlockState {

    Block getBlock();

    boolean update(boolean force, boolean applyPhysics);
}
