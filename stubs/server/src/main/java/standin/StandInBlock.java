// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

/** A place in a stand-in world; equal to any other block object at the same place. */
public final class StandInBlock implements Block {

    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Material getType() {
        return world.type(x, y, z);
    }

    @Override
    public void setType(Material type) {
        setType(type, true);
    }

    @Override
    public void setType(Material type, boolean applyPhysics) {
        // Physics is ignored whatever applyPhysics says, and the block is just replaced.
        world.put(x, y, z, StandInBlockData.of(type), null);
    }

    @Override
    public BlockData getBlockData() {
        return world.data(x, y, z).clone();
    }

    @Override
    public void setBlockData(BlockData data) {
        setBlockData(data, true);
    }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.put(x, y, z, ((StandInBlockData) data).clone(), null);
    }

    @Override
    public BlockState getState() {
        return world.state(x, y, z);
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    @Override
    public BlockFace getFace(Block block) {
        for (BlockFace face : BlockFace.values()) if (getRelative(face).equals(block)) return face;
        return null;
    }

    @Override
    public boolean isPassable() {
        return !getType().isSolid();
    }

    /** Turns the block to air, dropping its item and a container's contents. */
    @Override
    public boolean breakNaturally() {
        Material type = getType();
        if (type.isAir()) return false;
        Location centre = new Location(world, x + 0.5, y + 0.5, z + 0.5);
        if (getState() instanceof Container container) {
            for (ItemStack item : container.getInventory().getContents()) {
                if (item != null) world.dropItemNaturally(centre, item);
            }
            container.getInventory().clear();
        }
        setType(Material.AIR);
        // The drop is the block's own item, with no loot table or tool check, so stone yields
        // stone even without a pickaxe.
        Material drop = Material.getMaterial(type.name().replace("_WALL_", "_"));
        if (drop != null && drop.isItem() && type.getHardness() >= 0) world.dropItemNaturally(centre, new ItemStack(drop));
        return true;
    }

    /** Speed over hardness, over 30 with a tool that gets drops and over 100 without. */
    @Override
    public float getBreakSpeed(Player player) {
        // Haste, Mining Fatigue, water and being off the ground are not applied here, though
        // Paper's break speed counts them.
        float hardness = getType().getHardness();
        if (hardness < 0) return 0.0F;
        ItemStack hand = player.getInventory().getItemInMainHand();
        StandInBlockData data = world.data(x, y, z);
        float speed = data.getDestroySpeed(hand, true);
        AttributeInstance scale = player.getAttribute(Attribute.BLOCK_BREAK_SPEED);
        if (scale != null) speed *= (float) scale.getValue();
        return speed / hardness / (data.isPreferredTool(hand) ? 30 : 100);
    }

    @Override
    public BoundingBox getBoundingBox() {
        // Shapes come only from name patterns: buttons always get a floor footprint and other
        // solid blocks a full cube, not Paper's real shape.
        Material type = getType();
        String n = type.name();
        if (n.endsWith("_BUTTON")) return new BoundingBox(x + 0.3125, y, z + 0.375, x + 0.6875, y + 0.125, z + 0.625);
        if (n.endsWith("RAIL")) return new BoundingBox(x, y, z, x + 1, y + 0.125, z + 1);
        if (n.endsWith("_SLAB")) return new BoundingBox(x, y, z, x + 1, y + 0.5, z + 1);
        if (!type.isSolid()) return new BoundingBox(x, y, z, x, y, z);
        return new BoundingBox(x, y, z, x + 1, y + 1, z + 1);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "StandInBlock{" + world.getName() + "," + x + "," + y + "," + z + "," + getType() + "}";
    }
}
