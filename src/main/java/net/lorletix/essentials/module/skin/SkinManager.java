/*
 * Turns skin source text (player names, image URLs, PNG files in a skins folder and configured
 * presets) into signed texture data, caches the results in memory and in storage, and puts them on
 * player profiles. The command paths change, reset and refresh resolve asynchronously, then move
 * to the target's entity scheduler to save the choice, update the per-player source map and call
 * putOn. At login, preLogin reads the stored record under short time limits and writes textures
 * into the login profile. Anything too slow to resolve there is parked in afterJoin for joined to
 * finish, and quit clears the per-player maps. All of this state sits in concurrent maps keyed by
 * UUID, plus a volatile settings reference that can be swapped at runtime.
 */
package net.lorletix.essentials.module.skin;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.api.event.PlayerSkinChangeEvent;
import net.lorletix.essentials.api.skin.SkinService;
import net.lorletix.essentials.core.storage.model.Records;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * Changes player skins on the fly and keeps them between logins.
 *
 * The stored skin is attached to the profile during
 * {@code AsyncPlayerPreLoginEvent}. Skins that cannot be resolved in time
 * there are applied after the player has joined. Live changes are skipped
 * on Folia.
 */
public final class SkinManager implements SkinService {

    /**
     * Permission nodes for the skin feature; inside this class only PERM_BYPASS_COOLDOWN is read,
     * by cooldownLeft.
     */
    static final String PERM_USE = "shadowessentials.command.skin";
    static final String PERM_NAME = "shadowessentials.skin.name";
    static final String PERM_URL = "shadowessentials.skin.url";
    static final String PERM_PRESET = "shadowessentials.skin.preset";
    static final String PERM_OTHER = "shadowessentials.skin.other";
    static final String PERM_ADMIN = "shadowessentials.skin.admin";
    static final String PERM_BYPASS_COOLDOWN = "shadowessentials.skin.bypass-cooldown";

    /**
     * Passed as the size argument to SkinCachePolicy.remember when saveChoice builds the history
     * of earlier sources.
     */
    private static final int HISTORY = 9;

    private final ShadowCore core;
    private final SkinFetcher fetcher;
    private final File skinsFolder;

    /**
     * Volatile because prelogin threads, future callbacks and entity tasks all read it while
     * settings(next) may replace it; methods copy it into a local once so a single resolve works
     * from one snapshot.
     */
    private volatile SkinSettings settings;

    /** Live source text per player. Present only while we manage their skin. */
    private final Map<UUID, String> sources = new ConcurrentHashMap<>();
    /** The signed skin the account had at login, restored when we hand it back. */
    private final Map<UUID, ProfileProperty> originals = new ConcurrentHashMap<>();
    /** Sources that could not finish in time, applied after the join. */
    private final Map<UUID, String> afterJoin = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds of a player's last change of their own skin or refresh, read by
     * cooldownLeft; change removes the stamp again when the attempt fails.
     */
    private final Map<UUID, Long> lastChange = new ConcurrentHashMap<>();

    /** In-memory copy of the stored skin cache. */
    private final Map<String, Records.SkinCacheRecord> cache = new ConcurrentHashMap<>();

    /**
     * Builds the fetcher from the core's logger and version and creates the skins folder under the
     * plugin data folder if it does not exist yet.
     */
    SkinManager(ShadowCore core, SkinSettings settings) {
        this.core = core;
        this.settings = settings;
        this.fetcher = new SkinFetcher(core.logger(), core.version());
        this.skinsFolder = new File(core.plugin().getDataFolder(), "skins");
        if (!skinsFolder.exists()) {
            skinsFolder.mkdirs();
        }
    }

    SkinSettings settings() {
        return settings;
    }

    void settings(SkinSettings next) {
        this.settings = next;
    }

    File skinsFolder() {
        return skinsFolder;
    }

    void shutdown() {
        fetcher.shutdown();
    }

    int queueLength() {
        return fetcher.waiting();
    }

    /** Live changes need the setting and a non-Folia server. */
    boolean liveAllowed() {
        // Both must hold; when this is false, putOn returns false and the new skin only shows from
        // the next login profile.
        return settings.applyLive() && !core.scheduler().isFolia();
    }

