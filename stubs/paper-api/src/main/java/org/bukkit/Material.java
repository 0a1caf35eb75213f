// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.bukkit.block.data.BlockData;

/** Block and item types. Their properties follow from the name, as in vanilla. */
public enum Material implements Keyed, net.kyori.adventure.translation.Translatable {
    // Named by the code and its defaults
    AIR, ANVIL, ARMOR_STAND, ARROW, BARREL, BARRIER, BEDROCK, BLACK_STAINED_GLASS_PANE, BLAST_FURNACE, BLAZE_POWDER,
    BLAZE_ROD, BOOK, BOOKSHELF, BOW, BREEZE_ROD, BREWING_STAND, BRUSH, BUCKET, CACTUS, CAMPFIRE, CAVE_AIR, CHEST,
    CHEST_MINECART, CHISELED_BOOKSHELF, CLOCK, COMPARATOR, COMPASS, CRAFTER, CROSSBOW, DECORATED_POT, DIAMOND,
    DIAMOND_ORE, DIRT, DISPENSER, DROPPER, EMERALD, ENDER_CHEST, ENDER_EYE, ENDER_PEARL, END_PORTAL,
    END_PORTAL_FRAME, EXPERIENCE_BOTTLE, FIRE, FURNACE, GLASS, GLASS_BOTTLE, GLASS_PANE, GLOWSTONE_DUST, GOLDEN_AXE,
    GOLD_INGOT, GRASS_BLOCK, GRAY_DYE, HAY_BLOCK, HOPPER, HOPPER_MINECART, IRON_BARS, IRON_BLOCK, IRON_CHESTPLATE,
    IRON_INGOT, IRON_SWORD, JUKEBOX, LAVA, LAVA_BUCKET, LEAD, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LECTERN,
    LIGHT_BLUE_CONCRETE, LIGHT_GRAY_STAINED_GLASS_PANE, LIME_CONCRETE, LIME_DYE, MACE, MAGMA_BLOCK, MAP, MILK_BUCKET,
    NAME_TAG, NETHERITE_BOOTS, NETHER_PORTAL, NETHER_STAR, NOTE_BLOCK, OAK_DOOR, OAK_FENCE_GATE, OAK_HANGING_SIGN,
    OAK_LOG, OAK_SIGN, OBSIDIAN, PAINTING, PAPER, PLAYER_HEAD, POINTED_DRIPSTONE, POWDER_SNOW, RABBIT_FOOT,
    RECOVERY_COMPASS, REDSTONE, RED_BED, RED_CONCRETE, REPEATING_COMMAND_BLOCK, SHEARS, SHEEP_SPAWN_EGG, SHIELD,
    SLIME_BALL, SMOKER, SMOOTH_STONE, SMOOTH_STONE_SLAB, SOUL_CAMPFIRE, SOUL_FIRE, SPAWNER, STICK, STONE,
    STONE_BUTTON, STRUCTURE_VOID, SUSPICIOUS_GRAVEL, SUSPICIOUS_SAND, SWEET_BERRY_BUSH, TARGET, TNT,
    TOTEM_OF_UNDYING, TRAPPED_CHEST, TRIDENT, TRIPWIRE_HOOK, VOID_AIR, WATER, WATER_BUCKET, WHITE_BANNER,
    WITHER_ROSE, WRITABLE_BOOK, WRITTEN_BOOK,
    // Named by the bundled files
    BREAD, GOLDEN_APPLE, TORCH,
    // Wood families (signs, doors, trapdoors, fence gates, shelves)
    SPRUCE_SIGN, BIRCH_SIGN, JUNGLE_SIGN, ACACIA_SIGN, DARK_OAK_SIGN, MANGROVE_SIGN, CHERRY_SIGN, PALE_OAK_SIGN,
    BAMBOO_SIGN, CRIMSON_SIGN, WARPED_SIGN, OAK_WALL_SIGN, SPRUCE_WALL_SIGN, BIRCH_WALL_SIGN, JUNGLE_WALL_SIGN,
    ACACIA_WALL_SIGN, DARK_OAK_WALL_SIGN, MANGROVE_WALL_SIGN, CHERRY_WALL_SIGN, PALE_OAK_WALL_SIGN, BAMBOO_WALL_SIGN,
    CRIMSON_WALL_SIGN, WARPED_WALL_SIGN, SPRUCE_HANGING_SIGN, BIRCH_HANGING_SIGN, JUNGLE_HANGING_SIGN,
    ACACIA_HANGING_SIGN, DARK_OAK_HANGING_SIGN, MANGROVE_HANGING_SIGN, CHERRY_HANGING_SIGN, PALE_OAK_HANGING_SIGN,
    BAMBOO_HANGING_SIGN, CRIMSON_HANGING_SIGN, WARPED_HANGING_SIGN, OAK_WALL_HANGING_SIGN, SPRUCE_WALL_HANGING_SIGN,
    BIRCH_WALL_HANGING_SIGN, JUNGLE_WALL_HANGING_SIGN, ACACIA_WALL_HANGING_SIGN, DARK_OAK_WALL_HANGING_SIGN,
    MANGROVE_WALL_HANGING_SIGN, CHERRY_WALL_HANGING_SIGN, PALE_OAK_WALL_HANGING_SIGN, BAMBOO_WALL_HANGING_SIGN,
    CRIMSON_WALL_HANGING_SIGN, WARPED_WALL_HANGING_SIGN, SPRUCE_DOOR, BIRCH_DOOR, JUNGLE_DOOR, ACACIA_DOOR,
    DARK_OAK_DOOR, MANGROVE_DOOR, CHERRY_DOOR, PALE_OAK_DOOR, BAMBOO_DOOR, CRIMSON_DOOR, WARPED_DOOR, OAK_TRAPDOOR,
    SPRUCE_TRAPDOOR, BIRCH_TRAPDOOR, JUNGLE_TRAPDOOR, ACACIA_TRAPDOOR, DARK_OAK_TRAPDOOR, MANGROVE_TRAPDOOR,
    CHERRY_TRAPDOOR, PALE_OAK_TRAPDOOR, BAMBOO_TRAPDOOR, CRIMSON_TRAPDOOR, WARPED_TRAPDOOR, SPRUCE_FENCE_GATE,
    BIRCH_FENCE_GATE, JUNGLE_FENCE_GATE, ACACIA_FENCE_GATE, DARK_OAK_FENCE_GATE, MANGROVE_FENCE_GATE,
    CHERRY_FENCE_GATE, PALE_OAK_FENCE_GATE, BAMBOO_FENCE_GATE, CRIMSON_FENCE_GATE, WARPED_FENCE_GATE, OAK_SHELF,
    SPRUCE_SHELF, BIRCH_SHELF, JUNGLE_SHELF, ACACIA_SHELF, DARK_OAK_SHELF, MANGROVE_SHELF, CHERRY_SHELF,
    PALE_OAK_SHELF, BAMBOO_SHELF, CRIMSON_SHELF, WARPED_SHELF,
    // Tools and spears of every tier
    WOODEN_SWORD, STONE_SWORD, COPPER_SWORD, GOLDEN_SWORD, DIAMOND_SWORD, NETHERITE_SWORD, WOODEN_PICKAXE,
    STONE_PICKAXE, COPPER_PICKAXE, IRON_PICKAXE, GOLDEN_PICKAXE, DIAMOND_PICKAXE, NETHERITE_PICKAXE, WOODEN_AXE,
    STONE_AXE, COPPER_AXE, IRON_AXE, DIAMOND_AXE, NETHERITE_AXE, WOODEN_SHOVEL, STONE_SHOVEL, COPPER_SHOVEL,
    IRON_SHOVEL, GOLDEN_SHOVEL, DIAMOND_SHOVEL, NETHERITE_SHOVEL, WOODEN_HOE, STONE_HOE, COPPER_HOE, IRON_HOE,
    GOLDEN_HOE, DIAMOND_HOE, NETHERITE_HOE, WOODEN_SPEAR, STONE_SPEAR, COPPER_SPEAR, IRON_SPEAR, GOLDEN_SPEAR,
    DIAMOND_SPEAR, NETHERITE_SPEAR,
    // Shulker boxes, copper chests, rails
    SHULKER_BOX, WHITE_SHULKER_BOX, ORANGE_SHULKER_BOX, MAGENTA_SHULKER_BOX, LIGHT_BLUE_SHULKER_BOX,
    YELLOW_SHULKER_BOX, LIME_SHULKER_BOX, PINK_SHULKER_BOX, GRAY_SHULKER_BOX, LIGHT_GRAY_SHULKER_BOX,
    CYAN_SHULKER_BOX, PURPLE_SHULKER_BOX, BLUE_SHULKER_BOX, BROWN_SHULKER_BOX, GREEN_SHULKER_BOX, RED_SHULKER_BOX,
    BLACK_SHULKER_BOX, COPPER_CHEST, EXPOSED_COPPER_CHEST, WEATHERED_COPPER_CHEST, OXIDIZED_COPPER_CHEST,
    WAXED_COPPER_CHEST, WAXED_EXPOSED_COPPER_CHEST, WAXED_WEATHERED_COPPER_CHEST, WAXED_OXIDIZED_COPPER_CHEST, RAIL,
    POWERED_RAIL, DETECTOR_RAIL, ACTIVATOR_RAIL,
    // Ores
    COAL_ORE, IRON_ORE, COPPER_ORE, GOLD_ORE, REDSTONE_ORE, LAPIS_ORE, EMERALD_ORE, DEEPSLATE_COAL_ORE,
    DEEPSLATE_IRON_ORE, DEEPSLATE_COPPER_ORE, DEEPSLATE_GOLD_ORE, DEEPSLATE_REDSTONE_ORE, DEEPSLATE_LAPIS_ORE,
    DEEPSLATE_DIAMOND_ORE, DEEPSLATE_EMERALD_ORE, NETHER_GOLD_ORE, NETHER_QUARTZ_ORE,
    // For the console: a plate to step on, a mob to spawn, pistons
    STONE_PRESSURE_PLATE, ZOMBIE_SPAWN_EGG, PISTON, STICKY_PISTON,
    // Mobs' drops
    ROTTEN_FLESH, BONE, GUNPOWDER, STRING, PORKCHOP, BEEF, MUTTON;

