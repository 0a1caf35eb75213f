package net.lorletix.essentials.module.rule;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.storage.model.Records;
import net.lorletix.essentials.core.util.TimeUtil;
import net.lorletix.essentials.module.vip.VipService;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Holds the wait measuring the rules share, and decides whether a command may run.
 *
 * <p>A player's marks are read when they join and held in memory until they leave.
 */
public final class CommandRuleService {

    private final ShadowCore core;

    private boolean enabled = true;

    private final Map<String, CommandRule> rules = new LinkedHashMap<>();

    /** Marks read when each player joined, and updated live. */
    private final Map<UUID, Map<String, Records.CooldownRecord>> memory = new ConcurrentHashMap<>();

    /** The line of a free pass: a charged command that was just paid for and is being run again. */
    private final Map<UUID, String> passing = new ConcurrentHashMap<>();

    /** Player and rule pairs whose withdrawal has not finished yet. */
    private final Set<String> pending = ConcurrentHashMap.newKeySet();

    public CommandRuleService(ShadowCore core) {
        this.core = core;
    }

    // ---------------------------------------------------------------------------------- config

    void configure(ConfigFile config) {
        // Clear first so a rule removed from config stops applying on reload. With a null config,
        // no rules remain.
        rules.clear();
        if (config == null) return;
        enabled = config.getBool("enabled", true);

        ConfigurationSection section = config.section("rules");
        if (section == null) return;
        for (String id : section.getKeys(false)) {
            ConfigurationSection node = section.getConfigurationSection(id);
            // Rules with "enabled: false" are dropped as if absent.
            if (node == null || !node.getBoolean("enabled", true)) continue;

            List<List<String>> patterns = new ArrayList<>();
            for (String raw : node.getStringList("commands")) {
                if (!raw.isBlank()) patterns.add(CommandRule.pattern(raw));
            }
            if (patterns.isEmpty()) {
                core.logger().warning("Command rule '" + id + "' lists no commands, so it can never apply; skipped.");
                continue;
            }

            String cooldown = node.getString("cooldown", "0");
            // Any value that is not one of the three keywords is read as a duration. If it does
            // not parse, the wait becomes zero, and only the price applies.
            CommandRule.Mode mode = switch (cooldown.trim().toLowerCase(Locale.ROOT)) {
                case "once" -> CommandRule.Mode.ONCE;
                case "daily" -> CommandRule.Mode.DAILY;
                case "weekly" -> CommandRule.Mode.WEEKLY;
                default -> CommandRule.Mode.DURATION;
            };

            // Ids are lowercased here, and reset and the stored records use the lowercased form.
            rules.put(id.toLowerCase(Locale.ROOT), new CommandRule(
                    id.toLowerCase(Locale.ROOT),
                    patterns,
                    mode,
                    mode == CommandRule.Mode.DURATION ? TimeUtil.parseOr(cooldown, Duration.ZERO) : Duration.ZERO,
                    BigDecimal.valueOf(node.getDouble("cost.money", 0)),
                    node.getInt("cost.xp-levels", 0),
                    node.getInt("cost.xp-points", 0),
                    node.getString("bypass-permission", "shadowessentials.bypass.rule." + id.toLowerCase(Locale.ROOT)),
                    blankToNull(node.getString("message", null))
            ));
        }
    }

    public boolean enabled() {
        // No rules means disabled, even when the config says enabled.
        return enabled && !rules.isEmpty();
    }

    static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    public Collection<CommandRule> rules() {
        return rules.values();
    }

    // ---------------------------------------------------------------------------------- marks

    public void load(UUID player) {
        if (!core.storage().isReady()) return;
        // The map is a concurrent copy because stamp and reset change it from the main thread
        // while this callback may fill it from another.
        core.storage().cooldowns().load(player).thenAccept(loaded -> memory.put(player, new ConcurrentHashMap<>(loaded)));
    }

    public void unload(UUID player) {
        memory.remove(player);
        passing.remove(player);
        pending.removeIf(key -> key.startsWith(player + ":"));
    }

    private Records.CooldownRecord recordOf(UUID player, String ruleId) {
        Map<String, Records.CooldownRecord> mine = memory.get(player);
        return mine == null ? null : mine.get(ruleId);
    }