    @Override
    public int apiVersion() {
        return 1;
    }

    @Override
    public String sourceOf(UUID player) {
        // An empty string means this manager is not currently managing that player's skin.
        return sources.getOrDefault(player, "");
    }

    @Override
    public CompletableFuture<Optional<Textures>> resolve(String source) {
        // Text that cannot be parsed is returned as a failed future rather than thrown, so callers
        // see every error the same way, through the future.
        SkinSource parsed = SkinSource.parse(source);
        if (parsed == null) {
            return CompletableFuture.failedFuture(
                new Refused("skin.bad-source", "source", String.valueOf(source)));
        }
        return resolve(parsed);
    }

    // ==========================================================
    // RESOLVING A SOURCE
    // ==========================================================

    CompletableFuture<Optional<Textures>> resolve(SkinSource source) {
        // One settings snapshot for the whole resolve, so a concurrent reload cannot mix two
        // configurations inside the same lookup.
        SkinSettings s = settings;

        if (source.kind() == SkinSource.Kind.PRESET) {
            // A preset must point at a real source, not at another preset.
            String raw = s.presets().get(source.value());
            // A missing preset name, unparseable preset text and a preset pointing at another
            // preset are all refused; the last rule rules out preset loops.
            SkinSource inner = raw == null ? null : SkinSource.parse(raw);
            if (inner == null || inner.kind() == SkinSource.Kind.PRESET) {
                return CompletableFuture.failedFuture(
                    new Refused("skin.unknown-preset", "preset", source.value()));
            }
            // The preset's own variant wins; only when the preset text names no variant does the
            // variant asked for in the request get carried inward, so a request for slim on a
            // variant-less preset resolves the inner source as slim.
            return resolve(inner.variant().isEmpty() ? inner.withVariant(source.variant()) : inner);
        }

        switch (source.kind()) {
            case NAME -> {
                if (!s.nameSource()) return disabled("name");
                return cached(source.cacheKey()).thenCompose(hit -> {
                    long now = System.currentTimeMillis();
                    // A name hit is served only while SkinCachePolicy.fresh accepts it under
                    // nameRefresh; a stale hit is not thrown away but kept as the fallback below.
                    if (hit != null && SkinCachePolicy.fresh(hit.key(), hit.fetched(), now, s.nameRefresh())) {
                        touch(hit);
                        return CompletableFuture.completedFuture(Optional.of(textures(hit)));
                    }
                    // An empty Optional from the fetcher means the name was not found; it is
                    // passed on without caching, and change reports it as skin.unknown-name.
                    return fetcher.byName(source.value()).handle((found, error) -> {
                        if (error != null) {
                            if (hit != null) return Optional.of(textures(hit)); // stale beats nothing
                            throw asRefusal(error);
                        }
                        found.ifPresent(t -> store(source.cacheKey(), t));
                        return found;
                    });
                });
            }
            case URL -> {
                if (!s.urlSource()) return disabled("url");
                // The host check runs before any cache lookup, so a cached skin from a host that
                // was later removed from allowedHosts is no longer served.
                UrlGuard.Verdict verdict = UrlGuard.check(source.value(), s.allowedHosts());
                if (verdict == UrlGuard.Verdict.BAD_URL) {
                    return CompletableFuture.failedFuture(new Refused("skin.bad-url"));
                }
                if (verdict == UrlGuard.Verdict.HOST_NOT_ALLOWED) {
                    return CompletableFuture.failedFuture(new Refused("skin.host-not-allowed",
                        "hosts", String.join(", ", s.allowedHosts())));
                }
                // Unlike name skins, URL hits are never treated as stale here; only purgeUnused,
                // clearCache or removal from storage drop them.
                return cached(source.cacheKey()).thenCompose(hit -> {
                    if (hit != null) {
                        touch(hit);
                        return CompletableFuture.completedFuture(Optional.of(textures(hit)));
                    }
                    // The MineSkin key is demanded only on a miss, so URLs that are already cached
                    // keep working without a key.
                    if (!s.mineSkinReady()) {
                        return CompletableFuture.failedFuture(new Refused("skin.need-mineskin-key"));
                    }
                    return fetcher.fromUrl(source.value(), source.variant(), s)
                        .handle((t, error) -> {
                            if (error != null) throw asRefusal(error);
                            store(source.cacheKey(), t);
                            return Optional.of(t);
                        });
                });
            }
            case FILE -> {
                if (!s.fileSource()) return disabled("file");
                // The source value is used as the base name of a .png inside the skins folder.
                File file = new File(skinsFolder, source.value() + ".png");
                // The file is read off the caller's thread, in the common pool; a missing file and
                // an unreadable one both become the same skin.file-missing refusal.
                return CompletableFuture.supplyAsync(() -> {
                    if (!file.isFile()) {
                        throw new Refused("skin.file-missing", "file", "skins/" + file.getName());
                    }
                    try {
                        return Files.readAllBytes(file.toPath());
                    } catch (IOException e) {
                        throw new Refused("skin.file-missing", "file", "skins/" + file.getName());
                    }
                }).thenCompose(bytes -> {
                    // The cache key comes from the file bytes and the variant, so editing the
                    // image produces a new key, while one image saved under two names shares a
                    // single entry.
                    String key = SkinSource.fileKey(bytes, source.variant());
                    return cached(key).thenCompose(hit -> {
                        if (hit != null) {
                            touch(hit);
                            return CompletableFuture.completedFuture(Optional.of(textures(hit)));
                        }
                        if (!s.mineSkinReady()) {
                            return CompletableFuture.failedFuture(new Refused("skin.need-mineskin-key"));
                        }
                        return fetcher.fromFile(bytes, file.getName(), source.variant(), s)
                            .handle((t, error) -> {
                                if (error != null) throw asRefusal(error);
                                store(key, t);
                                return Optional.of(t);
                            });
                    });
                });
            }
            // Reached only for kinds without a case above; PRESET has already returned before the
            // switch.
            default -> { return CompletableFuture.failedFuture(new Refused("skin.bad-source", "source", source.text())); }
        }
    }

