// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Gate;
import org.bukkit.block.data.type.HangingSign;
import org.bukkit.block.data.type.Hopper;
import org.bukkit.block.data.type.TrapDoor;
import org.bukkit.block.data.type.WallHangingSign;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

/** A block type and its state; a subclass per kind, so instanceof answers as on a server. */
public class StandInBlockData implements BlockData, Cloneable {

    /** Blocks with a facing and nothing more. */
    private static final Set<Material> FACING = EnumSet.of(Material.FURNACE, Material.SMOKER, Material.BLAST_FURNACE,
            Material.DISPENSER, Material.DROPPER, Material.LECTERN, Material.ENDER_CHEST, Material.ANVIL,
            Material.STONE_BUTTON, Material.TRIPWIRE_HOOK, Material.END_PORTAL_FRAME, Material.COMPARATOR,
            Material.CHISELED_BOOKSHELF, Material.RED_BED, Material.CAMPFIRE, Material.SOUL_CAMPFIRE,
            Material.DECORATED_POT);
    private static final Set<Material> PICKAXE = EnumSet.of(Material.STONE, Material.SMOOTH_STONE,
            Material.SMOOTH_STONE_SLAB, Material.OBSIDIAN, Material.IRON_BLOCK, Material.IRON_BARS, Material.ANVIL,
            Material.FURNACE, Material.SMOKER, Material.BLAST_FURNACE, Material.DISPENSER, Material.DROPPER,
            Material.HOPPER, Material.SPAWNER, Material.ENDER_CHEST, Material.BREWING_STAND, Material.MAGMA_BLOCK,
            Material.POINTED_DRIPSTONE, Material.STONE_BUTTON, Material.CRAFTER);
    private static final Set<Material> AXE = EnumSet.of(Material.CHEST, Material.TRAPPED_CHEST, Material.BARREL,
            Material.LECTERN, Material.BOOKSHELF, Material.CHISELED_BOOKSHELF, Material.JUKEBOX, Material.NOTE_BLOCK,
            Material.CAMPFIRE, Material.SOUL_CAMPFIRE);
    private static final Set<Material> SHOVEL = EnumSet.of(Material.DIRT, Material.GRASS_BLOCK,
            Material.SUSPICIOUS_SAND, Material.SUSPICIOUS_GRAVEL, Material.POWDER_SNOW);
    private static final Set<Material> HOE = EnumSet.of(Material.HAY_BLOCK, Material.TARGET);

    final Material type;

    StandInBlockData(Material type) {
        this.type = type;
    }

    /** Fresh data of the type, in its default state. */
    public static StandInBlockData of(Material type) {
        String n = type.name();
        if (n.endsWith("_WALL_HANGING_SIGN")) return new WallHanging(type);
        if (n.endsWith("_HANGING_SIGN")) return new Hanging(type);
        if (n.endsWith("_WALL_SIGN")) return new WallSignData(type);
        if (n.endsWith("_TRAPDOOR")) return new TrapDoorData(type);
        if (n.endsWith("_DOOR")) return new DoorData(type);
        if (n.endsWith("_FENCE_GATE")) return new GateData(type);
        if (type == Material.CHEST || type == Material.TRAPPED_CHEST || n.endsWith("COPPER_CHEST")) return new ChestData(type);
        if (type == Material.HOPPER) return new HopperData(type);
        if (type == Material.BARREL) return new OpenFacing(type);
        if (n.endsWith("SHULKER_BOX")) return new Facing(type, BlockFace.UP);
        // Each of these gets only Directional. On a server, data for beds, buttons, comparators,
        // campfires, lecterns and similar blocks also implements its own interface, such as Bed or
        // Switch, so instanceof checks for those fail here.
        if (FACING.contains(type)) return new Facing(type, BlockFace.NORTH);
        return new StandInBlockData(type);
    }

