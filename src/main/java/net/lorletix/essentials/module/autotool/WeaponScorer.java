package net.lorletix.essentials.module.autotool;

import java.util.List;

/**
 * Picks the weapon for a hit, Bukkit-free: an axe against a raised shield, a mace on a long
 * enough fall, otherwise the best damage per second (or per hit) with smite and bane counted
 * against their targets. A swap must gain enough and wait out the cooldown.
 */
public final class WeaponScorer {

    private WeaponScorer() {
    }

    public enum Metric { DPS, DAMAGE }

    public enum Kind { SWORD, AXE, MACE, SPEAR, OTHER }

    /** One item the player could hit with; damage and attack speed include the player's base values. */
    public record Weapon(int slot, boolean current, Kind kind, double damage, double attackSpeed, int sharpness,
                         int smite, int bane, int usesLeft) {
    }

    public record Target(boolean undead, boolean arthropod, boolean blocking) {
    }

    public record Settings(Metric metric, boolean axeVsShield, double maceMinFall, int minGainPercent,
                           long swapCooldownMs, int minDurability) {
    }

    /** Why a decision went the way it did; the key is a message under {@code autotool.reason}. */
    public enum Reason {
        NO_WEAPON("none"),
        BEST("best"),
        COOLDOWN("cooldown"),
        SMALL_GAIN("small-gain"),
        SHIELD("shield"),
        MACE("mace"),
        WORN("worn"),
        SMITE("smite"),
        BANE("bane"),
        DPS("dps"),
        DAMAGE("damage");

        private final String key;

        Reason(String id) {
            // The full message key is built once, e.g. SMALL_GAIN gives
            // "autotool.reason.small-gain".
            this.key = "autotool.reason." + id;
        }

        public String key() {
            return key;
        }
    }

    /** {@code chosen} is the weapon to swap to, or the one kept; null only without candidates. */
    public record Decision(boolean swap, Weapon chosen, Reason reason) {
    }

    public static Decision choose(List<Weapon> weapons, Target target, double fallDistance, long msSinceLastSwap,
                                  Settings settings) {
        Weapon current = null;
        for (Weapon w : weapons) {
            if (w.current()) current = w;
        }
        // With no held item among the candidates, chosen is null; this is the only case where it
        // is.
        if (current == null) return new Decision(false, null, Reason.NO_WEAPON);
        // The cooldown is checked before the shield and mace rules, so those wait for it as well.
        if (msSinceLastSwap < settings.swapCooldownMs()) return new Decision(false, current, Reason.COOLDOWN);

        // An axe hit disables a raised shield.
        if (target.blocking() && settings.axeVsShield()) {
            // The shield rule runs before the mace rule, so a blocking target gets the axe even on
            // a long fall.
            Decision axe = kind(weapons, current, Kind.AXE, target, settings, Reason.SHIELD);
            if (axe != null) return axe;
        }
        // A mace hit after a fall adds the fall to the damage, which no other weapon matches.
        if (fallDistance >= settings.maceMinFall()) {
            Decision mace = kind(weapons, current, Kind.MACE, target, settings, Reason.MACE);
            if (mace != null) return mace;
        }

        Weapon best = null;
        for (Weapon w : weapons) {
            if (w.current() || worn(w, settings)) continue;
            // Strict comparison: on a tie the weapon earlier in the list wins.
            if (best == null || score(w, target, settings) > score(best, target, settings)) best = w;
        }
        // Either only the held item is a candidate, or every other one is worn.
        if (best == null) return new Decision(false, current, Reason.BEST);

        boolean currentWorn = worn(current, settings);
        // A worn held item scores 0, so any fit weapon scores higher and the percentage check
        // below never blocks the swap.
        double now = currentWorn ? 0.0 : score(current, target, settings);
        double next = score(best, target, settings);
        if (next <= now) return new Decision(false, current, Reason.BEST);
        // For example, with 10% as the minimum, 11 against 10.5 is too small a gain to swap for.
        if ((next - now) * 100.0 < now * settings.minGainPercent()) {
            return new Decision(false, current, Reason.SMALL_GAIN);
        }
        return new Decision(true, best, currentWorn ? Reason.WORN : why(best, current, target, settings));
    }

    /**
     * The best weapon of one kind: kept when it is already held, else swapped to; null when the
     * player has none fit to use.
     */
    private static Decision kind(List<Weapon> weapons, Weapon current, Kind kind, Target target, Settings settings,
                                 Reason reason) {
        // The held item of this kind is kept without a durability check.
        if (current.kind() == kind) return new Decision(false, current, reason);
        Weapon best = null;
        for (Weapon w : weapons) {
            if (w.current() || w.kind() != kind || worn(w, settings)) continue;
            if (best == null || score(w, target, settings) > score(best, target, settings)) best = w;
        }
        return best == null ? null : new Decision(true, best, reason);
    }

    /** Damage per hit against this target, times the attack speed under the DPS metric. */
    private static double score(Weapon w, Target target, Settings settings) {
        double damage = w.damage();
        // Sharpness adds 0.5 per level plus 0.5; smite and bane add 2.5 per level against their mobs.
        if (w.sharpness() > 0) damage += 0.5 * w.sharpness() + 0.5;
        if (target.undead()) damage += 2.5 * w.smite();
        if (target.arthropod()) damage += 2.5 * w.bane();
        // A negative attack speed counts as 0, so a DPS score is never negative.
        return settings.metric() == Metric.DPS ? damage * Math.max(0.0, w.attackSpeed()) : damage;
    }

    private static Reason why(Weapon best, Weapon current, Target target, Settings settings) {
        // Smite is checked before bane, so smite is the reason when both apply.
        if (target.undead() && best.smite() > current.smite()) return Reason.SMITE;
        if (target.arthropod() && best.bane() > current.bane()) return Reason.BANE;
        return settings.metric() == Metric.DPS ? Reason.DPS : Reason.DAMAGE;
    }

    /** Fewer uses left than the minimum; items that do not wear never are. */
    private static boolean worn(Weapon w, Settings settings) {
        // A negative usesLeft means the item does not wear. With a minimum of 10, 9 uses left is
        // worn; with a minimum of 0, nothing is.
        return w.usesLeft() >= 0 && w.usesLeft() < settings.minDurability();
    }
}
