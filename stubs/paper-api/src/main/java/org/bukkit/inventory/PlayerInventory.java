// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {

    ItemStack getItem(EquipmentSlot slot);

    ItemStack[] getArmorContents();

    ItemStack getHelmet();

    void setHelmet(ItemStack helmet);

    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);
}
