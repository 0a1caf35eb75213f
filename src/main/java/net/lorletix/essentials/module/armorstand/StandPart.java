package net.lorletix.essentials.module.armorstand;

import java.util.EnumSet;
import java.util.Set;

/**
 * What a paste or an undo may touch.
 */
public enum StandPart {
    POSE("pose"),
    FLAGS("flags"),
    NAME("name"),
    LOCKS("locks"),
    SCALE("scale"),
    LOOK("look"),
    POSITION("position"),
    EQUIPMENT("equipment");

    private final String key;

    StandPart(final String key) {
        this.key = key;
    }

    public String key() {
        return this.key;
    }

    /** The default paste set: everything but equipment and position. */
    public static Set<StandPart> defaultPaste() {
        // EnumSet keeps iteration in declaration order whatever order the parts are listed in.
        return EnumSet.of(POSE, FLAGS, NAME, LOCKS, SCALE, LOOK);
    }

    /** The parts an undo restores: the default paste set plus position. */
    public static Set<StandPart> undoable() {
        // Equipment is never restored by undo.
        return EnumSet.of(POSE, FLAGS, NAME, LOCKS, SCALE, LOOK, POSITION);
    }
}