    private static CompletableFuture<Optional<Textures>> disabled(String kind) {
        return CompletableFuture.failedFuture(new Refused("skin.source-disabled", "kind", kind));
    }

    /**
     * Unwraps the real cause through SkinFetcher.cause. Refusals pass through unchanged, a Busy
     * signal becomes a wait message of at least one second (busy.seconds of 0 still shows 1
     * second), and anything else is logged and reported as skin.failed.
     */
    private Refused asRefusal(Throwable error) {
        Throwable cause = SkinFetcher.cause(error);
        if (cause instanceof Refused refused) return refused;
        if (cause instanceof SkinFetcher.Busy busy) {
            return new Refused("skin.mineskin-busy", "time",
                TimeUtil.format(Duration.ofSeconds(Math.max(1, busy.seconds))));
        }
        core.logger().warning("Skin: " + cause.getMessage());
        return new Refused("skin.failed");
    }

    // ==========================================================
    // CACHE
    // ==========================================================

    private CompletableFuture<Records.SkinCacheRecord> cached(String key) {
        // Memory is checked first, then storage; when storage is not ready the lookup is a plain
        // miss, and records loaded from storage are copied into memory for later calls.
        Records.SkinCacheRecord hit = cache.get(key);
        if (hit != null) return CompletableFuture.completedFuture(hit);
        if (!core.storage().isReady()) return CompletableFuture.completedFuture(null);
        return core.storage().skinCache().load(key)
            .thenApply(found -> {
                if (found != null) cache.put(key, found);
                return found;
            })
            .exceptionally(error -> null); // a failed lookup counts as a miss
    }

    /**
     * A new entry gets both its fetched and its last-used stamp set to the current time; memory is
     * always updated, storage only when it is ready.
     */
    private void store(String key, Textures textures) {
        long now = System.currentTimeMillis();
        Records.SkinCacheRecord record = new Records.SkinCacheRecord(key,
            textures.value(), textures.signature(), textures.slim(), now, now);
        cache.put(key, record);
        if (core.storage().isReady()) core.storage().skinCache().save(record);
    }

