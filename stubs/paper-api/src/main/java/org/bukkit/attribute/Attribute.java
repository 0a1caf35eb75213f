// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.attribute;

/** The attributes ShadowEssentials reads. */
public enum Attribute {
    MAX_HEALTH, SCALE, ENTITY_INTERACTION_RANGE, MINING_EFFICIENCY, BLOCK_BREAK_SPEED, ATTACK_DAMAGE, ATTACK_SPEED
}
