// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World {

    String getName();

    UUID getUID();

    Environment getEnvironment();

    long getSeed();

    File getWorldFolder();

    boolean isAutoSave();

    // -- blocks and chunks --

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    BlockData getBlockData(int x, int y, int z);

    /** The y of the highest block in the column that is not air. */
    int getHighestBlockYAt(int x, int z);

    int getMinHeight();

    int getMaxHeight();

    /** The height within which portals and chorus fruit may send a player. */
    int getLogicalHeight();

    boolean hasCeiling();

    boolean isChunkLoaded(int x, int z);

    Chunk getChunkAt(int x, int z);

    Chunk getChunkAt(Location location);

    Chunk[] getLoadedChunks();

    CompletableFuture<Chunk> getChunkAtAsync(Location location);

    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen);

    // -- entities --

    List<Entity> getEntities();

    List<Player> getPlayers();

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z, Predicate<? super Entity> filter);

    <T extends Entity> T spawn(Location location, Class<T> clazz);

    /** Spawns the entity, running function on it before it is added to the world. */
    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);

    Entity spawnEntity(Location location, EntityType type);

    /** Builds the entity without adding it to the world. */
    <T extends Entity> T createEntity(Location location, Class<T> clazz);

    Item dropItemNaturally(Location location, ItemStack item);

    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
            FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);

    RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize,
            Predicate<? super Entity> filter);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra);

    void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX,
            double offsetY, double offsetZ, double extra);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data);

    // -- rules, weather and time --

    Location getSpawnLocation();

    boolean setSpawnLocation(int x, int y, int z);

    <T> boolean setGameRule(GameRule<T> rule, T newValue);

    Difficulty getDifficulty();

    void setDifficulty(Difficulty difficulty);

    boolean getPVP();

    void setPVP(boolean pvp);

    boolean getAllowMonsters();

    boolean getAllowAnimals();

    void setSpawnFlags(boolean allowMonsters, boolean allowAnimals);

    void setStorm(boolean hasStorm);

    void setThundering(boolean thundering);

    void setWeatherDuration(int duration);

    void setThunderDuration(int duration);

    long getTime();

    void setTime(long time);

    /**
     * Bukkit also has CUSTOM, which this stub lacks.
     */
    enum Environment {
        NORMAL,
        NETHER,
        THE_END
    }
}
