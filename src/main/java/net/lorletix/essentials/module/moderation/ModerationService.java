/*
 * Keeps moderation settings read from a config file and carries out punishments. `configure`
 * rebuilds the template, warn-ladder and jail-cell maps. `punish` stores a record, then applies
 * its in-game effect on the global scheduler, audits it, notifies staff and posts a webhook.
 * Active mutes and jails are cached per player in concurrent maps: `loadState` fills them,
 * `applyEffect` refreshes them, `unload`, `pardon` and `checkExpiries` drop entries, and
 * `muteOf`/`jailOf` evict expired ones on read. Login checks in `loginBan` and `checkAlts` pass
 * the address through `linkableIp` first.
 */
package net.lorletix.essentials.module.moderation;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.storage.model.Records;
import net.lorletix.essentials.core.storage.model.Records.PunishmentRecord;
import net.lorletix.essentials.core.text.MessageService;
import net.lorletix.essentials.core.util.TimeUtil;
import net.lorletix.essentials.module.spawn.SpawnModule;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** Holds moderation state: templates, the warn ladder, the jail cells and effect application. */
public final class ModerationService {

    /**
     * Type codes stored in records and matched by applyEffect, pardon and typeLabel; configure
     * upper-cases template types and ladder actions so they compare equal to these.
     */
    public static final String BAN = "BAN";
    public static final String MUTE = "MUTE";
    public static final String KICK = "KICK";
    public static final String WARN = "WARN";
    public static final String JAIL = "JAIL";

    private final ShadowCore core;

    public record Template(String id, String display, String type, List<Duration> durations, boolean broadcast) {
        /** Duration for the given previous count; the last entry repeats once the count runs past it. */
        public Duration durationFor(int previous) {
            // An empty list means permanent. Example: durations [1h, 1d, perm] with previous 0
            // gives 1h, and with previous 5 gives index min(5, 2) = 2, so perm.
            if (durations.isEmpty()) return TimeUtil.PERMANENT;
            int index = Math.min(previous, durations.size() - 1);
            return durations.get(index);
        }
    }

    /**
     * warns is the exact count of unexpired warns that triggers this step; checkLadder looks steps
     * up by that count.
     */
    public record LadderStep(int warns, String action, Duration duration, String reason) {}

    public record Cell(String name, String world, double x, double y, double z, float yaw, float pitch) {}

    /**
     * Template and cell keys are lower-cased so lookups ignore case; the linked maps keep config
     * order for listing.
     */
    private final Map<String, Template> templates = new LinkedHashMap<>();
    private final Map<Integer, LadderStep> ladder = new LinkedHashMap<>();
    private final Map<String, Cell> cells = new LinkedHashMap<>();
    /** Cached active mute/jail records keyed by target, validated on use. */
    private final Map<UUID, Records.PunishmentRecord> activeMutes = new ConcurrentHashMap<>();
    private final Map<UUID, Records.PunishmentRecord> activeJails = new ConcurrentHashMap<>();
    /**
     * Only true is ever stored; toggleFreeze removes the entry instead of storing false, so
     * absence means not frozen.
     */
    private final Map<UUID, Boolean> frozen = new ConcurrentHashMap<>();

    /**
     * These defaults hold until configure reads a config; configure with a null config clears the
     * three maps but leaves these values as they were.
     */
    private List<String> banScreen = List.of();
    private List<String> kickScreen = List.of();
    private Duration warnExpiry = Duration.ofDays(30);
    private boolean broadcastBans = true;
    private boolean shadowMuteEnabled = true;
    private List<String> muteBlockedCommands = List.of();
    private boolean altDetection = true;
    private boolean altNotifyOnlyPunished;
    private int containRadius = 20;
    private String notifyPermission = "shadowessentials.moderation.notify";

    public ModerationService(ShadowCore core) { this.core = core; }

