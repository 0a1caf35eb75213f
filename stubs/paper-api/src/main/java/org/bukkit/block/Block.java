// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

public interface Block {

    Material getType();

    void setType(Material type);

    void setType(Material type, boolean applyPhysics);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    void setBlockData(BlockData data, boolean applyPhysics);

    /** A snapshot of the block; change it, then {@link BlockState#update}. */
    BlockState getState();

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Block getRelative(BlockFace face);

    /** The face of this block that the given block touches, or null when they are not neighbours. */
    BlockFace getFace(Block block);

    boolean isPassable();

    boolean breakNaturally();

    /** How much of the block breaks per tick for the player with the held item. */
    float getBreakSpeed(Player player);

    BoundingBox getBoundingBox();
}