    /** Data as {@link #getAsString} wrote it, for a saved world. */
    static StandInBlockData parse(String text) {
        int at = text.indexOf('[');
        StandInBlockData data = of(Material.matchMaterial(at < 0 ? text : text.substring(0, at)));
        if (at < 0) return data;
        for (String pair : text.substring(at + 1, text.length() - 1).split(",")) {
            String value = pair.substring(pair.indexOf('=') + 1).toUpperCase(Locale.ROOT);
            switch (pair.substring(0, pair.indexOf('='))) {
                case "facing" -> ((Facing) data).facing = BlockFace.valueOf(value);
                case "open" -> ((OpenFacing) data).open = Boolean.parseBoolean(value);
                case "half" -> ((HalfOpen) data).half = Bisected.Half.valueOf(value);
                case "hinge" -> ((DoorData) data).hinge = Door.Hinge.valueOf(value);
                case "type" -> ((ChestData) data).chestType = Chest.Type.valueOf(value);
                default -> { }
            }
        }
        return data;
    }

    public Material getMaterial() {
        return type;
    }

    /** The mining family of the block: PICKAXE, AXE, SHOVEL, HOE, or null. */
    String family() {
        // Only the listed materials and suffixes have a family. Anything else, such as cobblestone
        // or planks, has none, so every tool, a bare hand included, mines it at speed 1.
        String n = type.name();
        if (PICKAXE.contains(type) || n.endsWith("_ORE") || n.endsWith("_CONCRETE") || n.endsWith("SHULKER_BOX")
                || n.endsWith("COPPER_CHEST") || n.endsWith("RAIL")) return "PICKAXE";
        if (AXE.contains(type) || n.endsWith("_LOG") || n.endsWith("_SIGN") || n.endsWith("_SHELF")
                || n.endsWith("_FENCE_GATE") || n.endsWith("_BANNER") || n.endsWith("DOOR")) return "AXE";
        if (SHOVEL.contains(type)) return "SHOVEL";
        return HOE.contains(type) ? "HOE" : null;
    }

    /** The least pickaxe tier that gets drops (0 wood/gold, 1 stone/copper, 2 iron, 3 diamond); -1 when any tool does. */
    private int tierNeeded() {
        String n = type.name();
        if (!"PICKAXE".equals(family()) || type == Material.STONE_BUTTON || type == Material.POINTED_DRIPSTONE
                || n.endsWith("RAIL") || n.endsWith("SHULKER_BOX") || n.endsWith("COPPER_CHEST")) return -1;
        if (type == Material.OBSIDIAN) return 3;
        if (n.contains("DIAMOND_") || n.contains("EMERALD_") || n.contains("REDSTONE_")
                || (n.contains("GOLD_") && !n.startsWith("NETHER_"))) return 2;
        if (n.contains("IRON_ORE") || n.contains("COPPER_ORE") || n.contains("LAPIS_")) return 1;
        return 0;
    }

    private static int tier(String tool) {
        if (tool.startsWith("STONE_") || tool.startsWith("COPPER_")) return 1;
        if (tool.startsWith("IRON_")) return 2;
        if (tool.startsWith("DIAMOND_")) return 3;
        return tool.startsWith("NETHERITE_") ? 4 : 0;
    }

    @Override
    public float getDestroySpeed(ItemStack itemStack, boolean considerEnchants) {
        String tool = itemStack == null ? "AIR" : itemStack.getType().name();
        String family = family();
        float speed = 1.0F;
        // Speed comes from the tool's name prefix alone, with no tool component rules, so a sword
        // on cobweb or shears on wool stay at speed 1.
        if (family != null && tool.endsWith("_" + family)) {
            speed = tool.startsWith("WOODEN_") ? 2 : tool.startsWith("STONE_") ? 4 : tool.startsWith("COPPER_") ? 5
                    : tool.startsWith("IRON_") ? 6 : tool.startsWith("DIAMOND_") ? 8 : tool.startsWith("NETHERITE_") ? 9
                    : tool.startsWith("GOLDEN_") ? 12 : 1;
        }
        if (considerEnchants && speed > 1.0F) {
            Enchantment efficiency = Registry.ENCHANTMENT.get(NamespacedKey.minecraft("efficiency"));
            int level = efficiency == null ? 0 : itemStack.getEnchantmentLevel(efficiency);
            if (level > 0) speed += level * level + 1;
        }
        return speed;
    }

