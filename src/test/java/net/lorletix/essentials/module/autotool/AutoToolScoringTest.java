/*
 * Unit tests for the scorers and the rule reader, run without a server. Helper factories build
 * tool and weapon candidates by hand, and each case calls ToolScorer.choose or WeaponScorer.choose
 * directly, then checks the chosen candidate, the swap flag and the reason. Shared constants fix
 * the settings, the rule and a plain target, so within a case only the candidates and the few
 * passed flags vary. RuleParser is given a tag lookup that knows a single tag, plus
 * Material::isBlock, and its rules map and warnings are compared exactly.
 */
package net.lorletix.essentials.module.autotool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** The order in which ToolScorer and WeaponScorer weigh their grounds, and RuleParser on good and bad input. */
class AutoToolScoringTest {

    /**
     * One settings object serves every tool case, so results differ only by the candidates, rule,
     * preference and flag passed to choose.
     */
    static final ToolScorer.Settings TOOLS = new ToolScorer.Settings(true, 5, true);
    /**
     * Used by most weapon cases; the DAMAGE settings further down differ from it only in the
     * metric.
     */
    static final WeaponScorer.Settings DPS = new WeaponScorer.Settings(WeaponScorer.Metric.DPS, true, 1.5, 10, 1000, 5);
    /**
     * Equal to what RuleParser yields for prefer PLAYER, so the preference argument of choose
     * decides the enchant ground.
     */
    static final ToolScorer.Rule PLAYER = new ToolScorer.Rule(ToolScorer.Enchant.NONE, true);
    /**
     * All three target flags false; the cases below show the first marks undead and the third a
     * shield.
     */
    static final WeaponScorer.Target PLAIN = new WeaponScorer.Target(false, false, false);

    /** A tool in the slot: harvests?, share broken per tick, silk?, fortune, uses left, cost. */
    static ToolScorer.Candidate tool(int slot, boolean harvests, double progress, boolean silk, int fortune, int uses, int cost) {
        // Every candidate is a pickaxe with factor 1F; the second field is true only for slot 0,
        // which the cases treat as the hand.
        return new ToolScorer.Candidate(slot, slot == 0, ToolScorer.Kind.PICKAXE, 1F, harvests, progress, silk, fortune, uses, cost);
    }

    static ToolScorer.Decision tools(ToolScorer.Enchant preference, ToolScorer.Candidate... candidates) {
        // The fourth argument is always false here; passing true is what yields INSTANT in the
        // keep-the-hand case.
        return ToolScorer.choose(List.of(candidates), PLAYER, preference, false, TOOLS);
    }

    static WeaponScorer.Weapon weapon(int slot, WeaponScorer.Kind kind, double damage, double speed, int smite, int uses) {
        // Slot 0 again counts as the hand, and the two unnamed fields are left at 0 in every
        // weapon.
        return new WeaponScorer.Weapon(slot, slot == 0, kind, damage, speed, 0, smite, 0, uses);
    }

    @Test
    void toolsWeighDropsThenWearThenEnchantThenSpeedThenCost() {
        var hand = tool(0, false, 0.5, false, 0, -1, 0);
        var slowHarvester = tool(1, true, 0.01, false, 0, 100, 20);
        var fast = tool(2, false, 0.9, false, 0, 100, 20);
        // Dropping the block outranks speed: the harvester breaks 0.01 per tick against 0.9 for
        // fast and still wins, although it is listed last.
        assertEquals(slowHarvester, tools(ToolScorer.Enchant.NONE, hand, fast, slowHarvester).chosen());
        assertEquals(ToolScorer.Reason.HARVEST, tools(ToolScorer.Enchant.NONE, hand, fast, slowHarvester).reason());

        var wornFortune = tool(1, true, 0.1, false, 3, 2, 30);
        var plain = tool(2, true, 0.05, false, 0, 100, 30);
        // Wear outranks the enchant: with FORTUNE preferred, the fortune 3 pick with only 2 uses
        // left loses to the plain pick in slot 2.
        assertEquals(2, tools(ToolScorer.Enchant.FORTUNE, hand, wornFortune, plain).chosen().slot());

        // A reason names the first ground on which the choice beats the hand, so this hand harvests too.
        var harvester = tool(0, true, 0.01, false, 0, -1, 0);
        var silk = tool(1, true, 0.05, true, 0, 100, 30);
        var faster = tool(2, true, 0.2, false, 0, 100, 30);
        // With silk preferred, the silk pick wins on SILK_TOUCH although the other pick is four
        // times faster, 0.2 against 0.05.
        assertEquals(ToolScorer.Reason.SILK_TOUCH, tools(ToolScorer.Enchant.SILK_TOUCH, harvester, faster, silk).reason());
        // With FORTUNE preferred and no fortune tool on offer, speed decides: 0.2 beats 0.05 and
        // the reason is FASTER.
        assertEquals(ToolScorer.Reason.FASTER, tools(ToolScorer.Enchant.FORTUNE, harvester, silk, faster).reason());
        // A rule with a second field of false, such as RuleParser gives for a named enchant,
        // reports RULE rather than the enchant itself.
        assertEquals(ToolScorer.Reason.RULE, ToolScorer.choose(List.of(harvester, faster, silk),
                new ToolScorer.Rule(ToolScorer.Enchant.SILK_TOUCH, false), ToolScorer.Enchant.SILK_TOUCH, false, TOOLS).reason());

        var diamond = tool(1, true, 2.0, false, 0, 100, ToolScorer.cost("DIAMOND_PICKAXE", 0));
        var iron = tool(2, true, 1.5, false, 0, 100, ToolScorer.cost("IRON_PICKAXE", 1));
        var netherite = tool(0, true, 1.0, false, 0, -1, ToolScorer.cost("NETHERITE_PICKAXE", 0));
        // All three progresses are at least 1, a whole block per tick, and iron is chosen as
        // CHEAPER even though diamond's progress, 2.0, is higher.
        var decision = tools(ToolScorer.Enchant.NONE, netherite, diamond, iron);
        assertEquals(2, decision.chosen().slot());
        assertEquals(ToolScorer.Reason.CHEAPER, decision.reason());
    }

