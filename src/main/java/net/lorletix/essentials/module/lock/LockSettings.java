/*
 * Reads the lock module's config into one immutable record of plain values. `read()` adds the
 * materials of every enabled category to the lockable set. It then parses tags, worlds, the expiry
 * action, groups, durations and import lists, falling back per key and collecting a warning for
 * each malformed value. A null file yields the built-in defaults with no warnings. `materials()`
 * is the only map from a category key to blocks, and `disabledIn()` serves runtime world checks.
 */
package net.lorletix.essentials.module.lock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.Material;
import org.bukkit.Tag;

/**
 * What {@code modules/lock.yml} says, read once and offered as plain values.
 *
 * <p>Things missing or malformed fall back to defaults, and each mistake is collected as a
 * warning.</p>
 */
record LockSettings(Set<Material> lockable, List<String> signTags, boolean quickLock, boolean connectedDoors,
                    Set<String> disabledWorlds, int defaultLimit, boolean autoLockHoppers, boolean landOwnerIslands,
                    boolean landOwnerRegions, boolean orphanOnIslandLeave, int expiryDays,
                    LockRules.Expiry expiryAction, boolean purgeExpired, Duration purgeEvery, boolean depositMode,
                    List<String> permissionGroups, int commandRange, Duration noticeCooldown,
                    boolean importSigns, String lwcTable, List<String> legacyPrivateTags,
                    List<String> legacyMoreTags, List<String> warnings) {

    /**
     * This path also prefixes every warning message.
     */
    static final String FILE = "modules/lock.yml";

    /** Each lockable category and whether it is on by default. */
    static final Map<String, Boolean> CATEGORIES;

    static {
        // A LinkedHashMap keeps the category order, so `read()` walks the categories in the order
        // listed here; the map is then wrapped as unmodifiable.
        Map<String, Boolean> map = new LinkedHashMap<>();
        map.put("chests", true);
        map.put("copper-chests", false);
        map.put("barrels", true);
        map.put("shulker-boxes", true);
        map.put("furnaces", true);
        map.put("hoppers", true);
        map.put("droppers-dispensers", true);
        map.put("brewing-stands", true);
        map.put("crafters", true);
        map.put("doors", true);
        map.put("shelves", false);
        map.put("lecterns", false);
        map.put("jukeboxes", false);
        map.put("decorated-pots", false);
        map.put("chiseled-bookshelves", false);
        CATEGORIES = Collections.unmodifiableMap(map);
    }

    /** Whether the lock switches off in this world. */
    boolean disabledIn(String world) {
        // World names are stored lowercased by `read()`, so the lookup lowercases too, and
        // "World_Nether" matches "world_nether". A null world is never disabled.
        return world != null && disabledWorlds.contains(world.toLowerCase(Locale.ROOT));
    }

    /** The blocks a category switches off or on; empty for an unknown category. */
    static Set<Material> materials(String key) {
        // Returns a new EnumSet on each call. Unknown keys reach the empty default branch and give
        // an empty set.
        Set<Material> out = EnumSet.noneOf(Material.class);
        switch (key) {
            case "chests" -> {
                out.add(Material.CHEST);
                out.add(Material.TRAPPED_CHEST);
            }
            // Tag-based categories take every material the server's tag holds at call time.
            case "copper-chests" -> out.addAll(Tag.COPPER_CHESTS.getValues());
            case "barrels" -> out.add(Material.BARREL);
            case "shulker-boxes" -> out.addAll(Tag.SHULKER_BOXES.getValues());
            case "furnaces" -> {
                out.add(Material.FURNACE);
                out.add(Material.SMOKER);
                out.add(Material.BLAST_FURNACE);
            }
            case "hoppers" -> out.add(Material.HOPPER);
            case "droppers-dispensers" -> {
                out.add(Material.DROPPER);
                out.add(Material.DISPENSER);
            }
            case "brewing-stands" -> out.add(Material.BREWING_STAND);
            case "crafters" -> out.add(Material.CRAFTER);
            case "doors" -> {
                out.addAll(Tag.WOODEN_DOORS.getValues());
                out.addAll(Tag.WOODEN_TRAPDOORS.getValues());
                out.addAll(Tag.FENCE_GATES.getValues());
            }
            case "shelves" -> out.addAll(Tag.WOODEN_SHELVES.getValues());
            case "lecterns" -> out.add(Material.LECTERN);
            case "jukeboxes" -> out.add(Material.JUKEBOX);
            case "decorated-pots" -> out.add(Material.DECORATED_POT);
            case "chiseled-bookshelves" -> out.add(Material.CHISELED_BOOKSHELF);
            default -> {
            }
        }
        return out;
    }

    static LockSettings read(ConfigFile file) {
        List<String> warnings = new ArrayList<>();
        Set<Material> lockable = EnumSet.noneOf(Material.class);
        for (Map.Entry<String, Boolean> category : CATEGORIES.entrySet()) {
            // Each category key is read under "lockable.", falling back to its default in
            // CATEGORIES.
            boolean on = file == null ? category.getValue()
                    : file.getBool("lockable." + category.getKey(), category.getValue());
            if (on) lockable.addAll(materials(category.getKey()));
        }
        if (file == null) {
            // These defaults mirror the per-key fallbacks below, except sign tags, which here
            // include "Private" and "Privato". An empty configured list falls back to just "Lock".
            return new LockSettings(lockable, List.of("Lock", "Private", "Privato"), true, true, Set.of(), 25,
                    true, true, false, true, 0, LockRules.Expiry.BREAKABLE, false,
                    Duration.ofHours(24), true, List.of(), 5, Duration.ofSeconds(2),
                    false, "lwc_protections", List.of("Private", "Privato"),
                    List.of("More Users", "Altri Utenti"), List.of());
        }

        List<String> tags = new ArrayList<>();
        for (String tag : file.getStringList("sign-tags")) {
            // Null and blank entries are dropped, and the rest are trimmed.
            if (tag == null || tag.isBlank()) continue;
            tags.add(tag.trim());
        }
        if (tags.isEmpty()) {
            warnings.add(FILE + " -> sign-tags is empty: using [Lock].");
            tags.add("Lock");
        }

        Set<String> disabledWorlds = new HashSet<>();
        for (String world : file.getStringList("disabled-worlds")) {
            if (world == null || world.isBlank()) continue;
            disabledWorlds.add(world.trim().toLowerCase(Locale.ROOT));
        }

        // The value is trimmed and uppercased first, so " unlock" selects UNLOCK. NOTHING and NONE
        // both map to NONE, and anything else warns and uses BREAKABLE.
        String rawExpiry = file.getString("expiry.action", "BREAKABLE").trim().toUpperCase(Locale.ROOT);
        LockRules.Expiry action = switch (rawExpiry) {
            case "UNLOCK" -> LockRules.Expiry.UNLOCK;
            case "BREAKABLE" -> LockRules.Expiry.BREAKABLE;
            case "NOTHING", "NONE" -> LockRules.Expiry.NONE;
            default -> {
                warnings.add(FILE + " -> expiry.action: \"" + rawExpiry
                        + "\" (expected UNLOCK, BREAKABLE or NOTHING). Using BREAKABLE.");
                yield LockRules.Expiry.BREAKABLE;
            }
        };

        List<String> groups = groups(file, warnings);

        return new LockSettings(lockable, List.copyOf(tags), file.getBool("quick-lock", true),
                file.getBool("connected-doors", true), Set.copyOf(disabledWorlds),
                Math.max(0, file.getInt("limits.default", 25)),
                file.getBool("hoppers.auto-lock-own-hoppers", true),
                file.getBool("land-owner.islands", true), file.getBool("land-owner.regions", false),
                file.getBool("orphan-on-island-leave", true), Math.max(0, file.getInt("expiry.after-days", 0)),
                action, file.getBool("expiry.purge", false),
                duration(file, "expiry.purge-every", Duration.ofHours(24), warnings),
                file.getBool("modes.deposit", true),
                List.copyOf(groups),
                clamp(file.getInt("command-range", 5)),
                duration(file, "notice-cooldown", Duration.ofSeconds(2), warnings),
                file.getBool("import.signs", false),
                file.getString("import.lwc-table", "lwc_protections"),
                strings(file, "import.private-tags", List.of("Private", "Privato")),
                strings(file, "import.more-users-tags", List.of("More Users", "Altri Utenti")),
                List.copyOf(warnings));
    }

    /** The configured permission groups, lowercased; invalid names are skipped with a warning. */
    private static List<String> groups(ConfigFile file, List<String> warnings) {
        List<String> out = new ArrayList<>();
        for (String group : file.getStringList("groups.permission-groups")) {
            if (group == null || group.isBlank()) continue;
            String name = group.trim().toLowerCase(Locale.ROOT);
            // The pattern is tested after lowercasing, so "Admins" is kept as "admins", while "vip
            // plus" (space) or a name over 32 characters is skipped with a warning.
            if (name.matches("[a-z0-9_.-]{1,32}")) {
                out.add(name);
            } else {
                warnings.add(FILE + " -> groups.permission-groups: \"" + group
                        + "\" (letters, digits, _ . - only). Skipped.");
            }
        }
        return out;
    }

    private static List<String> strings(ConfigFile file, String path, List<String> defaults) {
        List<String> out = new ArrayList<>();
        for (String raw : file.getStringList(path))
            if (raw != null && !raw.isBlank()) out.add(raw.trim());
        // If the list is missing or holds only blanks, the given defaults are returned unchanged.
        return out.isEmpty() ? defaults : List.copyOf(out);
    }

    private static int clamp(int radius) {
        // Limits command range to 1 through 16; for example, 0 becomes 1 and 40 becomes 16.
        return Math.max(1, Math.min(16, radius));
    }

    private static Duration duration(ConfigFile file, String path, Duration fallback, List<String> warnings) {
        String raw = file.getString(path, null);
        // An absent key falls back silently, with no warning.
        if (raw == null) return fallback;
        Duration parsed = TimeUtil.parse(raw);
        // A value that fails to parse (null) or parses as permanent is rejected, so a warning
        // names the formatted fallback.
        if (parsed != null && !TimeUtil.isPermanent(parsed)) return parsed;
        warnings.add(FILE + " -> " + path + ": \"" + raw + "\" is not a wait (examples: 2s, 24h). Using "
                + TimeUtil.format(fallback) + ".");
        return fallback;
    }
}
