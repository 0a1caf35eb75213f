/*
 * Protects locked blocks by catching player and world events and deciding, through LockRules,
 * whether each may go ahead. Most handlers first ask the store whether the block's chunk holds any
 * locks, then find the lock with lockAt or guarding, build a viewer for the player, and cancel or
 * deny when a rule fails, unless the player is bypassing. Lock changes such as quick-locking, sign
 * creation, removal, extending to a second chest half and auto-locking hoppers are handed to the
 * module, while denials and bypass audits go through the manager. The depositors map is the only
 * state kept here: an entry is added when a deposit-only container is opened, limits clicks until
 * then, and is removed on close or quit. Chunk, world, join and quit events keep the store and
 * player records in step.
 */
package net.lorletix.essentials.module.lock;

import io.papermc.paper.event.block.BlockLockCheckEvent;
import io.papermc.paper.event.player.PlayerOpenSignEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.essentials.api.event.LockCreateEvent;
import net.lorletix.essentials.api.event.LockDeniedEvent;

import org.bukkit.ExplosionResult;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Hopper;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityBreakDoorEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTakeLecternBookEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * All Bukkit listeners for the lock system. Decisions funnel through
 * {@link LockRules}; this class wires events to it, to the
 * {@link LockManager} and to the {@link LockModule}.
 */
final class LockListener implements Listener {

    /**
     * Turns sign lines into plain strings so tags and player names can be matched as text.
     */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    /**
     * The six neighbors of a block, used to find guard signs and doors next to a block and to look
     * across chunk borders.
     */
    private static final List<BlockFace> AROUND = List.of(
            BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST,
            BlockFace.WEST, BlockFace.UP, BlockFace.DOWN);

    private final LockManager locks;
    private final LockModule module;
    /** Watched inventories of deposit-only containers, keyed by player. */
    private final Map<UUID, Inventory> depositors = new ConcurrentHashMap<>();

    LockListener(LockManager locks, LockModule module) {
        this.locks = locks;
        this.module = module;
    }

    /**
     * Read from the manager on every call rather than held here.
     */
    private LockSettings settings() {
        return locks.settings();
    }

    // ------------------------------------------------------------------
    // Shared guard resolution
    // ------------------------------------------------------------------

    private boolean chunkHasLocks(Block block) {
        // Shifting a block coordinate right by 4 gives its chunk coordinate, 16 blocks per chunk.
        // The arithmetic shift floors negative values: x = -1 gives chunk -1 and x = 17 gives
        // chunk 1, where dividing -1 by 16 would give 0.
        return locks.store().hasLocks(block.getWorld(), block.getX() >> 4, block.getZ() >> 4);
    }