    @Test
    void toolsKeepTheHandWhenNothingBeatsIt() {
        var hand = tool(0, true, 0.5, false, 0, 100, 20);
        var same = tool(1, true, 0.5, false, 0, 100, 20);
        // An identical pick in another slot gains nothing, so the hand is kept and no swap is
        // made.
        assertFalse(tools(ToolScorer.Enchant.NONE, hand, same).swap());
        // With the fourth argument true, the reason is INSTANT even against a tool with progress
        // 9.
        assertEquals(ToolScorer.Reason.INSTANT, ToolScorer.choose(List.of(hand, tool(1, true, 9, false, 0, 100, 40)),
                PLAYER, ToolScorer.Enchant.NONE, true, TOOLS).reason());
        // The list holds no slot 0 candidate, so there is nothing to compare against: the reason
        // is NO_TOOL and the chosen candidate is null, which callers have to allow for.
        var none = ToolScorer.choose(List.of(same), PLAYER, ToolScorer.Enchant.NONE, false, TOOLS);
        assertEquals(ToolScorer.Reason.NO_TOOL, none.reason());
        assertNull(none.chosen());
        // A second argument of 0 gives infinite progress rather than an exception, as double
        // division does.
        assertTrue(Double.isInfinite(ToolScorer.progress(1F, 0F, false, 1.0)));
        // With true and a last argument of 1.0, the result is 4 / 1.5 / 30, about 0.0889 per tick.
        assertEquals(4.0 / 1.5 / 30, ToolScorer.progress(4F, 1.5F, true, 1.0), 1e-6);
    }

    @Test
    void weaponsWeighShieldThenMaceThenWearThenDamageAgainstTheTarget() {
        var sword = weapon(0, WeaponScorer.Kind.SWORD, 7, 1.6, 0, 100);
        var axe = weapon(1, WeaponScorer.Kind.AXE, 9, 1.0, 0, 100);
        var mace = weapon(2, WeaponScorer.Kind.MACE, 6, 0.6, 0, 100);
        var smiter = weapon(3, WeaponScorer.Kind.SWORD, 7, 1.6, 5, 100);
        var weapons = List.of(sword, axe, mace, smiter);

        // A target whose third flag is set yields SHIELD before any other ground is weighed.
        assertEquals(WeaponScorer.Reason.SHIELD, WeaponScorer.choose(weapons, new WeaponScorer.Target(false, false, true), 3, 5000, DPS).reason());
        // A third argument of 3 makes the mace win with MACE; with 0, as in the undead case, the
        // mace is passed over.
        var fall = WeaponScorer.choose(weapons, PLAIN, 3, 5000, DPS);
        assertEquals(mace, fall.chosen());
        assertEquals(WeaponScorer.Reason.MACE, fall.reason());
        // An undead target picks the smite 5 sword over the plain one, which has the same damage
        // and speed.
        var undead = WeaponScorer.choose(weapons, new WeaponScorer.Target(true, false, false), 0, 5000, DPS);
        assertEquals(smiter, undead.chosen());
        assertEquals(WeaponScorer.Reason.SMITE, undead.reason());

        var worn = weapon(0, WeaponScorer.Kind.SWORD, 7, 1.6, 0, 2);
        // A held sword with 2 uses left loses to the axe, with WORN as the reason.
        assertEquals(WeaponScorer.Reason.WORN, WeaponScorer.choose(List.of(worn, axe), PLAIN, 0, 5000, DPS).reason());
        var hardHitter = new WeaponScorer.Settings(WeaponScorer.Metric.DAMAGE, true, 1.5, 10, 1000, 5);
        // By raw damage the axe's 9 beats the sword's 7.
        var byDamage = WeaponScorer.choose(List.of(sword, axe), PLAIN, 0, 5000, hardHitter);
        assertEquals(axe, byDamage.chosen());
        assertEquals(WeaponScorer.Reason.DAMAGE, byDamage.reason());
        // By DPS the sword gives 7 × 1.6 = 11.2 against the axe's 9 × 1.0 = 9, so the hand is
        // kept.
        assertFalse(WeaponScorer.choose(List.of(sword, axe), PLAIN, 0, 5000, DPS).swap());
    }