    private static final Map<String, Material> BY_NAME = new HashMap<>();
    private static final String[] TOOLS = {"_SWORD", "_PICKAXE", "_AXE", "_SHOVEL", "_HOE", "_SPEAR"};
    private static final String[] ARMOUR = {"_HELMET", "_CHESTPLATE", "_LEGGINGS", "_BOOTS"};
    /** Name endings of items that cannot be placed as a block. */
    private static final String[] ITEM_ENDINGS = {"_SWORD", "_PICKAXE", "_AXE", "_SHOVEL", "_HOE", "_SPEAR",
            "_HELMET", "_CHESTPLATE", "_LEGGINGS", "_BOOTS", "_SPAWN_EGG", "BUCKET", "_DYE", "_INGOT", "_MINECART",
            "_ROD", "_BOTTLE", "_DUST", "_POWDER", "_PEARL", "_EYE", "BOOK", "_STAR", "_BALL", "_FOOT", "_TAG",
            "_UNDYING", "COMPASS"};
    /** Other items that cannot be placed as a block. */
    private static final Set<Material> ITEMS = EnumSet.of(ARROW, BOW, CROSSBOW, TRIDENT, SHIELD, SHEARS, MACE,
            BRUSH, STICK, PAPER, MAP, CLOCK, LEAD, DIAMOND, EMERALD, REDSTONE, ARMOR_STAND, PAINTING,
            BREAD, GOLDEN_APPLE, ROTTEN_FLESH, BONE, GUNPOWDER, STRING, PORKCHOP, BEEF, MUTTON);

