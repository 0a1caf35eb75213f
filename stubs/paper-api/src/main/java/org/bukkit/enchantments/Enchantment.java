// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

/** An enchantment; the server registers one per key in {@code Registry.ENCHANTMENT}. */
public abstract class Enchantment implements Keyed {

    public static final Enchantment BANE_OF_ARTHROPODS = getEnchantment("bane_of_arthropods");
    public static final Enchantment FORTUNE = getEnchantment("fortune");
    public static final Enchantment LURE = getEnchantment("lure");
    public static final Enchantment SHARPNESS = getEnchantment("sharpness");
    public static final Enchantment SILK_TOUCH = getEnchantment("silk_touch");
    public static final Enchantment SMITE = getEnchantment("smite");

    private static Enchantment getEnchantment(String key) {
        // An unknown key gives null here; Bukkit throws.
        return Registry.ENCHANTMENT.get(NamespacedKey.minecraft(key));
    }
}
