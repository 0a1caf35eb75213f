package net.lorletix.essentials.module.portal;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Collects the frame a player draws block by block, for {@code /portal draw}.
 *
 * <p>While a player draws, every frame block they place in the drawing's world is added to the
 * frame and every frame block they break is taken out. The command turns the frame into a
 * shaped portal; messages and permissions stay there.
 */
final class PortalBuilder implements Listener {

    /** One drawing in progress: the portal id, the world, the frame block and the cells so far. */
    record Drawing(String id, World world, Material block, Set<Long> frame) {
    }

    /**
     * Keyed by player uuid; each player has at most one drawing.
     */
    private final Map<UUID, Drawing> drawings = new ConcurrentHashMap<>();

    /** Starts a drawing, replacing any earlier one of the player. */
    void start(Player player, String id, Material block) {
        // The new frame starts empty, and any earlier drawing's cells are dropped.
        drawings.put(player.getUniqueId(), new Drawing(id, player.getWorld(), block, new HashSet<>()));
    }

    /** The player's drawing, or {@code null}. */
    Drawing drawing(Player player) {
        return drawings.get(player.getUniqueId());
    }

    void stop(Player player) {
        drawings.remove(player.getUniqueId());
    }

    // MONITOR and ignoreCancelled: only blocks that really went into the world count.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Drawing drawing = drawings.get(event.getPlayer().getUniqueId());
        Block block = event.getBlockPlaced();
        // Blocks of another material or world are ignored, so the player can build around the
        // frame freely.
        if (drawing == null || block.getType() != drawing.block() || !block.getWorld().equals(drawing.world())) return;
        drawing.frame().add(PortalShapes.pack(block.getX(), block.getY(), block.getZ()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Drawing drawing = drawings.get(event.getPlayer().getUniqueId());
        Block block = event.getBlock();
        // Breaking takes the cell out whatever its type; a cell that was never in the frame is a
        // no-op.
        if (drawing == null || !block.getWorld().equals(drawing.world())) return;
        drawing.frame().remove(PortalShapes.pack(block.getX(), block.getY(), block.getZ()));
    }

    /**
     * Quitting discards an unfinished drawing, so the frame must be redrawn after rejoining.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        drawings.remove(event.getPlayer().getUniqueId());
    }
}
