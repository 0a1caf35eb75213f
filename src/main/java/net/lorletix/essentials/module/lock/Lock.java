/*
 * Holds one lock's state as an immutable record: its id, owner, mode, flag bits, auto-close
 * seconds, protected blocks and signs, members, groups and pending names. The compact constructor
 * normalises every instance. Each with* method builds its change on a copy and passes it through
 * next, which keeps id and created and adds one to revision. Methods that find nothing to change
 * return this, so the revision only moves when something changed; query methods read the lists
 * directly.
 */
package net.lorletix.essentials.module.lock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A lock, immutably. Every change returns the next state with the revision advanced.
 */
public record Lock(UUID id, int revision, UUID owner, Mode mode, int flags, int autoClose, long created,
                   List<LockPos> blocks,   // what the lock protects
                   List<LockPos> signs,    // signs attached to the lock
                   List<Member> members,
                   List<String> groups,
                   List<String> pending) {

    /* The nil UUID marks a lock owned by the server itself. */
    public static final UUID SERVER = new UUID(0L, 0L);

    /**
     * The flags are bits OR-ed into one int, so flags 9 means HOPPER_IN and EXPLOSIONS.
     */
    public static final int HOPPER_IN = 1, HOPPER_OUT = 2, REDSTONE = 4, EXPLOSIONS = 8;
    public static final int AUTO = 16;

    public enum Mode {PRIVATE, PUBLIC, DEPOSIT;
        public static Mode parse(String raw) {
            if (raw == null) return null;
            // Matching ignores case after trimming, so " deposit " gives DEPOSIT; an unknown name
            // gives null instead of throwing.
            try {return valueOf(raw.trim().toUpperCase(Locale.ROOT));} catch (IllegalArgumentException e) {return null;}
        }
    }

    public enum Role {USER, MANAGER}

    /** A granted player, with an optional expiry (0 = permanent). */
    public record Member(UUID id, Role role, long expires) {
        /**
         * nowSeconds comes from the caller's clock in seconds; zero or a negative value never
         * expires, and a member counts as expired from the exact second stored.
         */
        public boolean expired(long nowSeconds) {return expires > 0 && expires <= nowSeconds;}
    }

    public Lock {
        // Nulls become defaults and lists become unmodifiable copies, so callers cannot change a
        // lock's lists after construction; List.copyOf rejects null elements with a
        // NullPointerException.
        mode = mode == null ? Mode.PRIVATE : mode;
        blocks = blocks == null ? List.of() : List.copyOf(blocks);
        signs = signs == null ? List.of() : List.copyOf(signs);
        members = members == null ? List.of() : List.copyOf(members);
        groups = groups == null ? List.of() : List.copyOf(groups);
        pending = pending == null ? List.of() : List.copyOf(pending);
        // This clamps to 0..255, the range of the single unsigned byte LockCodec stores; 300
        // becomes 255 and -5 becomes 0.
        autoClose = Math.max(0, Math.min(255, autoClose));
    }

    /** A fresh private lock: revision 1, nothing shared, auto-close off. */
    public static Lock create(UUID owner, List<LockPos> blocks, List<LockPos> signs, long now) {
        // Each new lock gets a random id and starts at revision 1.
        return new Lock(UUID.randomUUID(), 1, owner, Mode.PRIVATE, 0, 0, now, blocks, signs,
                List.of(), List.of(), List.of());
    }

    public boolean serverOwned() {return SERVER.equals(owner);}

    public boolean flag(int bit) {return (flags & bit) != 0;}

    public boolean covers(LockPos p) {return blocks.contains(p) || signs.contains(p);}

    public boolean isSign(LockPos p) {return signs.contains(p);}

    /**
     * Returns the first member whose id matches, or null when none does.
     */
    public Member member(UUID player) {
        for (Member m : members) if (m.id().equals(player)) return m;
        return null;
    }

    /**
     * Returns a new mutable list, with blocks first and then signs.
     */
    public List<LockPos> positions() {
        List<LockPos> all = new ArrayList<>(blocks.size() + signs.size());
        all.addAll(blocks);
        all.addAll(signs);
        return all;
    }

    /**
     * Every change funnels through here, which is what advances the revision; the result goes back
     * through the constructor, so normalisation applies again.
     */
    private Lock next(UUID owner, Mode mode, int flags, int autoClose, List<LockPos> blocks, List<LockPos> signs,
                      List<Member> members, List<String> groups, List<String> pending) {
        return new Lock(id, revision + 1, owner, mode, flags, autoClose, created, blocks, signs, members, groups, pending);
    }

    public Lock withOwner(UUID owner) {
        List<Member> members = new ArrayList<>(this.members);
        members.removeIf(m -> m.id().equals(owner)); // an owner is not also a member
        return next(owner, mode, flags, autoClose, blocks, signs, members, groups, pending);
    }

    public Lock withMode(Mode mode) {
        return next(owner, mode, flags, autoClose, blocks, signs, members, groups, pending);
    }

    public Lock withFlag(int bit, boolean on) {
        // With flags 5, withFlag(REDSTONE, false) gives 1; the revision advances even when the bit
        // already had the requested value.
        return next(owner, mode, on ? flags | bit : flags & ~bit, autoClose, blocks, signs, members, groups, pending);
    }

    public Lock withAutoClose(int seconds) {
        // Out-of-range seconds are clamped by the constructor, not rejected.
        return next(owner, mode, flags, seconds, blocks, signs, members, groups, pending);
    }

    public Lock withMember(Member member) {
        // Granting the owner changes nothing and keeps the revision.
        if (member.id().equals(owner)) return this;
        List<Member> members = new ArrayList<>(this.members);
        // An existing entry for the same player is replaced, so the new role and expiry win and
        // the entry moves to the end.
        members.removeIf(m -> m.id().equals(member.id()));
        members.add(member);
        return next(owner, mode, flags, autoClose, blocks, signs, members, groups, pending);
    }

    public Lock withoutMember(UUID player) {
        List<Member> members = new ArrayList<>(this.members);
        // If the player was not a member, the same instance comes back.
        if (!members.removeIf(m -> m.id().equals(player))) return this;
        return next(owner, mode, flags, autoClose, blocks, signs, members, groups, pending);
    }

    public Lock withoutExpired(long now) {
        List<Member> members = new ArrayList<>(this.members);
        if (!members.removeIf(m -> m.expired(now))) return this;
        return next(owner, mode, flags, autoClose, blocks, signs, members, groups, pending);
    }

    public Lock withGroup(String group, boolean add) {
        // Groups are stored lower-case and removal lowers the name too, so "Staff" removes
        // "staff"; a null group throws.
        String g = group.toLowerCase(Locale.ROOT);
        List<String> groups = new ArrayList<>(this.groups);
        // The short-circuit adds only when the group is absent, so a duplicate add or a missing
        // remove leaves changed false.
        boolean changed = add ? !groups.contains(g) && groups.add(g) : groups.remove(g);
        if (!changed) return this;
        return next(owner, mode, flags, autoClose, blocks, signs, members, groups, pending);
    }

    public Lock withBlocks(List<LockPos> blocks) {
        return next(owner, mode, flags, autoClose, blocks, signs, members, groups, pending);
    }

    public Lock withSigns(List<LockPos> signs) {
        return next(owner, mode, flags, autoClose, blocks, signs, members, groups, pending);
    }

    public Lock withSign(LockPos sign) {
        // A sign already present returns this, with no revision change.
        if (signs.contains(sign)) return this;
        List<LockPos> signs = new ArrayList<>(this.signs);
        signs.add(sign);
        return withSigns(signs);
    }

    public Lock resolvePending(String groupName, UUID resolved) {
        List<String> pending = new ArrayList<>(this.pending);
        // Matching ignores case and removes every matching pending entry.
        if (!pending.removeIf(p -> p.equalsIgnoreCase(groupName))) return this;
        Lock withoutPending = next(owner, mode, flags, autoClose, blocks, signs, members, groups, pending);
        // When resolved is not the owner, the revision grows by two, once here and once in
        // withMember, and any existing entry for that player becomes a permanent USER.
        return resolved.equals(owner) ? withoutPending : withoutPending.withMember(new Member(resolved, Role.USER, 0));
    }

    public boolean hasPending(String groupName) {
        for (String p : pending) if (p.equalsIgnoreCase(groupName)) return true;
        return false;
    }
}