    @Override
    public boolean isPreferredTool(ItemStack tool) {
        int needed = tierNeeded();
        if (needed < 0) return true;
        String name = tool == null ? "AIR" : tool.getType().name();
        return name.endsWith("_PICKAXE") && tier(name) >= needed;
    }

    @Override
    public StandInBlockData clone() {
        try {
            return (StandInBlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** The states after the key, e.g. ",facing=north". */
    String states() {
        return "";
    }

    /**
     * Only the states modelled here appear. A server's string would also list others, such as
     * waterlogged or powered, and parse skips any key it does not know.
     */
    public String getAsString() {
        String states = states();
        return type.getKey() + (states.isEmpty() ? "" : "[" + states.substring(1) + "]");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlockData d && getAsString().equals(d.getAsString());
    }

    @Override
    public int hashCode() {
        return getAsString().hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }

    static String lower(Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT);
    }

    static class Facing extends StandInBlockData implements Directional {

        BlockFace facing;

        Facing(Material type, BlockFace facing) {
            super(type);
            this.facing = facing;
        }

        @Override
        public BlockFace getFacing() {
            return facing;
        }

        @Override
        public void setFacing(BlockFace facing) {
            this.facing = facing;
        }

        @Override
        String states() {
            return ",facing=" + lower(facing);
        }
    }

    static class OpenFacing extends Facing implements Openable {

        boolean open;

        OpenFacing(Material type) {
            super(type, BlockFace.NORTH);
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public void setOpen(boolean open) {
            this.open = open;
        }

        @Override
        String states() {
            return super.states() + ",open=" + open;
        }
    }

    /** Door and trapdoor halves. */
    static class HalfOpen extends OpenFacing implements Bisected {

        Half half = Half.BOTTOM;

        HalfOpen(Material type) {
            super(type);
        }

        @Override
        public Half getHalf() {
            return half;
        }

        public void setHalf(Half half) {
            this.half = half;
        }

        @Override
        String states() {
            return super.states() + ",half=" + lower(half);
        }
    }

    static final class DoorData extends HalfOpen implements Door {

        Hinge hinge = Hinge.LEFT;

        DoorData(Material type) {
            super(type);
        }

        @Override
        public Hinge getHinge() {
            return hinge;
        }

        public void setHinge(Hinge hinge) {
            this.hinge = hinge;
        }

        @Override
        String states() {
            return super.states() + ",hinge=" + lower(hinge);
        }
    }

    static final class TrapDoorData extends HalfOpen implements TrapDoor {
        TrapDoorData(Material type) {
            super(type);
        }
    }

    static final class GateData extends OpenFacing implements Gate {
        GateData(Material type) {
            super(type);
        }
    }

    static final class ChestData extends Facing implements Chest {

        Type chestType = Type.SINGLE;

        ChestData(Material type) {
            super(type, BlockFace.NORTH);
        }

        @Override
        public Type getType() {
            return chestType;
        }

        public void setType(Type type) {
            this.chestType = type;
        }

        @Override
        String states() {
            return super.states() + ",type=" + lower(chestType);
        }
    }

    static final class HopperData extends Facing implements Hopper {
        HopperData(Material type) {
            super(type, BlockFace.DOWN);
        }
    }

    static final class WallSignData extends Facing implements WallSign {
        WallSignData(Material type) {
            super(type, BlockFace.NORTH);
        }
    }

    static final class WallHanging extends Facing implements WallHangingSign {
        WallHanging(Material type) {
            super(type, BlockFace.NORTH);
        }
    }

    /**
     * Hanging signs carry no rotation or attached state here, unlike a server's hanging sign data.
     */
    static final class Hanging extends StandInBlockData implements HangingSign {
        Hanging(Material type) {
            super(type);
        }
    }
}
