package net.lorletix.essentials.module.armorstand;

import java.util.Locale;

/** The six limbs that carry a pose. */
public enum PosePart {
    HEAD("head", Angles.ZERO),
    BODY("body", Angles.ZERO),
    /**
     * The arm and leg defaults are mirror images across the body: the X angle is the same on both
     * sides, and the Z angle changes sign.
     */
    LEFT_ARM("left-arm", new Angles(-10, 0, -10)),
    RIGHT_ARM("right-arm", new Angles(-15, 0, 10)),
    LEFT_LEG("left-leg", new Angles(-1, 0, -1)),
    RIGHT_LEG("right-leg", new Angles(1, 0, 1));

    private final String key;
    private final Angles defaults;

    PosePart(String key, Angles defaults) {
        this.key = key;
        this.defaults = defaults;
    }

    public String key() {
        return key;
    }

    /** Neutral starting angles of this part. */
    public Angles defaults() {
        return defaults;
    }

    /** The limb that mirrors across the body; a limb without a counterpart is its own. */
    public PosePart opposite() {
        // Mirroring swaps left and right; head and body map to themselves.
        return switch (this) {
            case LEFT_ARM -> RIGHT_ARM;
            case RIGHT_ARM -> LEFT_ARM;
            case LEFT_LEG -> RIGHT_LEG;
            case RIGHT_LEG -> LEFT_LEG;
            default -> this;
        };
    }

    /** Whether it sits on the mirror plane, so that the mirrored twin is the same part. */
    public boolean centred() {
        return this == HEAD || this == BODY;
    }

    /** Looks a part up by its key; tolerant of separators (head, left-arm, leftarm, left_arm). */
    public static PosePart byKey(String raw) {
        if (raw == null) {
            return null;
        }
        // Dashes and underscores are stripped before comparing, so "left_arm", "left-arm" and
        // "leftarm" all match LEFT_ARM. trim() runs last, so inner spaces still fail.
        String wanted = raw.toLowerCase(Locale.ROOT).replace("-", "").replace("_", "").trim();
        for (PosePart part : values()) {
            if (part.key.replace("-", "").equals(wanted)) {
                return part;
            }
        }
        return null;
    }
}
