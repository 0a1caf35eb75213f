// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;

import java.util.Set;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** The server's item logic, reached through {@code Bukkit.getItemFactory()}. */
public interface ItemFactory {

    /** A new, empty meta for the type; null for air. */
    ItemMeta getItemMeta(Material material);

    boolean isApplicable(ItemMeta meta, Material material);

    /** Null counts as an empty meta. */
    boolean equals(ItemMeta meta1, ItemMeta meta2);

    ItemMeta asMetaFor(ItemMeta meta, Material material);

    // What Paper reads from the server's own item: data components and the byte form.

    <T> T getData(ItemStack item, DataComponentType.Valued<T> type);

    boolean hasData(ItemStack item, DataComponentType type);

    boolean matchesWithoutData(ItemStack item, ItemStack other, Set<DataComponentType> excludeTypes, boolean ignoreCount);

    byte[] serializeItem(ItemStack item);

    ItemStack deserializeItem(byte[] bytes);
}