    public void configure(ConfigFile config) {
        // Clearing first makes a reload drop templates, steps and cells that were removed from the
        // config.
        templates.clear();
        ladder.clear();
        cells.clear();
        if (config == null) return;
        banScreen = config.getStringList("ban.screen");
        kickScreen = config.getStringList("kick.screen");
        broadcastBans = config.getBool("ban.broadcast", true);
        warnExpiry = config.getDuration("warns.expire", Duration.ofDays(30));
        shadowMuteEnabled = config.getBool("mute.shadow-mute", true);
        muteBlockedCommands = config.getStringList("mute.blocked-commands");
        // Alt detection runs only when both alts.enabled and alts.notify-on-join are true.
        altDetection = config.getBool("alts.enabled", true) && config.getBool("alts.notify-on-join", true);
        // Read with a default of 20 and bounds of 1 and 1000.
        containRadius = config.getInt("jail.contain-radius", 20, 1, 1000);
        altNotifyOnlyPunished = config.getBool("alts.only-if-punished", false);
        notifyPermission = config.getString("notify.permission", notifyPermission);

        ConfigurationSection templateSection = config.section("templates");
        if (templateSection != null) {
            for (String id : templateSection.getKeys(false)) {
                ConfigurationSection s = templateSection.getConfigurationSection(id);
                if (s == null) continue;
                List<Duration> durations = new ArrayList<>();
                for (String raw : s.getStringList("durations")) {
                    // "perm" in any case maps to permanent. Entries that parse to null are
                    // dropped, which shifts every later duration down one step in durationFor.
                    Duration parsed = raw.equalsIgnoreCase("perm") ? TimeUtil.PERMANENT : TimeUtil.parse(raw);
                    if (parsed != null) durations.add(parsed);
                }
                // Stored under the lower-cased id; the type defaults to BAN and is upper-cased,
                // while display falls back to the raw key.
                templates.put(id.toLowerCase(Locale.ROOT), new Template(id.toLowerCase(Locale.ROOT),
                        s.getString("display", id), s.getString("type", BAN).toUpperCase(Locale.ROOT),
                        durations, s.getBoolean("broadcast", false)));
            }
        }

        ConfigurationSection ladderSection = config.section("warns.ladder");
        if (ladderSection != null) {
            for (String key : ladderSection.getKeys(false)) {
                ConfigurationSection s = ladderSection.getConfigurationSection(key);
                if (s == null) continue;
                int warns;
                // Ladder keys must be integers; any other key is skipped silently.
                try { warns = Integer.parseInt(key); } catch (NumberFormatException e) { continue; }
                // A missing or unparsable duration gives a permanent step.
                Duration duration = TimeUtil.parseOr(s.getString("duration", "perm"), TimeUtil.PERMANENT);
                String reason = s.getString("reason");
                if (reason == null || reason.isBlank()) {
                    // A missing or blank reason uses the escalation-reason lang line, rendered for
                    // no viewer and flattened to plain text once at load time.
                    reason = core.messages().plain(core.messages().render(null, "moderation.escalation-reason"));
                }
                // The action defaults to MUTE and is upper-cased to match the type constants.
                ladder.put(warns, new LadderStep(warns, s.getString("action", MUTE).toUpperCase(Locale.ROOT),
                        duration, reason));
            }
        }

        ConfigurationSection cellSection = config.section("jail.cells");
        if (cellSection != null) {
            for (String name : cellSection.getKeys(false)) {
                ConfigurationSection s = cellSection.getConfigurationSection(name);
                if (s == null) continue;
                // The key is lower-cased for lookup but the Cell keeps the name as written; the
                // world defaults to "world" and missing coordinates read as 0.
                cells.put(name.toLowerCase(Locale.ROOT), new Cell(name, s.getString("world", "world"),
                        s.getDouble("x"), s.getDouble("y"), s.getDouble("z"),
                        (float) s.getDouble("yaw"), (float) s.getDouble("pitch")));
            }
        }
    }

    /**
     * Returns the internal map itself, so callers see the state of the latest configure.
     */
    public Map<String, Template> templates() { return templates; }

    public Optional<Template> template(String id) {
        // A null id gives empty rather than a lookup.
        return id == null ? Optional.empty() : Optional.ofNullable(templates.get(id.toLowerCase(Locale.ROOT)));
    }

    public Map<String, Cell> cells() { return cells; }

    public List<String> muteBlockedCommands() { return muteBlockedCommands; }

    public int containRadius() { return containRadius; }

    public boolean shadowMuteEnabled() { return shadowMuteEnabled; }

    // ---- mute/jail cache -------------------------------------------------

