package net.lorletix.essentials.module.core;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.storage.model.Records;
import net.lorletix.essentials.core.util.LocationUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Owns the lifecycle of {@link PlayerProfile} views: online players stay
 * resident; recently-seen offline players sit in a small LRU cache; writes go
 * through the storage facade.
 */
public final class ProfileService {

    private static final int MAX_CACHED = 512;

    private final ShadowCore core;
    private final Map<UUID, PlayerProfile> online = new ConcurrentHashMap<>();
    /**
     * Access-ordered map: reads move an entry to the newest end, and once it holds more than 512
     * entries the least recently used one is dropped.
     */
    private final Map<UUID, PlayerProfile> cache = Collections.synchronizedMap(
            new LinkedHashMap<UUID, PlayerProfile>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<UUID, PlayerProfile> eldest) {
                    return size() > MAX_CACHED;
                }
            });
    /** lowercase name -> uuid, learned on load and register; backs offline resolution. */
    private final Map<String, UUID> nameIndex = new ConcurrentHashMap<>();
    /** uuids whose stored record could not be read; their placeholder profiles are never written. */
    private final Set<UUID> unloaded = ConcurrentHashMap.newKeySet();

    public ProfileService(ShadowCore core) {
        this.core = core;
    }

    public Optional<PlayerProfile> of(UUID uuid) {
        PlayerProfile online = this.online.get(uuid);
        if (online != null) return Optional.of(online);
        // Online players win over the cache; a miss in both gives empty, with no storage lookup.
        return Optional.ofNullable(cache.get(uuid));
    }

    public PlayerProfile of(Player player) {
        // Creates an online profile from the live player when none is resident, without loading
        // storage.
        return online.computeIfAbsent(player.getUniqueId(), uuid -> new PlayerProfile(uuid, player.getName()));
    }

    public Collection<PlayerProfile> onlineProfiles() {
        return online.values();
    }

    /**
     * Loads (creating if needed) the profile for a joining player.
     *
     * @return a future completing with the profile
     */
    public CompletableFuture<PlayerProfile> load(UUID uuid, String name, String ip) {
        if (!core.storage().isReady()) {
            // When storage is not ready, the fresh profile is never cached, indexed or saved.
            return CompletableFuture.completedFuture(new PlayerProfile(uuid, name));
        }
        long now = System.currentTimeMillis();
        return core.storage().players().load(uuid).thenApply(record -> {
            PlayerProfile profile = record == null
                    ? freshProfile(uuid, name, now) : fromRecord(record);
            // Stored names are refreshed to the current one, which also marks the profile dirty.
            if (!name.equals(profile.name())) profile.name(name);
            profile.lastJoin(Instant.ofEpochMilli(now));
            profile.lastIp(ip);
            // The session starts only after the stored playtime is loaded, so commitSession adds
            // onto the right total.
            profile.startSession();
            cache.put(uuid, profile);
            nameIndex.put(name.toLowerCase(Locale.ROOT), uuid);
            unloaded.remove(uuid);
            // Saving straight away writes the new join time, IP and any name change.
            save(profile);
            return profile;
        }).exceptionally(error -> {
            core.errors().report(error, "profile-load");
            unloaded.add(uuid);
            // On a failed load the player still gets a blank profile, but the stored record is not
            // touched.
            return new PlayerProfile(uuid, name);
        });
    }

    private PlayerProfile freshProfile(UUID uuid, String name, long now) {
        PlayerProfile profile = new PlayerProfile(uuid, name);
        profile.firstJoin(Instant.ofEpochMilli(now));
        profile.lastJoin(Instant.ofEpochMilli(now));
        return profile;
    }

    private PlayerProfile fromRecord(Records.PlayerRecord record) {
        PlayerProfile profile = new PlayerProfile(record.uuid(), record.name());
        profile.firstJoin(Instant.ofEpochMilli(record.firstJoin()));
        profile.lastJoin(Instant.ofEpochMilli(record.lastJoin()));
        profile.lastQuit(Instant.ofEpochMilli(record.lastQuit()));
        profile.storedPlaytimeMillis(record.playtime());
        profile.lastIp(record.lastIp());
        profile.locale(record.locale());
        profile.nickname(record.nickname());
        profile.flagBits(record.flags());
        profile.lastLocation(LocationUtil.deserialize(record.lastLocation()));
        // Setters above mark dirty, so this resets the state to match storage.
        profile.clean();
        return profile;
    }

    private Records.PlayerRecord toRecord(PlayerProfile profile) {
        Location loc = profile.lastLocation();
        return new Records.PlayerRecord(
                profile.uuid(), profile.name(),
                profile.firstJoin().toEpochMilli(),
                profile.lastJoin().toEpochMilli(),
                profile.lastQuit().toEpochMilli(),
                profile.storedPlaytimeMillis(),
                profile.lastIp(), profile.locale(), profile.nickname(),
                profile.flagBits(),
                loc == null ? null : LocationUtil.serialize(loc));
    }

    /** Registers a newly-resolved profile as online. */
    public void register(PlayerProfile profile) {
        online.put(profile.uuid(), profile);
        nameIndex.put(profile.name().toLowerCase(Locale.ROOT), profile.uuid());
    }

    /** Offline name -> uuid resolution from the in-memory name index. */
    public UUID cachedUuid(String name) {
        // Lookup ignores case; names seen in neither load nor register resolve to null.
        return name == null ? null : nameIndex.get(name.toLowerCase(Locale.ROOT));
    }

    public void unregister(UUID uuid) {
        PlayerProfile profile = online.remove(uuid);
        if (profile != null) {
            profile.endSession();
            profile.lastQuit(Instant.now());
            // Storage is unloaded only after the final save completes.
            save(profile).thenRun(() -> core.storage().unload(uuid));
            // Keep the profile around briefly (offline lookups) via the LRU.
            cache.put(uuid, profile);
        }
    }

    /** Writes one profile back to storage. */
    public CompletableFuture<Void> save(PlayerProfile profile) {
        if (!core.storage().isReady()) return CompletableFuture.completedFuture(null);
        if (unloaded.contains(profile.uuid())) return CompletableFuture.completedFuture(null);
        // The running session is folded in first, so the record holds up-to-date playtime.
        profile.commitSession();
        Records.PlayerRecord record = toRecord(profile);
        // Cleaned before the write finishes; a failed write is swallowed to null and will not
        // leave the profile dirty.
        profile.clean();
        return core.storage().players().save(record).exceptionally(error -> null);
    }

    /** Saves every online profile (autosave path). */
    public void saveAll() {
        for (PlayerProfile profile : online.values()) save(profile);
        core.storage().flush();
    }

    /** Shutdown variant: best-effort with a small bound. */
    public void saveAllBlocking() {
        for (PlayerProfile profile : online.values()) {
            // endSession before saving stops the clock, so playtime is final and shutdown is not
            // counted twice.
            profile.endSession();
            try {
                // Each save waits up to 3 seconds; timeouts and errors are ignored so shutdown
                // keeps moving.
                save(profile).get(3, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                // best effort during shutdown
            }
        }
        core.storage().flush();
    }

    /** Resolves a name to a UUID, online-first then by storage lookup. */
    public CompletableFuture<UUID> findUuid(String name) {
        // Only an exact online name match is used before the storage lookup.
        Player exact = Bukkit.getPlayerExact(name);
        if (exact != null) return CompletableFuture.completedFuture(exact.getUniqueId());
        if (!core.storage().isReady()) return CompletableFuture.completedFuture(null);
        return core.storage().players().findByName(name);
    }

    /** Tab-completion suggestions from any known name. */
    public CompletableFuture<List<String>> knownNames(String prefix, int limit) {
        if (!core.storage().isReady()) return CompletableFuture.completedFuture(List.of());
        return core.storage().players().namesStartingWith(prefix, limit);
    }

    /**
     * @return the player's chosen locale tag, or null when none is set or the
     *         player is not online.
     */
    public String localeTagOf(UUID uuid) {
        PlayerProfile profile = online.get(uuid);
        return profile == null ? null : profile.locale();
    }
}
