/*
 * Loads tier definitions from the config files under vips/, keeps each player's active grants
 * loaded from storage, and works out which tiers a player holds by combining those grants,
 * permission checks for online players and inheritance chains. Perk lookups walk the held tiers
 * from highest weight down, merge values by the configured strategy and keep the result per player
 * until the cache is invalidated. Granting and revoking write to storage, queue tier commands on
 * the global scheduler, reload the grant list and clear cached perks. Tiers must be loaded first,
 * because unknown tier ids are dropped from activeTiers and rejected by grant.
 */
package net.lorletix.essentials.module.vip;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** VIP/Rank engine managing tiers, grants, permission detection, and perk resolution. */
public final class VipService {

    /**
     * A null expiresAt marks a permanent grant; both timestamps are epoch milliseconds compared
     * against System.currentTimeMillis.
     */
    public record Grant(long id, UUID player, String tier, long grantedAt, Long expiresAt, String source) {
        public boolean permanent() {
            return this.expiresAt == null;
        }

        public boolean expired() {
            // Expiry is inclusive, so a grant whose expiresAt equals the current millisecond
            // already counts as expired.
            return this.expiresAt != null && this.expiresAt <= System.currentTimeMillis();
        }

        public Duration remaining() {
            if (this.expiresAt == null) return TimeUtil.PERMANENT;
            // Clamped at zero so a grant past its expiry reports an empty duration instead of a
            // negative one.
            return Duration.ofMillis(Math.max(0, this.expiresAt - System.currentTimeMillis()));
        }
    }

    /**
     * Selects how intValue merges numbers from several tiers; HIGHEST_WEIGHT keeps the value of
     * the first tier that defines the key, which is the heaviest because activeTiers sorts
     * descending.
     */
    public enum ValueStrategy {
        HIGHEST, LOWEST, HIGHEST_WEIGHT, SUM
    }

    private final ShadowCore core;

    /**
     * Keyed by lowercased tier id in config file order; loadTiers clears and refills it in place.
     */
    private final Map<String, VipTier> tiers = new LinkedHashMap<>();
    private final Map<UUID, List<Grant>> grants = new ConcurrentHashMap<>();
    /**
     * Per-player memo of resolved perks, keyed by a "flag:", "mul:" or "int:" prefix plus the perk
     * key so the three kinds never collide.
     */
    private final Map<UUID, Map<String, Object>> perkCache = new ConcurrentHashMap<>();
    private final Map<String, String> perkDescriptions = new LinkedHashMap<>();

    private ValueStrategy valueStrategy = ValueStrategy.HIGHEST;
    /**
     * Kept as uppercase strings; any value not matched in flag or multiplier falls through to the
     * default OR or min/max merge.
     */
    private String multiplierStrategy = "BEST";
    private String flagStrategy = "ANY_TRUE";

    public VipService(ShadowCore core) {
        this.core = core;
    }

    public void loadTiers() {
        tiers.clear();
        core.configs().refresh("vips");
        for (net.lorletix.essentials.core.config.ConfigFile file : core.configs().allIn("vips/")) {
            // Turns a file id such as "vips/Gold.yml" into the tier id "gold".
            String id = file.id().substring("vips/".length()).replace(".yml", "").toLowerCase(Locale.ROOT);
            // Disabled files are skipped, and a tier whose constructor throws is logged and left
            // out so the remaining tiers still load.
            if (!file.getBool("enabled", true)) continue;
            try {
                tiers.put(id, new VipTier(id, file));
            } catch (Exception exception) {
                core.logger().warning("Could not load VIP tier '" + id + "': " + exception.getMessage());
            }
        }
        core.logger().info("VIP tiers loaded: " + tiers.size());
    }

