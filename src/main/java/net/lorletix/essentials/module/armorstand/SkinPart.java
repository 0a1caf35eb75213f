package net.lorletix.essentials.module.armorstand;

/** The toggleable skin layers, one bit each. */
public enum SkinPart {
    CAPE("cape"),
    JACKET("jacket"),
    LEFT_SLEEVE("left-sleeve"),
    RIGHT_SLEEVE("right-sleeve"),
    LEFT_PANTS("left-pants"),
    RIGHT_PANTS("right-pants"),
    HAT("hat");

    /** All layers on. */
    public static final int ALL = (1 << SkinPart.values().length) - 1;

    private final String key;

    SkinPart(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    /** Bit within the mask, taken from the enum order. */
    public int bit() {
        return 1 << ordinal();
    }

    public boolean in(int mask) {
        return (mask & bit()) != 0;
    }

    public int toggle(int mask) {
        // XOR flips only this layer's bit; calling it twice gives back the original mask.
        return mask ^ bit();
    }
}
