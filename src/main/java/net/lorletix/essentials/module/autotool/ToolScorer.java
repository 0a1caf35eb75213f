package net.lorletix.essentials.module.autotool;

import java.util.List;
import java.util.Locale;

/**
 * Picks the tool to dig a block with, Bukkit-free. The service lists the candidates with their
 * speeds; this only weighs them: drops first, then durability, the enchant preference, speed, and
 * among tools that all break the block at once, the cheapest.
 */
public final class ToolScorer {

    private ToolScorer() {
    }

    public enum Kind { PICKAXE, AXE, SHOVEL, HOE, SWORD, SHEARS, MACE, BRUSH, SPEAR, OTHER }

    /** The enchant a decision aims for. */
    public enum Enchant { FORTUNE, SILK_TOUCH, NONE }

    /**
     * What a mining rule asks for a block: a fixed enchant, or the player's own ores choice.
     * {@link #NONE} applies where no rule matches.
     */
    public record Rule(Enchant prefer, boolean fromPlayer) {
        public static final Rule NONE = new Rule(Enchant.NONE, false);
    }

    /** One item the player could dig with. {@code progress} is the share of the block broken per tick. */
    public record Candidate(int slot, boolean current, Kind kind, float speed, boolean harvests, double progress,
                            boolean hasSilk, int fortune, int usesLeft, int cost) {

        /** The block breaks at once with this item. */
        public boolean instant() {
            // This also holds for the infinite progress of a block with hardness 0.
            return progress >= 1.0;
        }
    }

    public record Settings(boolean skipIfInstant, int minDurability, boolean preferCheapest) {
    }

    /** Why a decision went the way it did; the key is a message under {@code autotool.reason}. */
    public enum Reason {
        NO_TOOL("none"),
        BEST("best"),
        INSTANT("instant"),
        HARVEST("harvest"),
        WORN("worn"),
        SILK_TOUCH("silk-touch"),
        FORTUNE("fortune"),
        RULE("rule"),
        FASTER("faster"),
        CHEAPER("cheaper");

        private final String key;

        Reason(String id) {
            this.key = "autotool.reason." + id;
        }

        public String key() {
            return key;
        }
    }

    /** {@code chosen} is the item to swap to, or the one kept; null only without candidates. */
    public record Decision(boolean swap, Candidate chosen, Reason reason) {
    }

    /**
     * The share of the block broken per tick, as {@link org.bukkit.block.Block#getBreakSpeed}
     * gives it: speed over hardness, over 30 with the right tool for drops and over 100 without.
     * A block of hardness 0 breaks at once.
     */
    public static double progress(float speed, float hardness, boolean harvests, double factor) {
        // Hardness 0 or below gives infinite progress, so the block counts as instant.
        if (hardness <= 0.0F) return Double.POSITIVE_INFINITY;
        // A speed of 8 on hardness 3 with the right tool gives 8 / 3 / 30, about 0.089 per tick,
        // so about 12 ticks. The factor scales the result.
        return speed / hardness / (harvests ? 30.0 : 100.0) * factor;
    }

    /** What it costs to wear the item down: its material tier, plus its enchantments. */
    public static int cost(String materialName, int enchantmentCount) {
        // A null name counts as tier 0, like an empty hand.
        String name = materialName == null ? "" : materialName.toUpperCase(Locale.ROOT);
        int tier;
        // Names ending in AIR, such as AIR and CAVE_AIR, are an empty hand and cost nothing.
        if (name.isEmpty() || name.endsWith("AIR")) tier = 0;
        else if (name.startsWith("WOODEN_")) tier = 1;
        else if (name.startsWith("STONE_") || name.startsWith("GOLDEN_") || name.startsWith("COPPER_")) tier = 2;
        else if (name.startsWith("IRON_") || name.equals("SHEARS") || name.equals("BRUSH")) tier = 3;
        else if (name.startsWith("DIAMOND_")) tier = 4;
        else if (name.startsWith("NETHERITE_") || name.equals("MACE")) tier = 5;
        else tier = 2;
        // One enchantment weighs half a tier, so an enchanted iron tool still costs less than a
        // plain diamond one.
        return tier * 10 + Math.max(0, enchantmentCount) * 5;
    }

    public static Decision choose(List<Candidate> candidates, Rule rule, Enchant preference, boolean currentInstant,
                                  Settings settings) {
        Candidate current = null;
        for (Candidate c : candidates) {
            if (c.current()) current = c;
        }
        // Without a held candidate there is nothing to compare against, so no swap and no chosen
        // item.
        if (current == null) return new Decision(false, null, Reason.NO_TOOL);
        // The caller reports whether the held item already breaks the block at once.
        if (currentInstant && settings.skipIfInstant()) return new Decision(false, current, Reason.INSTANT);

        // Ties keep the earlier item: the held one first, then slot order.
        Candidate best = current;
        for (Candidate c : candidates) {
            // Worn items are never swapped to. The held item stays in the running even when worn,
            // and an unworn rival beats it on WORN.
            if (c.current() || worn(c, settings)) continue;
            // Only a strictly better item replaces best, which is what keeps ties on the earlier
            // one.
            if (beats(c, best, rule, preference, settings) != null) best = c;
        }
        if (best == current) return new Decision(false, current, Reason.BEST);
        // The reason is worked out against the held item, not the last best, so it says why the
        // swap beats what the player holds.
        return new Decision(true, best, beats(best, current, rule, preference, settings));
    }

    /** The first ground on which {@code a} is better than {@code b}; null when it is not better. */
    private static Reason beats(Candidate a, Candidate b, Rule rule, Enchant preference, Settings settings) {
        // Getting drops outweighs everything below.
        if (a.harvests() != b.harvests()) return a.harvests() ? Reason.HARVEST : null;
        boolean aWorn = worn(a, settings);
        // A worn item loses to an unworn one that harvests equally.
        if (aWorn != worn(b, settings)) return aWorn ? null : Reason.WORN;

        int aWant = wanted(a, preference);
        int bWant = wanted(b, preference);
        if (aWant != bWant) {
            if (aWant < bWant) return null;
            // A preference that did not come from the player came from a rule for this block.
            if (!rule.fromPlayer()) return Reason.RULE;
            return preference == Enchant.SILK_TOUCH ? Reason.SILK_TOUCH : Reason.FORTUNE;
        }

        // Past "at once" more speed gains nothing, so instant items count as equally fast.
        double aSpeed = Math.min(1.0, a.progress());
        double bSpeed = Math.min(1.0, b.progress());
        // The tolerance keeps floating-point noise from counting as a speed difference.
        if (Math.abs(aSpeed - bSpeed) > 1e-9) return aSpeed > bSpeed ? Reason.FASTER : null;

        // Cost decides only when both items break the block at once; otherwise speed has already
        // decided.
        if (settings.preferCheapest() && a.instant() && b.instant() && a.cost() < b.cost()) return Reason.CHEAPER;
        return null;
    }

    /** How well the item meets the enchant preference: higher is better. */
    private static int wanted(Candidate c, Enchant preference) {
        return switch (preference) {
            case SILK_TOUCH -> c.hasSilk() ? 1 : 0;
            // Silk touch would waste the fortune the player asked for.
            case FORTUNE -> c.hasSilk() ? -1 : c.fortune();
            case NONE -> 0;
        };
    }

    /** Fewer uses left than the minimum; items that do not wear never are. */
    private static boolean worn(Candidate c, Settings settings) {
        // A negative usesLeft means the item does not wear. A minDurability of 0 marks nothing as
        // worn.
        return c.usesLeft() >= 0 && c.usesLeft() < settings.minDurability();
    }
}