    /** Blocks with no item form. */
    private static final Set<Material> NOT_ITEMS = EnumSet.of(CAVE_AIR, VOID_AIR, WATER, LAVA, FIRE, SOUL_FIRE,
            NETHER_PORTAL, END_PORTAL, SWEET_BERRY_BUSH, POWDER_SNOW);
    /** Blocks that do not stop movement, besides air and the name endings in isSolid. */
    private static final Set<Material> NOT_SOLID = EnumSet.of(WATER, LAVA, FIRE, SOUL_FIRE, NETHER_PORTAL,
            END_PORTAL, STRUCTURE_VOID, TRIPWIRE_HOOK, SWEET_BERRY_BUSH, WITHER_ROSE, POWDER_SNOW, TORCH);

    static {
        for (Material material : values()) BY_NAME.put(material.name(), material);
    }

    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    /** "block.minecraft.stone" or "item.minecraft.diamond". */
    @Override
    public String translationKey() {
        return (isBlock() ? "block" : "item") + ".minecraft." + key.getKey();
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    /** Whether this can exist as a block in a world. */
    public boolean isBlock() {
        return !ITEMS.contains(this) && !endsWith(ITEM_ENDINGS);
    }

    /** Whether this can be held as an item. */
    public boolean isItem() {
        return !NOT_ITEMS.contains(this) && !name().contains("_WALL_");
    }

    /** Whether this is a block that entities cannot pass through. */
    public boolean isSolid() {
        return isBlock() && !isAir() && !NOT_SOLID.contains(this)
                && !endsWith("_SIGN", "_BUTTON", "RAIL", "_BANNER", "_PRESSURE_PLATE");
    }

    public int getMaxStackSize() {
        String name = name();
        if (getMaxDurability() > 0 || (name.endsWith("_BUCKET")) || endsWith("_MINECART", "_BED", "SHULKER_BOX")
                || this == WRITABLE_BOOK || this == TOTEM_OF_UNDYING) return 1;
        if (endsWith("_SIGN", "_BANNER") || this == BUCKET || this == ENDER_PEARL || this == ARMOR_STAND
                || this == WRITTEN_BOOK) return 16;
        return 64;
    }

    /** The uses of a tool, weapon or armour piece; 0 for anything that does not wear. */
    public short getMaxDurability() {
        String name = name();
        if (endsWith(TOOLS)) {
            if (name.startsWith("WOODEN_")) return 59;
            if (name.startsWith("STONE_")) return 131;
            if (name.startsWith("COPPER_")) return 190;
            if (name.startsWith("IRON_")) return 250;
            if (name.startsWith("GOLDEN_")) return 32;
            if (name.startsWith("DIAMOND_")) return 1561;
            if (name.startsWith("NETHERITE_")) return 2031;
        }
        if (endsWith(ARMOUR)) {
            int base = name.endsWith("_HELMET") ? 11 : name.endsWith("_CHESTPLATE") ? 16 : name.endsWith("_LEGGINGS") ? 15 : 13;
            int factor = switch (name.substring(0, name.indexOf('_'))) {
                case "LEATHER" -> 5;
                case "GOLDEN" -> 7;
                case "COPPER" -> 11;
                case "CHAINMAIL", "IRON" -> 15;
                case "DIAMOND" -> 33;
                case "NETHERITE" -> 37;
                default -> 0;
            };
            return (short) (base * factor);
        }
        return switch (this) {
            case BOW -> 384;
            case CROSSBOW -> 465;
            case TRIDENT -> 250;
            case SHIELD -> 336;
            case SHEARS -> 238;
            case MACE -> 500;
            case BRUSH -> 64;
            default -> 0;
        };
    }

    /** How hard the block is to break; -1 for unbreakable blocks, 0 for items. */
    public float getHardness() {
        if (!isBlock()) return 0;
        String name = name();
        if (name.endsWith("_ORE")) return name.startsWith("DEEPSLATE_") ? 4.5F : 3.0F;
        if (endsWith("_DOOR", "_TRAPDOOR", "COPPER_CHEST")) return 3.0F;
        if (endsWith("_FENCE_GATE", "_SHELF", "SHULKER_BOX")) return 2.0F;
        if (endsWith("_CONCRETE")) return 1.8F;
        if (endsWith("_SIGN", "_BANNER")) return 1.0F;
        if (endsWith("RAIL")) return 0.7F;
        if (endsWith("GLASS", "GLASS_PANE")) return 0.3F;
        return switch (this) {
            case BARRIER, BEDROCK, END_PORTAL_FRAME, REPEATING_COMMAND_BLOCK, NETHER_PORTAL, END_PORTAL -> -1.0F;
            case WATER, LAVA -> 100.0F;
            case OBSIDIAN -> 50.0F;
            case ENDER_CHEST -> 22.5F;
            case ANVIL, IRON_BLOCK, IRON_BARS, SPAWNER -> 5.0F;
            case FURNACE, SMOKER, BLAST_FURNACE, DISPENSER, DROPPER -> 3.5F;
            case HOPPER -> 3.0F;
            case CHEST, TRAPPED_CHEST, BARREL, LECTERN -> 2.5F;
            case OAK_LOG, JUKEBOX, SMOOTH_STONE, SMOOTH_STONE_SLAB, CAMPFIRE, SOUL_CAMPFIRE -> 2.0F;
            case STONE, BOOKSHELF, CHISELED_BOOKSHELF, CRAFTER, POINTED_DRIPSTONE -> 1.5F;
            case PLAYER_HEAD -> 1.0F;
            case NOTE_BLOCK -> 0.8F;
            case GRASS_BLOCK -> 0.6F;
            case DIRT, HAY_BLOCK, BREWING_STAND, TARGET, STONE_BUTTON, MAGMA_BLOCK -> 0.5F;
            case CACTUS -> 0.4F;
            case SUSPICIOUS_SAND, SUSPICIOUS_GRAVEL, POWDER_SNOW -> 0.25F;
            case RED_BED -> 0.2F;
            case AIR, CAVE_AIR, VOID_AIR, FIRE, SOUL_FIRE, TNT, TRIPWIRE_HOOK, DECORATED_POT, STRUCTURE_VOID,
                    COMPARATOR, SWEET_BERRY_BUSH, WITHER_ROSE -> 0.0F;
            // Blocks with no case here get 1.0, unlike vanilla, where TORCH is 0,
            // STONE_PRESSURE_PLATE is 0.5 and PISTON is 1.5.
            default -> 1.0F;
        };
    }

    /** Fresh block data of this block type, with default state. */
    public BlockData createBlockData() {
        return Bukkit.createBlockData(this);
    }

    private boolean endsWith(String... endings) {
        for (String ending : endings) if (name().endsWith(ending)) return true;
        return false;
    }

    /** The material with exactly this name, or null. */
    public static Material getMaterial(String name) {
        // Only the constants of this enum are found; other vanilla names give null here, where
        // Bukkit returns the material.
        return BY_NAME.get(name);
    }

    /** Loosely: "minecraft:" is dropped, case ignored, spaces become underscores. Null when none matches. */
    public static Material matchMaterial(String name) {
        String filtered = name;
        if (filtered.startsWith(NamespacedKey.MINECRAFT + ":")) {
            filtered = filtered.substring((NamespacedKey.MINECRAFT + ":").length());
        }
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        return getMaterial(filtered);
    }
}
