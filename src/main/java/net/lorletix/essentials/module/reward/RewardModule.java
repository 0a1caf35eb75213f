package net.lorletix.essentials.module.reward;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.action.ActionRunner;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.module.ModuleContext;
import net.lorletix.essentials.core.storage.model.Records;
import net.lorletix.essentials.core.util.TimeUtil;
import net.lorletix.essentials.module.core.PlayerProfile;
import net.lorletix.essentials.module.core.ProfileService;
import net.lorletix.essentials.module.vip.VipService;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Daily reward and playtime rewards.
 *
 * <p>A daily reward can be claimed once per calendar day in the configured
 * timezone. The streak and the cycle keep advancing as long as the next claim
 * happens before the end of the day after the last claim, extended by the
 * grace period ({@code daily.grace-period}). The cycle wraps after
 * {@code daily.cycle} days.
 *
 * <h2>Concurrency</h2>
 * {@link #claimDaily} uses a per-player claim lock so that a fast
 * double-click does not process two claims before the first save
 * lands.
 */
public final class RewardModule implements net.lorletix.essentials.core.module.Module {

    /** Cached representation of a daily-reward day. */
    private record DailyDay(int day, List<String> actions, String icon) {
    }

    /** Cached representation of a playtime-reward tier. */
    private record PlaytimeTier(Duration after, boolean repeating, List<String> actions, String id) {
    }

    // Read from the async claim/check handlers and replaced on reload:
    // immutable values published through volatile fields, no need for
    // heavier synchronization.
    private volatile Map<Integer, DailyDay> dailyDays = Map.of();
    private volatile List<PlaytimeTier> playtimeTiers = List.of();

    /** Active daily claims, so a fast double-click does not process the same player twice. */
    private final Set<UUID> claiming = ConcurrentHashMap.newKeySet();

    private ShadowCore core;
    private ActionRunner actions;
    private ZoneId timezone = ZoneId.systemDefault();
    private Duration gracePeriod = Duration.ofHours(6);
    private int cycleLength = 7;
    private boolean dailyEnabled = true;
    private boolean playtimeEnabled = true;
    private double streakBonusPerWeek;
    private double maxStreakBonus = 2.0;

    @Override
    public String id() {
        return "reward";
    }

    @Override
    public boolean requiresStorage() {
        return true;
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        core = context.core();
        actions = core.actions();
        readConfig(context.config());
        // Check playtime once a minute (20 ticks/s * 60).
        long ticks = 20L * 60L;
        // The first check runs one minute after enable and then repeats every minute.
        core.scheduler().globalTimer(this::checkPlaytime, ticks, ticks);
        context.command("daily", new DailyCommand(core, this));
    }

    @Override
    public void onReload(ModuleContext context) {
        readConfig(context.config());
    }

    private void readConfig(ConfigFile config) {
        // Build into local maps/lists and only at the end publish them via
        // read-only references — onReload may run while the async handler
        // of a claim/check iterates the previous tiers.
        var days = new LinkedHashMap<Integer, DailyDay>();
        var tiers = new ArrayList<PlaytimeTier>();
        // The published views are emptied before parsing, so the old rewards are not kept after a
        // reload.
        this.dailyDays = Map.of();
        this.playtimeTiers = List.of();
        if (config == null) {
            // No config: leave the rewards empty.
            return;
        }
        this.dailyEnabled = config.getBool("daily.enabled", true);
        this.playtimeEnabled = config.getBool("playtime.enabled", true);
        this.cycleLength = config.getInt("daily.cycle", 7, 1, 60);
        this.gracePeriod = config.getDuration("daily.grace-period", Duration.ofHours(6));
        double multiplier = config.getDouble("daily.streak-bonus.multiplier", 1.0);
        // The config holds a per-week multiplier, and only the excess over 1.0 is stored. With 1.1
        // the bonus is 0.1 per week, and 1.0 or less turns the bonus off.
        this.streakBonusPerWeek = multiplier - 1.0;
        this.maxStreakBonus = config.getDouble("daily.streak-bonus.max-multiplier", 2.0);
        try {
            // On an invalid id the previous timezone stays in effect, which is the system zone on
            // the first load.
            this.timezone = ZoneId.of(config.getString("daily.timezone", ZoneId.systemDefault().getId()));
        } catch (Exception ignored) {
            core.logger().warning("Invalid timezone in modules/reward.yml, using the system one.");
        }
        ConfigurationSection daySection = config.section("daily.days");
        // Without a daily.days section no day has actions.
        if (daySection != null) {
            for (String key : daySection.getKeys(false)) {
                ConfigurationSection s = daySection.getConfigurationSection(key);
                if (s == null) {
                    continue;
                }
                try {
                    int day = Integer.parseInt(key);
                    // The keys are cycle day numbers, and the icon defaults to CHEST. A day larger
                    // than daily.cycle is never reached.
                    days.put(day, new DailyDay(day, s.getStringList("actions"), s.getString("icon", "CHEST")));
                } catch (NumberFormatException ignored) {
                    // non-numeric keys are ignored
                }
            }
        }
        List<?> list = config.raw().getList("playtime.tiers");
        if (list != null) {
            int index = 0;
            for (Object object : list) {
                // List entries that are not maps are skipped. So are entries whose after value
                // TimeUtil cannot parse.
                if (!(object instanceof Map<?, ?> map)) {
                    continue;
                }
                Duration after = TimeUtil.parse(String.valueOf(map.get("after")));
                if (after == null) {
                    continue;
                }
                Object rawActions = map.get("actions");
                List<String> tierActions = new ArrayList<>();
                if (rawActions instanceof List<?> l) {
                    for (Object a : l) {
                        tierActions.add(String.valueOf(a));
                    }
                }
                // The id comes from the position among accepted tiers only. Reordering or
                // inserting tiers in the config shifts ids, so stored one-off claims then refer to
                // other tiers.
                tiers.add(new PlaytimeTier(after, Boolean.TRUE.equals(map.get("repeating")), tierActions, "tier-" + index++));
            }
        }
        // Publish atomically (a single reference write happen-before with subsequent reads).
        this.dailyDays = Collections.unmodifiableMap(days);
        this.playtimeTiers = List.copyOf(tiers);
    }

    public boolean dailyEnabled() {
        return dailyEnabled;
    }

    public int cycleLength() {
        return cycleLength;
    }

    /**
     * Current state for a player's daily reward. {@code claimable} is false only
     * if the reward was already collected today.
     */
    public record DailyState(boolean claimable, int streak, int nextDay, Duration until) {
    }

    /** Compute the daily reward state for the record. */
    public DailyState stateOf(Records.RewardRecord record) {
        LocalDate today = LocalDate.now(timezone);
        // A non-positive last claim means "never claimed". Same condition
        // {@link #claimDaily} uses to detect the first claim, so that
        // "claimable" and "the next claim is the first" stay consistent.
        LocalDate last = record.lastDailyClaim() > 0
                ? Instant.ofEpochMilli(record.lastDailyClaim()).atZone(timezone).toLocalDate()
                : null;
        boolean claimable = last == null || last.isBefore(today);
        // This is the day the next claim would give if the streak continues. A stored 0, meaning
        // never claimed, gives 1, and with cycle 7 a stored 7 wraps to 1.
        int nextDay = record.dailyCycleDay() % cycleLength + 1;
        Duration until = Duration.ZERO;
        if (!claimable) {
            // The wait runs to the next midnight in the configured timezone.
            ZonedDateTime next = today.plusDays(1).atStartOfDay(timezone);
            until = Duration.between(ZonedDateTime.now(timezone), next);
        }
        return new DailyState(claimable, record.dailyStreak(), nextDay, until);
    }

    /** Perform the claim. The reward is resolved based on the previously saved state. */
    public void claimDaily(Player player) {
        UUID uuid = player.getUniqueId();
        // Same-player lock for the duration of the claim+write flow.
        // Without this, a quick double-click emits two loads in which stateOf()
        // computes the same "claimable" state and both claims pass, duplicating
        // the reward.
        if (!claiming.add(uuid)) {
            return;
        }
        core.storage().rewards().load(uuid).thenAccept(record -> {
            DailyState state = stateOf(record);
            if (!state.claimable()) {
                // The lock is released here because this path never saves.
                claiming.remove(uuid);
                core.scheduler().entity(player,
                        () -> core.messages().send(player, "reward.daily-not-yet",
                                "time", TimeUtil.format(state.until())));
                return;
            }
            LocalDate today = LocalDate.now(timezone);
            // Same logic as {@link #stateOf}: a non-positive
            // {@code last-claim} means "never".
            LocalDate last = record.lastDailyClaim() > 0
                    ? Instant.ofEpochMilli(record.lastDailyClaim()).atZone(timezone).toLocalDate()
                    : null;
            boolean continued = streakContinues(last, ZonedDateTime.now(timezone), gracePeriod);
            int streak = continued ? record.dailyStreak() + 1 : 1;
            // A broken streak restarts the cycle at day 1. Otherwise the cycle advances and wraps,
            // so with cycle 7 a stored day of 7 becomes 1.
            int day = continued ? record.dailyCycleDay() % cycleLength + 1 : 1;
            DailyDay reward = dailyDays.get(day);
            Records.RewardRecord updated = new Records.RewardRecord(player.getUniqueId(), System.currentTimeMillis(), streak, day,
                    record.playtimeRewarded(), record.claimedOneOff());
            // Release the lock once the save completes.
            core.storage().rewards().save(updated).whenComplete((ignored, err) -> claiming.remove(uuid));
            double multiplier = bonusFor(streak);
            core.scheduler().entity(player, () -> {
                // A cycle day missing from daily.days pays nothing, but it still advances the
                // streak and sends the message.
                if (reward != null) {
                    actions.run(player, boosted(reward.actions(), multiplier));
                }
                core.messages().send(player, "reward.daily-claimed", "day", String.valueOf(day), "streak", String.valueOf(streak));
                if (multiplier > 1.0) {
                    core.messages().send(player, "reward.daily-streak-bonus",
                            "percent", String.valueOf(Math.round((multiplier - 1.0) * 100)));
                }
            });
        }).whenComplete((ignored, err) -> {
            // If the load fails, release the lock: without this, the
            // player could never claim again.
            if (err != null) {
                claiming.remove(uuid);
            }
        });
    }

    /**
     * Applies the streak multiplier on the daily reward actions: only
     * {@code money:give:<amount>} and {@code xp:give:<amount>} are scaled, every
     * other action is returned untouched.
     */
    static List<String> boosted(List<String> actions, double multiplier) {
        // At a multiplier of 1.0 or less the same list instance is returned unchanged.
        if (actions == null || multiplier <= 1.0) {
            return actions;
        }
        List<String> out = new java.util.ArrayList<>(actions.size());
        for (String action : actions) {
            out.add(boost(action, multiplier));
        }
        return out;
    }

    private static String boost(String action, double multiplier) {
        if (action == null) {
            return null;
        }
        String trimmed = action.trim();
        String lower = trimmed.toLowerCase(java.util.Locale.ROOT);
        boolean money = lower.startsWith("money:give:");
        boolean xp = lower.startsWith("xp:give:");
        if (!money && !xp) {
            return action;
        }
        int prefixLen = money ? "money:give:".length() : "xp:give:".length();
        // The prefix is taken from the trimmed original, so its casing is kept while matching
        // ignores case.
        String prefix = trimmed.substring(0, prefixLen);
        String arg = trimmed.substring(prefixLen).trim();
        try {
            if (money) {
                // With money 10 and a 1.25 multiplier the result is 12.5. It is rounded to two
                // decimals half-up, and trailing zeros are dropped.
                java.math.BigDecimal scaled = new java.math.BigDecimal(arg)
                        .multiply(java.math.BigDecimal.valueOf(multiplier))
                        .setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros();
                return prefix + scaled.toPlainString();
            }
            // An xp amount must be an integer. A decimal or a placeholder fails parsing and leaves
            // the action unchanged.
            return prefix + Math.round(Integer.parseInt(arg) * multiplier);
        } catch (NumberFormatException ex) {
            // Malformed amount (e.g. a placeholder): leave the action untouched.
            return action;
        }
    }

    /**
     * Whether a claim at {@code now} continues the streak of a last claim made on
     * date {@code last}. The streak continues until the start of the second day
     * after {@code last}, extended by the grace period; no previous claim breaks it.
     *
     * <p>{@code last} is a date and not an instant, so the time of day of the
     * previous claim does not matter.
     */
    static boolean streakContinues(LocalDate last, ZonedDateTime now, Duration grace) {
        // The first claim, or a missing time, never continues a streak.
        if (last == null || now == null) {
            return false;
        }
        // A null or negative grace counts as zero.
        Duration g = (grace == null || grace.isNegative()) ? Duration.ZERO : grace;
        // The streak survives until the start of the day after next, plus the grace.
        ZonedDateTime deadline = last.plusDays(2).atStartOfDay(now.getZone()).plus(g);
        return now.isBefore(deadline);
    }

    /** Streak multiplier in the standard {@code daily.streak-bonus} format, capped to {@code max-multiplier}. */
    private double bonusFor(int streak) {
        if (streakBonusPerWeek <= 0) {
            return 1.0;
        }
        // Only whole weeks count. With multiplier 1.1 and streak 15, weeks is 2 and the result is
        // 1.2, never above max-multiplier. Streaks under 7 always give 1.0.
        int weeks = streak / 7;
        return Math.min(maxStreakBonus, 1.0 + streakBonusPerWeek * weeks);
    }

    /** Check which playtime tiers the online players reached and have not yet collected. */
    private void checkPlaytime() {
        if (!playtimeEnabled) {
            return;
        }
        List<PlaytimeTier> tiers = playtimeTiers;
        if (tiers.isEmpty()) {
            return;
        }
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        if (profiles == null) {
            return;
        }
        for (PlayerProfile profile : profiles.onlineProfiles()) {
            Player player = Bukkit.getPlayer(profile.uuid());
            if (player == null) {
                continue;
            }
            // Playtime is read before the async load, so the payout uses this snapshot.
            long playtime = profile.playtime().toMillis();
            // Load the stored state first so rewards already paid are not paid again.
            core.storage().rewards().load(profile.uuid()).thenAccept(record -> {
                long paid = record.playtimeRewarded();
                // Start from the stored list of claimed one-off tiers so the ids
                // already paid persist across restarts.
                List<String> claimed = new ArrayList<>(record.claimedOneOff());
                // Save only when something was actually paid.
                boolean dirty = false;
                long newPaid = paid;
                for (PlaytimeTier tier : tiers) {
                    long afterMillis = tier.after().toMillis();
                    // A tier with a zero or negative interval is skipped.
                    if (afterMillis <= 0) {
                        // A non-positive interval would divide by zero: skip the tier.
                        continue;
                    }
                    if (tier.repeating()) {
                        // Repeating tiers pay once per full interval not yet covered by paid. With
                        // after 1h, playtime 3.5h and paid 1h, due is 3 and already is 1, so two
                        // payouts are made and newPaid becomes 3h.
                        long due = playtime / afterMillis;
                        long already = paid / afterMillis;
                        for (long t = already; t < due; t++) {
                            // Actions run on the player's entity scheduler, not on the storage
                            // callback thread.
                            core.scheduler().entity(player, () -> actions.run(player, tier.actions()));
                            dirty = true;
                        }
                        if (due > already) {
                            newPaid = Math.max(newPaid, due * afterMillis);
                        }
                    } else if (playtime >= afterMillis && !claimed.contains(tier.id())) {
                        claimed.add(tier.id());
                        core.scheduler().entity(player, () -> actions.run(player, tier.actions()));
                        dirty = true;
                    }
                }
                // Nothing is written when no tier paid out this round.
                if (dirty) {
                    core.storage().rewards().save(new Records.RewardRecord(profile.uuid(), record.lastDailyClaim(),
                            record.dailyStreak(), record.dailyCycleDay(), Math.max(newPaid, playtime), claimed));
                }
            });
        }
    }

    /** Multiplier of the VIP (if the vip module is active). */
    @SuppressWarnings("unused")
    private double vipMultiplier(Player player) {
        VipService vip = core.serviceOrNull(VipService.class);
        return vip == null ? 1.0 : vip.multiplier(player.getUniqueId(), "reward.daily-multiplier", 1.0);
    }

    // ---------------------------------------------------------------------
    // /daily
    // ---------------------------------------------------------------------

    static final class DailyCommand extends ShadowCommand {
        private final RewardModule module;

        DailyCommand(ShadowCore core, RewardModule module) {
            super(core, "daily");
            this.module = module;
            aliases("dailyreward");
            description("Claim your daily reward");
            permission("shadowessentials.command.daily");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            if (!module.dailyEnabled()) {
                throw ctx.fail("common.not-implemented");
            }
            module.claimDaily(ctx.player());
        }
    }
}
