package net.lorletix.essentials.module.elevator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Every block that opens an elevator, read from modules/elevator.yml and
 * settled once so the riding code never parses names or distances.
 */
public final class ElevatorLevels {

    /** The distance used when a level does not say one. */
    public static final int DEFAULT_DISTANCE = 10;
    /** A search never goes further than this, however large the number. */
    public static final int MAX_DISTANCE = 4064;

    /** One elevator level: which blocks work it, how far it reaches, who may use it. */
    public record Level(String id, List<Material> blocks, int maxDistance, String permission) {

        /** True when anyone with the module's use permission may ride it. */
        public boolean open() {
            // Blank counts as open as well as null, although parse already turns a blank
            // permission into null.
            return permission == null || permission.isBlank();
        }
    }

    /**
     * Shared by every caller of empty(); nothing ever writes to its maps or list, so sharing is
     * harmless.
     */
    private static final ElevatorLevels EMPTY =
            new ElevatorLevels(Map.of(), Map.of(), List.of());

    private final Map<String, Level> levels;
    private final Map<Material, Level> byBlock;
    private final List<String> warnings;

    private ElevatorLevels(Map<String, Level> levels, Map<Material, Level> byBlock,
                           List<String> warnings) {
        this.levels = levels;
        this.byBlock = byBlock;
        this.warnings = warnings;
    }

    /** No levels at all. */
    public static ElevatorLevels empty() {
        return EMPTY;
    }

    /**
     * Builds the levels from the parsed "levels:" section. Never throws: every
     * questionable entry is described in {@link #warnings()} and skipped, so
     * the rest of the config still works.
     *
     * <p>{@code solid} says whether standing on a block is possible at all.
     */
    public static ElevatorLevels parse(ConfigurationSection section, Predicate<Material> solid) {
        List<String> warnings = new ArrayList<>();
        // A LinkedHashMap keeps the order levels appear in the file, which fixes both the listing
        // order and which level wins a contested block.
        Map<String, Level> levels = new LinkedHashMap<>();
        Map<Material, Level> byBlock = new HashMap<>();

        if (section == null || section.getKeys(false).isEmpty()) {
            warnings.add("modules/elevator.yml: no level under \"levels:\", so no block works as an elevator.");
            return new ElevatorLevels(levels, byBlock, warnings);
        }

        for (String id : section.getKeys(false)) {
            String where = "modules/elevator.yml -> levels." + id;
            ConfigurationSection node = section.getConfigurationSection(id);
            if (node == null) {
                // A plain value instead of a section.
                warnings.add(where + " is not a level (expected blocks, max-distance and permission under it). Skipped.");
                continue;
            }

            List<Material> blocks = new ArrayList<>();
            for (String raw : names(node)) {
                // Null or blank entries in the list are dropped silently, not warned about.
                String name = raw == null ? "" : raw.trim();
                if (name.isEmpty()) continue;
                Material material = Material.matchMaterial(name);
                // Retried in lower case as a second chance for names that fail the first lookup.
                if (material == null) material = Material.matchMaterial(name.toLowerCase(Locale.ROOT));
                // LEGACY_ materials are refused along with unknown names, so only current block
                // names are accepted.
                if (material == null || material.name().startsWith("LEGACY_")) {
                    warnings.add(where + ".blocks: \"" + name + "\" is not a Minecraft block. Skipped.");
                    continue;
                }
                if (!isSolid(solid, material)) {
                    // Nobody could ever stand on it, so nobody could ever ride it.
                    warnings.add(where + ".blocks: " + material.name() + " is not a solid block, so nobody could stand on it. Skipped.");
                    continue;
                }
                // byBlock holds only blocks of earlier levels; a repeat inside the same level is
                // caught by the contains check below instead.
                Level owner = byBlock.get(material);
                if (owner != null) {
                    // A block opens only one level; the first level keeps it.
                    warnings.add(where + ".blocks: " + material.name() + " already belongs to level "
                            + owner.id() + ", and a block can open only one level. It stays in " + owner.id() + ".");
                    continue;
                }
                if (!blocks.contains(material)) blocks.add(material);
            }
            if (blocks.isEmpty()) {
                warnings.add(where + " has no usable block, so it does nothing. Skipped.");
                continue;
            }

            // Read only after at least one block was accepted, so a level skipped for having no
            // blocks never produces a distance warning.
            int distance = distance(node, where, warnings);
            String permission = node.getString("permission");
            permission = permission == null || permission.isBlank() ? null : permission.trim();

            // List.copyOf makes the level's block list unmodifiable, so no caller can change a
            // parsed level.
            Level level = new Level(id, List.copyOf(blocks), distance, permission);
            levels.put(id, level);
            for (Material m : blocks) byBlock.put(m, level);
        }
        return new ElevatorLevels(levels, byBlock, warnings);
    }

    private static boolean isSolid(Predicate<Material> solid, Material material) {
        try {
            // The caller's predicate may throw for odd materials; any RuntimeException counts as
            // not solid, so one bad name cannot stop parsing.
            return solid.test(material);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Accepts both the list form and a single string. */
    private static List<String> names(ConfigurationSection node) {
        if (node.isList("blocks")) return node.getStringList("blocks");
        String single = node.getString("blocks");
        return single == null ? List.of() : List.of(single);
    }

    private static int distance(ConfigurationSection node, String where, List<String> warnings) {
        if (!node.contains("max-distance")) return DEFAULT_DISTANCE;
        Object raw = node.get("max-distance");
        int value;
        // Only whole numbers pass here: 12.0 becomes 12, while 12.5 falls through to parseInt,
        // fails and falls back to the default with a warning.
        if (raw instanceof Number number && number.doubleValue() == Math.rint(number.doubleValue())) {
            value = number.intValue();
        } else {
            try {
                value = Integer.parseInt(String.valueOf(raw).trim());
            } catch (NumberFormatException e) {
                warnings.add(where + ".max-distance: \"" + raw + "\" is not a whole number of blocks. Using " + DEFAULT_DISTANCE + ".");
                return DEFAULT_DISTANCE;
            }
        }
        // Zero and negative values are replaced, not clamped; a value over the cap is clamped to
        // MAX_DISTANCE.
        if (value < 1) {
            warnings.add(where + ".max-distance: " + value + " is less than 1 block. Using " + DEFAULT_DISTANCE + ".");
            return DEFAULT_DISTANCE;
        }
        if (value > MAX_DISTANCE) {
            // Past the height of any world nothing can be found anyway.
            warnings.add(where + ".max-distance: " + value + " is taller than any world. Using " + MAX_DISTANCE + ".");
            return MAX_DISTANCE;
        }
        return value;
    }

    /** The level {@code material} opens, or null when it opens none. */
    public Level of(Material material) {
        // A null material has no level, rather than reaching the map lookup.
        return material == null ? null : byBlock.get(material);
    }

    /** A level by its key under "levels:". */
    public Level get(String id) {
        return levels.get(id);
    }

    public Collection<Level> all() {
        return Collections.unmodifiableCollection(levels.values());
    }

    public int size() {
        return levels.size();
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }

    /** Everything wrong with the section, one line per fact, for the startup log. */
    public List<String> warnings() {
        return Collections.unmodifiableList(warnings);
    }
}