    private void stamp(Player player, CommandRule rule) {
        UUID id = player.getUniqueId();
        Records.CooldownRecord previous = recordOf(id, rule.id());
        Records.CooldownRecord record = new Records.CooldownRecord(rule.id(), System.currentTimeMillis(),
                previous == null ? 1 : previous.uses() + 1);
        // The memory is written first so the wait applies at once, even if the save is slow or
        // storage is not ready.
        memory.computeIfAbsent(id, uuid -> new ConcurrentHashMap<>()).put(rule.id(), record);
        if (core.storage().isReady()) core.storage().cooldowns().save(id, record);
    }

    /** Forget a player's waits, all of them when {@code ruleId} is null. */
    public void reset(UUID player, String ruleId) {
        Map<String, Records.CooldownRecord> mine = memory.get(player);
        if (mine != null) {
            if (ruleId == null) mine.clear();
            else mine.remove(ruleId.toLowerCase(Locale.ROOT));
        }
        // The delete runs even when nothing was in memory, so it also clears waits of offline
        // players.
        if (core.storage().isReady()) core.storage().cooldowns().delete(player, ruleId == null ? null : ruleId.toLowerCase(Locale.ROOT));
    }

    // ---------------------------------------------------------------------------------- the decision

    /** The first rule that watches this command line, or null. */
    public CommandRule ruleFor(String typedLine) {
        if (!enabled()) return null;
        List<String> typed = words(typedLine);
        if (typed.isEmpty()) return null;
        for (CommandRule rule : rules.values()) {
            // Rule order is config order, so a command covered by two rules only ever meets the
            // first.
            if (rule.matches(typed)) return rule;
        }
        return null;
    }

    private static List<String> words(String line) {
        String cleaned = line.trim().toLowerCase(Locale.ROOT);
        if (cleaned.startsWith("/")) cleaned = cleaned.substring(1);
        if (cleaned.isEmpty()) return List.of();
        List<String> parts = new ArrayList<>(List.of(cleaned.split("\\s+")));
        // plugin:cmd and plugin:cmd args are the same command as cmd
        int colon = parts.get(0).indexOf(':');
        if (colon >= 0) parts.set(0, parts.get(0).substring(colon + 1));
        return parts;
    }

    /** How long is left on this rule. Zero when nothing holds the player back. */
    public Duration remaining(Player player, CommandRule rule) {
        Records.CooldownRecord record = recordOf(player.getUniqueId(), rule.id());
        if (record == null) return Duration.ZERO;
        long now = System.currentTimeMillis();
        return switch (rule.mode()) {
            // A ONCE record holds for good. The ten years only gives the caller a nonzero value.
            case ONCE -> Duration.ofDays(3650); // once ever, never cleared by the clock
            case DAILY -> untilReset(record.lastUse(), now, 1);
            case WEEKLY -> untilReset(record.lastUse(), now, 7);
            case DURATION -> {
                Duration wait = scaled(player, rule.cooldown());
                // The VIP factor is applied at check time, so changing a player's multiplier also
                // changes waits that are already running.
                long ready = record.lastUse() + wait.toMillis();
                yield ready <= now ? Duration.ZERO : Duration.ofMillis(ready - now);
            }
        };
    }

    private Duration scaled(Player player, Duration base) {
        VipService vip = core.serviceOrNull(VipService.class);
        if (vip == null || base.isZero()) return base;
        double factor = vip.multiplier(player.getUniqueId(), "commands.cooldown-multiplier", 1.0);
        // A factor of zero or less is ignored, and the base wait applies. Example: a factor of 0.5
        // on 60s gives 30s.
        if (factor <= 0 || factor == 1.0) return base;
        return Duration.ofMillis((long) (base.toMillis() * factor));
    }

    /** How long until the start of the day that lies one or seven days after the day of the use. */
    private static Duration untilReset(long last, long now, int days) {
        // Resets follow the server's local midnight. Example: a use at 23:50 on a DAILY rule frees
        // the command ten minutes later.
        ZoneId zone = ZoneId.systemDefault();
        LocalDate lastDay = Instant.ofEpochMilli(last).atZone(zone).toLocalDate();
        LocalDate next = lastDay.plusDays(days);
        long readyAt = next.atStartOfDay(zone).toInstant().toEpochMilli();
        return readyAt <= now ? Duration.ZERO : Duration.ofMillis(readyAt - now);
    }

    // ---------------------------------------------------------------------------------- charging and re-run

