/*
 * Checks the command-rules module through a shared harness: a configured cooldown on /home, a
 * one-time rule on /rules list, an experience cost on /rules chat, and the /cd command that lists
 * and clears a player's waits. Each test joins its own players, so waits started in one test do
 * not reach another.
 */
package net.lorletix.essentials.module.rule;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.lorletix.essentials.StandInHarness;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandRuleJobsTest {

    @TempDir
    static File root;
    static StandInHarness harness;

    @BeforeAll
    static void start() {
        // home matches the bare command and the command with any arguments; reading has no enabled
        // key, yet the tests expect its cost to be charged; oneshot lets /rules list run a single
        // time.
        harness = new StandInHarness(root, Map.of("modules/command-rules.yml", """
                rules:
                  home:
                    enabled: true
                    commands: ["home", "home *"]
                    cooldown: 30s
                  reading:
                    commands: ["rules chat"]
                    cost:
                      xp-levels: 2
                  oneshot:
                    commands: ["rules list"]
                    cooldown: once
                """));
    }

    @AfterAll
    static void stop() {
        harness.close();
    }

    /**
     * Matches the /home wait message by its start and end only, so the remaining time in between
     * may be any value.
     */
    private static boolean waits(List<String> out, String who) {
        return out.stream().anyMatch(l -> l.startsWith("[" + who + "] Wait ") && l.endsWith("before using /home again."));
    }

    @Test
    void aRuledCommandWaitsOutItsCooldown() {
        harness.run("join Ada", "Ada /home");
        assertTrue(waits(harness.run("Ada /home"), "Ada"));
        has(harness.run("Ada /rules list"), "[Ada] 1. Be respectful to everyone.");
        has(harness.run("Ada /rules list"), "[Ada] You can use this command only once.");
        // An operator repeating /home within the cooldown must get no wait message.
        harness.run("join Oz", "op Oz", "Oz /home");
        assertTrue(!waits(harness.run("Oz /home"), "Oz"));
    }

    @Test
    void aPaidCommandRunsOnceTheExperienceIsTaken() {
        harness.run("join Pia");
        has(harness.run("Pia /rules chat"), "[Pia] You need 2 levels for this command.");
        // From 3 levels the 2-level cost leaves 1, as the check below expects.
        Bukkit.getPlayerExact("Pia").setLevel(3);
        has(harness.run("Pia /rules chat"), "[Pia] 1. Be respectful to everyone.");
        assertEquals(1, Bukkit.getPlayerExact("Pia").getLevel());
    }

    @Test
    void listsActiveWaits() {
        harness.run("join Bo", "join Cy", "Bo /home");
        List<String> out = harness.run("Bo /cd");
        has(out, "[Bo] Command waits of Bo (1):");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[Bo] - home: ")), () -> String.join("\n", out));
        has(harness.run("Cy /cd"), "[Cy] Cy has no command waits.");
        // Viewing another player's waits needs the named permission, which Cy lacks.
        has(harness.run("Cy /cd Bo"), "[Cy] You do not have permission (shadowessentials.command.cooldowns.other).");
    }

    @Test
    void resetsWaits() {
        harness.run("join Di", "Di /home");
        // A console reset of Di's home rule lets the next /home through at once; without a player
        // argument the usage line comes back.
        has(harness.run("/cd reset Di home"), "[console] Command waits of Di cleared: home.");
        assertTrue(!waits(harness.run("Di /home"), "Di"));
        has(harness.run("/cd reset"), "[console] Usage: /cooldowns reset <player> [rule]");
        has(harness.run("join Ed", "Ed /cd reset Di"), "[Ed] You do not have permission (shadowessentials.command.cooldowns.reset).");
    }
}
