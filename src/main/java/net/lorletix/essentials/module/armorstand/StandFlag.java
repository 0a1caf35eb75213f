package net.lorletix.essentials.module.armorstand;

import java.util.Locale;

/**
 * Every flag the editor can toggle, with the stand kinds that support it.
 */
public enum StandFlag {

    ARMS("arms", true, false),
    BASE_PLATE("base-plate", true, false),
    SMALL("small", true, false),
    MARKER("marker", true, false),

    /**
     * Flags marked true, true work on both armor stands and mannequins.
     */
    VISIBLE("visible", true, true),
    GRAVITY("gravity", true, true),
    GLOWING("glowing", true, true),
    INVULNERABLE("invulnerable", true, true),

    /** Supported by mannequins only. */
    IMMOVABLE("immovable", false, true);

    private final String key;
    private final boolean armorStand;
    private final boolean mannequin;

    StandFlag(String key, boolean armorStand, boolean mannequin) {
        this.key = key;
        this.armorStand = armorStand;
        this.mannequin = mannequin;
    }

    /** The config and permission key of this flag. */
    public String key() {
        return key;
    }

    public boolean supports(StandKind kind) {
        return kind == StandKind.ARMOR_STAND ? armorStand : mannequin;
    }

    /** Reverse-map a flag key, tolerant of case and of the underscore form. */
    public static StandFlag byKey(String raw) {
        if (raw == null) return null;
        // Input is lowercased and underscores become hyphens, so "BASE_PLATE" finds "base-plate".
        String wanted = raw.toLowerCase(Locale.ROOT).replace('_', '-').trim();
        for (StandFlag flag : values()) {
            // Hyphens are also ignored on both sides, so "baseplate" matches too.
            if (flag.key.equals(wanted) || flag.key.replace("-", "").equals(wanted.replace("-", ""))) return flag;
        }
        return null;
    }
}
