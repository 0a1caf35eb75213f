/*
 * Decides whether a player may claim each loaded kit and hands over its contents. Kits live in a
 * map keyed by lowercased file name. availability walks a fixed chain of checks that ends in the
 * per-player claim cache. claim takes levels and, when set, money before deliver places items,
 * applies the full-inventory policy, pays rewards, runs commands, records the claim and sends
 * feedback. Claim history and overflow queues go through storage only when it reports ready, and
 * its failures are swallowed. A player's prior claims are seen only after loadClaims has filled
 * the cache for them.
 */
package net.lorletix.essentials.module.kit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.title.Title;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.storage.model.Records;
import net.lorletix.essentials.core.text.MessageService;
import net.lorletix.essentials.module.core.PlayerProfile;
import net.lorletix.essentials.module.core.ProfileService;
import net.lorletix.essentials.module.vip.VipService;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Kit engine: loads kits from kits/*.yml, checks availability, deals with full
 * inventories (drop / cancel / queue), charges cost and runs commands.
 *
 * Claims are cached per player so availability checks stay instant on the hot
 * path, and they are persisted through storage so cooldowns outlive a
 * restart. When storage is not ready the engine keeps claims in memory only
 * — the module still works, it just forgets cooldowns when the server stops.
 */
public final class KitService {

    /** {@code shadowessentials.bypass.kit-cooldown.<kit>} skips one kit's cooldown. */
    public static final String PERM_BYPASS_KIT_COOLDOWN =
            "shadowessentials.bypass.kit-cooldown.<kit>";

    /** Result of a claim-eligibility check. */
    public sealed interface Availability permits Availability.Available, Availability.Cooldown,
            Availability.NoPermission, Availability.NeedPlaytime, Availability.NeedLevel,
            Availability.NeedTier, Availability.WrongWorld, Availability.MaxClaims {
        record Available() implements Availability {
        }

        /**
         * left is the time still to wait, always positive when this result is returned.
         */
        record Cooldown(Duration left) implements Availability {
        }

        record NoPermission() implements Availability {
        }

        /**
         * required holds the shortfall, not the kit's total: a kit needing 10h for a player with
         * 4h played reports 6h.
         */
        record NeedPlaytime(Duration required) implements Availability {
        }

        record NeedLevel(int required) implements Availability {
        }

        record NeedTier(String tier) implements Availability {
        }

        record WrongWorld() implements Availability {
        }

        /**
         * Also returned for ONCE kits that have any recorded claim, not only when a claim cap is
         * reached.
         */
        record MaxClaims() implements Availability {
        }
    }

    /**
     * lastClaim is epoch milliseconds and count is the total number of claims so far for one
     * player and kit.
     */
    private record ClaimRecord(long lastClaim, int count) {
    }

    private final ShadowCore core;

    /**
     * Keyed by lowercased kit id; insertion order follows the order files are listed, and
     * ordered() gives the display order.
     */
    private final Map<String, Kit> kits = new LinkedHashMap<>();
    /**
     * Player UUID to a map of lowercased kit id to its last claim; inner maps are concurrent
     * because storage callbacks write them off the main thread.
     */
    private final Map<UUID, Map<String, ClaimRecord>> claims = new ConcurrentHashMap<>();
    /**
     * Holds "uuid:kitid" keys while a paid claim waits on its withdrawal, so a second claim of the
     * same kit is refused in the meantime.
     */
    private final Set<String> pendingClaims = ConcurrentHashMap.newKeySet();
    private final Random random = new Random();

    private ZoneId timezone = ZoneId.systemDefault();
    private boolean queueEnabled = true;
    /**
     * Read with default 200 and the bounds -1 and 10000 passed to getInt; exposed to callers
     * through queueMaxItems().
     */
    private int queueMaxItems = 200;
    private List<String> firstJoinKits = List.of();

    public KitService(ShadowCore core) {
        this.core = core;
    }

