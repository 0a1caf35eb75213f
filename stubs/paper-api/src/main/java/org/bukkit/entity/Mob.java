// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.entity;

public interface Mob extends LivingEntity {

    LivingEntity getTarget();

    void setTarget(LivingEntity target);
}
