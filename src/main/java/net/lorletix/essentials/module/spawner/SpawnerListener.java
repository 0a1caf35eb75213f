package net.lorletix.essentials.module.spawner;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.lorletix.essentials.ShadowCore;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Pickup and placement of spawners.
 *
 * <p>Pickup breaks a spawner into an item of the right mob, gated on silk touch / fortune / chance and on
 * per-mob + per-world permissions. Placement sets the placed block's type from the item, gated per-world.
 * When this module yields to an installed spawner plugin (see {@link SpawnerModule#onEnable}) it is not
 * registered at all.
 */
final class SpawnerListener implements Listener {

    private final ShadowCore core;
    private final SpawnerService spawners;

    SpawnerListener(final ShadowCore core, final SpawnerService spawners) {
        this.core = core;
        this.spawners = spawners;
    }

    /**
     * HIGH priority with ignoreCancelled lets lower-priority protection listeners cancel the break
     * first.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(final BlockBreakEvent event) {
        final Block block = event.getBlock();
        if (block.getType() != Material.SPAWNER) {
            return;
        }
        // A spawner block whose state is not a CreatureSpawner is left to its normal break.
        if (!(block.getState() instanceof CreatureSpawner spawner)) {
            return;
        }
        final Player player = event.getPlayer();

        final EntityType type = spawner.getSpawnedType();
        // A spawner with no mob set breaks normally with no item.
        if (type == null) {
            return;
        }

        // In a world without pickup the break still goes through; only the drop is withheld and
        // the player is told.
        if (!spawners.canPickupIn(block.getWorld())) {
            core.messages().send(player, "spawner.world-not-allowed", "world", block.getWorld().getName());
            return;
        }
        if (!player.hasPermission("shadowessentials.spawner.pickup")) {
            return; // no pickup permission: leave the break as it is
        }
        // Either the mob's own node or the wildcard node is enough.
        if (!player.hasPermission(SpawnerService.permissionFor(type))
                && !player.hasPermission("shadowessentials.spawner.mob.*")) {
            core.messages().send(player, "spawner.mob-not-allowed", "mob", SpawnerService.pretty(type));
            return;
        }

        // Creative players skip the tool and chance checks only when creative-always-drops is on.
        final boolean creative = spawners.creativeAlwaysDrops() && player.getGameMode() == GameMode.CREATIVE;
        if (!creative) {
            if (!spawners.toolAllows(player.getInventory().getItemInMainHand())) {
                core.messages().send(player, "spawner.need-silk-touch");
                return;
            }
            // A chance of exactly 1.0 skips the roll; at 0.25 about three breaks in four return
            // here and the spawner is lost.
            if (spawners.dropChance() < 1.0
                    && ThreadLocalRandom.current().nextDouble() > spawners.dropChance()) {
                core.messages().send(player, "spawner.broke-apart");
                return;
            }
        }

        // Drop our own spawner item instead of the block's normal drops, and no XP.
        event.setDropItems(false);
        // Cleared so breaking cannot be used to farm XP from spawners.
        event.setExpToDrop(0);
        // Offset by half a block so the item drops from the block's centre.
        block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), spawners.itemFor(type, player));
        core.messages().send(player, "spawner.picked-up", "mob", SpawnerService.pretty(type));
        core.audit().record(player, "spawner-pickup", type.name(), null);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(final BlockPlaceEvent event) {
        if (event.getBlock().getType() != Material.SPAWNER) {
            return;
        }
        final Player player = event.getPlayer();

        // Refused placements are cancelled so the block is never put down.
        if (!spawners.canPlaceIn(event.getBlock().getWorld())) {
            event.setCancelled(true);
            core.messages().send(player, "spawner.place-not-allowed", "world", event.getBlock().getWorld().getName());
            return;
        }
        if (!player.hasPermission("shadowessentials.spawner.place")) {
            event.setCancelled(true);
            core.messages().send(player, "command.no-permission", "perm", "shadowessentials.spawner.place");
            return;
        }

        final EntityType type = spawners.mobOf(event.getItemInHand());
        // A plain spawner item still places; it just keeps whatever type the block defaults to.
        if (type == null) {
            return; // no mob on the item: leave the placed spawner as it is
        }
        // Set the type through the region scheduler for the block's location.
        core.scheduler().region(event.getBlock().getLocation(), () -> {
            final BlockState state = event.getBlock().getState();
            if (state instanceof CreatureSpawner placed) {
                placed.setSpawnedType(type);
                placed.update(true, false);
            }
        });
        // Logged when scheduled, before the type is actually applied.
        core.audit().record(player, "spawner-place", type.name(), null);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(final EntityExplodeEvent event) {
        stripSpawners(event.blockList());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(final BlockExplodeEvent event) {
        stripSpawners(event.blockList());
    }

    /**
     * Spawners caught in an explosion either drop as items (when {@code explosions-drop} is on and the world
     * is pickup-allowed) or are removed from the affected list so the block survives.
     */
    private void stripSpawners(final List<Block> blocks) {
        // With explosions-drop on, spawners stay in the list and are destroyed, with an item
        // dropped for each eligible one.
        if (spawners.explosionsDrop()) {
            dropExploded(blocks);
            return;
        }
        // Removing a block from the list keeps the explosion from destroying it.
        blocks.removeIf(block -> block.getType() == Material.SPAWNER);
    }

    private void dropExploded(final List<Block> blocks) {
        for (final Block block : blocks) {
            if (block.getType() != Material.SPAWNER || !(block.getState() instanceof CreatureSpawner spawner)) {
                continue;
            }
            final EntityType type = spawner.getSpawnedType();
            // A spawner with no mob, or in a world without pickup, is destroyed with no item.
            if (type == null || !spawners.canPickupIn(block.getWorld())) {
                continue;
            }
            // No player here, so the item renders in the server's default locale.
            block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), spawners.itemFor(type, null));
        }
    }
}
