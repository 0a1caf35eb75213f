/*
 * Decides whether a player meets one condition string: test trims it and strips a leading '!', and
 * evaluate splits the rest on the first colon into a lowercased type and a trimmed value, then
 * checks player state or an optional service. ActionRunner's if entries call test.
 */
package net.lorletix.essentials.core.action;

import java.math.BigDecimal;
import java.util.Locale;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.util.NumberUtil;
import net.lorletix.essentials.core.util.TimeUtil;
import net.lorletix.essentials.module.core.ProfileService;
import net.lorletix.essentials.module.vip.VipService;

import org.bukkit.entity.Player;

/**
 * Evaluates {@code type:value} conditions.
 *
 * <p>Supported: level, money, permission, gamemode, health, world, sneaking, flying, op, vip,
 * playtime, item-in-hand. A condition prefixed with {@code !} negates. Conditions that need a
 * service which is not available evaluate to false.
 */
public final class Conditions {

    private Conditions() {
    }

    /** @return true when {@code condition} holds (negation applied); true for a blank condition */
    public static boolean test(ShadowCore core, Player player, String raw) {
        // A blank condition passes, so "if: ? msg:hi" always runs its then part.
        if (raw == null || raw.isBlank()) {
            return true;
        }
        String condition = raw.trim();
        boolean negate = condition.startsWith("!");
        if (negate) {
            condition = condition.substring(1).trim();
        }
        boolean value = evaluate(core, player, condition);
        // Acts as exclusive or: "!op" for a non-op gives negate true, value false, result true.
        // Since unknown types and missing services yield false, their negated form passes.
        return negate != value;
    }

    private static boolean evaluate(ShadowCore core, Player player, String condition) {
        int colon = condition.indexOf(':');
        String type = (colon < 0 ? condition : condition.substring(0, colon)).toLowerCase(Locale.ROOT);
        String value = colon < 0 ? "" : condition.substring(colon + 1).trim();

        return switch (type) {
            case "permission", "perm" -> player.hasPermission(value);
            case "has-vip", "vip" -> hasVip(core, player, value);
            case "world" -> player.getWorld().getName().equalsIgnoreCase(value);
            case "gamemode" -> player.getGameMode().name().equalsIgnoreCase(value);
            // These three ignore the value, so "sneaking:false" still tests for sneaking;
            // "!sneaking" tests the opposite.
            case "sneaking" -> player.isSneaking();
            case "flying" -> player.isFlying();
            case "op" -> player.isOp();
            // Thresholds are minimums: "level:10" holds at level 10 and above, and health compares
            // the player's fractional health against the whole number.
            case "level" -> player.getLevel() >= intOf(value);
            case "money" -> hasMoney(core, player, value);
            case "playtime" -> hasPlaytime(core, player, value);
            case "health" -> player.getHealth() >= intOf(value);
            case "item-in-hand" -> player.getInventory().getItemInMainHand().getType().name()
                .equalsIgnoreCase(value);
            default -> {
                core.logger().warning("Unknown condition: " + type);
                yield false;
            }
        };
    }

    private static boolean hasVip(ShadowCore core, Player player, String tier) {
        VipService vip = core.serviceOrNull(VipService.class);
        if (vip == null) {
            return false;
        }
        // A blank tier or "any" asks for any tier, so "vip" and "vip:any" test the same thing.
        return tier.isBlank() || tier.equalsIgnoreCase("any")
            ? vip.hasAnyTier(player.getUniqueId())
            : vip.hasTier(player.getUniqueId(), tier);
    }

    private static boolean hasMoney(ShadowCore core, Player player, String value) {
        // An amount that fails to parse makes the condition false.
        BigDecimal needed = NumberUtil.parseAmount(value);
        if (needed == null) {
            return false;
        }
        // Uses the cached balance only; false when no balance is cached for the player.
        return core.economy().cachedBalance(player.getUniqueId())
            .map(bal -> bal.compareTo(needed) >= 0)
            .orElse(false);
    }

    private static boolean hasPlaytime(ShadowCore core, Player player, String value) {
        // A duration that fails to parse, or a player with no profile, makes the condition false.
        var needed = TimeUtil.parse(value);
        if (needed == null) {
            return false;
        }
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        if (profiles == null) {
            return false;
        }
        return profiles.of(player.getUniqueId())
            .map(profile -> profile.playtime().compareTo(needed) >= 0)
            .orElse(false);
    }

    private static int intOf(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            // A non-numeric threshold is effectively never met.
            return Integer.MAX_VALUE;
        }
    }
}
