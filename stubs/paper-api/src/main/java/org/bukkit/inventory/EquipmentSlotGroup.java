// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.inventory;

import java.util.function.Predicate;

/** The slots an attribute modifier is active in. */
public final class EquipmentSlotGroup implements Predicate<EquipmentSlot> {

    /**
     * Bukkit also has ARMOR and one group per armour slot.
     */
    public static final EquipmentSlotGroup ANY = new EquipmentSlotGroup("any", slot -> true);
    public static final EquipmentSlotGroup MAINHAND = new EquipmentSlotGroup("mainhand", slot -> slot == EquipmentSlot.HAND);
    public static final EquipmentSlotGroup OFFHAND = new EquipmentSlotGroup("offhand", slot -> slot == EquipmentSlot.OFF_HAND);
    public static final EquipmentSlotGroup HAND = new EquipmentSlotGroup("hand",
            slot -> slot == EquipmentSlot.HAND || slot == EquipmentSlot.OFF_HAND);

    private final String key;
    private final Predicate<EquipmentSlot> test;

    private EquipmentSlotGroup(String key, Predicate<EquipmentSlot> test) {
        this.key = key;
        this.test = test;
    }

    @Override
    public boolean test(EquipmentSlot slot) {
        return test.test(slot);
    }

    @Override
    public String toString() {
        return key;
    }
}
