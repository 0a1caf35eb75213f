/*
 * Slots for stand equipment, each with a lower-case hyphenated key. byKey accepts the key or the
 * constant name in any case, with underscores read as hyphens, so "MAIN_HAND" and "main_hand" both
 * give MAIN_HAND; null or no match gives null.
 */
package net.lorletix.essentials.module.armorstand;

import java.util.Locale;

public enum EquipSlot {

    HEAD("head"),
    CHEST("chest"),
    LEGS("legs"),
    FEET("feet"),
    MAIN_HAND("main-hand"),
    OFF_HAND("off-hand");

    private final String key;

    EquipSlot(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    public static EquipSlot byKey(String raw) {
        if (raw == null) {
            return null;
        }
        String wanted = raw.toLowerCase(Locale.ROOT).replace('_', '-').trim();
        for (EquipSlot slot : values()) {
            if (slot.key.equals(wanted) || slot.name().equalsIgnoreCase(raw.trim())) {
                return slot;
            }
        }
        return null;
    }
}
