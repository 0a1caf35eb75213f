// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {

    int getDamage();

    void setDamage(int damage);
}