    public void configure(net.lorletix.essentials.core.config.ConfigFile config) {
        // A null config keeps the strategies and descriptions from the previous call.
        if (config == null) return;
        this.valueStrategy = config.getEnum("perk-resolution.values", ValueStrategy.class, ValueStrategy.HIGHEST);
        this.multiplierStrategy = config.getString("perk-resolution.multipliers", "BEST").toUpperCase(Locale.ROOT);
        this.flagStrategy = config.getString("perk-resolution.flags", "ANY_TRUE").toUpperCase(Locale.ROOT);
        this.perkDescriptions.clear();
        ConfigurationSection descriptions = config.section("perk-descriptions");
        if (descriptions != null) {
            // Deep keys yield dotted paths; section nodes are skipped so only leaf strings are
            // stored, lowercased to match the lookup in perkDescription.
            for (String key : descriptions.getKeys(true)) {
                if (descriptions.isConfigurationSection(key)) continue;
                String value = descriptions.getString(key);
                if (value != null) this.perkDescriptions.put(key.toLowerCase(Locale.ROOT), value);
            }
        }
    }

    /** Human friendly description of a perk key, if configured. */
    public String perkDescription(String key) {
        return key == null ? null : this.perkDescriptions.get(key.toLowerCase(Locale.ROOT));
    }

    public Map<String, VipTier> tiers() {
        // Returns the live map, so callers see later reloads.
        return this.tiers;
    }

    public Optional<VipTier> tier(String id) {
        return id == null ? Optional.empty() : Optional.ofNullable(this.tiers.get(id.toLowerCase(Locale.ROOT)));
    }

    public List<VipTier> orderedTiers() {
        List<VipTier> ordered = new ArrayList<>(this.tiers.values());
        // Ascending weight, the reverse of the order activeTiers uses.
        ordered.sort(Comparator.comparingInt(VipTier::weight));
        return ordered;
    }

    public CompletableFuture<List<Grant>> loadGrants(UUID uuid) {
        // With storage unavailable the cached grant list is left untouched and an empty list is
        // returned.
        if (!core.storage().isReady()) return CompletableFuture.completedFuture(List.of());
        return core.storage().vip().loadActive(uuid).thenApply(records -> {
            List<Grant> active = new ArrayList<>();
            for (net.lorletix.essentials.core.storage.model.Records.VipGrantRecord record : records) {
                Grant grant = new Grant(record.id(), record.player(), record.tier(), record.grantedAt(), record.expiresAt(), record.source());
                // Expired grants found while loading are handed to expire and kept out of the
                // cached list.
                if (grant.expired()) {
                    expire(grant);
                    continue;
                }
                active.add(grant);
            }
            // The whole list is replaced and cached perks dropped so the next lookup recomputes
            // against the new grants.
            this.grants.put(uuid, active);
            this.perkCache.remove(uuid);
            return active;
        }).exceptionally(exception -> List.of());
    }

    public List<Grant> grantsOf(UUID uuid) {
        return this.grants.getOrDefault(uuid, List.of());
    }

    public void unload(UUID uuid) {
        this.grants.remove(uuid);
        this.perkCache.remove(uuid);
    }