    /** Keeps the "last used" stamp roughly current so unused-purge knows the truth. */
    private void touch(Records.SkinCacheRecord hit) {
        long now = System.currentTimeMillis();
        // 86,400,000 ms is 24 hours: a record last used three hours ago causes no write, while one
        // last used two days ago is rewritten with a new lastUsed and the original fetched time.
        if (now - hit.lastUsed() < 86_400_000L) return; // at most daily, not per join
        Records.SkinCacheRecord used = new Records.SkinCacheRecord(hit.key(),
            hit.value(), hit.signature(), hit.slim(), hit.fetched(), now);
        cache.put(hit.key(), used);
        if (core.storage().isReady()) core.storage().skinCache().save(used);
    }

    private static Textures textures(Records.SkinCacheRecord record) {
        return new Textures(record.value(), record.signature(), record.slim());
    }

    /**
     * Memory is cleared at once; the returned future completes when the storage clear finishes, or
     * immediately when storage is not ready.
     */
    CompletableFuture<Void> clearCache() {
        cache.clear();
        return core.storage().isReady()
            ? core.storage().skinCache().clear()
            : CompletableFuture.completedFuture(null);
    }

    /** Drops cache entries nobody has used for the configured time. */
    void purgeUnused() {
        // Only records listed by storage are examined, so entries that live in memory alone are
        // left alone; now is taken before the asynchronous listing.
        if (!core.storage().isReady()) return;
        Duration keep = settings.keepUnused();
        long now = System.currentTimeMillis();
        core.storage().skinCache().all().thenAccept(all -> {
            int gone = 0;
            for (Records.SkinCacheRecord record : all) {
                if (!SkinCachePolicy.unused(record.lastUsed(), now, keep)) continue;
                cache.remove(record.key());
                core.storage().skinCache().delete(record.key());
                gone++;
            }
            if (gone > 0) core.logger().info("Skin cache: " + gone + " unused entries removed.");
        });
    }

    // ==========================================================
    // PERSISTENCE
    // ==========================================================

    CompletableFuture<Records.SkinRecord> record(UUID player) {
        // Null stands for three cases alike: storage not ready, no saved record, or a failed read.
        if (!core.storage().isReady()) return CompletableFuture.completedFuture(null);
        return core.storage().skins().load(player)
            .exceptionally(error -> null); // a failed read counts as no record
    }

    /**
     * Null source and textures mean a reset and are stored as empty strings. The previous source
     * is folded into the history before the write, and this read-then-save runs in the background
     * without anyone waiting for it.
     */
    private void saveChoice(UUID player, SkinSource source, Textures textures) {
        if (!core.storage().isReady()) return;
        record(player).thenAccept(old -> {
            String previous = old == null ? "" : old.source();
            List<String> history = SkinCachePolicy.remember(
                old == null ? List.of() : old.history(), previous,
                source == null ? "" : source.text(), HISTORY);
            core.storage().skins().save(new Records.SkinRecord(player,
                source == null ? "" : source.text(),
                source == null ? "" : source.variant(),
                textures == null ? "" : textures.value(),
                textures == null ? "" : textures.signature(),
                System.currentTimeMillis(), history));
        });
    }

    // ==========================================================
    // COMMAND FLOW
    // ==========================================================

    long cooldownLeft(Player player) {
        // Holders of the bypass permission and players with no stamp both get 0; otherwise
        // SkinCachePolicy.waitLeft works out the rest from the stamp and the configured cooldown.
        if (player.hasPermission(PERM_BYPASS_COOLDOWN)) return 0L;
        Long last = lastChange.get(player.getUniqueId());
        if (last == null) return 0L;
        return SkinCachePolicy.waitLeft(last, System.currentTimeMillis(), settings.cooldown());
    }

