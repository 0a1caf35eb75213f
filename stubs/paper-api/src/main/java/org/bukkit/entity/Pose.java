// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.entity;

/**
 * Paper's Pose has more values, such as SPIN_ATTACK and DYING, so SNEAKING's ordinal differs.
 */
public enum Pose {
    STANDING,
    FALL_FLYING,
    SLEEPING,
    SWIMMING,
    SNEAKING
}
