// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Pose;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;

/** A record of an entity: type, place, name and the flags the plug-in sets. No physics. */
public class StandInEntity implements Entity {

    private static final AtomicInteger IDS = new AtomicInteger();

    private final int id = IDS.incrementAndGet();
    final EntityType type;
    UUID uuid = UUID.randomUUID();
    Location location;
    boolean dead;
    private final StandInPdc data = new StandInPdc();
    private Component customName;
    private boolean nameVisible, persistent = true, visibleByDefault = true, glowing, invulnerable, silent;
    private boolean gravity = true;
    private float fallDistance;
    private int fireTicks;
    private Pose pose = Pose.STANDING;

    public StandInEntity(EntityType type, Location at) {
        this.type = type;
        this.location = at.clone();
    }

    /** A new entity of the type, not yet in its world. */
    static StandInEntity create(EntityType type, Location at) {
        return switch (type) {
            case PLAYER -> throw new IllegalArgumentException("Cannot spawn a player");
            case ARMOR_STAND -> new StandInArmorStand(at);
            case MANNEQUIN -> new StandInMannequin(at);
            case ITEM -> new StandInItemEntity(at, null);
            case TEXT_DISPLAY -> new StandInDisplay.Text(at);
            case ITEM_DISPLAY -> new StandInDisplay.Item(at);
            case INTERACTION -> new StandInInteraction(at);
            default -> StandInMob.of(type, at);
        };
    }

    /** The console's number for this entity. */
    public int id() {
        return id;
    }

    /** The entity (players too) with this console number, in any world, or null. */
    public static Entity find(int id) {
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) if (((StandInEntity) entity).id == id) return entity;
        }
        return null;
    }

    double width() {
        return switch (type) {
            case ITEM -> 0.25;
            case ARMOR_STAND -> 0.5;
            case SPIDER -> 1.4;
            case CAVE_SPIDER -> 0.7;
            case COW, SHEEP -> 0.9;
            case IRON_GOLEM -> 1.4;
            case CHICKEN -> 0.4;
            case TEXT_DISPLAY, ITEM_DISPLAY, INTERACTION -> 0;
            // Types that are not listed get 0.6, the pig among them, although a pig is 0.9 wide in
            // the game.
            default -> 0.6;
        };
    }

    @Override
    public double getHeight() {
        // Heights are fixed per type here, so pose, baby size and the scale attribute don't change
        // them as they do on Paper.
        return switch (type) {
            case ITEM -> 0.25;
            case ARMOR_STAND, PLAYER, MANNEQUIN -> 1.8 + (type == EntityType.ARMOR_STAND ? 0.175 : 0);
            case SPIDER -> 0.9;
            case CAVE_SPIDER -> 0.5;
            case PIG -> 0.9;
            case COW -> 1.4;
            case SHEEP -> 1.3;
            case CHICKEN -> 0.7;
            case WOLF -> 0.85;
            case CREEPER -> 1.7;
            case SKELETON -> 1.99;
            case VILLAGER -> 1.95;
            case IRON_GOLEM -> 2.7;
            case TEXT_DISPLAY, ITEM_DISPLAY, INTERACTION -> 0;
            default -> 1.95;
        };
    }

    @Override
    public BoundingBox getBoundingBox() {
        double half = width() / 2;
        return new BoundingBox(location.getX() - half, location.getY(), location.getZ() - half,
                location.getX() + half, location.getY() + getHeight(), location.getZ() + half);
    }

    /** Moves the entity; into the new world's list when the world changes. */
    void moveTo(Location to) {
        StandInWorld from = (StandInWorld) location.getWorld();
        location = to.clone();
        if (from != to.getWorld() && from.entities.remove(this)) ((StandInWorld) to.getWorld()).add(this);
        else ((StandInWorld) to.getWorld()).chunk(to.getBlockX() >> 4, to.getBlockZ() >> 4);
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public BlockFace getFacing() {
        return switch (Math.floorMod(Math.round(location.getYaw() / 90f), 4)) {
            case 0 -> BlockFace.SOUTH;
            case 1 -> BlockFace.WEST;
            case 2 -> BlockFace.NORTH;
            default -> BlockFace.EAST;
        };
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public boolean teleport(Location location) {
        if (dead || location == null || location.getWorld() == null) return false;
        moveTo(location);
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location location) {
        return CompletableFuture.completedFuture(teleport(location));
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location location, PlayerTeleportEvent.TeleportCause cause) {
        return CompletableFuture.completedFuture(teleport(location));
    }

    @Override
    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        return new ArrayList<>(getWorld().getNearbyEntities(location, x, y, z, e -> e != this));
    }

    @Override
    public boolean isOnGround() {
        // Worked out from the block below at each call, while Paper reports the on-ground flag
        // that its movement physics last set.
        return location.getY() - Math.floor(location.getY()) < 0.001
                && !getWorld().getBlockAt(location.getBlockX(), location.getBlockY() - 1, location.getBlockZ()).isPassable();
    }

    @Override
    public boolean isInsideVehicle() {
        // Always false, since this stub has no vehicles or passengers.
        return false;
    }

    @Override
    public float getFallDistance() {
        return fallDistance;
    }

    @Override
    public void setFallDistance(float distance) {
        fallDistance = distance;
    }

    @Override
    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    public int getFireTicks() {
        return fireTicks;
    }

    @Override
    public void remove() {
        dead = true;
        ((StandInWorld) getWorld()).entities.remove(this);
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public boolean isValid() {
        return !dead && ((StandInWorld) getWorld()).entities.contains(this);
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isPersistent() {
        return persistent;
    }

    @Override
    public void setVisibleByDefault(boolean visible) {
        visibleByDefault = visible;
    }

    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    @Override
    public boolean isGlowing() {
        return glowing;
    }

    @Override
    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }

    @Override
    public boolean isInvulnerable() {
        return invulnerable;
    }

    @Override
    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    @Override
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isSilent() {
        return silent;
    }

    @Override
    public boolean hasGravity() {
        return gravity;
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    @Override
    public Component customName() {
        return customName;
    }

    @Override
    public void customName(Component name) {
        customName = name;
    }

    @Override
    public boolean isCustomNameVisible() {
        return nameVisible;
    }

    @Override
    public void setCustomNameVisible(boolean visible) {
        nameVisible = visible;
    }

    @Override
    public Pose getPose() {
        return pose;
    }

    @Override
    public void setPose(Pose pose, boolean fixed) {
        // The fixed flag is ignored, whereas on Paper it keeps the game from changing the pose
        // back.
        this.pose = pose;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public EntityScheduler getScheduler() {
        return StandInServer.get().scheduler().forEntity(this);
    }

    /** The custom name, else the type's name ("Armor Stand"). */
    @Override
    public String getName() {
        return customName != null ? StandInServer.plain(customName) : words(type.name());
    }

    /** "ARMOR_STAND" -> "Armor Stand". */
    static String words(String name) {
        StringBuilder out = new StringBuilder();
        for (String word : name.toLowerCase(Locale.ROOT).split("_")) {
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    @Override
    public boolean hasPermission(String name) {
        // Always false for entities that are not players, because isOp is false here, while Paper
        // checks the permission attachments and defaults.
        return isOp();
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return Set.of();
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public void setOp(boolean value) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ",type=" + type + ",at=" + location + "}";
    }
}
