/*
 * Runs one StandInHarness with custom commands declared in YAML. The tests cover message
 * placeholders, permission and cooldown, typed argument checks with defaults, which actions the
 * console may run, reloading changed definitions, and an alias that clashes with another command.
 * The harness and its players last across tests, so each test joins fresh players.
 */
package net.lorletix.essentials.module.custom;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import net.lorletix.essentials.StandInHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomCommandJobsTest {

    @TempDir
    static File root;
    static StandInHarness harness;

    @BeforeAll
    static void start() {
        // gift needs a permission and has a one-minute cooldown; pick's second argument is
        // optional and falls back to world.
        harness = new StandInHarness(root, Map.of("modules/custom-command.yml", """
                commands:
                  hello:
                    actions: ["message:Hello <player>!"]
                  bye:
                    actions: ["message:Bye <player>."]
                  latency:
                    aliases: [ping]
                    actions: ["message:Custom latency."]
                  gift:
                    permission: shadowessentials.custom.gift
                    cooldown: 1m
                    arguments: [{name: target, type: PLAYER}, {name: amount, type: INTEGER}]
                    actions: ["console:give <target> diamond <amount>", "message:You gave <amount> diamonds to <target>."]
                  announce:
                    arguments: [{name: text, type: GREEDY_STRING}]
                    actions: ["broadcast:[Announcement] <text>"]
                  pick:
                    arguments:
                      - {name: colour, type: CHOICE, values: [red, blue]}
                      - {name: where, type: WORLD, required: false, default: world}
                    actions: ["message:You picked <colour> in <where>."]
                """));
    }

    @AfterAll
    static void stop() {
        harness.close();
    }

    @Test
    void runsADeclaredCommandWithItsCooldownAndPermission() {
        harness.run("join Ann", "join Bea");
        has(harness.run("Ann /hello"), "[Ann] Hello Ann!");
        // Without the permission the command is reported as unknown, not as denied.
        has(harness.run("Ann /gift Bea 10"), "[Ann] Unknown command: gift");
        List<String> out = harness.run("perm Ann shadowessentials.custom.gift", "Ann /gift Bea 10", "inv Bea");
        has(out, "[Ann] You gave 10 diamonds to Bea.");
        has(out, "[inv Bea] slot 0: DIAMOND x10");
        // A second gift within the one-minute cooldown is refused; the remaining time varies, so
        // the line is matched by pattern.
        assertTrue(harness.run("Ann /gift Bea 10").stream().anyMatch(l -> l.matches("\\[Ann] Wait .* before using this again\\.")));
    }

    @Test
    void checksTypedArguments() {
        harness.run("join Cid");
        has(harness.run("Cid /pick blue"), "[Cid] You picked blue in world.");
        has(harness.run("Cid /pick green"), "[Cid] green is not a valid choice for colour.");
        has(harness.run("Cid /pick red mars"), "[Cid] mars is not a valid world for where.");
        has(harness.run("Cid /pick"), "[Cid] Missing colour. Usage: /pick <colour> [where]");
    }

    @Test
    void theConsoleRunsOnlyConsoleAndBroadcastActions() {
        harness.run("join Dan");
        // announce and gift run from the console through broadcast and console actions, while
        // /hello has only a message action and shows nothing. The broadcast's lower-case "hello
        // all" does not trip the case-sensitive check for "Hello".
        List<String> out = harness.run("/announce hello all", "/gift Dan 2", "inv Dan", "/hello");
        has(out, "[Dan] [Announcement] hello all");
        has(out, "[inv Dan] slot 0: DIAMOND x2");
        assertTrue(out.stream().noneMatch(l -> l.contains("Hello")), () -> String.join("\n", out));
    }

    @Test
    void reloadHandsNewDefinitionsToTheLiveCommands() throws Exception {
        File file = new File(harness.dataFolder, "modules/custom-command.yml");
        // The message text changes, and a permission line goes under bye; its four-space indent
        // puts the new key inside bye's block.
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("Bye <player>.", "See you <player>.")
                .replace("  bye:\n", "  bye:\n    permission: shadowessentials.custom.bye\n"));
        has(harness.run("/se reload custom-command"), "[console] Module custom-command reloaded.");
        // Eve lacks the newly required permission, so bye is now unknown to her.
        has(harness.run("join Eve", "Eve /bye"), "[Eve] Unknown command: bye");
        has(harness.run("perm Eve shadowessentials.custom.bye", "Eve /bye"), "[Eve] See you Eve.");
    }

    @Test
    void anAliasNamedLikeAnotherCommandLeavesThatCommandItsName() {
        harness.run("join Gus");
        // ping is declared as latency's alias, but another command already owns /ping and keeps
        // it, so the output is a ping reading and not the custom message.
        List<String> out = harness.run("Gus /ping");
        has(out, "[Gus] Ping of Gus: 0 ms");
        assertTrue(out.stream().noneMatch(l -> l.contains("Custom latency")), () -> String.join("\n", out));
        has(harness.run("Gus /latency"), "[Gus] Custom latency.");
    }
}
