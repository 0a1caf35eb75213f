// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;

/** An enchantment by key; vanilla ones know their maximum level. Made by the server after Bukkit has it. */
public final class StandInEnchantment extends Enchantment {

    // Kept in a constant string, not a static table: this class may be created while Enchantment is still initialising.
    private static final String VANILLA = " aqua_affinity:1 bane_of_arthropods:5 binding_curse:1 blast_protection:4 breach:4"
            + " channeling:1 density:5 depth_strider:3 efficiency:5 feather_falling:4 fire_aspect:2 fire_protection:4 flame:1"
            + " fortune:3 frost_walker:2 impaling:5 infinity:1 knockback:2 looting:3 loyalty:3 luck_of_the_sea:3 lunge:3 lure:3"
            + " mending:1 multishot:1 piercing:4 power:5 projectile_protection:4 protection:4 punch:2 quick_charge:3"
            + " respiration:3 riptide:3 sharpness:5 silk_touch:1 smite:5 soul_speed:3 sweeping_edge:3 swift_sneak:3 thorns:3"
            + " unbreaking:3 vanishing_curse:1 wind_burst:3";

    private final NamespacedKey key;

    public StandInEnchantment(NamespacedKey key) {
        this.key = key;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxLevel() {
        // Only minecraft keys in the list have a level here; any other key gives 1, while Paper
        // reads custom enchantments' levels from their data.
        int at = key.getNamespace().equals(NamespacedKey.MINECRAFT) ? VANILLA.indexOf(" " + key.getKey() + ":") : -1;
        return at < 0 ? 1 : VANILLA.charAt(at + key.getKey().length() + 2) - '0';
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInEnchantment other && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