    public List<VipTier> activeTiers(UUID uuid) {
        List<VipTier> active = new ArrayList<>();
        for (Grant grant : grantsOf(uuid)) {
            // Cached grants can pass their expiry between loads, so each one is checked again
            // here.
            if (grant.expired()) continue;
            tier(grant.tier()).ifPresent(active::add);
        }
        // Permission-based tiers are found only for online players; offline players resolve from
        // stored grants alone.
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            for (VipTier tier : tiers.values()) {
                if (active.contains(tier)) continue;
                if (tier.permission() != null && online.hasPermission(tier.permission())) active.add(tier);
            }
        }
        // Each parent chain is walked for at most 16 steps and stops at an unknown parent or one
        // already present, which also ends cycles; for gold inheriting silver inheriting bronze,
        // an active [gold] becomes [gold, silver, bronze].
        List<VipTier> expanded = new ArrayList<>(active);
        for (VipTier tier : active) {
            String parentId = tier.inherits();
            int guard = 0;
            while (parentId != null && guard++ < 16) {
                VipTier parent = tiers.get(parentId.toLowerCase(Locale.ROOT));
                if (parent == null || expanded.contains(parent)) break;
                expanded.add(parent);
                parentId = parent.inherits();
            }
        }
        // Descending weight puts the primary tier at index 0 and makes perk lookups visit heavier
        // tiers first; the sort is stable, so equal weights keep their earlier order.
        expanded.sort(Comparator.comparingInt(VipTier::weight).reversed());
        return expanded;
    }

    public Optional<VipTier> primaryTier(UUID uuid) {
        List<VipTier> active = activeTiers(uuid);
        return active.isEmpty() ? Optional.empty() : Optional.of(active.get(0));
    }

    public boolean hasTier(UUID uuid, String id) {
        // Matches inherited and permission-derived tiers as well as granted ones.
        for (VipTier tier : activeTiers(uuid)) if (tier.id().equalsIgnoreCase(id)) return true;
        return false;
    }

    public boolean hasAnyTier(UUID uuid) {
        return !activeTiers(uuid).isEmpty();
    }

    /**
     * ALL_TRUE ANDs every tier that defines the flag, HIGHEST_WEIGHT takes the first, and any
     * other strategy ORs them; a flag no tier defines resolves to false.
     */
    public boolean flag(UUID uuid, String key) {
        String cacheKey = "flag:" + key;
        Object cached = cache(uuid).get(cacheKey);
        // A cached answer stays until invalidate runs, so permission changes are not seen before
        // then.
        if (cached instanceof Boolean bool) return bool;
        boolean result = false;
        boolean found = false;
        for (VipTier tier : activeTiers(uuid)) {
            Boolean value = tier.flag(key);
            if (value == null) continue;
            if (!found) {
                result = value;
                found = true;
                if (flagStrategy.equals("HIGHEST_WEIGHT")) break;
                continue;
            }
            if (flagStrategy.equals("ALL_TRUE")) result = result && value;
            else result = result || value;
        }
        cache(uuid).put(cacheKey, result);
        return result;
    }

    public double multiplier(UUID uuid, String key, double fallback) {
        String cacheKey = "mul:" + key;
        Object cached = cache(uuid).get(cacheKey);
        if (cached instanceof Double value) return value;
        Double result = null;
        // Keys naming a cost, cooldown, warmup or price prefer the smaller value: cooldown
        // multipliers 0.8 and 0.5 give 0.5, xp multipliers 1.5 and 2.0 give 2.0, and under
        // MULTIPLY 0.8 and 0.5 give 0.4.
        boolean lower = key.contains("cost") || key.contains("cooldown") || key.contains("warmup") || key.contains("price");
        for (VipTier tier : activeTiers(uuid)) {
            Double value = tier.multiplier(key);
            if (value == null) continue;
            if (result == null) {
                result = value;
                if (multiplierStrategy.equals("HIGHEST_WEIGHT")) break;
                continue;
            }
            if (multiplierStrategy.equals("MULTIPLY")) result = result * value;
            else result = lower ? Math.min(result, value) : Math.max(result, value);
        }
        // The fallback is cached too, so a later call with the same key but a different fallback
        // returns the first result until invalidation.
        double finalValue = result == null ? fallback : result;
        cache(uuid).put(cacheKey, finalValue);
        return finalValue;
    }

    public int intValue(UUID uuid, String key, int fallback) {
        String cacheKey = "int:" + key;
        Object cached = cache(uuid).get(cacheKey);
        if (cached instanceof Integer integer) return integer;
        Integer result = null;
        for (VipTier tier : activeTiers(uuid)) {
            Object raw = tier.value(key);
            // Non-numeric values are skipped and decimals are truncated, so 2.7 counts as 2.
            if (!(raw instanceof Number number)) continue;
            int value = number.intValue();
            if (result == null) {
                result = value;
                if (valueStrategy == ValueStrategy.HIGHEST_WEIGHT) break;
                continue;
            }
            // Under SUM values 3 and 5 give 8; HIGHEST takes the default branch and keeps the
            // maximum.
            result = switch (valueStrategy) {
                case LOWEST -> Math.min(result, value);
                case SUM -> result + value;
                default -> Math.max(result, value);
            };
        }
        int finalValue = result == null ? fallback : result;
        cache(uuid).put(cacheKey, finalValue);
        return finalValue;
    }

    /**
     * Not cached and not strategy-driven: the first non-null value from the heaviest tier wins.
     */
    public String stringValue(UUID uuid, String key, String fallback) {
        for (VipTier tier : activeTiers(uuid)) {
            Object raw = tier.value(key);
            if (raw != null) return String.valueOf(raw);
        }
        return fallback;
    }

    private Map<String, Object> cache(UUID uuid) {
        // Created on first lookup and dropped as a whole by invalidate or unload.
        return this.perkCache.computeIfAbsent(uuid, key -> new ConcurrentHashMap<>());
    }

    public void invalidate(UUID uuid) {
        this.perkCache.remove(uuid);
    }

    public void invalidateAll() {
        this.perkCache.clear();
    }

    public CompletableFuture<Boolean> grant(UUID uuid, String tierId, Duration duration, String source) {
        VipTier tier = tiers.get(tierId.toLowerCase(Locale.ROOT));
        // An unknown tier or unavailable storage returns false before anything is written or run.
        if (tier == null) return CompletableFuture.completedFuture(false);
        if (!core.storage().isReady()) return CompletableFuture.completedFuture(false);
        // A null duration uses the tier default; a permanent result stores a null expiry.
        Duration effective = duration == null ? tier.defaultDuration() : duration;
        long now = System.currentTimeMillis();
        Long expiresAt = TimeUtil.isPermanent(effective) ? null : now + effective.toMillis();
        net.lorletix.essentials.core.storage.model.Records.VipGrantRecord record =
            new net.lorletix.essentials.core.storage.model.Records.VipGrantRecord(0, uuid, tier.id(), now, expiresAt,
                source == null ? "command" : source, true);
        return core.storage().vip().insert(record).thenApply(id -> {
            // loadGrants is not awaited; it clears the perk cache again when it finishes, so a
            // lookup in between may cache results from the old grant list until then.
            runCommands(uuid, tier.grantCommands(), effective);
            runCommands(uuid, tier.onGrantCommands(), effective);
            loadGrants(uuid);
            invalidate(uuid);
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && tier.grantMessage() != null) {
                core.messages().sendRaw(player, tier.grantMessage(),
                    "tier", net.lorletix.essentials.core.text.MessageService.formatted(tier.displayName()),
                    "duration", net.lorletix.essentials.core.util.TimeUtil.format(effective));
            }
            // The duration field reads "permanent" for unlimited grants, and the source defaults
            // to "command" as in the stored record.
            this.core.webhooks().send("vip", new java.util.LinkedHashMap<>(java.util.Map.of(
                "player", nameOf(uuid), "tier", tier.id(), "duration", net.lorletix.essentials.core.util.TimeUtil.isPermanent(effective) ? "permanent" : net.lorletix.essentials.core.util.TimeUtil.format(effective), "source", source == null ? "command" : source)));
            if (tier.grantBroadcast() != null) {
                String name = player != null ? player.getName() : nameOf(uuid);
                for (Player online : Bukkit.getOnlinePlayers()) {
                    core.messages().sendRaw(online, tier.grantBroadcast(),
                        "player", name, "tier", net.lorletix.essentials.core.text.MessageService.formatted(tier.displayName()));
                }
            }
            return true;
        }).exceptionally(exception -> false);
    }

    public CompletableFuture<Boolean> revoke(UUID uuid, String tierId) {
        VipTier tier = tiers.get(tierId.toLowerCase(Locale.ROOT));
        if (tier == null || !core.storage().isReady()) return CompletableFuture.completedFuture(false);
        // Returns true once the storage call completes, whatever value ok holds.
        return core.storage().vip().deactivate(uuid, tier.id()).thenApply(ok -> {
            runCommands(uuid, tier.revokeCommands(), Duration.ZERO);
            loadGrants(uuid);
            invalidate(uuid);
            return true;
        }).exceptionally(exception -> false);
    }

    /**
     * Deactivates one grant and, only if no other live grant of the same tier remains, runs the
     * revoke commands and expiry message; errors in either storage step are swallowed so
     * finishExpiry still runs.
     */
    private void expire(Grant grant) {
        VipTier tier = tiers.get(grant.tier().toLowerCase(Locale.ROOT));
        if (!core.storage().isReady()) {
            // Without storage the grant is treated as not held elsewhere, so revoke commands run
            // at once.
            finishExpiry(grant, tier, false);
            return;
        }
        core.storage().vip().deactivate(grant.id()).exceptionally(error -> null)
            .thenCompose(ignored -> core.storage().vip().loadActive(grant.player()))
            .exceptionally(error -> List.of()).thenAccept(active -> {
                long now = System.currentTimeMillis();
                boolean stillHeld = false;
                for (net.lorletix.essentials.core.storage.model.Records.VipGrantRecord record : active) {
                    if (record.id() != grant.id() && record.tier().equalsIgnoreCase(grant.tier())
                        && (record.expiresAt() == null || record.expiresAt() > now)) {
                        stillHeld = true;
                        break;
                    }
                }
                // Effectively-final copy required for capture by the scheduled lambda.
                boolean held = stillHeld;
                core.scheduler().global(() -> finishExpiry(grant, tier, held));
            });
    }

    private void finishExpiry(Grant grant, VipTier tier, boolean stillHeld) {
        // A tier removed from config since the grant was made skips commands and messages but
        // still clears cached perks.
        if (tier != null && !stillHeld) {
            runCommands(grant.player(), tier.revokeCommands(), Duration.ZERO);
            Player player = Bukkit.getPlayer(grant.player());
            if (player != null && tier.expireMessage() != null) {
                core.messages().sendRaw(player, tier.expireMessage(), "tier", net.lorletix.essentials.core.text.MessageService.formatted(tier.displayName()));
            }
        }
        invalidate(grant.player());
    }

    /** Finds expired grants and expires them. */
    public void checkExpiries() {
        if (!core.storage().isReady()) return;
        long now = System.currentTimeMillis();
        // Each expired record is passed to expire on the global scheduler; the in-memory grant
        // lists rely on activeTiers filtering expired entries.
        core.storage().vip().findExpired(now).thenAccept(expired -> {
            for (net.lorletix.essentials.core.storage.model.Records.VipGrantRecord record : expired) {
                Grant grant = new Grant(record.id(), record.player(), record.tier(), record.grantedAt(), record.expiresAt(), record.source());
                core.scheduler().global(() -> expire(grant));
            }
        }).exceptionally(exception -> null);
    }

    /**
     * Placeholders <player>, <uuid> and <duration> are replaced first; a "player:" prefix runs the
     * command as the online player on that player's scheduler and is skipped when offline,
     * otherwise it runs from the console, and a leading slash is dropped.
     */
    private void runCommands(UUID uuid, List<String> commands, Duration duration) {
        if (commands == null || commands.isEmpty()) return;
        String name = nameOf(uuid);
        String durationText = TimeUtil.isPermanent(duration) ? "permanent" : TimeUtil.format(duration);
        core.scheduler().global(() -> {
            for (String raw : commands) {
                String command = raw.replace("<player>", name).replace("<uuid>", uuid.toString()).replace("<duration>", durationText);
                boolean asConsole = true;
                if (command.startsWith("console:")) {
                    command = command.substring("console:".length()).trim();
                } else if (command.startsWith("player:")) {
                    command = command.substring("player:".length()).trim();
                    asConsole = false;
                }
                if (command.startsWith("/")) command = command.substring(1);
                try {
                    if (asConsole) {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                    } else {
                        Player player = Bukkit.getPlayer(uuid);
                        if (player != null) {
                            String asPlayer = command;
                            core.scheduler().entityNow(player, () -> player.performCommand(asPlayer));
                        }
                    }
                } catch (Exception exception) {
                    core.logger().warning("VIP command failed: " + command + " -> " + exception.getMessage());
                }
            }
        });
    }

    /**
     * Prefers the online name, then the cached offline name, then the UUID string when no name is
     * known.
     */
    private String nameOf(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) return player.getName();
        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        String name = offline.getName();
        return name == null ? uuid.toString() : name;
    }
}