    @Test
    void weaponsHoldBackForTheCooldownOrASmallGain() {
        var sword = weapon(0, WeaponScorer.Kind.SWORD, 7, 1.6, 0, 100);
        var better = weapon(1, WeaponScorer.Kind.SWORD, 7.5, 1.6, 0, 100);
        var best = weapon(2, WeaponScorer.Kind.SWORD, 9, 1.6, 0, 100);
        // 7.5 × 1.6 = 12.0 against 11.2 is a gain of about 7%, too small to swap for.
        assertEquals(WeaponScorer.Reason.SMALL_GAIN, WeaponScorer.choose(List.of(sword, better), PLAIN, 0, 5000, DPS).reason());
        // The same 9-damage sword, 14.4 against 11.2, is held back as COOLDOWN when the fourth
        // argument is 500, but swapped in when it is 5000.
        assertEquals(WeaponScorer.Reason.COOLDOWN, WeaponScorer.choose(List.of(sword, best), PLAIN, 0, 500, DPS).reason());
        var swap = WeaponScorer.choose(List.of(sword, best), PLAIN, 0, 5000, DPS);
        assertTrue(swap.swap());
        assertEquals(WeaponScorer.Reason.DPS, swap.reason());
        // As with tools, a list with no slot 0 entry yields NO_WEAPON.
        assertEquals(WeaponScorer.Reason.NO_WEAPON, WeaponScorer.choose(List.of(best), PLAIN, 0, 5000, DPS).reason());
    }

    static RuleParser.Result parse(List<?> raw) {
        // The lookup returns null for any tag but minecraft:diamond_ores, which is what makes the
        // unknown-tag warning below.
        return RuleParser.parse(raw, tag -> tag.equals("minecraft:diamond_ores")
                ? List.of(Material.DIAMOND_ORE, Material.DEEPSLATE_DIAMOND_ORE) : null, Material::isBlock);
    }

    @Test
    void rulesReadBlocksAndTagsAndLaterEntriesWin() {
        // A tag expands to its blocks, and blocks may be a list or a single string; block names
        // and prefer values are read in any case, since glass and silk_touch are both accepted.
        var result = parse(List.of(
                Map.of("blocks", List.of("#minecraft:diamond_ores", "glass"), "prefer", "PLAYER"),
                Map.of("blocks", "GLASS", "prefer", "silk_touch"),
                Map.of("blocks", List.of("STONE"), "prefer", "none")));
        assertEquals(List.of(), result.warnings());
        // prefer PLAYER becomes an enchant of NONE with the second field true, while a named
        // enchant sets the second field false.
        assertEquals(new ToolScorer.Rule(ToolScorer.Enchant.NONE, true), result.ruleFor(Material.DEEPSLATE_DIAMOND_ORE));
        // GLASS appears in the first and second entries, and the later silk_touch entry wins.
        assertEquals(new ToolScorer.Rule(ToolScorer.Enchant.SILK_TOUCH, false), result.ruleFor(Material.GLASS));
        assertEquals(new ToolScorer.Rule(ToolScorer.Enchant.NONE, false), result.ruleFor(Material.STONE));
        // A block that no entry lists gets Rule.NONE.
        assertEquals(ToolScorer.Rule.NONE, result.ruleFor(Material.OAK_LOG));
        // A null list and an empty list both give no rules and no warnings.
        assertTrue(parse(null).rules().isEmpty() && parse(List.of()).warnings().isEmpty());
    }

    @Test
    void badRulesAreSkippedWithAWarningEach() {
        // Entries are numbered from 1 in the warnings: a bare string lacks both keys, an unknown
        // prefer drops the whole entry, and a missing blocks list drops it too.
        var result = parse(List.of("STONE",
                Map.of("blocks", List.of("STONE"), "prefer", "gold"),
                Map.of("prefer", "FORTUNE"),
                Map.of("blocks", List.of("#minecraft:nothing", "DIAMOND_PICKAXE", "NOT_A_THING", "GLASS"), "prefer", "FORTUNE")));
        String at = "modules/autotool.yml -> mining.rules (entry ";
        assertEquals(List.of(
                at + "1): expected \"blocks\" and \"prefer\". Skipped.",
                at + "2): prefer \"gold\" (expected PLAYER, FORTUNE, SILK_TOUCH or NONE). Skipped.",
                at + "3): no blocks. Skipped.",
                at + "4): \"#minecraft:nothing\" is not a block tag. Skipped.",
                at + "4): \"DIAMOND_PICKAXE\" is not a block. Skipped.",
                at + "4): \"NOT_A_THING\" is not a block. Skipped."), result.warnings());
        // In the last entry each bad name is skipped with its own warning, so GLASS from that
        // entry is still kept; DIAMOND_PICKAXE is a Material but not a block.
        assertEquals(Map.of(Material.GLASS, new ToolScorer.Rule(ToolScorer.Enchant.FORTUNE, false)), result.rules());
    }
}