    void change(CommandSender requester, Player target, SkinSource source) {
        // Only a player changing their own skin is stamped. The stamp is set before resolving, so
        // a second command during a slow fetch already meets the cooldown, and the failure
        // branches below remove it again.
        boolean self = requester instanceof Player p && p.getUniqueId().equals(target.getUniqueId());
        if (requester instanceof Player p && self) lastChange.put(p.getUniqueId(), System.currentTimeMillis());

        core.messages().send(requester, "skin.applying", "source", source.text());
        if (source.kind() == SkinSource.Kind.URL || source.kind() == SkinSource.Kind.FILE) {
            core.audit().record(requester, "skin-" + source.kind().name().toLowerCase(Locale.ROOT),
                target.getName(), source.value());
            // Only URL and file sources report a position, shown as the current waiting count plus
            // one: with 2 jobs waiting, the requester sees position 3.
            if (fetcher.waiting() > 0) {
                core.messages().send(requester, "skin.queued", "position", String.valueOf(fetcher.waiting() + 1));
            }
        }

        // The outcome is handled on the target's entity scheduler, so the profile swap and the map
        // updates run where the player is owned.
        resolve(source).whenComplete((found, error) -> core.scheduler().entity(target, () -> {
            if (error != null) {
                Refused refused = asRefusal(error);
                core.messages().send(requester, refused.key, refused.placeholders);
                if (self) lastChange.remove(target.getUniqueId()); // a failed attempt costs nothing
                return;
            }
            if (found.isEmpty()) {
                core.messages().send(requester, "skin.unknown-name", "name", source.value());
                if (self) lastChange.remove(target.getUniqueId());
                return;
            }
            // The old source is read before sources.put so the change event receives both the
            // previous and the new text.
            String before = sourceOf(target.getUniqueId());
            saveChoice(target.getUniqueId(), source, found.get());
            sources.put(target.getUniqueId(), source.text());
            // False means the choice is saved but did not show now: the player is offline, live
            // changes are off, or the event was cancelled.
            boolean live = putOn(target, found.get(), before, source.text(), requester);
            if (!self) core.messages().send(requester, "skin.other-applied",
                "player", target.getName(), "source", source.text());
            core.messages().send(target, live ? "skin.applied" : "skin.applied-next-join",
                "source", source.text());
        }));
    }

    /**
     * The choice is cleared in memory and in storage straight away, before any fallback skin is
     * resolved.
     */
    void reset(CommandSender requester, Player target) {
        UUID id = target.getUniqueId();
        String before = sourceOf(id);
        sources.remove(id);
        saveChoice(id, null, null);

        // signedAtLogin is true only when preLogin kept a signed original, so AUTO does not
        // replace a real account skin.
        SkinSource fallback = defaultSource(target.getName(), id, originals.containsKey(id));
        if (fallback == null) {
            // Hand back whatever the account carried at login.
            ProfileProperty original = originals.get(id);
            // The slim flag is set to false because putOn uses only the value and the signature;
            // with no kept original, textures is null and putOn strips the textures property
            // altogether.
            Textures textures = original == null ? null
                : new Textures(original.getValue(), original.getSignature(), false);
            core.scheduler().entity(target, () -> {
                boolean live = putOn(target, textures, before, "", requester);
                done(requester, target, live);
            });
            return;
        }
        resolve(fallback).whenComplete((found, error) -> core.scheduler().entity(target, () -> {
            // A failed or empty default lookup also ends in null textures, which removes the
            // property instead of keeping the previous custom skin.
            Textures textures = error == null && found != null ? found.orElse(null) : null;
            boolean live = putOn(target, textures, before, "", requester);
            done(requester, target, live);
        }));
    }

    /**
     * The requester gets the extra notice only when it is someone other than the target, for
     * example the console or another player.
     */
    private void done(CommandSender requester, Player target, boolean live) {
        core.messages().send(target, live ? "skin.reset" : "skin.applied-next-join", "source", "-");
        if (!(requester instanceof Player p) || !p.getUniqueId().equals(target.getUniqueId())) {
            core.messages().send(requester, "skin.other-applied", "player", target.getName(), "source", "-");
        }
    }

    // ==========================================================
    // PUTTING A SKIN ON A PLAYER
    // ==========================================================

    /**
     * Swaps the live profile.
     *
     * @return whether the skin really changed on the spot
     */
    boolean putOn(Player player, Textures textures, String oldSource, String newSource, CommandSender requester) {
        // All three checks happen before the profile is touched, so a false result leaves the
        // player exactly as they were.
        if (!player.isOnline()) return false;
        if (!liveAllowed()) return false;

        PlayerSkinChangeEvent event = new PlayerSkinChangeEvent(player, oldSource, newSource, requester);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;

        core.hooks().suspendBlocker(player, "movement", 2_000);

        PlayerProfile profile = player.getPlayerProfile();
        // The old property is removed before the new one is set so only one textures property
        // remains; with null textures the profile ends up with none.
        profile.removeProperty("textures");
        if (textures != null) {
            profile.setProperty(new ProfileProperty("textures", textures.value(), textures.signature()));
        }
        player.setPlayerProfile(profile);
        return true;
    }

