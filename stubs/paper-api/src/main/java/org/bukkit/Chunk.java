// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit;

import org.bukkit.block.BlockState;
import org.bukkit.persistence.PersistentDataHolder;

/** A 16x16 column of a world. */
public interface Chunk extends PersistentDataHolder {

    int getX();

    int getZ();

    World getWorld();

    /** The block entities (signs, chests...) in the chunk. */
    BlockState[] getTileEntities();
}
