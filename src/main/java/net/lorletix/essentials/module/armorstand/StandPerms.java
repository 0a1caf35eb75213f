package net.lorletix.essentials.module.armorstand;

/** Permission nodes. */
final class StandPerms {

    static final String COMMAND = "shadowessentials.command.armorstand";
    /** Get the tool item. */
    static final String TOOL = "shadowessentials.armorstand.tool";
    /** Apply a pose to a stand. */
    static final String POSE = "shadowessentials.armorstand.pose";
    /** Save poses into your personal library. */
    static final String POSE_SAVE = "shadowessentials.armorstand.pose.save";
    /** Flip a toggle, per flag: shadowessentials.armorstand.toggle.<flag>. */
    static final String TOGGLE = "shadowessentials.armorstand.toggle.<toggle>";
    static final String NAME = "shadowessentials.armorstand.name";
    /** Move / unequip equipment. */
    static final String EQUIPMENT = "shadowessentials.armorstand.equipment";
    static final String MOVE = "shadowessentials.armorstand.move";
    static final String SCALE = "shadowessentials.armorstand.scale";

    /** The clipboard. */
    static final String COPY = "shadowessentials.armorstand.copy";
    /** Copy equipment along with the rest. */
    static final String COPY_EQUIPMENT = "shadowessentials.armorstand.copy.equipment";
    static final String CLONE = "shadowessentials.armorstand.clone";

    /** Spawn stands. */
    static final String SPAWN = "shadowessentials.armorstand.spawn";
    /** Spawn mannequins, separate from {@link #SPAWN}. */
    static final String SPAWN_MANNEQUIN = "shadowessentials.armorstand.spawn.mannequin";
    /** Manage a mannequin's properties. */
    static final String MANNEQUIN = "shadowessentials.armorstand.mannequin";
    /** Put any item in any slot. */
    static final String ITEM = "shadowessentials.armorstand.item";
    /** Lock / unlock a stand. */
    static final String LOCK = "shadowessentials.armorstand.lock";
    static final String REMOVE = "shadowessentials.armorstand.remove";
    /** Work on stands you do not own. */
    static final String FREE = "shadowessentials.armorstand.free";
    static final String BYPASS = "shadowessentials.armorstand.bypass";
    /** Pose library limit node; <n> is the limit. */
    static final String LIMIT_POSES = "shadowessentials.limit.armorstand-poses.<n>";

    private StandPerms() {
    }

    static String toggle(final StandFlag flag) {
        // Given a flag with key "glow", this gives "shadowessentials.armorstand.toggle.glow".
        return TOGGLE.replace("<toggle>", flag.key());
    }

    static String limitPrefix() {
        // Strips the trailing "<n>", giving "shadowessentials.limit.armorstand-poses." so a limit
        // can be parsed from the rest of a node.
        return LIMIT_POSES.substring(0, LIMIT_POSES.length() - "<n>".length());
    }
}