    public void loadState(UUID player) {
        // Both lookups share one timestamp. Results arrive asynchronously, so the cache fills
        // after this returns; a null result removes any stale entry.
        long now = System.currentTimeMillis();
        core.storage().punishments().activeOf(player, MUTE, now).thenAccept(record -> {
            if (record != null) activeMutes.put(player, record); else activeMutes.remove(player);
        });
        core.storage().punishments().activeOf(player, JAIL, now).thenAccept(record -> {
            if (record != null) activeJails.put(player, record); else activeJails.remove(player);
        });
    }

    public void unload(UUID player) {
        // Clears all three per-player caches, including freeze state.
        activeMutes.remove(player);
        activeJails.remove(player);
        frozen.remove(player);
    }

    public Optional<Records.PunishmentRecord> muteOf(UUID player) {
        Records.PunishmentRecord record = activeMutes.get(player);
        if (record == null) return Optional.empty();
        // Expired records are evicted here on read, so the cache shrinks even between
        // checkExpiries runs.
        if (!record.active(System.currentTimeMillis())) { activeMutes.remove(player); return Optional.empty(); }
        return Optional.of(record);
    }

    /**
     * Counts active, unexpired jails currently held in the given cell, judging by the
     * local jail cache.
     */
    public int jailedIn(String cell) {
        if (cell == null) return 0;
        String wanted = cell.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        int count = 0;
        for (Records.PunishmentRecord record : activeJails.values()) {
            // Cell names compare case-insensitively. Expired records are skipped but not removed,
            // and jails missing from the cache, such as those of players not loaded, are not
            // counted.
            if (record.jail() != null && record.active(now)
                    && record.jail().toLowerCase(Locale.ROOT).equals(wanted)) {
                count++;
            }
        }
        return count;
    }

    public Optional<Records.PunishmentRecord> jailOf(UUID player) {
        Records.PunishmentRecord record = activeJails.get(player);
        if (record == null) return Optional.empty();
        if (!record.active(System.currentTimeMillis())) { activeJails.remove(player); return Optional.empty(); }
        return Optional.of(record);
    }

    public boolean isFrozen(UUID player) { return frozen.getOrDefault(player, false); }

    public boolean toggleFreeze(UUID player) {
        // Frozen players are unfrozen and unfrozen players frozen; the returned value is the new
        // state.
        boolean next = !isFrozen(player);
        if (next) frozen.put(player, true); else frozen.remove(player);
        return next;
    }

    // ---- applying punishments -------------------------------------------

    /**
     * Issues and stores a punishment, applying its immediate in-game effect. Returns the id.
     * A {@code duration} of {@link TimeUtil#PERMANENT} (or null) means permanent.
     */
    public CompletableFuture<Long> punish(String type, UUID target, String targetName, String targetIp,
                                          CommandSender actor, String reason, Duration duration, String jail) {
        long now = System.currentTimeMillis();
        // Null or permanent gives a null expiry; otherwise, for example, a 2h duration gives now +
        // 7,200,000 ms.
        Long expires = duration == null || TimeUtil.isPermanent(duration) ? null : now + duration.toMillis();
        // Only a player actor gets an id; a null actor, as used by ladder escalation, is recorded
        // as CONSOLE.
        UUID actorId = actor instanceof Player p ? p.getUniqueId() : null;
        String actorName = actor == null ? "CONSOLE" : actor.getName();
        // Only link on a routable address: private ranges are shared by many unrelated accounts.
        targetIp = linkableIp(targetIp);
        // The record is inserted with id 0; once storage returns the generated id, an equal record
        // carrying that id is built for the effect and notifications.
        PunishmentRecord record = new PunishmentRecord(0, type, target, targetName, targetIp, actorId, actorName,
                reason, now, expires, null, null, null, jail);
        // targetIp was reassigned above, so the lambda needs this separate effectively-final copy.
        String storedIp = targetIp;
        return core.storage().punishments().insert(record).thenApply(id -> {
            PunishmentRecord stored = new PunishmentRecord(id, type, target, targetName, storedIp, actorId, actorName,
                    reason, now, expires, null, null, null, jail);
            // The effect is handed to the global scheduler because this callback runs on whatever
            // thread completes the insert.
            core.scheduler().global(() -> applyEffect(stored, duration));
            core.audit().record(actor, "punish-" + type.toLowerCase(Locale.ROOT), targetName,
                    reason + (expires == null ? " (permanent)" : " for " + TimeUtil.format(duration)));
            notifyStaff(stored, duration);
            // Map.of rejects null values, which is why the player name and reason are replaced
            // with "?" and "-".
            core.webhooks().send("punishments", new LinkedHashMap<>(Map.of(
                    "type", type,
                    "player", targetName == null ? "?" : targetName,
                    "actor", actorName,
                    "reason", reason == null ? "-" : reason,
                    "duration",
                    duration == null || TimeUtil.isPermanent(duration) ? "permanent" : TimeUtil.format(duration))));
            return id;
        });
    }