    /**
     * The lock that guards {@code block}: the block's own lock, a guard sign
     * attached to it, or the lock of a door standing on it.
     */
    private Lock guarding(Block block) {
        // Cheap pre-check. If this chunk has no locks, only neighbors in a different chunk can
        // still guard the block. For example, a block at x = 15 has its east neighbor at x = 16 in
        // the next chunk.
        if (!chunkHasLocks(block)) {
            // a lock in a neighboring chunk may still guard this block
            boolean near = false;
            for (BlockFace face : AROUND) {
                Block other = block.getRelative(face);
                // Neighbors in the same chunk are skipped because that chunk is already known to
                // be empty.
                if ((other.getX() >> 4) != (block.getX() >> 4) || (other.getZ() >> 4) != (block.getZ() >> 4)) {
                    if (chunkHasLocks(other)) {
                        near = true;
                    }
                }
            }
            if (!near) {
                return null;
            }
        }
        // The block's own lock comes first, so a block with its own lock never resolves to a
        // neighbor's lock.
        Lock direct = locks.lockAt(block);
        if (direct != null) {
            return direct;
        }
        // A neighboring sign guards this block only if it is one of its lock's sign positions and
        // hangs on this block. A sign that is merely adjacent but fixed to another block does not
        // count.
        for (BlockFace face : AROUND) {
            Block other = block.getRelative(face);
            Material type = other.getType();
            if (LockManager.isSign(type)) {
                Lock lock = locks.lockAt(other);
                if (lock != null && lock.isSign(LockManager.pos(other))
                        && LockManager.supportOf(other).equals(block)) {
                    return lock;
                }
            } else if (face == BlockFace.UP && other.getBlockData() instanceof Door) {
                Lock lock = locks.lockAt(other);
                if (lock != null) {
                    return lock;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Interaction
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEvent event) {
        // Only main-hand right-clicks on a block are handled, so the off-hand call for the same
        // click does nothing.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Block block = event.getClickedBlock();
        if (block == null) {
            return;
        }
        Material type = block.getType();
        boolean sign = LockManager.isSign(type);
        // Blocks that are neither signs nor lockable types leave the event untouched.
        if (!sign && !locks.lockable(type)) {
            return;
        }
        // Some other listener already claimed this interaction — leave it.
        if (event.useInteractedBlock() == Event.Result.DENY) {
            return;
        }
        Player player = event.getPlayer();
        if (sign) {
            // right-click on a guard sign
            if (!chunkHasLocks(block)) {
                return;
            }
            Lock lock = locks.lockAt(block);
            if (lock != null && lock.isSign(LockManager.pos(block))) {
                event.setCancelled(true);
                module.signClicked(player, block, lock);
            }
            return;
        }
        // The chunk check avoids a lock lookup in chunks that hold no locks.
        Lock lock = chunkHasLocks(block) ? locks.lockAt(block) : null;
        if (lock == null) {
            // Quick-lock: right-click an unlocked container with a sign item.
            ItemStack hand = event.getItem();
            // Quick-lock needs a held sign item, the setting on, no sneaking, both the quick and
            // create permissions, and a block that is not door-like. If any of these fails, the
            // click goes through normally.
            if (hand == null || !settings().quickLock() || player.isSneaking()
                    || !isSignItem(hand.getType())
                    || !player.hasPermission("shadowessentials.lock.quick")
                    || !player.hasPermission("shadowessentials.lock.create")
                    || LockManager.isDoorLike(block.getBlockData())
                    || event.useInteractedBlock() == Event.Result.DENY) {
                return;
            }
            // Cancelling denies both the block use and the item use, so the container does not
            // open and the held sign is not placed.
            event.setCancelled(true);
            module.quickLock(player, block, event.getBlockFace(), hand);
            return;
        }
        LockRules.Viewer viewer = locks.viewer(player, lock, block);
        boolean allowed = LockRules.canOpen(lock, viewer, LockManager.now(), locks.expiry(lock));
        // Bypass is checked only after the rules refuse. That way an audit is logged only when
        // bypass is what actually grants access.
        if (!allowed && locks.bypassing(player)) {
            locks.auditBypass(player, lock, block);
            allowed = true;
        }
        // Only the block use is denied. The held item's use result is not changed here.
        if (!allowed) {
            // Deny use of the block.
            event.setUseInteractedBlock(Event.Result.DENY);
            locks.deny(player, block, lock, LockDeniedEvent.Attempt.OPEN);
            return;
        }
        // Allowed opens of door-like blocks are reported to the module along with their lock.
        if (LockManager.isDoorLike(block.getBlockData())) {
            module.doorUsed(block, lock);
        }
    }

    // ------------------------------------------------------------------
    // Block lock check
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOW)
    public void onLockCheck(BlockLockCheckEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();
        // Only the block's own lock is consulted here, not guard signs or doors above. A check
        // without a player is left as it is.
        if (player == null || !chunkHasLocks(block)) {
            return;
        }
        Lock lock = locks.lockAt(block);
        if (lock == null) {
            return;
        }
        if (!LockRules.canOpen(lock, locks.viewer(player, lock, block), LockManager.now(), locks.expiry(lock))
                && !locks.bypassing(player)) {
            // The denial carries a rendered message with the block name and owner name, plus the
            // locked-chest sound. A bypassing player is let through without an audit here.
            Component message = locks.core().messages().render(player, "lock.denied",
                    "block", LockManager.blockName(block.getType()), "owner", locks.ownerName(lock.owner()));
            event.denyWithMessageAndSound(message, Sound.sound(
                    Key.key("block.chest.locked"),
                    Sound.Source.BLOCK, 1f, 1f));
        }
    }

    // ------------------------------------------------------------------
    // Open: deposit-only enforcement + lectern
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        // Inventories with no world position, such as ones not backed by a block, are skipped.
        Location location = event.getInventory().getLocation();
        if (location == null || location.getWorld() == null) {
            return;
        }
        Block block = location.getBlock();
        if (!locks.lockable(block.getType()) || !chunkHasLocks(block)) {
            return;
        }
        Lock lock = locks.lockAt(block);
        if (lock == null) {
            return;
        }
        LockRules.Viewer viewer = locks.viewer(player, lock, block);
        long now = LockManager.now();
        // A refused player has the open cancelled unless bypassing. A bypassing player returns
        // here without the deposit check.
        if (!LockRules.canOpen(lock, viewer, now, locks.expiry(lock))) {
            if (!locks.bypassing(player)) {
                event.setCancelled(true);
                locks.deny(player, block, lock, LockDeniedEvent.Attempt.OPEN);
            }
            return;
        }
        // Deposit-only: members may open and add, but not withdraw.
        if (lock.mode() == Lock.Mode.DEPOSIT && !LockRules.canTake(lock, viewer, now, locks.expiry(lock))
                && !locks.bypassing(player)) {
            depositors.put(player.getUniqueId(), event.getInventory());
            locks.core().messages().send(player, "lock.deposit-only");
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // Any inventory close clears the player's entry, whichever inventory it was.
        depositors.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDepositClick(InventoryClickEvent event) {
        Inventory watched = depositors.get(event.getWhoClicked().getUniqueId());
        // Restrictions apply only while the view's top inventory is the recorded one, so clicks in
        // other containers are unaffected.
        if (watched == null || !watched.equals(event.getView().getTopInventory())) {
            return;
        }
        // Raw slots below the top inventory's size belong to the container. For a 27-slot chest,
        // raw slot 5 is in the chest and 30 is in the player inventory. Negative slots, such as
        // clicks outside the window, count as not in the top.
        boolean inTop = event.getRawSlot() >= 0 && event.getRawSlot() < event.getView().getTopInventory().getSize();
        InventoryAction action = event.getAction();
        // In the container only placing actions and NOTHING pass, so pickups, swaps and
        // shift-clicks out are cancelled. In the player's own inventory everything passes except
        // COLLECT_TO_CURSOR, which could gather matching items from the container. Shift-clicking
        // from the bottom still deposits.
        boolean allowed = inTop
                ? (action == InventoryAction.PLACE_ALL || action == InventoryAction.PLACE_SOME
                || action == InventoryAction.PLACE_ONE || action == InventoryAction.NOTHING)
                : action != InventoryAction.COLLECT_TO_CURSOR;
        if (!allowed) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onLectern(PlayerTakeLecternBookEvent event) {
        Block block = event.getLectern().getBlock();
        if (!chunkHasLocks(block)) {
            return;
        }
        Lock lock = locks.lockAt(block);
        if (lock == null) {
            return;
        }
        Player player = event.getPlayer();
        // Taking the book is judged by canTake rather than canOpen, but a denial is still reported
        // as an OPEN attempt.
        if (!LockRules.canTake(lock, locks.viewer(player, lock, block), LockManager.now(), locks.expiry(lock))
                && !locks.bypassing(player)) {
            event.setCancelled(true);
            locks.deny(player, block, lock, LockDeniedEvent.Attempt.OPEN);
        }
    }

    // ------------------------------------------------------------------
    // Break: guarded blocks and guard signs
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        Player player = event.getPlayer();
        // guarding covers the block's own lock, a guard sign fixed to it and a locked door
        // standing on it.
        Lock lock = guarding(block);
        if (lock == null) {
            return;
        }
        LockPos pos = LockManager.pos(block);
        // own is true only when the lock itself covers this position; otherwise the block is
        // guarded through a sign or a door above.
        boolean own = lock.covers(pos);
        LockRules.Viewer viewer = locks.viewer(player, lock, block);
        boolean bypass = locks.bypassing(player);
        // Breaking a guard sign is always cancelled. A player allowed to remove the lock, or
        // bypassing, is asked to confirm removal; others are denied.
        if (own && lock.isSign(pos)) {
            event.setCancelled(true);
            // breaking a guard sign asks for removal instead
            if (LockRules.canRemove(lock, viewer, locks.expiry(lock)) || bypass) {
                module.askRemove(player, block, lock);
            } else {
                locks.deny(player, block, lock, LockDeniedEvent.Attempt.BREAK);
            }
            return;
        }
        // For a block that is guarded but not covered, owners and bypassing players break it with
        // no further checks and no audit. Everyone else is denied.
        if (!own) {
            // Guarded but not covered by the lock: only owners may break it.
            if (LockRules.isOwner(lock, player.getUniqueId()) || bypass) {
                return;
            }
            event.setCancelled(true);
            locks.deny(player, block, lock, LockDeniedEvent.Attempt.BREAK);
            return;
        }
        if (!LockRules.canBreak(lock, viewer, locks.expiry(lock)) && !bypass) {
            event.setCancelled(true);
            locks.deny(player, block, lock, LockDeniedEvent.Attempt.BREAK);
            return;
        }
        // The audit runs for any bypassing non-owner, even when canBreak would have allowed the
        // break anyway.
        if (bypass && !LockRules.isOwner(lock, player.getUniqueId())) {
            locks.auditBypass(player, lock, block);
        }
        // Reached only after every check has passed, so the module sees only breaks that will
        // happen.
        module.afterBreak(block, lock, player);
    }

    // ------------------------------------------------------------------
    // Placement: double-chest safety, hopper + sign guards, auto-lock hoppers
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Block placed = event.getBlockPlaced();
        Material type = placed.getType();
        Player player = event.getPlayer();
        LockSettings s = settings();
        // Placing the second half of a (possibly locked) double chest.
        if (placed.getBlockData() instanceof Chest chest && chest.getType() != Chest.Type.SINGLE) {
            Block other = LockManager.chestPartner(placed, true);
            if (other != null) {
                // If the partner half is locked, members or bypassing players extend that lock to
                // the new half. Anyone else has the placement cancelled, so the lock cannot be
                // split.
                Lock lock = chunkHasLocks(other) ? locks.lockAt(other) : null;
                if (lock != null) {
                    if (memberOrBypass(player, lock, other)) {
                        module.extend(placed, lock, player);
                        return;
                    }
                    event.setCancelled(true);
                    locks.core().messages().send(player, "lock.double-chest-blocked",
                            "owner", locks.ownerName(lock.owner()));
                    return;
                }
            }
        }
        // Only hoppers, droppers, dispensers, rails and signs are checked against nearby locks;
        // any other placement ends here.
        boolean feeder = type == Material.HOPPER || type == Material.DROPPER || type == Material.DISPENSER
                || Tag.RAILS.isTagged(type) || LockManager.isSign(type);
        if (!feeder) {
            return;
        }
        // The blocks each placed type can reach: a sign's support, the block above a rail, and for
        // the rest the block above plus the block it faces. Hopper is tested before Directional so
        // its own facing is used.
        List<Block> touched = new ArrayList<>();
        if (LockManager.isSign(type)) {
            touched.add(LockManager.supportOf(placed));
        } else if (Tag.RAILS.isTagged(type)) {
            touched.add(placed.getRelative(BlockFace.UP));
        } else {
            touched.add(placed.getRelative(BlockFace.UP));
            BlockData data = placed.getBlockData();
            if (data instanceof Hopper hopper) {
                touched.add(placed.getRelative(hopper.getFacing()));
            } else if (data instanceof Directional directional) {
                touched.add(placed.getRelative(directional.getFacing()));
            }
        }
        for (Block target : touched) {
            if (!locks.lockable(target.getType()) || !chunkHasLocks(target)) {
                continue;
            }
            Lock lock = locks.lockAt(target);
            // A target that is itself a guard sign of its lock is skipped.
            if (lock == null || lock.isSign(LockManager.pos(target))) {
                continue;
            }
            // A non-member has the placement cancelled, gets a sign or hopper message, and is
            // denied with BUILD_NEXT_TO. The return stops the check at the first such lock.
            if (!memberOrBypass(player, lock, target)) {
                event.setCancelled(true);
                locks.core().messages().send(player,
                        LockManager.isSign(type) ? "lock.sign-blocked" : "lock.hopper-blocked",
                        "owner", locks.ownerName(lock.owner()));
                locks.deny(player, target, lock, LockDeniedEvent.Attempt.BUILD_NEXT_TO);
                return;
            }
            // Auto-lock the hopper the owner just placed to feed their storage.
            if (type == Material.HOPPER && s.autoLockHoppers()
                    && LockRules.isOwner(lock, player.getUniqueId())
                    && locks.lockable(Material.HOPPER)) {
                module.autoLockHopper(placed, player);
                return;
            }
        }
    }

    private boolean memberOrBypass(Player player, Lock lock, Block block) {
        // Checks membership at the current time rather than open rights, and lets bypassing
        // players through without an audit.
        return LockRules.isMember(lock, locks.viewer(player, lock, block), LockManager.now())
                || locks.bypassing(player);
    }

    // ------------------------------------------------------------------
    // Sign change: tag-driven creation
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        Block block = event.getBlock();
        Player player = event.getPlayer();
        Lock existing = chunkHasLocks(block) ? locks.lockAt(block) : null;
        // Editing the text of an existing guard sign is always cancelled.
        if (existing != null && existing.isSign(LockManager.pos(block))) {
            event.setCancelled(true); // guard signs can't be edited
            return;
        }
        Component first = event.line(0);
        // A missing first line is treated as an empty string before the tag check, and non-tag
        // signs stay ordinary signs.
        String line = first == null ? "" : PLAIN.serialize(first);
        if (!SignText.isTag(line, settings().signTags())) {
            return;
        }
        if (!player.hasPermission("shadowessentials.lock.create")) {
            event.setCancelled(true);
            locks.core().messages().send(player, "command.no-permission",
                    "perm", "shadowessentials.lock.create");
            return;
        }
        // With no block to lock, the player is told, but the event is not cancelled and the sign
        // keeps its text.
        Block target = locks.signTarget(block);
        if (target == null) {
            locks.core().messages().send(player, "lock.no-target");
            return;
        }
        // Lines 3-4 list players to add.
        List<Lock.Member> extra = new ArrayList<>();
        // Lines at index 2 and 3 name players to add. Names that resolve to no known UUID, and the
        // creator's own name, are skipped; each remaining name becomes a USER member with 0L as
        // its last value.
        for (int i = 2; i < 4; i++) {
            Component raw = event.line(i);
            String name = SignText.name(raw == null ? "" : PLAIN.serialize(raw));
            UUID id = locks.knownUuid(name);
            if (id != null && !id.equals(player.getUniqueId())) {
                extra.add(new Lock.Member(id, Lock.Role.USER, 0L));
            }
        }
        LockManager.Created created = locks.create(player, player.getUniqueId(), target, block,
                LockCreateEvent.Origin.SIGN, false, extra);
        // The result message is sent in both cases, using the key and placeholders chosen by
        // create.
        locks.core().messages().send(player, created.key(), created.placeholders());
        // On failure the sign change is cancelled, so the tag text is not kept.
        if (!created.ok()) {
            event.setCancelled(true);
            return;
        }
        // The first four entries of the lock's sign lines replace what the player typed.
        Component[] lines = locks.signLines(created.lock());
        for (int i = 0; i < 4; i++) {
            event.line(i, lines[i]);
        }
        // The sign is also written again one tick later through the region scheduler for the
        // block's location, after this event has finished.
        locks.core().scheduler().regionLater(block.getLocation(), () -> LockManager.writeSign(block, lines), 1L);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onOpenSign(PlayerOpenSignEvent event) {
        Block block = event.getSign().getBlock();
        if (!chunkHasLocks(block)) {
            return;
        }
        Lock lock = locks.lockAt(block);
        // Blocks the sign editing screen for guard signs only; other signs open as usual.
        if (lock != null && lock.isSign(LockManager.pos(block))) {
            event.setCancelled(true); // guard signs are never editable
        }
    }

    // ------------------------------------------------------------------
    // Hopper / item transfers: source and destination must both pass
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onHopper(InventoryMoveItemEvent event) {
        // Only locks stored at the exact source and destination positions are used, not guard
        // signs or doors. Either may be null, and hopperAllowed decides the transfer from the
        // pair.
        Lock from = lockOf(event.getSource().getLocation());
        Lock to = lockOf(event.getDestination().getLocation());
        if (!LockRules.hopperAllowed(from, to)) {
            event.setCancelled(true);
        }
    }

    private Lock lockOf(Location location) {
        // Inventories with no world position have no lock.
        if (location == null || location.getWorld() == null) {
            return null;
        }
        World world = location.getWorld();
        int x = location.getBlockX();
        int z = location.getBlockZ();
        // Chunk coordinates come from a right shift by 4. An empty chunk returns null without
        // building a LockPos.
        LockStore.ChunkLocks chunk = locks.store().chunk(world, x >> 4, z >> 4);
        return chunk.isEmpty() ? null : chunk.byPos().get(new LockPos(x, location.getBlockY(), z));
    }

    // ------------------------------------------------------------------
    // Terrain: explosions, pistons, fire, doors, redstone, projectiles
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // HIGH priority runs this after LOW and NORMAL listeners, so it filters the final block
        // list.
        shield(event.blockList(), event.getExplosionResult() == ExplosionResult.TRIGGER_BLOCK);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        shield(event.blockList(), event.getExplosionResult() == ExplosionResult.TRIGGER_BLOCK);
    }

    private void shield(List<Block> blocks, boolean trigger) {
        if (blocks.isEmpty()) {
            return;
        }
        // Quick scan that stops at the first block whose chunk, or a neighbor's chunk, holds
        // locks. If no block qualifies, the list is left alone without resolving any lock.
        boolean any = false;
        for (Block block : blocks) {
            if (chunkHasLocks(block)) {
                any = true;
                break;
            }
            // a guard sign or door just across a chunk border may still guard this block
            for (BlockFace face : AROUND) {
                if (chunkHasLocks(block.getRelative(face))) {
                    any = true;
                }
            }
            if (any) {
                break;
            }
        }
        if (!any) {
            return;
        }
        // A block removed from the list is not destroyed. A guarded block is kept out whenever the
        // explosion triggers blocks, or whenever its lock lacks the explosions flag.
        blocks.removeIf(block -> {
            Lock lock = guarding(block);
            // Guarded blocks are always kept out of block-triggering explosions;
            // otherwise flag 8 lets the explosion through.
            return lock != null && (trigger || !lock.flag(Lock.EXPLOSIONS));
        });
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        BlockFace direction = event.getDirection();
        List<Block> moved = event.getBlocks();
        // When nothing is pushed, only the space in front of the piston is checked.
        if (moved.isEmpty()) {
            if (guarding(event.getBlock().getRelative(direction)) != null) {
                event.setCancelled(true);
            }
            return;
        }
        // Each pushed block and the block it would move into are both checked, so the piston can
        // neither move a guarded block nor push into one.
        for (Block block : moved) {
            if (guarding(block) != null || guarding(block.getRelative(direction)) != null) {
                event.setCancelled(true); // either side protects the payload
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        // Only the pulled blocks are checked, not the spaces they move into.
        for (Block block : event.getBlocks()) {
            if (guarding(block) != null) {
                event.setCancelled(true); // sticky pulls move only unlocked blocks
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        // Fire never destroys a guarded block, whatever the lock's flags.
        if (guarding(event.getBlock()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDoorBreak(EntityBreakDoorEvent event) {
        // Entities cannot break a door that is guarded, either by its own lock or by a guard sign
        // fixed to it.
        if (guarding(event.getBlock()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEntityChange(EntityChangeBlockEvent event) {
        // Player changes are left to the break and place handlers; only non-player changes are
        // blocked here.
        if (event.getEntity() instanceof Player) {
            return;
        }
        // falling blocks, endermen, silverfish, ravagers, and so on
        if (guarding(event.getBlock()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onRedstone(BlockRedstoneEvent event) {
        Block block = event.getBlock();
        // Only openable blocks of a lockable type that have their own lock are affected.
        if (!(block.getBlockData() instanceof Openable) || !locks.lockable(block.getType())) {
            return;
        }
        if (!chunkHasLocks(block)) {
            return;
        }
        Lock lock = locks.lockAt(block);
        if (lock != null && !lock.flag(Lock.REDSTONE)) {
            // A lock without the redstone flag holds the block at its old current.
            event.setNewCurrent(event.getOldCurrent()); // keep the old current so the block doesn't react
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onProjectile(ProjectileHitEvent event) {
        Block block = event.getHitBlock();
        // Only decorated pots, and only when pots are lockable, are shielded from projectile hits.
        if (block == null || block.getType() != Material.DECORATED_POT
                || !locks.lockable(Material.DECORATED_POT)) {
            return;
        }
        if (guarding(block) != null) {
            event.setCancelled(true);
        }
    }

    // ------------------------------------------------------------------
    // World/chunk lifecycle
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        // MONITOR priority runs these after all other listeners have handled the event.
        module.chunkLoaded(event.getChunk());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkUnload(ChunkUnloadEvent event) {
        // Store data for the chunk is released when the chunk unloads; chunk loads are reported to
        // the module.
        locks.store().unload(event.getChunk());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldUnload(WorldUnloadEvent event) {
        locks.store().unloadWorld(event.getWorld());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        locks.seen(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        locks.seen(id);
        // On quit the player is marked as seen, the manager forgets the player's id, and any
        // deposit-only entry is cleared, since no close event may come.
        locks.forget(id);
        depositors.remove(id);
    }

    static boolean isSignItem(Material type) {
        // Both standing and hanging sign items count, so either can start a quick-lock.
        return Tag.ITEMS_SIGNS.isTagged(type) || Tag.ITEMS_HANGING_SIGNS.isTagged(type);
    }

    static boolean creative(Player player) {
        return player.getGameMode() == GameMode.CREATIVE;
    }
}