    /** (re)loads every kit under kits/. */
    public void loadKits() {
        // Cleared first so kits whose files were removed or disabled disappear on reload.
        kits.clear();
        core.configs().refresh("kits");
        for (ConfigFile file : core.configs().allIn("kits/")) {
            // The id is the path without the folder and extension, lowercased: "kits/Starter.yml"
            // becomes "starter".
            String id = file.id().substring("kits/".length()).replace(".yml", "").toLowerCase(Locale.ROOT);
            try {
                // A kit whose constructor throws is logged and skipped, so one broken file does
                // not stop the rest from loading.
                Kit kit = new Kit(id, file, core.messages(), core.customItems());
                if (!kit.enabled()) {
                    continue;
                }
                kits.put(id, kit);
            } catch (Exception e) {
                core.logger().warning("Could not load kit '" + id + "': " + e.getMessage());
            }
        }
        core.logger().info("Kits loaded: " + kits.size());
    }

    /** Applies module-level settings from modules/kits.yml. */
    public void configure(ConfigFile config) {
        if (config == null) {
            return;
        }
        try {
            // An invalid zone leaves the previously set timezone in place.
            timezone = ZoneId.of(config.getString("timezone", ZoneId.systemDefault().getId()));
        } catch (Exception e) {
            core.logger().warning("Invalid timezone in modules/kits.yml, using the system default.");
        }
        queueEnabled = config.getBool("queue.enabled", true);
        queueMaxItems = config.getInt("queue.max-items", 200, -1, 10000);
        // When first-join is disabled the list is empty, so callers see no first-join kits.
        firstJoinKits = config.getBool("first-join.enabled", true)
                ? config.getStringList("first-join.kits") : List.of();
    }

    public Map<String, Kit> kits() {
        return kits;
    }

    public Optional<Kit> kit(String id) {
        if (id == null) {
            return Optional.empty();
        }
        // Lookup is case-insensitive because ids are stored lowercased.
        return Optional.ofNullable(kits.get(id.toLowerCase(Locale.ROOT)));
    }

