// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.util.CachedServerIcon;

/** The running server; Bukkit's static methods hand on to it. */
public interface Server {

    String getVersion();

    /** The Minecraft version, e.g. "1.21.8". */
    String getMinecraftVersion();

    int getMaxPlayers();

    boolean getOnlineMode();

    boolean isStopping();

    Logger getLogger();

    /** Ticks per second over the last 1, 5 and 15 minutes. */
    double[] getTPS();

    /** Milliseconds per tick, averaged. */
    double getAverageTickTime();

    // -- players --

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(String name);

    Player getPlayerExact(String name);

    Player getPlayer(UUID id);

    OfflinePlayer getOfflinePlayer(UUID id);

    /** The player with this name if the server has seen them, or null; never looked up remotely. */
    OfflinePlayer getOfflinePlayerIfCached(String name);

    PlayerProfile createProfile(String name);

    PlayerProfile createProfile(UUID uuid, String name);

    Entity getEntity(UUID uuid);

    // -- worlds --

    List<World> getWorlds();

    World getWorld(String name);

    World getWorld(UUID uid);

    /** Loads or creates the world; the loaded world if it is loaded already. */
    World createWorld(WorldCreator creator);

    boolean unloadWorld(World world, boolean save);

    File getWorldContainer();

    BlockData createBlockData(Material material);

    ItemFactory getItemFactory();

    /** The registry of the given type, or null when the server has none. */
    <T extends Keyed> Registry<T> getRegistry(Class<T> type);

    <T extends Keyed> Tag<T> getTag(String registry, NamespacedKey tag, Class<T> clazz);

    // -- services --

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    ScoreboardManager getScoreboardManager();

    PluginCommand getPluginCommand(String name);

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    Inventory createInventory(InventoryHolder owner, int size);

    Inventory createInventory(InventoryHolder owner, int size, Component title);

    CachedServerIcon loadServerIcon(File file) throws Exception;

    CachedServerIcon loadServerIcon(BufferedImage image) throws Exception;

    // -- threads and regions --

    GlobalRegionScheduler getGlobalRegionScheduler();

    RegionScheduler getRegionScheduler();

    AsyncScheduler getAsyncScheduler();

    boolean isGlobalTickThread();

    boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ);

    boolean isOwnedByCurrentRegion(Location location);

    boolean isOwnedByCurrentRegion(Entity entity);
}
