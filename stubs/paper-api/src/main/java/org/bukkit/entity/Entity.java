// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;

public interface Entity extends CommandSender {

    Location getLocation();

    BlockFace getFacing();

    World getWorld();

    UUID getUniqueId();

    EntityType getType();

    boolean teleport(Location location);

    CompletableFuture<Boolean> teleportAsync(Location location);

    CompletableFuture<Boolean> teleportAsync(Location location, PlayerTeleportEvent.TeleportCause cause);

    void setRotation(float yaw, float pitch);

    List<Entity> getNearbyEntities(double x, double y, double z);

    double getHeight();

    BoundingBox getBoundingBox();

    boolean isOnGround();

    boolean isInsideVehicle();

    float getFallDistance();

    void setFallDistance(float distance);

    void setFireTicks(int ticks);

    void remove();

    boolean isDead();

    boolean isValid();

    void setPersistent(boolean persistent);

    void setVisibleByDefault(boolean visible);

    boolean isGlowing();

    void setGlowing(boolean glowing);

    boolean isInvulnerable();

    void setInvulnerable(boolean invulnerable);

    void setSilent(boolean silent);

    boolean hasGravity();

    void setGravity(boolean gravity);

    Component customName();

    void customName(Component name);

    boolean isCustomNameVisible();

    void setCustomNameVisible(boolean visible);

    Pose getPose();

    void setPose(Pose pose, boolean fixed);

    PersistentDataContainer getPersistentDataContainer();

    EntityScheduler getScheduler();
}