    public List<Kit> ordered() {
        List<Kit> list = new ArrayList<>(kits.values());
        // Higher weight comes first; equal weights fall back to id order ignoring case, so weights
        // 10 and 5 list the 10 first and two weight-5 kits list "Alpha" before "beta".
        list.sort(Comparator.comparingInt(Kit::weight).reversed()
                .thenComparing(Kit::id, String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    /** Ids of the kits the player can claim right now. */
    public List<String> namesFor(Player player) {
        List<String> names = new ArrayList<>();
        for (Kit kit : ordered()) {
            // Runs the full availability chain per kit, so the result reflects permissions, world,
            // level, playtime, tier and cooldown at this moment.
            if (availability(player, kit) instanceof Availability.Available) {
                names.add(kit.id());
            }
        }
        return names;
    }

    public List<String> firstJoinKits() {
        return firstJoinKits;
    }

    // ---- claims --------------------------------------------------------------

    /** Loads a player's claim history into the cache. */
    public CompletableFuture<Void> loadClaims(UUID player) {
        // Without storage the cache stays as it is and the future completes at once.
        if (!core.storage().isReady()) {
            return CompletableFuture.completedFuture(null);
        }
        return core.storage().kits().loadClaims(player)
                .thenAccept(loaded -> {
                    Map<String, ClaimRecord> map = new ConcurrentHashMap<>();
                    loaded.forEach((id, claim) ->
                            map.put(id, new ClaimRecord(claim.lastClaim(), claim.count())));
                    // Replaces the player's whole cached map rather than merging into it; on a
                    // storage failure the exception is swallowed and the cache is left untouched.
                    claims.put(player, map);
                })
                .exceptionally(e -> null);
    }

    public void unload(UUID player) {
        claims.remove(player);
        // Drops the player's in-flight paid-claim markers, matched by the UUID prefix used to
        // build pendingKey.
        pendingClaims.removeIf(key -> key.startsWith(player + ":"));
    }

    private ClaimRecord recordOf(UUID player, String kitId) {
        Map<String, ClaimRecord> map = claims.get(player);
        return map == null ? null : map.get(kitId.toLowerCase(Locale.ROOT));
    }

    // ---- availability --------------------------------------------------------

    public Availability availability(Player player, Kit kit) {
        // Open kits and kits without a permission skip this check; the wildcard kit permission
        // grants every kit.
        if (!kit.open() && kit.permission() != null
                && !player.hasPermission(kit.permission())
                && !player.hasPermission("shadowessentials.kit.*")) {
            return new Availability.NoPermission();
        }
        // An empty world list means the kit works in every world.
        if (!kit.worlds().isEmpty() && !kit.worlds().contains(player.getWorld().getName())) {
            return new Availability.WrongWorld();
        }
        if (kit.levelRequired() > 0 && player.getLevel() < kit.levelRequired()) {
            return new Availability.NeedLevel(kit.levelRequired());
        }
        if (!kit.playtimeRequired().isZero()) {
            ProfileService profiles = core.serviceOrNull(ProfileService.class);
            // A missing ProfileService or profile counts as zero playtime, so any playtime
            // requirement then fails.
            Duration playtime = profiles == null ? Duration.ZERO
                    : profiles.of(player.getUniqueId()).map(PlayerProfile::playtime).orElse(Duration.ZERO);
            if (playtime.compareTo(kit.playtimeRequired()) < 0) {
                return new Availability.NeedPlaytime(kit.playtimeRequired().minus(playtime));
            }
        }
        if (kit.vipTierRequired() != null) {
            VipService vip = core.serviceOrNull(VipService.class);
            // Without a VipService loaded, a tier-gated kit is never available.
            if (vip == null || !vip.hasTier(player.getUniqueId(), kit.vipTierRequired())) {
                return new Availability.NeedTier(kit.vipTierRequired());
            }
        }
        ClaimRecord record = recordOf(player.getUniqueId(), kit.id());
        if (record != null) {
            // Claim limits and cooldowns are checked only once a claim exists; a player with no
            // record passes straight to Available.
            if (kit.maxClaims() > 0 && record.count() >= kit.maxClaims()) {
                return new Availability.MaxClaims();
            }
            if (kit.cooldownMode() == Kit.CooldownMode.ONCE) {
                return new Availability.MaxClaims();
            }
            Duration left = cooldownLeft(player, kit, record.lastClaim());
            // Either the global bypass or the kit-specific bypass permission ignores a running
            // cooldown; a zero or negative remainder means the cooldown is over.
            if (!left.isZero() && !left.isNegative()
                    && !player.hasPermission("shadowessentials.bypass.kit-cooldown")
                    && !player.hasPermission(PERM_BYPASS_KIT_COOLDOWN.replace("<kit>", kit.id()))) {
                return new Availability.Cooldown(left);
            }
        }
        return new Availability.Available();
    }

    /** Remaining cooldown for a kit, given the time of its last claim. */
    public Duration cooldownLeft(Player player, Kit kit, long lastClaim) {
        long now = System.currentTimeMillis();
        return switch (kit.cooldownMode()) {
            // ONCE returns a fixed ten-year span instead of computing anything; availability
            // already refuses ONCE kits with a record before reaching here.
            case ONCE -> Duration.ofDays(3650); // claim once ever
            case DAILY -> untilNextReset(lastClaim, now, 1);
            case WEEKLY -> untilNextReset(lastClaim, now, 7);
            // MONTHLY is a fixed 30 days, not a calendar month.
            case MONTHLY -> untilNextReset(lastClaim, now, 30);
            case DURATION -> {
                Duration base = scaledCooldown(player, kit);
                long elapsed = now - lastClaim;
                // Remaining time is the scaled cooldown minus time since the claim: a 1h cooldown
                // claimed 20 minutes ago leaves 40 minutes.
                long remaining = base.toMillis() - elapsed;
                yield remaining <= 0 ? Duration.ZERO : Duration.ofMillis(remaining);
            }
        };
    }

    /**
     * DAILY/WEEKLY/MONTHLY semantics: the kit unlocks at midnight (in the
     * configured zone) of the claim day plus the period. Claim on Jan 10 ->
     * DAILY opens Jan 11, WEEKLY opens Jan 17, MONTHLY opens Feb 9, regardless
     * of the hour.
     */
    private Duration untilNextReset(long lastClaim, long now, int periodDays) {
        ZonedDateTime last = Instant.ofEpochMilli(lastClaim).atZone(timezone);
        ZonedDateTime current = Instant.ofEpochMilli(now).atZone(timezone);
        LocalDate lastDate = last.toLocalDate();
        LocalDate unlockDate = lastDate.plusDays(periodDays);
        ZonedDateTime unlock = unlockDate.atStartOfDay(timezone);
        // Equal to the unlock instant counts as unlocked.
        if (!current.isBefore(unlock)) {
            return Duration.ZERO;
        }
        return Duration.between(current, unlock);
    }

    private Duration scaledCooldown(Player player, Kit kit) {
        Duration base = kit.cooldown();
        if (!kit.respectVipMultiplier()) {
            return base;
        }
        VipService vip = core.serviceOrNull(VipService.class);
        if (vip == null) {
            return base;
        }
        // A factor of 0.5 halves a 1h cooldown to 30 minutes; the result is clamped at zero so a
        // negative factor cannot give a negative cooldown.
        double factor = vip.multiplier(player.getUniqueId(), "kits.cooldown-multiplier", 1.0);
        if (factor == 1.0) {
            return base;
        }
        return Duration.ofMillis(Math.max(0, (long) (base.toMillis() * factor)));
    }

    /** Remaining cooldown for a player on a kit, honoring the VIP multiplier. */
    public Duration cooldownLeft(Player player, Kit kit) {
        // No record means never claimed, so nothing is left to wait.
        ClaimRecord record = recordOf(player.getUniqueId(), kit.id());
        if (record == null) {
            return Duration.ZERO;
        }
        return cooldownLeft(player, kit, record.lastClaim());
    }

    // ---- claiming ------------------------------------------------------------

    public enum ClaimOutcome {
        /**
         * Also returned straight away for money-cost kits, before the withdrawal has resolved.
         */
        GIVEN,
        /** Items that did not fit were queued for later delivery. */
        QUEUED,
        /** Items that did not fit were dropped at the player's feet. */
        PARTIAL,
        /** Inventory was full and full-inventory is set to cancel. */
        CANCELLED,
        /** Locked, cooling down, out of claims or no access. */
        NOT_AVAILABLE,
        /**
         * Returned only when the player lacks the level cost; a money shortfall is reported by
         * message after claim has already returned GIVEN.
         */
        NO_MONEY
    }

    /**
     * Claims a kit. {@code ignoreRequirements} skips the availability check.
     */
    public ClaimOutcome claim(Player player, Kit kit, boolean ignoreRequirements) {
        // Kit ids are lowercased at load, so this key matches the prefix removed in unload.
        String pendingKey = player.getUniqueId() + ":" + kit.id();
        if (!ignoreRequirements) {
            Availability availability = availability(player, kit);
            // A claim of the same kit still waiting on its withdrawal is refused here.
            if (!(availability instanceof Availability.Available) || pendingClaims.contains(pendingKey)) {
                return ClaimOutcome.NOT_AVAILABLE;
            }
        }
        if (kit.costLevels() > 0) {
            if (player.getLevel() < kit.costLevels()) {
                core.messages().send(player, "kits.need-levels", "levels", String.valueOf(kit.costLevels()));
                return ClaimOutcome.NO_MONEY;
            }
            // Levels are taken before any money is charged, and are given back below only when
            // delivery is cancelled.
            player.setLevel(player.getLevel() - kit.costLevels());
        }
        BigDecimal cost = kit.cost();
        if (!core.economy().isFree(cost)) {
            // Marked pending before the async withdrawal, and cleared on every path: delivery
            // done, withdrawal refused, or exception.
            pendingClaims.add(pendingKey);
            core.economy().withdraw(player.getUniqueId(), cost, "kit:" + kit.id())
                    .thenAccept(result -> {
                        if (result.ok()) {
                            // Delivery is moved onto the player's own scheduler because the
                            // withdrawal completes on another thread.
                            core.scheduler().entity(player, () -> {
                                if (deliver(player, kit) == ClaimOutcome.CANCELLED) {
                                    if (kit.costLevels() > 0) {
                                        player.setLevel(player.getLevel() + kit.costLevels());
                                    }
                                    // A cancelled delivery refunds both the level cost and the
                                    // money just withdrawn.
                                    core.economy().deposit(player.getUniqueId(), cost, "kit:" + kit.id());
                                }
                                pendingClaims.remove(pendingKey);
                            });
                        } else {
                            pendingClaims.remove(pendingKey);
                            core.messages().send(player, "economy.not-enough",
                                    "amount", cost.toPlainString());
                        }
                    })
                    .exceptionally(e -> {
                        pendingClaims.remove(pendingKey);
                        return null;
                    });
            return ClaimOutcome.GIVEN; // optimistic; the withdraw result drives the rest
        }
        // Free kits deliver at once on the calling thread and return the real outcome.
        ClaimOutcome outcome = deliver(player, kit);
        if (outcome == ClaimOutcome.CANCELLED && kit.costLevels() > 0) {
            player.setLevel(player.getLevel() + kit.costLevels());
        }
        return outcome;
    }

    private ClaimOutcome deliver(Player player, Kit kit) {
        List<ItemStack> toGive = new ArrayList<>();
        Map<Integer, ItemStack> fixedSlots = new HashMap<>();
        for (Kit.ItemSpec spec : kit.items()) {
            // A chance below 1 is rolled per claim: with chance 0.25 a roll of 0.6 skips the item
            // and a roll of 0.1 keeps it.
            if (spec.chance() < 1.0 && random.nextDouble() > spec.chance()) {
                continue;
            }
            // Cloned so later inventory changes never alter the kit's stored stack.
            ItemStack copy = spec.stack().clone();
            if (spec.slot() >= 0) {
                fixedSlots.put(spec.slot(), copy);
            } else {
                toGive.add(copy);
            }
        }

        // Only the CANCEL policy simulates the inventory first; this is the one point where
        // delivery can stop before anything is given, recorded or paid out.
        if (kit.fullInventory() == Kit.FullInventory.CANCEL && !fits(player, toGive, fixedSlots)) {
            core.messages().send(player, "kits.inventory-full");
            return ClaimOutcome.CANCELLED;
        }

        List<ItemStack> leftovers = new ArrayList<>();
        for (Map.Entry<Integer, ItemStack> entry : fixedSlots.entrySet()) {
            int slot = entry.getKey();
            ItemStack existing = slot < player.getInventory().getSize()
                    ? player.getInventory().getItem(slot) : null;
            // A fixed slot that is already occupied does not overwrite it; the item joins the
            // loose items instead.
            if (existing == null || existing.getType().isAir()) {
                player.getInventory().setItem(slot, entry.getValue());
            } else {
                toGive.add(entry.getValue());
            }
        }
        // addItem returns the stacks it could not place, keyed by their index in the array passed
        // in.
        Map<Integer, ItemStack> remaining = player.getInventory().addItem(toGive.toArray(new ItemStack[0]));
        leftovers.addAll(remaining.values());

        ClaimOutcome outcome = ClaimOutcome.GIVEN;
        // Leftovers can only come from the fixed-slot and loose items after the CANCEL check
        // passed, or from DROP and QUEUE kits.
        if (!leftovers.isEmpty()) {
            switch (kit.fullInventory()) {
                case DROP -> {
                    for (ItemStack stack : leftovers) {
                        player.getWorld().dropItemNaturally(player.getLocation(), stack);
                    }
                    outcome = ClaimOutcome.PARTIAL;
                }
                case CANCEL -> {
                    // fits() said it fit, so this is only a race; treat as partial.
                    for (ItemStack stack : leftovers) {
                        player.getWorld().dropItemNaturally(player.getLocation(), stack);
                    }
                    outcome = ClaimOutcome.PARTIAL;
                }
                case QUEUE -> {
                    if (queueEnabled) {
                        // Leftovers are stored for later delivery by deliverQueue; queue writes
                        // nothing when storage is not ready.
                        queue(player.getUniqueId(), kit.id(), leftovers);
                        core.messages().send(player, "kits.queued", "count", String.valueOf(leftovers.size()));
                        outcome = ClaimOutcome.QUEUED;
                    } else {
                        for (ItemStack stack : leftovers) {
                            player.getWorld().dropItemNaturally(player.getLocation(), stack);
                        }
                        outcome = ClaimOutcome.PARTIAL;
                    }
                }
            }
        }

        // Experience, money, commands, the claim record and feedback all follow for GIVEN, PARTIAL
        // and QUEUED alike.
        if (kit.experience() > 0) {
            player.giveExp(kit.experience());
        }
        // Only the amounts are used; each entry's key is ignored and every value is deposited
        // separately.
        for (Map.Entry<String, BigDecimal> entry : kit.money().entrySet()) {
            core.economy().deposit(player.getUniqueId(), entry.getValue(), "kit:" + kit.id());
        }
        runCommands(player, kit);
        // The claim is recorded after items and rewards, so the cooldown starts from delivery
        // time.
        recordClaim(player.getUniqueId(), kit.id());
        feedback(player, kit);
        return outcome;
    }

    /** Whether a player's main inventory can hold every item of a kit. */
    private boolean fits(Player player, List<ItemStack> toGive, Map<Integer, ItemStack> fixedSlots) {
        // A detached 36-slot inventory mirrors the main storage so the trial addItem cannot change
        // what the player holds.
        Inventory sandbox = Bukkit.createInventory(null, 36);
        ItemStack[] storage = player.getInventory().getStorageContents();
        for (int slot = 0; slot < Math.min(storage.length, 36); slot++) {
            if (storage[slot] != null && !storage[slot].getType().isAir()) {
                sandbox.setItem(slot, storage[slot].clone());
            }
        }
        List<ItemStack> pending = new ArrayList<>(toGive);
        for (Map.Entry<Integer, ItemStack> entry : fixedSlots.entrySet()) {
            int slot = entry.getKey();
            // Mirrors deliver: a free fixed slot is filled in place, an occupied one sends its
            // item to the general pool.
            ItemStack existing = slot < storage.length ? storage[slot] : null;
            if (existing == null || existing.getType().isAir()) {
                if (slot < 36) {
                    sandbox.setItem(slot, entry.getValue().clone());
                }
            } else {
                pending.add(entry.getValue());
            }
        }
        // The pending items are cloned so the trial works on separate objects from those given in
        // deliver.
        List<ItemStack> copies = new ArrayList<>(pending.size());
        for (ItemStack item : pending) {
            copies.add(item.clone());
        }
        return sandbox.addItem(copies.toArray(new ItemStack[0])).isEmpty();
    }

    /** Runs the kit's commands. {@code player:} runs as the player, default is console. */
    private void runCommands(Player player, Kit kit) {
        if (kit.commands().isEmpty()) {
            return;
        }
        // Commands run on the global scheduler, after deliver has returned, and in their listed
        // order.
        core.scheduler().global(() -> {
            for (String raw : kit.commands()) {
                // Example: "player: /spawn <player>" for Steve becomes "spawn Steve" run by the
                // player; lines without a prefix run from console.
                String command = raw.replace("<player>", player.getName());
                boolean console = true;
                if (command.startsWith("console:")) {
                    command = command.substring("console:".length()).trim();
                } else if (command.startsWith("player:")) {
                    command = command.substring("player:".length()).trim();
                    console = false;
                }
                if (command.startsWith("/")) {
                    command = command.substring(1);
                }
                // Each command has its own try, so one failing command is logged and the rest
                // still run.
                try {
                    if (console) {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                    } else {
                        player.performCommand(command);
                    }
                } catch (Exception e) {
                    core.logger().warning("Kit command failed: " + command);
                }
            }
        });
    }

    private void feedback(Player player, Kit kit) {
        if (kit.feedbackMessage() != null) {
            // A kit's own feedback message replaces the default claimed message and receives the
            // formatted display name.
            core.messages().sendRaw(player, kit.feedbackMessage(), "kit",
                    MessageService.formatted(kit.displayName()));
        } else {
            core.messages().send(player, "kits.claimed", "kit", kit.id());
        }
        if (kit.feedbackTitle() != null || kit.feedbackSubtitle() != null) {
            // Either part alone is enough to show a title; a missing part is sent as empty text.
            player.showTitle(Title.title(
                    core.messages().parse(kit.feedbackTitle() == null ? "" : kit.feedbackTitle()),
                    core.messages().parse(kit.feedbackSubtitle() == null ? "" : kit.feedbackSubtitle())));
        }
        if (kit.feedbackSound() != null) {
            Sound sound = MessageService.soundOf(kit.feedbackSound());
            if (sound != null) {
                // Played only to the claimer, at fixed volume 0.8 and pitch 1.2; a name that
                // resolves to no sound is skipped.
                player.playSound(player.getLocation(), sound, 0.8f, 1.2f);
            }
        }
        if (kit.broadcast() != null) {
            // Sent to every online player, the claimer included.
            for (Player viewer : Bukkit.getOnlinePlayers()) {
                core.messages().sendRaw(viewer, kit.broadcast(),
                        "player", player.getName(), "kit", kit.id());
            }
        }
    }

    private void recordClaim(UUID player, String kitId) {
        long now = System.currentTimeMillis();
        // The cache is updated before storage, so availability reflects the claim at once even if
        // saving fails.
        Map<String, ClaimRecord> map = claims.computeIfAbsent(player, k -> new ConcurrentHashMap<>());
        ClaimRecord previous = map.get(kitId.toLowerCase(Locale.ROOT));
        // Counts run up from 1: a third claim stores count 3.
        int count = previous == null ? 1 : previous.count() + 1;
        map.put(kitId.toLowerCase(Locale.ROOT), new ClaimRecord(now, count));
        if (!core.storage().isReady()) {
            return;
        }
        // Storage gets the id as passed; save failures are swallowed, leaving the cached record in
        // place.
        core.storage().kits().saveClaim(player, new Records.KitClaim(kitId, now, count))
                .exceptionally(e -> null);
    }

    /** Resets claims for a player; {@code kitId} null resets every kit. */
    public void resetCooldown(UUID player, String kitId) {
        // The cache is cleared even when storage is not ready; a null kitId clears the whole map.
        Map<String, ClaimRecord> map = claims.get(player);
        if (map != null) {
            if (kitId == null) {
                map.clear();
            } else {
                map.remove(kitId.toLowerCase(Locale.ROOT));
            }
        }
        if (!core.storage().isReady()) {
            return;
        }
        // kitId is passed on as given, null included, for storage to delete one or all of the
        // player's claims.
        core.storage().kits().deleteClaim(player, kitId).exceptionally(e -> null);
    }

    // ---- kit queue -----------------------------------------------------------

    private void queue(UUID player, String kitId, List<ItemStack> items) {
        if (!core.storage().isReady()) {
            return;
        }
        // A null payload means serialization failed and was reported, so nothing is queued.
        byte[] payload = serialize(items);
        if (payload == null) {
            return;
        }
        core.storage().kits().pushQueue(player, kitId, payload).exceptionally(e -> null);
    }

    /** Tries to deliver queued items; the delivery runs on the player's thread. */
    public CompletableFuture<Integer> deliverQueue(Player player) {
        if (!core.storage().isReady()) {
            return CompletableFuture.completedFuture(0);
        }
        UUID uuid = player.getUniqueId();
        // Entries are loaded asynchronously, then delivery hops to the player's scheduler; any
        // failure in the chain yields 0.
        return core.storage().kits().loadQueue(uuid).thenCompose(entries -> {
            if (entries.isEmpty()) {
                return CompletableFuture.completedFuture(0);
            }
            CompletableFuture<Integer> result = new CompletableFuture<>();
            core.scheduler().entity(player, () ->
                    result.complete(deliverOnGameThread(player, entries)));
            return result;
        }).exceptionally(e -> 0);
    }

    /** Delivers queue entries one at a time, stopping when they no longer fit. */
    private int deliverOnGameThread(Player player, List<Records.KitQueueEntry> entries) {
        UUID uuid = player.getUniqueId();
        int delivered = 0;
        for (Records.KitQueueEntry entry : entries) {
            List<ItemStack> items = deserialize(entry.payload());
            // An unreadable entry is deleted so it does not block the entries after it.
            if (items == null) {
                core.storage().kits().deleteQueue(uuid, entry.id());
                continue;
            }
            Map<Integer, ItemStack> leftover = player.getInventory().addItem(items.toArray(new ItemStack[0]));
            if (leftover.isEmpty()) {
                core.storage().kits().deleteQueue(uuid, entry.id());
                delivered += items.size();
            } else {
                // What did not fit is written back into the same entry, and delivery stops so
                // later entries keep their order.
                byte[] rest = serialize(new ArrayList<>(leftover.values()));
                if (rest != null) {
                    core.storage().kits().updateQueue(uuid, entry.id(), rest);
                }
                // Counts stacks, not item amounts: an entry of 3 stacks with 1 left over adds 2,
                // and a stack that fit only in part counts as not delivered.
                delivered += items.size() - leftover.size();
                break;
            }
        }
        return delivered;
    }

    public CompletableFuture<Integer> queueSize(UUID player) {
        if (!core.storage().isReady()) {
            return CompletableFuture.completedFuture(0);
        }
        return core.storage().kits().queueSize(player).exceptionally(e -> 0);
    }

    private byte[] serialize(List<ItemStack> items) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
                BukkitObjectOutputStream stream = new BukkitObjectOutputStream(out)) {
            // The count is written first so deserialize knows how many stacks to read back.
            stream.writeInt(items.size());
            for (ItemStack item : items) {
                stream.writeObject(item);
            }
            stream.flush();
            return out.toByteArray();
        } catch (Exception e) {
            core.errors().report(e, "kit-queue-serialize");
            return null;
        }
    }

    private List<ItemStack> deserialize(byte[] payload) {
        try (ByteArrayInputStream in = new ByteArrayInputStream(payload);
                BukkitObjectInputStream stream = new BukkitObjectInputStream(in)) {
            int size = stream.readInt();
            List<ItemStack> items = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                // Reads stacks in the order serialize wrote them; any read error reports and
                // returns null for the whole payload.
                items.add((ItemStack) stream.readObject());
            }
            return items;
        } catch (Exception e) {
            core.errors().report(e, "kit-queue-deserialize");
            return null;
        }
    }

    public int queueMaxItems() {
        return queueMaxItems;
    }
}
