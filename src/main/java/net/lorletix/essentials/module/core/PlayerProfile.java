/*
 * Holds one player's stored state in memory and tracks, through a volatile dirty flag, whether it
 * has changed since the last write. Most setters mark it dirty, but firstJoin, flagBits and
 * storedPlaytimeMillis do not, so a loader can fill them and then call clean(). Playtime is the
 * committed milliseconds plus a running session measured from sessionStart, where zero means no
 * session is running. Feature flags are packed into one int and read or changed through the Flag
 * enum.
 */
package net.lorletix.essentials.module.core;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

import org.bukkit.Location;

/**
 * Mutable in-memory view of one player's stored state: identity, session
 * timing, locale, last location and flags.
 */
public final class PlayerProfile {

    /** Per-player feature flags — one bit each in a packed int. */
    public enum Flag {
        /**
         * Each constant owns one distinct bit, so any mix of the twenty flags fits in one int.
         * Persisted bits depend on these positions, so renumbering changes what stored values
         * mean.
         */
        FLY(1 << 0),
        GOD(1 << 1),
        VANISH(1 << 2),
        AFK(1 << 3),
        SOCIAL_SPY(1 << 4),
        COMMAND_SPY(1 << 5),
        MSG_TOGGLE(1 << 6),
        TPA_TOGGLE(1 << 7),
        MENTIONS_OFF(1 << 8),
        STAFF_CHAT(1 << 9),
        TEAM_CHAT(1 << 10),
        CHEST_SORT(1 << 11),
        AUTO_PICKUP(1 << 12),
        AUTO_PICKUP_XP(1 << 13),
        AUTOTOOL(1 << 14),
        AUTOTOOL_WEAPONS(1 << 15),
        AUTOTOOL_INVENTORY(1 << 16),
        AUTOTOOL_SWAPBACK(1 << 17),
        AUTOTOOL_ORES_SILK(1 << 18),
        AUTOTOOL_ORES_ANY(1 << 19);

        private final int bit;
        Flag(int bit) { this.bit = bit; }
        public int bit() { return bit; }
    }

    private final UUID uuid;
    private String name;
    private String nickname;
    private Instant firstJoin;
    private Instant lastJoin;
    private Instant lastQuit;
    private long playtimeMillis;
    private long sessionStart;
    private String lastIp;
    private String locale;
    private Location lastLocation;
    private int flags;
    /**
     * Volatile so that a write made on one thread is seen by another thread calling isDirty.
     */
    private volatile boolean dirty;

    public PlayerProfile(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
        this.firstJoin = Instant.now();
        this.lastJoin = Instant.now();
        this.lastQuit = Instant.EPOCH;
        // A new profile starts its session at construction, so playtime() counts from here.
        this.sessionStart = System.currentTimeMillis();
    }

    public UUID uuid() { return uuid; }
    public String name() { return name; }
    public String nickname() { return nickname; }
    public Instant firstJoin() { return firstJoin; }
    public Instant lastJoin() { return lastJoin; }
    public Instant lastQuit() { return lastQuit; }
    public String lastIp() { return lastIp; }
    public String locale() { return locale; }
    public Location lastLocation() { return lastLocation; }

    /** @return packed flag bits, for db persistence. */
    public int flagBits() { return flags; }

    /** @return whether this view still needs flushing to storage. */
    public boolean isDirty() { return dirty; }

    public void name(String name) { this.name = name; dirty = true; }
    public void nickname(String nickname) { this.nickname = nickname; dirty = true; }
    public void firstJoin(Instant firstJoin) { this.firstJoin = firstJoin; }
    public void lastJoin(Instant lastJoin) { this.lastJoin = lastJoin; dirty = true; }
    public void lastQuit(Instant lastQuit) { this.lastQuit = lastQuit; dirty = true; }
    public void lastIp(String lastIp) { this.lastIp = lastIp; dirty = true; }
    public void locale(String locale) { this.locale = locale; dirty = true; }
    public void lastLocation(Location lastLocation) { this.lastLocation = lastLocation; dirty = true; }
    public void flagBits(int flags) { this.flags = flags; }

    public void clean() { this.dirty = false; }
    public void markDirty() { this.dirty = true; }

    public void startSession() { this.sessionStart = System.currentTimeMillis(); }

    /** @return live playtime, including the running session. */
    public Duration playtime() {
        long total = playtimeMillis;
        // Example: 60000 ms committed and a session started 30000 ms ago give 90000 ms.
        if (sessionStart > 0) total += System.currentTimeMillis() - sessionStart;
        return Duration.ofMillis(total);
    }

    /** @return stored (committed) playtime without the running session. */
    public long storedPlaytimeMillis() { return playtimeMillis; }

    public void storedPlaytimeMillis(long millis) { this.playtimeMillis = millis; }

    /** Folds the running session into stored playtime and restarts the clock. */
    public void commitSession() {
        if (sessionStart > 0) {
            playtimeMillis += System.currentTimeMillis() - sessionStart;
            // Restarting the clock at the current time means the next commit adds only the time
            // since this one, so no span is counted twice.
            sessionStart = System.currentTimeMillis();
            dirty = true;
        }
    }

    public void endSession() {
        commitSession();
        // Zero marks that no session is running, so later commits and playtime() add nothing until
        // startSession is called.
        sessionStart = 0L;
    }

    public boolean flag(Flag flag) { return (flags & flag.bit()) != 0; }

    public void flag(Flag flag, boolean value) {
        // Example: flags 0b101 with GOD (0b10) set to true gives 0b111, and clearing VANISH
        // (0b100) from that gives 0b011.
        int updated = value ? (flags | flag.bit()) : (flags & ~flag.bit());
        // Dirty is set only when a bit actually changes, so setting a flag to its current value
        // causes no write.
        if (updated != flags) {
            flags = updated;
            dirty = true;
        }
    }

    /** Toggles the flag. @return the new state. */
    public boolean toggle(Flag flag) {
        boolean next = !flag(flag);
        flag(flag, next);
        return next;
    }

    public String displayName() {
        // A null or blank nickname falls back to the account name.
        return nickname == null || nickname.isBlank() ? name : nickname;
    }
}
