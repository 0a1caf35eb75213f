// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.RayTraceResult;

public interface LivingEntity extends Entity, ProjectileSource {

    Location getEyeLocation();

    Block getTargetBlockExact(int maxDistance);

    RayTraceResult rayTraceBlocks(double maxDistance, FluidCollisionMode fluidCollisionMode);

    void setNoDamageTicks(int ticks);

    Player getKiller();

    void removePotionEffect(PotionEffectType type);

    Collection<PotionEffect> getActivePotionEffects();

    EntityEquipment getEquipment();

    void setCanPickupItems(boolean pickup);

    boolean isGliding();

    void setCollidable(boolean collidable);

    boolean isInvisible();

    void setInvisible(boolean invisible);

    void setBodyYaw(float yaw);

    double getHealth();

    void setHealth(double health);

    AttributeInstance getAttribute(Attribute attribute);
}
