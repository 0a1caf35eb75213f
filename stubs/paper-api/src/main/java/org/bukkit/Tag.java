// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;
import org.bukkit.entity.EntityType;

/** A vanilla tag: a named set of materials or entity types. */
public interface Tag<T extends Keyed> extends Keyed {

    /**
     * Members come from name tests on enum constants here, while Paper's tags come from the
     * server's data packs.
     */
    Tag<Material> ALL_SIGNS = new NameTag<>("all_signs", Material.class, n -> n.endsWith("_sign"));
    Tag<Material> COPPER_CHESTS = new NameTag<>("copper_chests", Material.class, n -> n.endsWith("copper_chest"));
    Tag<Material> FENCE_GATES = new NameTag<>("fence_gates", Material.class, n -> n.endsWith("_fence_gate"));
    Tag<Material> RAILS = new NameTag<>("rails", Material.class, n -> n.equals("rail") || n.endsWith("_rail"));
    Tag<Material> SHULKER_BOXES = new NameTag<>("shulker_boxes", Material.class, n -> n.endsWith("shulker_box"));
    Tag<Material> WOODEN_DOORS = new NameTag<>("wooden_doors", Material.class,
            n -> n.endsWith("_door") && !n.startsWith("iron_") && !n.contains("copper"));
    Tag<Material> WOODEN_TRAPDOORS = new NameTag<>("wooden_trapdoors", Material.class,
            n -> n.endsWith("_trapdoor") && !n.startsWith("iron_") && !n.contains("copper"));
    Tag<Material> WOODEN_SHELVES = new NameTag<>("wooden_shelves", Material.class, n -> n.endsWith("_shelf"));
    Tag<Material> ITEMS_SIGNS = new NameTag<>("signs", Material.class,
            n -> n.endsWith("_sign") && !n.contains("hanging") && !n.contains("_wall_"));
    Tag<Material> ITEMS_HANGING_SIGNS = new NameTag<>("hanging_signs", Material.class,
            n -> n.endsWith("_hanging_sign") && !n.contains("_wall_"));
    Tag<Material> ITEMS_SWORDS = new NameTag<>("swords", Material.class, n -> n.endsWith("_sword"));
    Tag<Material> ITEMS_AXES = new NameTag<>("axes", Material.class, n -> n.endsWith("_axe"));
    Tag<Material> ITEMS_PICKAXES = new NameTag<>("pickaxes", Material.class, n -> n.endsWith("_pickaxe"));
    Tag<Material> ITEMS_SHOVELS = new NameTag<>("shovels", Material.class, n -> n.endsWith("_shovel"));
    Tag<Material> ITEMS_HOES = new NameTag<>("hoes", Material.class, n -> n.endsWith("_hoe"));
    Tag<EntityType> ENTITY_TYPES_UNDEAD = new NameTag<>("undead", EntityType.class, Set.of(
            "zombie", "husk", "drowned", "zombie_villager", "zombified_piglin", "zombie_horse", "zoglin",
            "skeleton", "stray", "wither_skeleton", "bogged", "skeleton_horse", "wither", "phantom")::contains);
    Tag<EntityType> ENTITY_TYPES_SENSITIVE_TO_BANE_OF_ARTHROPODS = new NameTag<>("sensitive_to_bane_of_arthropods",
            EntityType.class, Set.of("spider", "cave_spider", "bee", "silverfish", "endermite")::contains);

    boolean isTagged(T item);

    /** Every value in the tag. */
    Set<T> getValues();
}

/** A tag of the enum values whose key matches a test on the key's name. */
final class NameTag<T extends Enum<T> & Keyed> implements Tag<T> {

    private final NamespacedKey key;
    private final Class<T> type;
    private final Predicate<String> member;

    NameTag(String key, Class<T> type, Predicate<String> member) {
        this.key = NamespacedKey.minecraft(key);
        this.type = type;
        this.member = member;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public boolean isTagged(T item) {
        return item != null && member.test(item.getKey().getKey());
    }

    @Override
    public Set<T> getValues() {
        Set<T> out = new LinkedHashSet<>();
        for (T value : type.getEnumConstants()) if (isTagged(value)) out.add(value);
        return Collections.unmodifiableSet(out);
    }
}
