package net.lorletix.essentials.module.lock;

import java.util.UUID;
import java.util.function.Predicate;

/**
 * The access rules for locks as pure functions. The caller gathers the facts (who is looking,
 * when, which expiry applies); the rules themselves do not touch Bukkit.
 */
public final class LockRules {

    private LockRules() {
    }

    /** What an expired owner's lock turns into. */
    public enum Expiry { NONE, UNLOCK, BREAKABLE }

    /** What the rules need to know about the player in question. */
    public record Viewer(UUID id, String name, boolean landOwner, boolean orphaned,
                         Predicate<String> inGroup) {
        public static Viewer plain(UUID id, String name) {
            return new Viewer(id, name, false, false, group -> false);
        }
    }

    /** A server-owned lock has no player owner. */
    public static boolean isOwner(Lock lock, UUID player) {
        // A null player is never the owner. A server-owned lock has no owner, whatever its owner
        // field holds.
        return player != null && !lock.serverOwned() && lock.owner().equals(player);
    }

    /** The role of a member whose time has not yet run out, or {@code null}. */
    public static Lock.Role roleOf(Lock lock, UUID player, long nowSeconds) {
        Lock.Member member = lock.member(player);
        // A member whose time has run out counts the same as no member.
        return member == null || member.expired(nowSeconds) ? null : member.role();
    }

    /** Whether the player counts as keyholder at all: owner, member, pending name or group. */
    public static boolean isMember(Lock lock, Viewer viewer, long nowSeconds) {
        if (isOwner(lock, viewer.id())) return true;
        if (roleOf(lock, viewer.id(), nowSeconds) != null) return true;
        // Names are matched only when the viewer carries one.
        if (viewer.name() != null && lock.hasPending(viewer.name())) return true;
        // A null inGroup means group entries are ignored.
        for (String group : lock.groups())
            if (viewer.inGroup() != null && viewer.inGroup().test(group)) return true;
        return false;
    }

    /** May the player open and use the locked block. */
    public static boolean canOpen(Lock lock, Viewer viewer, long nowSeconds, Expiry expiry) {
        if (isMember(lock, viewer, nowSeconds)) return true;
        // Public and deposit locks open for everyone; canTake is what restricts taking from
        // deposit locks.
        if (lock.mode() == Lock.Mode.PUBLIC || lock.mode() == Lock.Mode.DEPOSIT) return true;
        // Other modes open up only when expired to UNLOCK or orphaned.
        if (expiry == Expiry.UNLOCK) return true;
        return viewer.orphaned();
    }

    /**
     * May the player remove items from the container. Deposit locks let anyone put items in, but
     * only keyholders take them out.
     */
    public static boolean canTake(Lock lock, Viewer viewer, long nowSeconds, Expiry expiry) {
        if (lock.mode() != Lock.Mode.DEPOSIT) return canOpen(lock, viewer, nowSeconds, expiry);
        // On deposit locks, BREAKABLE does not let strangers take items; only keyholders, UNLOCK
        // or an orphaned lock do.
        return isMember(lock, viewer, nowSeconds) || expiry == Expiry.UNLOCK || viewer.orphaned();
    }

    /** May the player change the lock itself: the owner or a manager. */
    public static boolean canManage(Lock lock, Viewer viewer, long nowSeconds) {
        // A manager whose membership has expired loses the right to manage.
        return isOwner(lock, viewer.id()) || roleOf(lock, viewer.id(), nowSeconds) == Lock.Role.MANAGER;
    }

    /** May the player appoint and dismiss managers. Managers make managers not. */
    public static boolean canManageManagers(Lock lock, Viewer viewer) {
        return isOwner(lock, viewer.id());
    }

    /** Whether the player may change the given flag bit. */
    public static boolean canChangeFlag(Lock lock, Viewer viewer, long nowSeconds, int bit) {
        // Flag bit 8 is the owner's alone.
        if (bit == Lock.EXPLOSIONS) return isOwner(lock, viewer.id());
        return canManage(lock, viewer, nowSeconds);
    }

    /** Only the owner may pass the lock on. */
    public static boolean canTransfer(Lock lock, Viewer viewer) {
        return isOwner(lock, viewer.id());
    }

    /**
     * May the player remove the lock altogether: the owner, the land owner, or anyone when the
     * lock is orphaned.
     */
    public static boolean canRemove(Lock lock, Viewer viewer, Expiry expiry) {
        return isOwner(lock, viewer.id()) || viewer.landOwner() || viewer.orphaned();
    }

    /**
     * May the player break the locked block: the owner, anyone when orphaned, or anyone once the
     * expiry makes it breakable or unlocked.
     */
    public static boolean canBreak(Lock lock, Viewer viewer, Expiry expiry) {
        return isOwner(lock, viewer.id()) || viewer.orphaned()
                || expiry == Expiry.BREAKABLE || expiry == Expiry.UNLOCK;
    }

    /**
     * May a hopper carry its items from source to destination. Unlocked to unlocked always moves,
     * and so do locks of the same owner; otherwise a locked source needs flag bit 2 and a locked
     * destination needs flag bit 1.
     */
    public static boolean hopperAllowed(Lock source, Lock destination) {
        if (source == null && destination == null) return true;
        // Locks with the same owner are allowed before any flag is checked.
        if (source != null && destination != null && source.owner().equals(destination.owner())) return true;
        // A locked source without flag 2 blocks the move even into an unlocked destination.
        if (source != null && !source.flag(Lock.HOPPER_OUT)) return false;
        return destination == null || destination.flag(Lock.HOPPER_IN);
    }

    /** Whether an owner has been absent for longer than the given number of days. */
    public static boolean ownerExpired(long lastSeenMillis, long nowMillis, int afterDays) {
        // 0 days turns expiry off, and a lastSeen of 0 never expires. The gap must be strictly
        // longer: 30 days is 2,592,000,000 ms, and the long multiplier keeps this from overflowing
        // int.
        return afterDays > 0 && lastSeenMillis > 0 && (nowMillis - lastSeenMillis) > afterDays * 86_400_000L;
    }
}
