package net.lorletix.essentials.module.lock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.api.event.LockChangeEvent;
import net.lorletix.essentials.api.event.LockCreateEvent;
import net.lorletix.essentials.api.event.LockRemoveEvent;
import net.lorletix.essentials.api.lock.LockService;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.module.ModuleContext;
import net.lorletix.essentials.core.storage.model.Records;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.ServicePriority;

/**
 * Locks on chests, doors and other blocks. Each lock lives in the chunks it protects; the index
 * only counts and lists them, and is set right as the chunks load.
 */
public final class LockModule implements net.lorletix.essentials.core.module.Module {

    /**
     * The four wall sides a sign can hang on. A click on the top or bottom of a block falls back
     * to the side facing the player.
     */
    private static final List<BlockFace> SIDES = List.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST);

    private ShadowCore core;
    private LockStore store;
    private LockIndex index;
    private LockManager manager;
    private LockImporter importer;
    /**
     * Set only when registering succeeded, so onDisable unregisters only what was registered.
     */
    private boolean serviceRegistered;
    /** Epoch millis of the next clean-up of expired owners' locks. */
    private volatile long nextPurge;

    @Override
    public String id() {
        return "lock";
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        core = context.core();
        LockSettings settings = read(context.config());
        store = new LockStore(core);
        index = new LockIndex(core.storage(), core.plugin().getDataFolder(), core.logger());
        index.load();
        manager = new LockManager(core, store, index, settings);
        importer = new LockImporter(core, manager);

        context.listener(new LockListener(manager, this));
        context.command("lock", new LockCommand(core, this, manager, importer));

        context.publish(LockManager.class, manager);
        context.publish(LockService.class, manager);
        // Other plugins ask about locks through this service; a failure only logs a warning.
        try {
            Bukkit.getServicesManager().register(LockService.class, manager, core.plugin(), ServicePriority.Normal);
            serviceRegistered = true;
        } catch (RuntimeException e) {
            core.logger().warning("Could not publish the LockService: " + e.getMessage());
        }

        // The clean-up checks its settings every minute, so a reload changes it without a restart;
        // the first one runs 5 minutes after start.
        nextPurge = System.currentTimeMillis() + 5 * 60_000L;
        // 20 ticks a second times 60 gives 1200 ticks, both for the first delay and for the
        // period.
        context.timer(this::purgeExpired, 20L * 60, 20L * 60);

        // Chunks loaded before the module started are handled as if they had just loaded, each on
        // its own region.
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                // The coordinates are copied out, since the chunk may unload before the task runs;
                // the check below skips it then.
                int x = chunk.getX();
                int z = chunk.getZ();
                // The chunk's corner in block coordinates, e.g. chunk 3 starts at block 48. It
                // picks the region that owns the chunk.
                core.scheduler().region(new Location(world, x << 4, 0, z << 4), () -> {
                    if (world.isChunkLoaded(x, z)) chunkLoaded(chunk);
                });
            }
        }
    }

    @Override
    public void onReload(ModuleContext context) {
        // Only the settings change; the listener and the command read them live.
        if (manager != null) manager.settings(read(context.config()));
    }

    @Override
    public void onDisable() {
        if (serviceRegistered) {
            Bukkit.getServicesManager().unregister(LockService.class, manager);
            serviceRegistered = false;
        }
        // core is null when onEnable never ran.
        if (core != null) {
            core.unpublish(LockManager.class);
            core.unpublish(LockService.class);
        }
        // Waits for the pending file to be written.
        if (index != null) index.close();
    }

    private LockSettings read(ConfigFile config) {
        LockSettings settings = LockSettings.read(config);
        for (String warning : settings.warnings()) {
            core.logger().warning(warning);
        }
        return settings;
    }

    // ------------------------------------------------------------------
    //  Chunks
    // ------------------------------------------------------------------

    /** A chunk loaded: its locks take effect, the index is set right, waiting work is done. */
    void chunkLoaded(Chunk chunk) {
        World world = chunk.getWorld();
        // The store is read first, so the index diff and the checks below see the merged locks and
        // the changes this chunk missed.
        LockStore.ChunkLocks locks = store.load(chunk);
        long key = LockPos.chunkKey(chunk.getX(), chunk.getZ());
        // The index follows the chunk, but only when the chunk could be read: the index keeps a
        // lock under the chunk of its first block (or first sign).
        if (locks.status() == LockCodec.Status.OK && index.ready()) {
            // Only locks anchored in this chunk count here, so a lock over two chunks is listed
            // once and not removed by the other chunk.
            Set<UUID> here = new HashSet<>();
            for (Lock lock : locks.locks()) {
                LockPos anchor = lock.positions().get(0);
                if (anchor.chunkX() == chunk.getX() && anchor.chunkZ() == chunk.getZ()) here.add(lock.id());
            }
            // Ids found here but not indexed are added; ids indexed under this chunk but not found
            // are dropped.
            LockIndex.Diff diff = LockIndex.diff(here, index.indexedIn(world.getName(), key));
            for (UUID id : diff.add()) {
                Lock lock = store.byId(id);
                if (lock != null) index.put(manager.indexRow(world, lock));
            }
            for (UUID id : diff.remove()) index.remove(id);
        }
        for (Lock lock : locks.locks()) {
            // A purge that waited for this chunk (an admin purge, expired owners).
            if (index.isPurged(lock.id())) {
                manager.remove(world, lock, null, LockRemoveEvent.Cause.PURGE);
                continue;
            }
            // The live copy is checked, since it may be newer than the chunk's copy or already
            // removed.
            Lock current = store.byId(lock.id());
            if (current != null) manager.dropOrphans(world, current);
        }
        // Queued imports run after the purges, so they do not act on purged locks.
        for (LockIndex.Queued queued : index.takeQueued(world.getName(), key)) {
            importer.apply(world, queued);
        }
        LockSettings settings = manager.settings();
        // Signs are imported last; signs already part of a lock are skipped by store.at.
        if (settings.importSigns()) importSigns(chunk, settings);
    }

    /** Old [Private] signs first, then the [More Users] signs that add to their locks. */
    private void importSigns(Chunk chunk, LockSettings settings) {
        List<Sign> more = new ArrayList<>();
        for (BlockState state : chunk.getTileEntities()) {
            // A sign of a lock already is left alone, so a chunk is imported once.
            if (!(state instanceof Sign sign) || store.at(sign.getBlock()) != null) continue;
            // Only the first line of the front side is read for the tag.
            String first = PlainTextComponentSerializer.plainText().serialize(sign.getSide(Side.FRONT).line(0));
            if (SignText.isTag(first, settings.legacyMoreTags())) {
                more.add(sign);
            } else if (SignText.isTag(first, settings.legacyPrivateTags())) {
                importer.importSign(sign, settings, false);
            }
        }
        for (Sign sign : more) importer.importSign(sign, settings, true);
    }

    // ------------------------------------------------------------------
    //  Players
    // ------------------------------------------------------------------

    /** A right-click on a lock's sign: the menu for those who manage it, the facts for others. */
    void signClicked(Player player, Block sign, Lock lock) {
        Block first = firstBlock(sign.getWorld(), lock);
        // With no protected block, or no world, the sign itself stands for the lock.
        Block target = first == null ? sign : first;
        long now = LockManager.now();
        LockRules.Viewer viewer = manager.viewer(player, lock, target);
        if (LockRules.canManage(lock, viewer, now) || manager.bypassing(player)) {
            new LockMenu(core, player, manager, this, target).open();
            return;
        }
        core.messages().send(player, "lock.info.header",
                "block", LockManager.blockName(target.getType()), "where", LockManager.where(target));
        core.messages().send(player, "lock.info.owner", "owner", manager.ownerName(lock.owner()));
        core.messages().send(player, "lock.info.mode", "mode",
                core.messages().render(player, "lock.mode." + lock.mode().name().toLowerCase(Locale.ROOT)));
        core.messages().send(player, LockRules.canOpen(lock, viewer, now, manager.expiry(lock))
                ? "lock.info.you-yes" : "lock.info.you-no");
    }

    /**
     * A right-click on an unlocked block with a sign in hand: the sign goes on the clicked side
     * (or the side facing the player) and the block is locked. Without room for the sign the
     * block is locked all the same.
     */
    void quickLock(Player player, Block block, BlockFace face, ItemStack hand) {
        // A click on the top or bottom puts the sign on the side toward the player.
        BlockFace side = SIDES.contains(face) ? face : player.getFacing().getOppositeFace();
        Block at = block.getRelative(side);
        Material wall = wallSign(hand.getType());
        // Without a wall sign for that item, or with the spot taken, the lock is made without a
        // sign.
        boolean placed = wall != null && at.getType().isAir();
        if (placed) {
            BlockData data = wall.createBlockData();
            // A wall sign faces away from the block it hangs on.
            if (data instanceof Directional directional) directional.setFacing(side);
            // Set without a physics update.
            at.setBlockData(data, false);
        }
        LockManager.Created created = manager.create(player, player.getUniqueId(), block, placed ? at : null,
                LockCreateEvent.Origin.QUICK, true, List.of());
        if (!created.ok()) {
            // A refused lock takes back the sign placed for it.
            if (placed) at.setType(Material.AIR, false);
        } else if (placed && !LockListener.creative(player)) {
            ItemStack held = player.getInventory().getItemInMainHand();
            // One sign is taken only if the main hand still holds that sign type.
            if (held.getType() == hand.getType()) held.setAmount(held.getAmount() - 1);
        }
        core.messages().send(player, created.key(), created.placeholders());
    }

    /** The wall sign of a sign item's wood; a hanging sign goes on the wall as a plain one. */
    private static Material wallSign(Material item) {
        String name = item.name();
        if (!name.endsWith("_SIGN")) return null;
        // OAK_SIGN becomes OAK_WALL_SIGN; OAK_HANGING_SIGN first becomes OAK_SIGN, then
        // OAK_WALL_SIGN. Null when no material has that name.
        return Material.getMaterial(name.replace("_HANGING_SIGN", "_SIGN").replace("_SIGN", "_WALL_SIGN"));
    }

    /**
     * A permitted player used a door, trapdoor or gate. One tick later, when it has moved, the
     * twin of a double door follows, and with auto-close it shuts again after that many seconds.
     */
    void doorUsed(Block block, Lock lock) {
        core.scheduler().regionLater(block.getLocation(), () -> {
            if (!(block.getBlockData() instanceof Openable door)) return;
            // Read a tick after the click, so this is the state the player left it in.
            boolean open = door.isOpen();
            List<Block> moved = new ArrayList<>(List.of(block));
            if (door instanceof Door half && manager.settings().connectedDoors()) {
                // The twin is looked up from the bottom half.
                Block bottom = half.getHalf() == Bisected.Half.TOP ? block.getRelative(BlockFace.DOWN) : block;
                Block twin = manager.twinDoor(bottom);
                // The twin follows unless it is someone else's lock.
                Lock other = twin == null ? null : manager.lockAt(twin);
                if (twin != null && (other == null || other.id().equals(lock.id()))) {
                    setOpen(twin, open);
                    moved.add(twin);
                }
            }
            Lock current = store.byId(lock.id());
            // The live copy gives the current auto-close; the given lock serves only when it is no
            // longer loaded.
            int seconds = (current == null ? lock : current).autoClose();
            if (open && seconds > 0) {
                core.scheduler().regionLater(block.getLocation(), () -> {
                    for (Block each : moved) setOpen(each, false);
                }, seconds * 20L);
            }
        }, 1L);
    }

    private static void setOpen(Block block, boolean open) {
        // The other half of a door follows through the block update.
        if (block.getBlockData() instanceof Openable openable && openable.isOpen() != open) {
            openable.setOpen(open);
            block.setBlockData(openable);
        }
    }

    /** Breaking a lock's sign asks first whether the lock should go. */
    void askRemove(Player player, Block block, Lock lock) {
        Block first = firstBlock(block.getWorld(), lock);
        Block target = first == null ? block : first;
        // The removal runs only when the player confirms, maybe much later, so removeBy reads the
        // lock again.
        core.confirmations().ask(player, "lock.remove-confirm", () -> removeBy(player, target, lock),
                "block", LockManager.blockName(target.getType()));
    }

    /**
     * Removes a lock after confirmation. The lock is read again, and the right checked again,
     * since it may have changed while the player decided. An owner who did not remove it is told.
     */
    void removeBy(Player player, Block block, Lock lock) {
        Lock current = store.byId(lock.id());
        if (current == null) {
            core.messages().send(player, "lock.not-locked");
            return;
        }
        LockRules.Viewer viewer = manager.viewer(player, current, block);
        boolean owner = LockRules.isOwner(current, player.getUniqueId());
        if (!LockRules.canRemove(current, viewer, manager.expiry(current)) && !manager.bypassing(player)) {
            core.messages().send(player, "lock.owner-only");
            return;
        }
        // The first matching reason wins. A player who can remove only by bypass is recorded as
        // STAFF.
        LockRemoveEvent.Cause cause = owner ? LockRemoveEvent.Cause.OWNER
                : viewer.landOwner() ? LockRemoveEvent.Cause.LAND_OWNER
                : viewer.orphaned() ? LockRemoveEvent.Cause.ORPHAN
                : LockRemoveEvent.Cause.STAFF;
        manager.remove(block.getWorld(), current, player, cause);
        core.messages().send(player, "lock.removed", "block", LockManager.blockName(block.getType()));
        if (!owner) {
            manager.tellOwner(current, "lock.removed-by", "player", player.getName(), "where", LockManager.where(block));
        }
    }

    /**
     * A locked block was broken by someone allowed to. One tick later, once the break has gone
     * through (another plugin may still cancel it), the lock lets go of it, and of a door half
     * that went with it.
     */
    void afterBreak(Block block, Lock lock, Player player) {
        Material was = block.getType();
        core.scheduler().regionLater(block.getLocation(), () -> {
            // Same type a tick later means the break was cancelled, and the lock stays.
            if (block.getType() == was) return;
            Lock current = store.byId(lock.id());
            if (current == null) return;
            manager.blockGone(block, current, player);
            Lock left = store.byId(lock.id());
            // Read again, since blockGone may have removed or changed the lock.
            if (left != null) manager.dropOrphans(block.getWorld(), left);
        }, 1L);
    }

    /** The second half of a locked double chest joins the lock, once its placing went through. */
    void extend(Block placed, Lock lock, Player player) {
        Material type = placed.getType();
        core.scheduler().regionLater(placed.getLocation(), () -> {
            Lock current = store.byId(lock.id());
            LockPos pos = LockManager.pos(placed);
            // Stops when the placing was cancelled, the lock is gone, or the block is already in
            // it.
            if (placed.getType() != type || current == null || current.blocks().contains(pos)) return;
            List<LockPos> blocks = new ArrayList<>(current.blocks());
            blocks.add(pos);
            manager.save(placed.getWorld(), current.withBlocks(blocks), player, LockChangeEvent.Change.MEMBERS);
        }, 1L);
    }

    /**
     * A hopper the owner placed under their own storage is locked for them. It is made without a
     * player, so the lock limit does not refuse it, and marked AUTO, so it does not count.
     */
    void autoLockHopper(Block placed, Player player) {
        core.scheduler().regionLater(placed.getLocation(), () -> {
            if (placed.getType() != Material.HOPPER) return;
            // The hopper is owned by the player who placed it.
            LockManager.Created created = manager.create(null, player.getUniqueId(), placed, null,
                    LockCreateEvent.Origin.QUICK, false, List.of());
            // The flag is set in a second save, after create has stored the lock.
            if (created.ok()) manager.save(placed.getWorld(), created.lock().withFlag(Lock.AUTO, true), player, null);
        }, 1L);
    }

    // ------------------------------------------------------------------
    //  Purge
    // ------------------------------------------------------------------

    /**
     * Takes off every lock of an owner: loaded ones now, the others as their chunks load (the
     * index remembers them as purged).
     */
    Collection<Records.LockIndexRecord> purgeOwner(UUID owner, Player actor) {
        // The index marks the rows as purged first, so chunks loading later remove their locks in
        // chunkLoaded.
        List<Records.LockIndexRecord> rows = index.purge(owner);
        for (Records.LockIndexRecord row : rows) {
            World world = Bukkit.getWorld(row.world());
            // Locks in unloaded worlds or chunks are left to chunkLoaded.
            if (world == null || store.byId(row.id()) == null) continue;
            core.scheduler().regionNow(new Location(world, row.x(), row.y(), row.z()), () -> {
                Lock lock = store.byId(row.id());
                // Read again on the region thread, since the lock may have changed after the check
                // above.
                if (lock != null) manager.remove(world, lock, actor, LockRemoveEvent.Cause.PURGE);
            });
        }
        return rows;
    }

    /**
     * Every minute: asks for the last-seen time of each owner (a first ask only starts the read),
     * and when the clean-up is due purges the owners unseen for longer than the expiry.
     */
    private void purgeExpired() {
        LockSettings s = manager.settings();
        // Off, or with no expiry, nothing is asked or purged.
        if (!s.purgeExpired() || s.expiryDays() <= 0) return;
        Set<UUID> owners = new LinkedHashSet<>();
        for (Records.LockIndexRecord row : index.all()) {
            // Server locks never expire.
            if (!Lock.SERVER.equals(row.owner())) owners.add(row.owner());
        }
        long now = System.currentTimeMillis();
        boolean due = now >= nextPurge;
        int count = 0;
        for (UUID owner : owners) {
            // Asked every minute, due or not, so the answers are ready when the clean-up runs.
            long seen = manager.lastSeen(owner);
            if (due && LockRules.ownerExpired(seen, now, s.expiryDays())) count += purgeOwner(owner, null).size();
        }
        if (!due) return;
        // The next run is set only after one actually ran, even if it took nothing.
        nextPurge = now + s.purgeEvery().toMillis();
        if (count > 0) {
            core.logger().info("Locks: " + count + " locks of owners unseen for over " + s.expiryDays()
                    + " days were taken off.");
        }
    }

    // ------------------------------------------------------------------
    //  Helpers
    // ------------------------------------------------------------------

    /** The lock's first protected block, or null when it has none. */
    static Block firstBlock(World world, Lock lock) {
        // A null world or a lock with no blocks gives null.
        if (world == null || lock.blocks().isEmpty()) return null;
        LockPos first = lock.blocks().get(0);
        return world.getBlockAt(first.x(), first.y(), first.z());
    }

    /** The uuids another lock plugin kept in a sign's data, as text values. */
    static Collection<UUID> uuidsIn(PersistentDataContainer data) {
        Set<UUID> out = new LinkedHashSet<>();
        for (NamespacedKey key : data.getKeys()) {
            // Only text values are read; other types under a key are skipped.
            if (!data.has(key, PersistentDataType.STRING)) continue;
            String value = data.get(key, PersistentDataType.STRING);
            if (value == null) continue;
            Matcher uuid = SignText.UUID_TEXT.matcher(value);
            while (uuid.find()) out.add(UUID.fromString(uuid.group()));
        }
        return out;
    }
}