    private void applyEffect(PunishmentRecord record, Duration duration) {
        Player online = Bukkit.getPlayer(record.target());
        // Types not listed here are stored and announced but have no in-game effect.
        switch (record.type()) {
            case BAN -> {
                if (online != null) {
                    // The kick runs on the player's own entity scheduler; the screen shows the
                    // full issued duration.
                    core.scheduler().entityNow(online, () ->
                            online.kick(screen(banScreen, record, duration, online)));
                }
                if (broadcastBans) broadcast("moderation.broadcast-ban", record, duration);
            }
            case KICK -> {
                if (online != null) {
                    core.scheduler().entityNow(online, () ->
                            online.kick(screen(kickScreen, record, duration, online)));
                }
            }
            case MUTE -> {
                // Mutes and jails are cached even when the target is offline, so the cache is
                // current before their next join.
                activeMutes.put(record.target(), record);
                if (online != null) {
                    core.messages().send(online, "moderation.you-are-muted",
                            "reason", safe(record.reason()), "time", duration == null ? "" : TimeUtil.format(duration));
                }
            }
            case JAIL -> {
                activeJails.put(record.target(), record);
                // With no cell, an unknown cell name or an offline target, the jail is still
                // cached but nobody is teleported or told.
                Cell cell = record.jail() == null ? null : cells.get(record.jail().toLowerCase(Locale.ROOT));
                if (online != null && cell != null) {
                    core.scheduler().entityNow(online, () -> sendToCell(online, cell));
                    core.messages().send(online, "moderation.you-are-jailed",
                            "time", duration == null ? "" : TimeUtil.format(duration));
                }
            }
            case WARN -> {
                if (online != null) {
                    core.messages().send(online, "moderation.you-were-warned", "reason", safe(record.reason()));
                }
                // The warn is already stored when this runs, so the count checkLadder reads
                // includes it.
                checkLadder(record.target(), record.targetName());
            }
            default -> { }
        }
    }

    /** Where a released player is sent: the spawn module's location, else the world spawn. */
    public Location releaseSpawn(Player player) {
        SpawnModule spawn = core.serviceOrNull(SpawnModule.class);
        // Falls back to the player's current world spawn when the spawn module is absent or
        // resolves nothing.
        Location target = spawn == null ? null : spawn.resolve(player);
        return target != null ? target : player.getWorld().getSpawnLocation();
    }

    public void sendToCell(Player player, Cell cell) {
        World world = Bukkit.getWorld(cell.world());
        // A cell whose world is not loaded is ignored without feedback.
        if (world == null) return;
        player.teleportAsync(new Location(world, cell.x(), cell.y(), cell.z(), cell.yaw(), cell.pitch()));
    }

    private void checkLadder(UUID player, String name) {
        if (ladder.isEmpty()) return;
        // Only warns newer than now minus warnExpiry count; with the 30-day default, a warn from
        // 31 days ago no longer counts.
        long since = System.currentTimeMillis() - warnExpiry.toMillis();
        core.storage().punishments().activeWarns(player, since).thenAccept(warns -> {
            int count = warns.size();
            // The count must equal a step key exactly: with steps at 3 and 5, a fourth warn
            // triggers nothing.
            LadderStep step = ladder.get(count);
            if (step == null) return;
            // Escalation goes through punish again with no actor, IP or cell, and a permanent step
            // is passed as null duration.
            core.scheduler().global(() -> punish(step.action(), player, name, null, null, step.reason(),
                    TimeUtil.isPermanent(step.duration()) ? null : step.duration(), null));
        });
    }

    // ---- revocation / expiry tick ---------------------------------------