    // ==========================================================
    // LOGIN RESOLUTION
    // ==========================================================

    /** Runs on the prelogin thread; waits only briefly for the stored record and the skin. */
    void preLogin(AsyncPlayerPreLoginEvent event) {
        UUID id = event.getUniqueId();
        PlayerProfile profile = event.getPlayerProfile();

        ProfileProperty original = null;
        // If the profile carries more than one textures property, the last one wins.
        for (ProfileProperty property : profile.getProperties()) {
            if (property.getName().equals("textures")) original = property;
        }
        // Keep the account skin only if it was signed.
        if (original != null && original.isSigned()) {
            originals.put(id, original);
        } else {
            originals.remove(id);
        }

        Records.SkinRecord record = null;
        try {
            // At most two seconds for the stored record; a timeout or an error leaves record null,
            // and the player is handled as having no saved choice.
            record = record(id).get(2, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            // A record we could not read is treated as no record.
        }

        SkinSource chosen = record == null ? null : SkinSource.parse(record.source());
        Textures textures = null;
        // This wait applies to each resolve below; within raises any value under 50 ms to 50 ms.
        long wait = settings.joinWait().toMillis();

        if (chosen != null) {
            SkinSource withVariant = chosen.withVariant(record.variant());
            sources.put(id, withVariant.text());

            // Stored value and signature are shown again without any network call; the slim flag
            // comes from a stored variant equal to slim.
            if (!record.value().isEmpty() && !record.signature().isEmpty()) {
                // What we showed last time, no refetching.
                textures = new Textures(record.value(), record.signature(), "slim".equals(record.variant()));
                // Stale name skins still show the stored textures at login, and are queued so
                // joined fetches them again and saves the result.
                if (chosen.kind() == SkinSource.Kind.NAME && !SkinCachePolicy.fresh("name:",
                        record.updated(), System.currentTimeMillis(), settings.nameRefresh())) {
                    // Stale name skins are fetched again after the join.
                    afterJoin.put(id, withVariant.text());
                }
            } else {
                // With no stored textures, the join waits for the resolve at most the configured
                // time; if that runs out, the source is queued in afterJoin.
                textures = within(resolve(withVariant), wait);
                if (textures == null) afterJoin.put(id, withVariant.text());
            }
        } else {
            // No saved choice, so any leftover managed source for this UUID is dropped before the
            // default rule is applied.
            sources.remove(id);
            SkinSource fallback = defaultSource(event.getName(), id,
                original != null && original.isSigned());
            if (fallback != null) {
                textures = within(resolve(fallback), wait);
                // The default: prefix tells joined to apply this skin without saving it as the
                // player's choice.
                if (textures == null) afterJoin.put(id, "default:" + fallback.text());
            }
        }

        // Without textures the login profile stays as it is.
        if (textures != null) {
            profile.removeProperty("textures");
            profile.setProperty(new ProfileProperty("textures", textures.value(), textures.signature()));
            event.setPlayerProfile(profile);
        }
    }

    private static Textures within(CompletableFuture<Optional<Textures>> future, long millis) {
        try {
            // Example: a joinWait of 0 still waits 50 ms. A timeout, a refusal or an empty result
            // all give null. After a timeout the future keeps running, and its result still
            // reaches the cache through store, so the later after-join resolve usually hits the
            // cache.
            return future.get(Math.max(50, millis), TimeUnit.MILLISECONDS).orElse(null);
        } catch (Exception late) {
            return null; // too slow for the login
        }
    }

    /** Applies skins that did not make it into the login, and warms the cache for next time. */
    void joined(Player player) {
        // Removing the entry means each pending source is applied at most once per login.
        String pending = afterJoin.remove(player.getUniqueId());
        if (pending == null) return;

        // Default skins are applied but not saved as a choice.
        boolean isDefault = pending.startsWith("default:");
        SkinSource source = SkinSource.parse(isDefault ? pending.substring("default:".length()) : pending);
        if (source == null) return;

        resolve(source).whenComplete((found, error) -> {
            // Failures here are dropped silently; the player simply keeps the profile from login.
            if (error != null || found == null || found.isEmpty()) return;
            core.scheduler().entity(player, () -> {
                // For a stale name skin this rewrites the stored textures and the updated time, so
                // the next login can use them directly.
                if (!isDefault) {
                    saveChoice(player.getUniqueId(), source, found.get());
                }
                putOn(player, found.get(), sourceOf(player.getUniqueId()),
                    isDefault ? "" : source.text(), null);
            });
        });
    }

    /**
     * Per-player maps are cleared, but lastChange is kept, so a cooldown still holds after logging
     * out and back in.
     */
    void quit(UUID player) {
        sources.remove(player);
        originals.remove(player);
        afterJoin.remove(player);
    }

    // ==========================================================
    // DEFAULT SKIN
    // ==========================================================

    /**
     * Resolves the default behaviour to a source, or null when the account
     * default should be used. {@code signedAtLogin} guards {@code auto} the
     * same way the kept account skin is guarded.
     */
    SkinSource defaultSource(String name, UUID id, boolean signedAtLogin) {
        SkinSettings s = settings;
        // KEEP always leaves the account skin. AUTO uses the player's own name only when no signed
        // skin came with the login, the server runs in offline mode and the name is valid.
        // OWN_NAME needs only a valid name. LIST parses the entry SkinCachePolicy.pick chooses for
        // this UUID, and unparseable text yields null, which means the account default.
        return switch (s.defaultSkin()) {
            case KEEP -> null;
            case AUTO -> (!signedAtLogin && !Bukkit.getOnlineMode() && SkinSource.validName(name))
                ? new SkinSource(SkinSource.Kind.NAME, name, "") : null;
            case OWN_NAME -> SkinSource.validName(name)
                ? new SkinSource(SkinSource.Kind.NAME, name, "") : null;
            case LIST -> SkinSource.parse(SkinCachePolicy.pick(s.defaultList(), id));
        };
    }

    /**
     * {@code /skin refresh}: fetches the player's own current skin again,
     * bypassing the cache, and shows it where it is in use. Counts toward the
     * cooldown.
     */
    void refresh(Player player) {
        // Both cache levels lose the entry for the player's own name, and the fetch goes straight
        // to the fetcher, so resolve and its nameSource check are bypassed. Unlike change, the
        // cooldown stamp is kept even if the fetch fails.
        SkinSource own = new SkinSource(SkinSource.Kind.NAME, player.getName(), "");
        cache.remove(own.cacheKey());
        if (core.storage().isReady()) core.storage().skinCache().delete(own.cacheKey());
        lastChange.put(player.getUniqueId(), System.currentTimeMillis());

        fetcher.byName(player.getName()).whenComplete((found, error) -> core.scheduler().entity(player, () -> {
            if (error != null) {
                Refused refused = asRefusal(error);
                core.messages().send(player, refused.key, refused.placeholders);
                return;
            }
            if (found.isEmpty()) {
                core.messages().send(player, "skin.unknown-name", "name", player.getName());
                return;
            }
            store(own.cacheKey(), found.get());
            // Do not override a skin the player chose from another source.
            String current = sourceOf(player.getUniqueId());
            // The skin is applied only when the player has no managed source or is already wearing
            // their own name, compared ignoring case; the refreshed textures are cached either
            // way.
            if (current.isEmpty() || current.equalsIgnoreCase(own.text())) {
                // Old and new source are passed as the same text because only the textures change,
                // not the choice.
                putOn(player, found.get(), current, current, player);
            }
            core.messages().send(player, "skin.refreshed");
        }));
    }

    /**
     * This returns the live map itself, so any change a caller makes to it changes this manager's
     * state.
     */
    Map<UUID, String> sources() {
        return sources;
    }

    boolean hasOriginal(UUID player) {
        return originals.containsKey(player);
    }

    /** Refusal with a translation key, so every message stays translatable. */
    static final class Refused extends RuntimeException {
        final String key;
        final Object[] placeholders;

        Refused(String key, Object... placeholders) {
            // No suppression and no stack trace, which keeps it cheap to throw as a flow signal;
            // the message is simply the key.
            super(key, null, false, false);
            this.key = key;
            this.placeholders = placeholders;
        }
    }
}
