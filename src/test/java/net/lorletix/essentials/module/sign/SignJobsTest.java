/*
 * Tests sign types defined in modules/sign.yml: creating a sign tagged with a type's name, colour
 * codes in sign text, using a sign, and protection of tagged signs and the blocks they rest on or
 * hang from. Player actions carry block coordinates, and block lines show the sign's four lines
 * joined by |.
 */
package net.lorletix.essentials.module.sign;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.lorletix.essentials.StandInHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignJobsTest {

    @TempDir
    static File root;
    static StandInHarness harness;

    @BeforeAll
    static void start() {
        // One type, hello, with separate create and use permissions, a one-minute cooldown, a
        // two-line format whose <line2> takes the typed second line, and a message action that
        // reuses that line.
        harness = new StandInHarness(root, Map.of("modules/sign.yml", """
                types:
                  hello:
                    tag: Hello
                    create-permission: shadowessentials.sign.create.hello
                    use-permission: shadowessentials.sign.use.hello
                    cooldown: 1m
                    format: ["<blue>[Hello]", "<line2>"]
                    actions: ["message:Hi from <line2>"]
                """));
    }

    @AfterAll
    static void stop() {
        harness.close();
    }

    @Test
    void createsATaggedSignWithItsFormat() {
        harness.run("join Sam");
        has(harness.run("Sam sign 1 64 1 [hello]|Bay|x"), "[Sam] You may not create Hello signs.");
        List<String> out = harness.run("op Sam", "Sam sign 1 64 1 [hello]|Bay|x", "block 1 64 1");
        has(out, "[Sam] Hello sign created.");
        // The typed [hello] becomes the plain tag [Hello], Bay stays on line two, the typed x
        // remains on line three, and line four is empty.
        has(out, "[block] world 1 64 1: OAK_SIGN \"[Hello]|Bay|x|\"");
    }

    @Test
    void keepsColourCodesOnlyWithThePermission() {
        harness.run("join Cal", "join Dee", "perm Cal shadowessentials.sign.color");
        // With the colour permission, &c becomes formatting and the plain text shows Red; without
        // it, the code stays as typed.
        has(harness.run("Cal sign 4 64 4 &cRed", "block 4 64 4"), "[block] world 4 64 4: OAK_SIGN \"Red|||\"");
        has(harness.run("Dee sign 7 64 4 &cRed", "block 7 64 4"), "[block] world 7 64 4: OAK_SIGN \"&cRed|||\"");
    }

    @Test
    void usingASignChecksPermissionAndCooldownThenRunsItsActions() {
        // The tag is typed as [Hello] here and as [hello] above, and both spellings create the
        // type's sign.
        harness.run("join Ula", "join Vic", "op Ula", "Ula sign 10 64 1 [Hello]|Bay");
        has(harness.run("Vic use 10 64 1"), "[Vic] You may not use Hello signs.");
        has(harness.run("perm Vic shadowessentials.sign.use.hello", "Vic use 10 64 1"), "[Vic] Hi from Bay");
        // A second use within the one-minute cooldown is refused.
        assertTrue(harness.run("Vic use 10 64 1").stream().anyMatch(l -> l.matches("\\[Vic] Wait .* before using this again\\.")));
    }

    @Test
    void protectsTaggedSignsAndTheirSupport() {
        harness.run("join Wes", "join Xan", "op Wes", "Wes sign 13 64 1 [Hello]|Cove");
        has(harness.run("Xan break 13 64 1"), "[Xan] This sign is protected.");
        has(harness.run("Xan break 13 63 1"), "[Xan] A protected sign hangs on this block.");
        has(harness.run("Wes break 13 64 1", "block 13 64 1"), "[block] world 13 64 1: AIR");
    }

    @Test
    void protectsTheBlockAHangingSignHangsFrom() {
        harness.run("join Yul", "join Zed", "op Yul", "Yul place 20 64 1 OAK_WALL_HANGING_SIGN",
                "Yul place 20 64 2 STONE", "Yul sign 20 64 1 [Hello]|Hang");
        has(harness.run("block 20 64 1"), "[block] world 20 64 1: OAK_WALL_HANGING_SIGN \"[Hello]|Hang||\" facing WEST");
        // The wall hanging sign at z 1 hangs from the stone at z 2, and that stone is protected,
        // while the block below the sign can be broken.
        has(harness.run("Zed break 20 64 2"), "[Zed] A protected sign hangs on this block.");
        has(harness.run("Zed break 20 63 1", "block 20 63 1"), "[block] world 20 63 1: AIR");
        harness.run("Yul place 24 65 1 STONE", "Yul place 24 64 1 OAK_HANGING_SIGN", "Yul sign 24 64 1 [Hello]|Roof");
        // A ceiling hanging sign hangs from the block above it, so y 65 is protected and y 63 is
        // not.
        has(harness.run("Zed break 24 65 1"), "[Zed] A protected sign hangs on this block.");
        has(harness.run("Zed break 24 63 1", "block 24 63 1"), "[block] world 24 63 1: AIR");
    }
}