    public CompletableFuture<Integer> pardon(UUID player, String type, CommandSender actor, String reason) {
        String actorName = actor == null ? "CONSOLE" : actor.getName();
        long now = System.currentTimeMillis();
        // The storage revoke count is passed through; only MUTE and JAIL also clear the local
        // cache, and the audit names the target by UUID.
        return core.storage().punishments().revokeActive(player, type, actorName, reason, now).thenApply(count -> {
            if (type.equals(MUTE)) activeMutes.remove(player);
            if (type.equals(JAIL)) activeJails.remove(player);
            core.audit().record(actor, "pardon-" + type.toLowerCase(Locale.ROOT), player.toString(), reason);
            return count;
        });
    }

    /** Lifts expired mutes/jails from the cache and frees jailed players online. */
    public void checkExpiries() {
        long now = System.currentTimeMillis();
        // Removing entries while iterating is allowed here because ConcurrentHashMap iterators are
        // weakly consistent.
        for (Map.Entry<UUID, Records.PunishmentRecord> entry : activeJails.entrySet()) {
            if (entry.getValue().active(now)) continue;
            UUID uuid = entry.getKey();
            activeJails.remove(uuid);
            Player online = Bukkit.getPlayer(uuid);
            if (online == null) continue;
            // The release message and teleport run on the player's own scheduler, and releaseSpawn
            // is resolved there.
            core.scheduler().entity(online, () -> {
                core.messages().send(online, "moderation.jail-released");
                online.teleportAsync(releaseSpawn(online));
            });
        }
        // Expired mutes are just dropped; muted players get no message when the mute lapses.
        activeMutes.entrySet().removeIf(entry -> !entry.getValue().active(now));
    }

    /**
     * Finds an active ban for this join: the UUID ban wins, but a ban recorded against the
     * same address also stops another account on the same connection. The IP is only
     * matched when it is not a local or private address.
     */
    public CompletableFuture<Records.PunishmentRecord> loginBan(UUID player, String ip) {
        long now = System.currentTimeMillis();
        final String linkable = linkableIp(ip);
        // The UUID ban wins; only without one is the address searched, and linkable is null for
        // local or private addresses.
        return core.storage().punishments().activeOf(player, BAN, now).thenCompose(byUuid -> {
            if (byUuid != null) return CompletableFuture.completedFuture(byUuid);
            return core.storage().punishments().activeByIp(linkable, now);
        });
    }

    /**
     * The address, but only when an account should be linked by it: loopback, wildcard,
     * site-local and link-local addresses, as well as IPv6 unique-local ones, give null.
     * A value that is not an address literal is returned unchanged.
     */
    static String linkableIp(String ip) {
        if (ip == null || ip.isBlank()) return null;
        InetAddress address;
        try {
            address = InetAddress.ofLiteral(ip.trim());
        } catch (IllegalArgumentException notAnAddress) {
            return ip;
        }
        if (address.isLoopbackAddress() || address.isAnyLocalAddress()
                || address.isSiteLocalAddress() || address.isLinkLocalAddress()) return null;
        byte[] raw = address.getAddress();
        // Masking with 0xFE folds both fc and fd first bytes to 0xFC, so "fd12::1" gives null.
        if (raw.length == 16 && (raw[0] & 0xFE) == 0xFC) return null; // fc00::/7 unique-local
        return ip;
    }

    // ---- screens & alts --------------------------------------------------

    public Component banScreen(PunishmentRecord record) {
        // The time left is measured from now and floored at zero; a null expiry gives null, which
        // screen shows as permanent.
        Duration left = record.expiresAt() == null ? null
                : Duration.ofMillis(Math.max(0, record.expiresAt() - System.currentTimeMillis()));
        return screen(banScreen, record, left, null);
    }

    private Component screen(List<String> lines, PunishmentRecord record, Duration duration, CommandSender viewer) {
        // Without configured lines, a single lang line showing only the reason is used, for kicks
        // as well as bans.
        if (lines.isEmpty()) {
            return core.messages().render(viewer, "moderation.ban-screen", "reason", safe(record.reason()));
        }
        // The permanent label is rendered for the viewer and flattened to plain text because it is
        // substituted into a parsed line.
        String expires = duration == null || TimeUtil.isPermanent(duration)
                ? core.messages().plain(core.messages().render(viewer, "moderation.permanent"))
                : TimeUtil.format(duration, 3);
        Component result = Component.empty();
        for (int i = 0; i < lines.size(); i++) {
            // Lines are joined with newlines, with none after the last.
            if (i > 0) result = result.append(Component.newline());
            result = result.append(core.messages().parse(lines.get(i),
                    "reason", safe(record.reason()), "actor", safe(record.actorName()), "expires", expires));
        }
        return result;
    }

