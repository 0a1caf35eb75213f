// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Only nineteen constants exist here, so values() lists far fewer types than Bukkit's EntityType,
 * and valueOf("BAT") throws here, unlike in Bukkit.
 */
public enum EntityType implements Keyed, net.kyori.adventure.translation.Translatable {
    PLAYER(Player.class, false),
    /**
     * Mob here, where Bukkit gives Zombie.class.
     */
    ZOMBIE(Mob.class, true),
    SKELETON(Mob.class, true),
    CREEPER(Mob.class, true),
    SPIDER(Mob.class, true),
    CAVE_SPIDER(Mob.class, true),
    PIG(Mob.class, true),
    COW(Mob.class, true),
    SHEEP(Mob.class, true),
    CHICKEN(Mob.class, true),
    WOLF(Mob.class, true),
    VILLAGER(Mob.class, true),
    IRON_GOLEM(Mob.class, true),
    ARMOR_STAND(ArmorStand.class, true),
    MANNEQUIN(Mannequin.class, true),
    ITEM(Item.class, false),
    TEXT_DISPLAY(TextDisplay.class, true),
    ITEM_DISPLAY(ItemDisplay.class, true),
    INTERACTION(Interaction.class, true);

    private final Class<? extends Entity> clazz;
    private final boolean spawnable;
    private final NamespacedKey key;

    EntityType(Class<? extends Entity> clazz, boolean spawnable) {
        this.clazz = clazz;
        this.spawnable = spawnable;
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public Class<? extends Entity> getEntityClass() {
        return clazz;
    }

    public boolean isSpawnable() {
        return spawnable;
    }

    public boolean isAlive() {
        return LivingEntity.class.isAssignableFrom(clazz);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String translationKey() {
        return "entity.minecraft." + key.getKey();
    }
}
