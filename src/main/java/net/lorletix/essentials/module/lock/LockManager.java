package net.lorletix.essentials.module.lock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.api.event.LockChangeEvent;
import net.lorletix.essentials.api.event.LockCreateEvent;
import net.lorletix.essentials.api.event.LockDeniedEvent;
import net.lorletix.essentials.api.event.LockRemoveEvent;
import net.lorletix.essentials.api.lock.LockService;
import net.lorletix.essentials.core.storage.model.Records;
import net.lorletix.essentials.module.core.ProfileService;
import net.lorletix.essentials.module.team.Team;
import net.lorletix.essentials.module.team.TeamService;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Gate;
import org.bukkit.block.data.type.HangingSign;
import org.bukkit.block.data.type.TrapDoor;
import org.bukkit.block.data.type.WallHangingSign;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.block.sign.Side;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class LockManager implements LockService {

    static final String PERM_USE = "shadowessentials.command.lock";
    static final String PERM_CREATE = "shadowessentials.lock.create";
    static final String PERM_QUICK = "shadowessentials.lock.quick";
    static final String PERM_PUBLIC = "shadowessentials.lock.public";
    static final String PERM_GROUPS = "shadowessentials.lock.groups";
    static final String PERM_EXPLOSIONS = "shadowessentials.lock.flag.explosions";
    static final String PERM_INSPECT = "shadowessentials.lock.inspect";
    static final String PERM_BYPASS = "shadowessentials.lock.bypass";
    static final String PERM_ADMIN = "shadowessentials.lock.admin";
    static final String PERM_UNLIMITED = "shadowessentials.lock.limit.unlimited";
    /// Prefix checked for `perm:` lock groups.
    static final String PERM_GROUP_PREFIX = "shadowessentials.lock.group.";

    private final ShadowCore core;
    private final LockStore store;
    private final LockIndex index;
    private volatile LockSettings settings;

    /// Bypass toggles live in memory only and are re-checked against the
    /// permission on every access, so revoking the permission kills a live toggle.
    private final Set<UUID> bypass = ConcurrentHashMap.newKeySet();

    /// Last-seen cache for owner expiry; a miss triggers one storage read.
    private final Map<UUID, Long> lastSeen = new ConcurrentHashMap<>();
    private final Set<UUID> lastSeenAsked = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Long> lastNotice = new ConcurrentHashMap<>();

    LockManager(ShadowCore core, LockStore store, LockIndex index, LockSettings settings) {
        this.core = core;
        this.store = store;
        this.index = index;
        this.settings = settings;
    }

    ShadowCore core() { return core; }

    LockSettings settings() { return settings; }

    void settings(LockSettings next) { this.settings = next; }

    LockStore store() { return store; }

    LockIndex index() { return index; }

    static long now() { return System.currentTimeMillis() / 1000L; }

    // ------------------------------------------------------------------
    //  Queries
    // ------------------------------------------------------------------

    /// How many locks this player owns, per the index.
    public int countOf(UUID player) { return index.count(player); }

    /// The lock limit this player currently resolves to, or `-1` for
    /// unlimited. Same resolution as [#limitOf(Player)] — permission nodes
    /// first, config default second.
    public int limitFor(Player player) {
        // limitOf reports unlimited as Integer.MAX_VALUE; callers of this method see -1 instead,
        // so a display never prints the raw maximum.
        int limit = limitOf(player);
        return limit == Integer.MAX_VALUE ? -1 : limit;
    }

    // ------------------------------------------------------------------
    //  Public API
    // ------------------------------------------------------------------

    @Override
    public int apiVersion() { return 1; }

    @Override
    public boolean isLocked(Block block) {
        return block != null && lockAt(block) != null;
    }

    @Override
    public boolean canAccess(UUID player, Block block) {
        // A null block or an unlocked block is open to everyone; only a lock found here can refuse
        // access.
        Lock lock = block == null ? null : lockAt(block);
        if (lock == null) return true;
        org.bukkit.entity.Player online = Bukkit.getPlayer(player);
        // The online player may be null, so the viewer is built with a null name and no live
        // player, and any check that needs one answers no.
        return LockRules.canOpen(lock, viewer(player, online == null ? null : online.getName(),
                online, lock, block), now(), expiry(lock));
    }

    @Override
    public boolean canManage(UUID player, Block block) {
        Lock lock = block == null ? null : lockAt(block);
        // Nobody manages an unlocked block, so this is false rather than true as in canAccess.
        if (lock == null) return false;
        // A plain viewer carries no land, orphan or group rights, so only the rules that use the
        // owner and members apply here.
        return LockRules.canManage(lock, LockRules.Viewer.plain(player, null), now());
    }

    @Override
    public Optional<UUID> ownerOf(Block block) {
        Lock lock = block == null ? null : lockAt(block);
        return lock == null ? Optional.empty() : Optional.of(lock.owner());
    }

    // ------------------------------------------------------------------
    //  Resolution
    // ------------------------------------------------------------------

    /// The lock protecting this block, or null. Expired members are dropped
    /// and pending names resolved to known UUIDs; any change is saved.
    Lock lockAt(Block block) {
        Lock lock = store.at(block);
        if (lock == null) return null;
        // Both calls return a new lock when something changes, so comparing identity with the
        // stored lock tells whether anything needs saving.
        Lock clean = lock.withoutExpired(now());
        // This loops over the stored lock's pending names, not clean's, so resolving one name
        // while looping leaves the iteration untouched.
        for (String name : lock.pending()) {
            UUID id = knownUuid(name);
            if (id != null) clean = clean.resolvePending(name, id);
        }
        // The save is only made on a change, so plain reads cost no store write or change event.
        if (clean != lock) save(block.getWorld(), clean, null, LockChangeEvent.Change.MEMBERS);
        return clean;
    }

    /// The UUID for a name from an online player, the profile cache or
    /// Bukkit's offline cache; null otherwise.
    UUID knownUuid(String name) {
        if (name == null) return null;
        org.bukkit.entity.Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online.getUniqueId();
        // The profile service may be absent, in which case this step is skipped and the offline
        // cache decides.
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        UUID cached = profiles == null ? null : profiles.cachedUuid(name);
        if (cached != null) return cached;
        org.bukkit.OfflinePlayer offline = Bukkit.getOfflinePlayerIfCached(name);
        return offline == null ? null : offline.getUniqueId();
    }

    /// Whether this material is lockable under the current settings.
    boolean lockable(Material material) {
        return settings.lockable().contains(material);
    }

    /// Any sign: standing, wall or hanging.
    static boolean isSign(Material material) {
        return Tag.ALL_SIGNS.isTagged(material);
    }

    /// The viewer for an online player.
    LockRules.Viewer viewer(Player player, Lock lock, Block block) {
        return viewer(player.getUniqueId(), player.getName(), player, lock, block);
    }

    /// As above, but `online` may be null when the player is offline; the
    /// checks that need a live player then answer no.
    LockRules.Viewer viewer(UUID id, String name, org.bukkit.entity.Player online, Lock lock, Block block) {
        Location at = block.getLocation();
        LockSettings s = settings;
        // Island ownership is only asked of the hook when one of the two settings that use it is
        // on.
        boolean islandOwner = (s.landOwnerIslands() || s.orphanOnIslandLeave())
                && core.hooks().islandOwner(id, at);
        boolean landOwner = (s.landOwnerIslands() && islandOwner)
                || (s.landOwnerRegions() && online != null && core.hooks().regionOwner(online, at));
        // A lock counts as orphaned for this viewer when the viewer owns the island and the lock's
        // owner is no longer a member there. Server-owned locks and the viewer's own locks never
        // count.
        boolean orphaned = s.orphanOnIslandLeave() && islandOwner
                && !lock.serverOwned() && !lock.owner().equals(id)
                && !core.hooks().islandMember(lock.owner(), at);
        // Membership is resolved lazily per group, so hooks are only asked for groups the lock
        // actually lists.
        java.util.function.Predicate<String> groups = group -> inGroup(group, id, online, lock, at);
        return new LockRules.Viewer(id, name, landOwner, orphaned, groups);
    }

    /// Group membership. Unknown groups count as "not a member" rather than
    /// errors.
    private boolean inGroup(String group, UUID id, org.bukkit.entity.Player online, Lock lock, Location at) {
        if (group == null) return false;
        switch (group) {
            case "team" -> {
                TeamService teams = core.serviceOrNull(TeamService.class);
                // The team that counts is the lock owner's team, not the viewer's.
                Team team = teams == null ? null : teams.of(lock.owner());
                return team != null && team.has(id);
            }
            case "island" -> { return core.hooks().islandMember(id, at); }
            case "region" -> { return online != null && core.hooks().regionMember(online, at); }
            default -> {
                // "perm:" is five characters, so "perm:vip" checks the node PERM_GROUP_PREFIX +
                // "vip". An offline viewer never matches a permission group.
                if (group.startsWith("perm:") && online != null) {
                    return online.hasPermission(PERM_GROUP_PREFIX + group.substring(5));
                }
                return false;
            }
        }
    }

    /// The configured expiry action when the owner has been away longer than
    /// the configured days, otherwise NONE.
    LockRules.Expiry expiry(Lock lock) {
        LockSettings s = settings;
        // A zero or negative day count turns expiry off entirely, and server-owned locks never
        // expire.
        if (s.expiryDays() <= 0 || lock.serverOwned()) return LockRules.Expiry.NONE;
        long lastSeen = lastSeen(lock.owner());
        return LockRules.ownerExpired(lastSeen, System.currentTimeMillis(), s.expiryDays())
                ? s.expiryAction() : LockRules.Expiry.NONE;
    }

    /// Whether the owner has been away longer than the configured expiry.
    boolean ownerExpired(Lock lock) {
        LockSettings s = settings;
        return s.expiryDays() > 0 && !lock.serverOwned()
                && LockRules.ownerExpired(lastSeen(lock.owner()), System.currentTimeMillis(), s.expiryDays());
    }

    /// Epoch millis, 0 meaning "not known". Online always counts as now;
    /// otherwise the cache answers, and a cold cache kicks off one read.
    long lastSeen(UUID owner) {
        // The current time is in millis here, unlike now(), which is in seconds.
        if (Bukkit.getPlayer(owner) != null) return System.currentTimeMillis();
        Long known = lastSeen.get(owner);
        if (known != null) return known;
        // Each owner is asked from storage at most once per run. Until the read completes, 0 is
        // returned, and the rules treat that as "not known".
        if (lastSeenAsked.add(owner) && core.storage().isReady()) {
            core.storage().players().load(owner).thenAccept(record -> {
                // The later of last join and last quit is taken as the last-seen time; a missing
                // record leaves the cache empty, and no second read is made.
                if (record != null) lastSeen.put(owner, Math.max(record.lastJoin(), record.lastQuit()));
            });
        }
        return 0;
    }

    /// Records the player as seen now.
    void seen(UUID player) { lastSeen.put(player, System.currentTimeMillis()); }

    // ------------------------------------------------------------------
    //  Bypass
    // ------------------------------------------------------------------

    boolean bypassing(Player player) {
        // The toggle alone is not enough; the permission is checked every time, so a revoked
        // permission turns bypass off at once.
        return bypass.contains(player.getUniqueId()) && player.hasPermission(PERM_BYPASS);
    }

    void bypass(Player player, boolean on) {
        if (on) bypass.add(player.getUniqueId());
        else bypass.remove(player.getUniqueId());
    }

    void forget(UUID player) {
        // lastSeen is kept, since it tracks owners, not the session of the player who is leaving.
        bypass.remove(player);
        lastNotice.remove(player);
    }

    void auditBypass(Player player, Lock lock, Block block) {
        core.audit().record(player, "lock-bypass", ownerName(lock.owner()), where(block));
    }

    // ------------------------------------------------------------------
    //  Geometry
    // ------------------------------------------------------------------

    /// Every block one lock covers. A double chest is both halves; a door is
    /// both its halves, plus the twin in connected-doors mode. Computed from
    /// the block data just read, never from chunk snapshots.
    List<Block> covered(Block target) {
        List<Block> out = new ArrayList<>();
        out.add(target);
        BlockData data = target.getBlockData();
        if (data instanceof Chest) {
            Block other = chestPartner(target);
            if (other != null) out.add(other);
        } else if (data instanceof Door door) {
            // Both halves resolve to the bottom half, so twin lookup always starts from the
            // bottom.
            boolean top = door.getHalf() == Bisected.Half.TOP;
            Block bottom = top ? target.getRelative(BlockFace.DOWN) : target;
            Block other = top ? bottom : target.getRelative(BlockFace.UP);
            // The other half is only added if it is the same material, so a half-broken door
            // covers just the remaining block.
            if (other.getType() == target.getType() && !out.contains(other)) out.add(other);
            if (settings.connectedDoors()) {
                Block twin = twinDoor(bottom);
                if (twin != null) {
                    out.add(twin);
                    Block twinTop = twin.getRelative(BlockFace.UP);
                    if (twinTop.getType() == twin.getType()) out.add(twinTop);
                }
            }
        }
        return out;
    }

    /// The other half of a double chest, or null.
    static Block chestPartner(Block half) { return chestPartner(half, false); }

    /// `placing` also accepts a partner that is still SINGLE, as happens
    /// while the second half is being placed.
    static Block chestPartner(Block half, boolean placing) {
        // A SINGLE chest has no partner, even while placing; only the partner may still be SINGLE.
        if (!(half.getBlockData() instanceof Chest chest) || chest.getType() == Chest.Type.SINGLE) return null;
        LockGeometry.Side facing = LockGeometry.Side.of(chest.getFacing().name());
        if (facing == null) return null;
        LockPos guess = LockGeometry.chestPartner(pos(half), facing, chest.getType().name());
        // The partner is looked for on the side given by this half's type, then on the opposite
        // side, so block data that disagrees with itself still finds a real partner.
        String opposite = chest.getType() == Chest.Type.LEFT ? "RIGHT" : "LEFT";
        LockPos other = guess == null ? null : LockGeometry.chestPartner(pos(half), facing, opposite);
        for (LockPos candidate : new LockPos[] {guess, other}) {
            if (candidate == null) continue;
            Block block = half.getWorld().getBlockAt(candidate.x(), candidate.y(), candidate.z());
            if (block.getType() != half.getType() || !(block.getBlockData() instanceof Chest partner)) continue;
            if (partner.getFacing() != chest.getFacing()) continue;
            // Two halves of the same type cannot pair; a LEFT half needs a RIGHT half.
            if (partner.getType() == chest.getType()) continue;
            if (!placing && partner.getType() == Chest.Type.SINGLE) continue;
            return block;
        }
        return null;
    }

    /// The other leaf of a double door: a bottom half beside this one with
    /// the same facing and the opposite hinge.
    Block twinDoor(Block bottom) {
        if (!(bottom.getBlockData() instanceof Door door)) return null;
        LockGeometry.Side facing = LockGeometry.Side.of(door.getFacing().name());
        for (LockPos side : LockGeometry.doorSides(pos(bottom), facing)) {
            Block candidate = bottom.getWorld().getBlockAt(side.x(), side.y(), side.z());
            if (candidate.getType() != bottom.getType() || !(candidate.getBlockData() instanceof Door other)) continue;
            // A double door's leaves share a facing but have opposite hinges; the same hinge means
            // two separate doors side by side.
            if (other.getFacing() != door.getFacing() || other.getHinge() == door.getHinge()) continue;
            if (other.getHalf() != Bisected.Half.BOTTOM) continue;
            return candidate;
        }
        return null;
    }

    static boolean isDoorLike(BlockData data) {
        return data instanceof Door || data instanceof TrapDoor || data instanceof Gate;
    }

    /// The block a sign is attached to: the wall behind it, above it for a
    /// hanging sign, or below it for a standing sign.
    static Block supportOf(Block sign) {
        BlockData data = sign.getBlockData();
        if (data instanceof WallSign wall) return sign.getRelative(wall.getFacing().getOppositeFace());
        if (data instanceof WallHangingSign hanging) return sign.getRelative(hanging.getFacing().getOppositeFace());
        // A ceiling hanging sign hangs from the block above. A wall hanging sign was already
        // handled, so this covers only the ceiling kind.
        if (data instanceof HangingSign) return sign.getRelative(BlockFace.UP);
        return sign.getRelative(BlockFace.DOWN);
    }

    /// What a sign protects: its support if lockable, otherwise a lockable
    /// door, trapdoor or gate right next to that support. One level only.
    Block signTarget(Block sign) {
        Block support = supportOf(sign);
        if (lockable(support.getType())) return support;
        // The search goes only one level from the support and returns the first match in this
        // order, so DOWN wins when several doors qualify.
        for (BlockFace face : new BlockFace[] {BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH,
                BlockFace.EAST, BlockFace.WEST, BlockFace.UP}) {
            Block near = support.getRelative(face);
            if (lockable(near.getType()) && isDoorLike(near.getBlockData())) return near;
        }
        return null;
    }

    static LockPos pos(Block block) { return new LockPos(block.getX(), block.getY(), block.getZ()); }

    static List<LockPos> positions(List<Block> blocks) {
        List<LockPos> out = new ArrayList<>(blocks.size());
        for (Block block : blocks) out.add(pos(block));
        return out;
    }

    // ------------------------------------------------------------------
    //  Creation — the one place a lock is born
    // ------------------------------------------------------------------

    /// The result of trying to create a lock: either the lock itself or the
    /// messages.yml key describing why not.
    record Created(String key, Lock lock, Object[] placeholders) {
        boolean ok() { return lock != null; }
    }

    /// Create a lock on `target`. [player] may be null for server actions;
    /// rules that are about a HUMAN acting (limits, builds, minigames) only
    /// apply when there IS one.
    Created create(Player player, UUID owner, Block target, Block sign,
                            LockCreateEvent.Origin origin, boolean checkBuild, List<Lock.Member> extra) {
        LockSettings s = settings;
        if (!lockable(target.getType())) {
            return new Created("lock.not-lockable", null, new Object[] {"block", blockName(target.getType())});
        }
        if (s.disabledIn(target.getWorld().getName())) {
            return new Created("lock.world-disabled", null, new Object[0]);
        }
        if (player != null && core.hooks().inMinigame(player)) {
            return new Created("lock.in-game", null, new Object[0]);
        }
        if (player != null && checkBuild && !core.buildProbe().canBuild(player, target.getLocation())) {
            return new Created("lock.cannot-build", null, new Object[0]);
        }
        List<Block> blocks = covered(target);
        for (Block block : blocks) {
            // Any covered half that is already locked decides the outcome, so a double chest never
            // carries two locks.
            Lock existing = lockAt(block);
            if (existing == null) continue;
            // A lock this player neither owns nor may manage is refused.
            boolean mine = player == null || existing.owner().equals(owner)
                    || LockRules.canManage(existing, LockRules.Viewer.plain(player.getUniqueId(), player.getName()), now());
            if (!mine) {
                return new Created("lock.already-locked", null, new Object[] {"owner", ownerName(existing.owner())});
            }
            // An existing lock the player may manage: attach the new sign to it
            // and save the change.
            if (sign != null) {
                // A manageable lock only gains the sign and is saved; no create event fires and
                // the limit is not checked.
                Lock attached = existing.withSign(pos(sign));
                save(block.getWorld(), attached, player, LockChangeEvent.Change.MEMBERS);
                return new Created("lock.attached", attached, new Object[0]);
            }
            return new Created("lock.already-yours", null, new Object[0]);
        }
        // The limit only applies when a player locks for themselves.
        if (player != null && owner.equals(player.getUniqueId())) {
            int limit = limitOf(player);
            int count = index.count(owner);
            // The limit is reached at equality: with a limit of 5 and 5 locks owned, a sixth is
            // refused.
            if (count >= limit) {
                return new Created("lock.limit-reached", null,
                        new Object[] {"count", String.valueOf(count), "limit", String.valueOf(limit)});
            }
        }
        // The event fires after every rule check, so listeners only see attempts that would
        // otherwise succeed.
        LockCreateEvent event = new LockCreateEvent(player, owner, blocks, origin);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return new Created("lock.create-cancelled", null, new Object[0]);
        }
        Lock lock = Lock.create(owner, positions(blocks),
                sign == null ? List.of() : List.of(pos(sign)), now());
        for (Lock.Member member : extra) lock = lock.withMember(member);
        save(target.getWorld(), lock, player, null);
        core.audit().record(player, "lock-create", ownerName(owner),
                where(target) + " " + target.getType());
        return new Created(sign == null ? "lock.created-no-sign" : "lock.created", lock,
                new Object[] {"block", blockName(target.getType())});
    }

    /// The lock limit this player resolves to right now.
    int limitOf(Player player) {
        // The unlimited node wins over any numbered limit node.
        if (player.hasPermission(PERM_UNLIMITED)) return Integer.MAX_VALUE;
        List<String> nodes = new ArrayList<>();
        for (org.bukkit.permissions.PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            // Only granted nodes are passed on; negated ones are ignored.
            if (info.getValue()) nodes.add(info.getPermission());
        }
        return LockGeometry.limit(nodes, settings.defaultLimit());
    }

    // ------------------------------------------------------------------
    //  Mutation plumbing
    // ------------------------------------------------------------------

    /// Store `lock`, update its index row and signs, and fire a change event
    /// when `change` is given.
    void save(World world, Lock lock, CommandSender actor, LockChangeEvent.Change change) {
        store.put(world, lock);
        index.put(indexRow(world, lock));
        refreshSigns(world, lock);
        // A lock with no blocks has no anchor block, so no change event is fired for it.
        if (change != null && !lock.blocks().isEmpty()) {
            LockPos first = lock.blocks().get(0);
            Bukkit.getPluginManager().callEvent(new LockChangeEvent(actor,
                    world.getBlockAt(first.x(), first.y(), first.z()), lock.id(), change));
        }
    }

    /// The index row for a lock, typed from its anchor block when that chunk
    /// is readable, otherwise from the previous row.
    Records.LockIndexRecord indexRow(World world, Lock lock) {
        // A lock's anchor is its first block, then its first sign, then the origin, so every lock
        // gets a row.
        LockPos anchor = lock.blocks().isEmpty()
                ? (lock.signs().isEmpty() ? new LockPos(0, 0, 0) : lock.signs().get(0))
                : lock.blocks().get(0);
        String type = "UNKNOWN";
        if (readable(world, anchor)) {
            type = world.getBlockAt(anchor.x(), anchor.y(), anchor.z()).getType().name();
        } else {
            // Carry the last known type forward, minus the auto marker.
            Records.LockIndexRecord known = index.row(lock.id());
            // The stored type may already carry the marker, so it is stripped first to keep it
            // from being doubled when it is added again below.
            if (known != null) type = known.type().replace(":auto", "");
        }
        // Flag 16 adds the `:auto` marker to the type.
        if (lock.flag(Lock.AUTO)) type = type + ":auto";
        // Lock creation time is in seconds from now(), so it is scaled to millis for the row.
        return new Records.LockIndexRecord(lock.id(), lock.owner(), world.getName(),
                anchor.x(), anchor.y(), anchor.z(), type, lock.created() * 1000L);
    }

    /// Forget a lock in store and index, break its signs in loaded chunks,
    /// audit the removal and fire a remove event.
    void remove(World world, Lock lock, CommandSender actor, LockRemoveEvent.Cause cause) {
        store.remove(world, lock);
        index.remove(lock.id());
        for (LockPos sign : lock.signs()) {
            // Signs in unloaded chunks are left standing; only the lock record is removed.
            if (!world.isChunkLoaded(sign.chunkX(), sign.chunkZ())) continue;
            Block block = world.getBlockAt(sign.x(), sign.y(), sign.z());
            core.scheduler().regionNow(block.getLocation(), () -> {
                // The block is checked again on the region thread, so something that replaced the
                // sign in the meantime is not broken.
                if (isSign(block.getType())) block.breakNaturally();
            });
        }
        LockPos first = lock.blocks().isEmpty() ? (lock.signs().isEmpty() ? null : lock.signs().get(0)) : lock.blocks().get(0);
        Block anchor = first == null ? null : world.getBlockAt(first.x(), first.y(), first.z());
        core.audit().record(actor, "lock-remove", ownerName(lock.owner()),
                cause.name().toLowerCase(java.util.Locale.ROOT) + (anchor == null ? "" : " " + where(anchor)));
        Bukkit.getPluginManager().callEvent(new LockRemoveEvent(actor, anchor, lock.id(), lock.owner(), cause));
    }

    /// Reflect a broken block or sign of `lock`: drop the cell, or the whole
    /// lock when it was the last block.
    void blockGone(Block block, Lock lock, CommandSender actor) {
        LockPos gone = pos(block);
        if (lock.isSign(gone)) {
            List<LockPos> signs = new ArrayList<>(lock.signs());
            // This removes by value, since a LockPos argument picks the remove(Object) overload.
            signs.remove(gone);
            save(block.getWorld(), lock.withSigns(signs), actor, LockChangeEvent.Change.MEMBERS);
            return;
        }
        List<LockPos> left = new ArrayList<>(lock.blocks());
        left.remove(gone);
        if (left.isEmpty()) {
            // The last block going removes the whole lock with cause OWNER, even when the actor is
            // null.
            remove(block.getWorld(), lock, actor, LockRemoveEvent.Cause.OWNER);
        } else {
            save(block.getWorld(), lock.withBlocks(left), actor, LockChangeEvent.Change.MEMBERS);
        }
    }

    /// Drop cells in readable chunks that no longer hold a lockable block, and
    /// signs that are gone. Cells in unreadable chunks are always kept. A lock
    /// left with no blocks is removed as an orphan and null is returned.
    Lock dropOrphans(World world, Lock lock) {
        List<LockPos> blocks = new ArrayList<>();
        boolean changed = false;
        for (LockPos pos : lock.blocks()) {
            if (!readable(world, pos)) { blocks.add(pos); continue; }
            // A cell whose block is a lockable kind that is turned off in the settings is still
            // kept, so changing the config does not strip existing locks.
            if (lockable(world.getBlockAt(pos.x(), pos.y(), pos.z()).getType())
                    || anyLockableLeftOf(world, pos)) blocks.add(pos);
            else changed = true;
        }
        List<LockPos> signs = new ArrayList<>();
        for (LockPos pos : lock.signs()) {
            if (!readable(world, pos)) { signs.add(pos); continue; }
            if (isSign(world.getBlockAt(pos.x(), pos.y(), pos.z()).getType())) signs.add(pos);
            else changed = true;
        }
        // With no change, the same instance is returned and nothing is saved.
        if (!changed) return lock;
        // Blocks left only in unreadable chunks still count, so a lock is never removed just
        // because its chunk is unloaded.
        if (blocks.isEmpty()) {
            remove(world, lock, null, LockRemoveEvent.Cause.ORPHAN);
            return null;
        }
        Lock trimmed = lock.withBlocks(blocks).withSigns(signs);
        save(world, trimmed, null, LockChangeEvent.Change.MEMBERS);
        return trimmed;
    }

    /// Whether the chunk is loaded and owned by the current region thread;
    /// any other chunk is treated as untouched, never "gone".
    static boolean readable(World world, LockPos pos) {
        // The ownership check keeps region-threaded servers from reading another region's chunk
        // and mistaking it for gone.
        return world.isChunkLoaded(pos.chunkX(), pos.chunkZ())
                && Bukkit.isOwnedByCurrentRegion(world, pos.chunkX(), pos.chunkZ());
    }

    /// Whether the block belongs to any lockable category, enabled or not.
    private boolean anyLockableLeftOf(World world, LockPos pos) {
        Material type = world.getBlockAt(pos.x(), pos.y(), pos.z()).getType();
        for (String category : LockSettings.CATEGORIES.keySet()) {
            if (LockSettings.materials(category).contains(type)) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------
    //  Signs
    // ------------------------------------------------------------------

    /// Rewrite every sign that shows `lock`. Lines are computed on the caller's
    /// thread; the writes are region-affine.
    void refreshSigns(World world, Lock lock) {
        if (lock.signs().isEmpty()) return;
        // The lines are built once and shared by every sign write.
        Component[] lines = signLines(lock);
        for (LockPos pos : lock.signs()) {
            if (!world.isChunkLoaded(pos.chunkX(), pos.chunkZ())) continue;
            Block block = world.getBlockAt(pos.x(), pos.y(), pos.z());
            core.scheduler().regionNow(block.getLocation(), () -> writeSign(block, lines));
        }
    }

    Component[] signLines(Lock lock) {
        // The third line shows the total of members, groups and pending names, and is left blank
        // when there are none.
        int others = lock.members().size() + lock.groups().size() + lock.pending().size();
        String mode = switch (lock.mode()) {
            case PRIVATE -> "lock.sign.mode-private";
            case PUBLIC -> "lock.sign.mode-public";
            case DEPOSIT -> "lock.sign.mode-deposit";
        };
        return new Component[] {
                core.messages().render(null, "lock.sign.line1"),
                core.messages().render(null, "lock.sign.line2", "owner", ownerName(lock.owner())),
                others == 0 ? Component.empty()
                        : core.messages().render(null, "lock.sign.line3", "count", String.valueOf(others)),
                core.messages().render(null, mode)
        };
    }

    static void writeSign(Block block, Component[] lines) {
        BlockState state = block.getState();
        if (!(state instanceof Sign sign)) return;
        // Both sides get the same text; lines past the fourth are ignored.
        for (Side side : Side.values()) {
            for (int i = 0; i < 4 && i < lines.length; i++) {
                sign.getSide(side).line(i, lines[i]);
            }
        }
        // Waxing keeps players from editing the text; update(true, false) forces the state without
        // a physics update.
        sign.setWaxed(true);
        sign.update(true, false);
    }

    // ------------------------------------------------------------------
    //  Messaging
    // ------------------------------------------------------------------

    /// Tell the player a lock stands in their way, at most once per notice
    /// cooldown, and fire a denied event every time.
    void deny(Player player, Block block, Lock lock, LockDeniedEvent.Attempt attempt) {
        long now = System.currentTimeMillis();
        Long last = lastNotice.get(player.getUniqueId());
        long cooldown = settings.noticeCooldown().toMillis();
        // Only the chat message is throttled by the cooldown; listeners get the denied event on
        // every attempt.
        if (last == null || now - last >= cooldown) {
            lastNotice.put(player.getUniqueId(), now);
            // Locks of expired owners get their own message.
            boolean expired = expiry(lock) != LockRules.Expiry.NONE;
            core.messages().send(player, expired ? "lock.denied-expired" : "lock.denied",
                    "block", blockName(block.getType()), "owner", ownerName(lock.owner()));
        }
        Bukkit.getPluginManager().callEvent(new LockDeniedEvent(player, block, lock.owner(), attempt));
    }

    /// A display name the players actually recognise: for the server that is
    /// a label, for people it is a name.
    String ownerName(UUID owner) {
        if (Lock.SERVER.equals(owner)) return core.messages().plain(core.messages().render(null, "lock.server-owner"));
        org.bukkit.entity.Player online = Bukkit.getPlayer(owner);
        if (online != null) return online.getName();
        org.bukkit.OfflinePlayer offline = Bukkit.getOfflinePlayer(owner);
        // For an unknown offline name, the first 8 characters of the UUID are shown, which is its
        // first hyphen-free group.
        return offline.getName() == null ? owner.toString().substring(0, 8) : offline.getName();
    }

    /// A translatable material name for the `block` placeholder, rendered by
    /// the client in its own locale.
    static net.kyori.adventure.text.Component blockName(Material type) {
        return net.kyori.adventure.text.Component.translatable(type.translationKey());
    }

    static String where(Block block) {
        return block.getWorld().getName() + " " + block.getX() + " " + block.getY() + " " + block.getZ();
    }

    /// Tell the owner now if online, otherwise by mail when storage is ready.
    void tellOwner(Lock lock, String key, Object... placeholders) {
        // Server-owned locks have no one to tell.
        if (lock.serverOwned()) return;
        org.bukkit.entity.Player online = Bukkit.getPlayer(lock.owner());
        if (online != null) {
            core.messages().send(online, key, placeholders);
            return;
        }
        // When storage is not ready, an offline owner's notice is dropped, not queued.
        if (!core.storage().isReady()) return;
        String text = core.messages().plain(core.messages().render(null, key, placeholders));
        // The message is rendered as plain text, since mail stores a string rather than a
        // component.
        core.storage().mail().send(new Records.MailRecord(0L, lock.owner(), null,
                "ShadowEssentials", text, System.currentTimeMillis(), null, null));
    }
}