    /** Notifies staff of accounts sharing the joining player's IP (async best-effort). */
    public void checkAlts(Player player, String ip) {
        // Local or private addresses become null here, so they never trigger alt checks.
        ip = linkableIp(ip);
        if (!altDetection || ip == null) return;
        core.storage().players().findByIp(ip).thenAccept(others -> {
            List<String> names = new ArrayList<>();
            for (Records.PlayerRecord other : others) {
                // The joining account is left out; if no other account shares the address, nothing
                // is sent.
                if (other.uuid().equals(player.getUniqueId())) continue;
                names.add(other.name());
            }
            if (names.isEmpty()) return;
            // In this mode each other account gets its own ban lookup, and each banned one
            // produces a separate notification as its lookup completes.
            if (altNotifyOnlyPunished) {
                long now = System.currentTimeMillis();
                for (Records.PlayerRecord other : others) {
                    if (other.uuid().equals(player.getUniqueId())) continue;
                    core.storage().punishments().activeOf(other.uuid(), BAN, now).thenAccept(ban -> {
                        if (ban != null) notify("moderation.alt-banned",
                                "player", player.getName(), "alt", other.name());
                    });
                }
            } else {
                notify("moderation.alt-detected", "player", player.getName(), "alts", String.join(", ", names));
            }
        });
    }

    // ---- staff notifications ---------------------------------------------

    private void notifyStaff(PunishmentRecord record, Duration duration) {
        notify("moderation.staff-notify",
                "type", typeLabel(record.type()), "target", safe(record.targetName()),
                "actor", safe(record.actorName()), "reason", safe(record.reason()),
                "time", timeLabel(duration));
    }

    /** A punishment type as a lang line, so each viewer reads it in their own language. */
    public static Object typeLabel(String type) {
        // Known types become lang lines resolved in each receiver's language; unknown types pass
        // through as raw text.
        if (type == null) return "-";
        return switch (type) {
            case BAN -> new MessageService.Line("moderation.type-ban");
            case MUTE -> new MessageService.Line("moderation.type-mute");
            case KICK -> new MessageService.Line("moderation.type-kick");
            case WARN -> new MessageService.Line("moderation.type-warn");
            case JAIL -> new MessageService.Line("moderation.type-jail");
            default -> type;
        };
    }

    /** "permanent" as a lang line, a concrete duration as itself. */
    public static Object timeLabel(Duration duration) {
        // A null or permanent duration gives the lang line; any other is formatted by TimeUtil.
        return duration == null || TimeUtil.isPermanent(duration)
                ? new MessageService.Line("moderation.permanent") : TimeUtil.format(duration);
    }

    /** Sends a message to staff and the console, each resolved in the receiver's own language. */
    public void notify(String key, Object... placeholders) {
        // Staff are filtered by notifyPermission, while the console always receives the message.
        core.scheduler().global(() -> {
            for (Player viewer : Bukkit.getOnlinePlayers()) {
                if (viewer.hasPermission(notifyPermission)) {
                    core.messages().send(viewer, key, placeholders);
                }
            }
            core.messages().send(Bukkit.getConsoleSender(), key, placeholders);
        });
    }

    /**
     * Sent to every online player regardless of permission, each resolved in their own language.
     */
    private void broadcast(String key, PunishmentRecord record, Duration duration) {
        core.scheduler().global(() -> {
            for (Player viewer : Bukkit.getOnlinePlayers()) {
                core.messages().send(viewer, key,
                        "target", safe(record.targetName()), "actor", safe(record.actorName()),
                        "reason", safe(record.reason()), "time", timeLabel(duration));
            }
        });
    }

    /**
     * Placeholder values never reach the message service as null; a missing value shows as "-".
     */
    private static String safe(String value) { return value == null ? "-" : value; }
}