    /**
     * Allow this command if the wait is over and the price can be met. The check comes first so a
     * player who still cannot run it is not charged for nothing. A paid command is run again through
     * the pass marker, which then takes the free pass above.
     */
    public boolean allow(Player player, CommandRule rule, String typedLine) {
        // The bypass skips the wait and the price, and leaves no stamp.
        if (player.hasPermission(rule.bypassPermission())) return true;

        Duration left = remaining(player, rule);
        if (!left.isZero()) {
            if (rule.mode() == CommandRule.Mode.ONCE) core.messages().send(player, "rules.once-only");
            else core.messages().send(player, rule.messageKey() == null ? "rules.wait" : rule.messageKey(),
                    "time", TimeUtil.format(left), "command", typedLine);
            return false;
        }
        if (rule.levels() > 0 && player.getLevel() < rule.levels()) {
            core.messages().send(player, "rules.need-levels", "levels", String.valueOf(rule.levels()));
            return false;
        }
        if (rule.points() > 0 && totalExperience(player) < rule.points()) {
            core.messages().send(player, "rules.need-xp", "points", String.valueOf(rule.points()));
            return false;
        }
        BigDecimal money = rule.money();
        // A free command is charged and stamped right here, and the same event goes on, so no
        // rerun is needed.
        if (core.economy().isFree(money)) {
            takeExperience(player, rule);
            stamp(player, rule);
            return true;
        }
        // The withdrawal completes later. The rest is moved back onto the player's scheduler,
        // because experience and commands must be handled there.
        // Only a rule with a wait holds back a second use while the first is still being paid.
        boolean waits = rule.mode() != CommandRule.Mode.DURATION || !rule.cooldown().isZero();
        String key = player.getUniqueId() + ":" + rule.id();
        if (waits && !pending.add(key)) return false;
        core.economy().withdraw(player.getUniqueId(), money, "rule:" + rule.id()).thenAccept(result ->
                core.scheduler().entity(player, () -> {
                    pending.remove(key);
                    if (!result.ok()) {
                        core.messages().send(player, "economy.not-enough", "amount", money.toPlainString());
                        return;
                    }
                    takeExperience(player, rule);
                    stamp(player, rule);
                    rerun(player, typedLine);
                })).exceptionally(error -> {
                    pending.remove(key);
                    return null;
                });
        // The original event is cancelled now. The command runs only later, through rerun, once
        // the money was taken.
        return false;
    }

    /** Run the command again through the pass marker so this rule lets it through once. */
    private void rerun(Player player, String typedLine) {
        UUID id = player.getUniqueId();
        // The marker must be set before performCommand, which raises the preprocess event
        // synchronously. The finally block clears it, so the pass works only once, even if the
        // command throws.
        passing.put(id, typedLine);
        try {
            // strip the slash, Bukkit's command runner takes the bare line
            player.performCommand(typedLine.startsWith("/") ? typedLine.substring(1) : typedLine);
        } finally {
            passing.remove(id);
        }
    }

    boolean isPassing(Player player, String typedLine) {
        // The pass needs the exact same text. A line differing in case or spacing is checked as a
        // new use.
        return typedLine.equals(passing.get(player.getUniqueId()));
    }

    private void takeExperience(Player player, CommandRule rule) {
        if (rule.levels() > 0) player.setLevel(Math.max(0, player.getLevel() - rule.levels()));
        if (rule.points() > 0) {
            // total the cost then give what is left back as loose points
            int left = Math.max(0, totalExperience(player) - rule.points());
            player.setExp(0);
            player.setLevel(0);
            player.giveExp(left);
        }
    }

    /** A player's total experience points, from their level and how far through it they are. */
    public static int totalExperience(Player player) {
        int level = player.getLevel();
        int total = pointsForLevel(level);
        // Example: level 2 with the bar half full gives 4 + 12 = 16 for the levels plus round(0.5
        // × 11) = 6, so 22.
        return total + Math.round(player.getExp() * pointsToNextLevel(level));
    }

    private static int pointsForLevel(int level) {
        // These are the three bands of the vanilla experience curve. Example: level 16 needs 352
        // points, and level 17 needs 394.
        if (level <= 16) return level * level + 6 * level;
        if (level <= 31) return (int) (2.5 * level * level - 40.5 * level + 360);
        return (int) (4.5 * level * level - 162.5 * level + 2220);
    }

    private static int pointsToNextLevel(int level) {
        // The points needed to fill the bar at this level. Example: level 15 needs 37, and level
        // 16 needs 42.
        if (level <= 15) return 2 * level + 7;
        if (level <= 30) return 5 * level - 38;
        return 9 * level - 158;
    }
}
