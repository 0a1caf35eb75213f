// Stand-in for the Paper API: only what ShadowEssentials calls.
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.ItemAttributeModifiers;
import io.papermc.paper.datacomponent.item.Tool;

import org.bukkit.NamespacedKey;

public final class DataComponentTypes {

    public static final DataComponentType.Valued<Integer> MAX_DAMAGE = valued("max_damage");
    public static final DataComponentType.Valued<Integer> DAMAGE = valued("damage");
    public static final DataComponentType.NonValued UNBREAKABLE = new DataComponentType.NonValued() {
        @Override
        public NamespacedKey getKey() {
            return NamespacedKey.minecraft("unbreakable");
        }
    };
    public static final DataComponentType.Valued<Tool> TOOL = valued("tool");
    public static final DataComponentType.Valued<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = valued("attribute_modifiers");

    private DataComponentTypes() {
    }

    /**
     * Real Paper fetches each type from the server's registry, while this stub makes a bare object
     * holding only its minecraft key.
     */
    private static <T> DataComponentType.Valued<T> valued(String key) {
        NamespacedKey id = NamespacedKey.minecraft(key);
        return new DataComponentType.Valued<>() {
            @Override
            public NamespacedKey getKey() {
                return id;
            }
        };
    }
}
