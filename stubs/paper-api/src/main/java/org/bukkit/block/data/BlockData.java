// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.block.data;

import org.bukkit.inventory.ItemStack;

public interface BlockData {

    /** Mining speed of the item on this block, efficiency included when asked. */
    float getDestroySpeed(ItemStack itemStack, boolean considerEnchants);

    /** Whether the item harvests this block (gets its drops). */
    boolean isPreferredTool(ItemStack tool);
}
