// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Lectern;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.Sign;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.EntityType;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * A snapshot of a block. Block entities (signs, containers, spawners...) are subclasses; the world keeps a live
 * one per block and hands out copies, which {@link #update} writes back. Persistent data and container
 * inventories are shared with the live one, as a server's live inventory is.
 */
public class StandInBlockState implements BlockState, Cloneable {

    final StandInWorld world;
    final int x;
    final int y;
    final int z;
    StandInBlockData data;

    StandInBlockState(StandInWorld world, int x, int y, int z, StandInBlockData data) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.data = data;
    }

    /** The live block entity for the data's type, or null when the type has none. */
    static StandInBlockState tile(StandInWorld world, int x, int y, int z, StandInBlockData data) {
        Material type = data.type;
        String n = type.name();
        if (n.endsWith("_SIGN")) return new SignState(world, x, y, z, data);
        if (type == Material.CHEST || type == Material.TRAPPED_CHEST || n.endsWith("COPPER_CHEST"))
            return new ChestState(world, x, y, z, data);
        if (type == Material.BARREL) return new BarrelState(world, x, y, z, data);
        if (n.endsWith("SHULKER_BOX")) return new ShulkerState(world, x, y, z, data);
        if (type == Material.SPAWNER) return new SpawnerState(world, x, y, z, data);
        if (type == Material.LECTERN) return new LecternState(world, x, y, z, data);
        int size = switch (type) {
            case FURNACE, SMOKER, BLAST_FURNACE -> 3;
            case HOPPER, BREWING_STAND -> 5;
            case DISPENSER, DROPPER, CRAFTER -> 9;
            default -> 0;
        };
        if (size > 0) return new Box(world, x, y, z, data, size);
        return switch (type) {
            // Only the types listed in this method get a block entity; the others get null,
            // although on Paper many of them have one too, such as every other banner and bed
            // colour, the other heads, COMMAND_BLOCK and BEACON.
            case ENDER_CHEST, JUKEBOX, CHISELED_BOOKSHELF, PLAYER_HEAD, CAMPFIRE, SOUL_CAMPFIRE, DECORATED_POT,
                 WHITE_BANNER, RED_BED, SUSPICIOUS_SAND, SUSPICIOUS_GRAVEL, REPEATING_COMMAND_BLOCK, END_PORTAL ->
                    new Tile(world, x, y, z, data);
            default -> n.endsWith("_SHELF") ? new Tile(world, x, y, z, data) : null;
        };
    }

    /** A copy to hand out; subclasses copy what a snapshot must not share. */
    StandInBlockState copy() {
        try {
            StandInBlockState copy = (StandInBlockState) super.clone();
            copy.data = data.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public Block getBlock() {
        return world.getBlockAt(x, y, z);
    }

    public Material getType() {
        return data.type;
    }

    public BlockData getBlockData() {
        return data.clone();
    }

    public void setBlockData(BlockData data) {
        this.data = ((StandInBlockData) data).clone();
    }

    /** Writes the snapshot to the world; without force only while the block still has the snapshot's type. */
    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        // applyPhysics is ignored here, whereas on Paper it decides whether neighbouring blocks
        // get a physics update.
        if (!force && world.type(x, y, z) != data.type) return false;
        world.put(x, y, z, data.clone(), this instanceof Tile ? copy() : null);
        return true;
    }

    /** A block entity: persistent data. */
    static class Tile extends StandInBlockState implements TileState {

        /**
         * On Paper a snapshot's container is only written to the block entity when update() is
         * called; here a write shows at once.
         */
        final StandInPdc pdc = new StandInPdc();

        Tile(StandInWorld world, int x, int y, int z, StandInBlockData data) {
            super(world, x, y, z, data);
        }

        @Override
        public PersistentDataContainer getPersistentDataContainer() {
            return pdc;
        }
    }

    /** A block entity with slots (furnaces, hoppers, dispensers...). */
    static class Box extends Tile implements Container {

        final Inventory inventory;

        Box(StandInWorld world, int x, int y, int z, StandInBlockData data, int size) {
            super(world, x, y, z, data);
            // Every box reports InventoryType.CHEST here, furnaces, hoppers and dispensers
            // included, while on Paper their inventories have their own types such as FURNACE,
            // HOPPER and DISPENSER.
            inventory = new StandInInventory(this, size, null, InventoryType.CHEST);
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    static final class ChestState extends Box implements Chest {
        ChestState(StandInWorld world, int x, int y, int z, StandInBlockData data) {
            super(world, x, y, z, data, 27);
        }
    }

    static final class BarrelState extends Box implements Barrel {
        BarrelState(StandInWorld world, int x, int y, int z, StandInBlockData data) {
            super(world, x, y, z, data, 27);
        }
    }

    static final class ShulkerState extends Box implements ShulkerBox {
        ShulkerState(StandInWorld world, int x, int y, int z, StandInBlockData data) {
            super(world, x, y, z, data, 27);
        }
    }

    static final class LecternState extends Tile implements Lectern {
        LecternState(StandInWorld world, int x, int y, int z, StandInBlockData data) {
            super(world, x, y, z, data);
        }
    }

    static final class SpawnerState extends Tile implements CreatureSpawner {

        EntityType spawned;

        SpawnerState(StandInWorld world, int x, int y, int z, StandInBlockData data) {
            super(world, x, y, z, data);
        }

        @Override
        public EntityType getSpawnedType() {
            return spawned;
        }

        @Override
        public void setSpawnedType(EntityType type) {
            spawned = type;
        }
    }

    static final class SignState extends Tile implements Sign {

        /** Front then back, four lines each. */
        List<List<Component>> sides = List.of(empty(), empty());
        boolean waxed;

        SignState(StandInWorld world, int x, int y, int z, StandInBlockData data) {
            super(world, x, y, z, data);
        }

        private static List<Component> empty() {
            return new ArrayList<>(Collections.nCopies(4, Component.empty()));
        }

        @Override
        StandInBlockState copy() {
            SignState copy = (SignState) super.copy();
            copy.sides = List.of(new ArrayList<>(sides.get(0)), new ArrayList<>(sides.get(1)));
            return copy;
        }

        @Override
        public SignSide getSide(Side side) {
            List<Component> lines = sides.get(side.ordinal());
            return new SignSide() {
                @Override
                public List<Component> lines() {
                    return Collections.unmodifiableList(lines);
                }

                @Override
                public Component line(int index) {
                    return lines.get(index);
                }

                @Override
                public void line(int index, Component line) {
                    lines.set(index, line == null ? Component.empty() : line);
                }
            };
        }

        public boolean isWaxed() {
            return waxed;
        }

        @Override
        public void setWaxed(boolean waxed) {
            this.waxed = waxed;
        }
    }
}
