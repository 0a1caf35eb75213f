/*
 * Checks the core module and the /se admin command on one shared server. Its files add a zz_ZZ
 * language that falls back to en_US, a word filter, the teleport module and afk turned off,
 * renamed feed and disabled heal commands, and a custom command, treat. Tests drive it with
 * console lines and read back either its output or files under its data folder; storage writes
 * happen off the main thread, so those file checks poll tick by tick. Clickable text appears in
 * the output as {/command}, and the confirm and input tests cut that command out with regular
 * expressions so they can run it next.
 */
package net.lorletix.essentials.module.core;

import static net.lorletix.essentials.StandInHarness.has;
import static net.lorletix.essentials.StandInHarness.line;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import net.lorletix.essentials.StandInHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreJobsTest {

    @TempDir
    static File root;
    static StandInHarness h;

    @BeforeAll
    static void start() {
        // In treat, if:op with ? and : picks one of two messages, title: splits into title and
        // subtitle at the semicolon, sleep:1s delays the actions after it, and a failing
        // if:level:100 stops the line that follows. In the filter file, words are masked, blocked
        // words refuse the message, replacements swap words, and patterns replace by regular
        // expression.
        h = new StandInHarness(root, Map.of(
                "lang/zz_ZZ.yml", """
                        meta: {locale: zz_ZZ, name: Zed, fallback: [en_US]}
                        lang:
                          changed: {text: "ZZ set <name>", channel: TITLE, sound: ENTITY_EXPERIENCE_ORB_PICKUP}
                          header: "ZZ languages:"
                        """,
                "blocked-words.yml", """
                        words: [badword]
                        blocked: [evil]
                        replacements: {noob: newbie}
                        patterns: [{pattern: 'buy\\s+gold', action: REPLACE, with: '[ad]'}]
                        apply-to: {private-messages: false}
                        """,
                "config.yml", "modules: {teleport: false}\n",
                "modules/afk.yml", "enabled: false\n",
                "modules/player.yml", "commands: {feed: {name: eat, aliases: [munch]}, heal: {enabled: false}}\n",
                "modules/custom-command.yml", """
                        commands:
                          treat:
                            actions:
                              - "if:op ? message:op branch : message:not op"
                              - "title:Hi;there"
                              - "sound:ENTITY_EXPERIENCE_ORB_PICKUP"
                              - "sleep:1s"
                              - "message:after sleep"
                              - "if:level:100"
                              - "message:never"
                        """));
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    static String file(String path) throws IOException {
        // Reads a file from the data folder as text.
        return Files.readString(new File(h.dataFolder, path).toPath());
    }

    @Test
    void profileKeepsTheLanguageAcrossQuitAndJoin() {
        // The language is stored on quit; five ticks let that finish before the player joins
        // again.
        h.run("join Lena", "Lena /lang zz_ZZ", "quit Lena", "tick 5");
        List<String> out = h.run("join Lena", "tick 2", "Lena /lang");
        // Zed shows 0% because zz_ZZ defines only two of the keys.
        has(out, "[Lena] ZZ languages:", "[Lena] - Zed (zz_ZZ, 0%) {/lang zz_ZZ}");
    }

    @Test
    void langListsSetsAndRefuses() {
        h.run("join Luca");
        has(h.run("Luca /lang"), "[Luca] Languages (click one):", "[Luca] - English (US) (en_US, 100%) {/lang en_US}");
        // The choice's own entry goes out on its channel with its sound; missing keys come from en_US.
        has(h.run("Luca /lang zz_ZZ"), "[Luca] title: ZZ set Zed", "[Luca] sound: ENTITY_EXPERIENCE_ORB_PICKUP");
        // /language is another name for /lang.
        has(h.run("Luca /language xx"), "[Luca] Unknown language xx.");
        has(h.run("/lang"), "[console] Only players can use this command.");
    }

    @Test
    void confirmRunsOnceThenExpires() {
        h.run("join Cora", "op Cora");
        // Takes the clickable confirm command out of the import reply, keeping only /sbconfirm and
        // its token.
        String yes = line(h.run("Cora /se import cmi"), "{/sbconfirm ").replaceAll(".*?\\{(/sbconfirm [^ }]+)}.*", "$1");
        has(h.run("Cora " + yes, "tick 5"), "[Cora] - The folder plugins/CMI was not found.");
        // The same token works only once; its second use is answered as expired.
        has(h.run("Cora " + yes), "[Cora] That request has expired.");
    }

    @Test
    void chatInputTakesTheNextLineOrCancels() {
        List<String> menu = h.run("join Ivy", "op Ivy", "Ivy /kit admin");
        // Finds the menu slot of the New kit entry from its line.
        String slot = line(menu, "\"New kit\"").replaceAll(".*slot (\\d+):.*", "$1");
        // Clicking it asks for an answer in chat and offers a No button bound to /sbinput cancel.
        has(h.run("Ivy click " + slot), "[Ivy]   [No] {/sbinput cancel}");
        has(h.run("Ivy /sbinput cancel"), "[Ivy] Cancelled.");
        has(h.run("Ivy /sbinput cancel"), "[Ivy] Nothing is waiting for your answer.");
        h.run("Ivy /kit admin", "Ivy click " + slot);
        // With a prompt open, the next chat line becomes the answer and is not copied to the
        // console as chat.
        List<String> out = h.run("Ivy say secret-kit", "tick 2");
        assertFalse(out.contains("[console] Ivy: secret-kit"), () -> String.join("\n", out));
    }

    @Test
    void seHelpAndUnknownSubcommand() {
        has(h.run("/se"), "[console] /se version - plug-in, server and Java versions");
        // An unknown subcommand prints the same help list as a bare /se.
        has(h.run("/se nonsense"), "[console] /se filter <text> - test the word filter");
    }

    @Test
    void seVersion() {
        has(h.run("/se version"), "[console] ShadowEssentials 1.0.0", "[console] Storage: YAML files (data/)",
                "[console] Folia: no");
    }

    @Test
    void seStatusAndModuleSwitches() {
        List<String> out = h.run("/se status");
        // warps needs teleport, which config.yml turned off, so it reports a missing dependency
        // rather than being disabled.
        has(out, "[console] - core: enabled",
                "[console] - teleport: disabled (turned off in config.yml or its module file)",
                "[console] - afk: disabled (turned off in config.yml or its module file)",
                "[console] - warps: missing dependency (needs teleport)");
        // Only the prefix is checked; the number after it is not pinned.
        line(out, "[console] Commands registered: ");
    }

    @Test
    void seSuite() {
        has(h.run("/se suite"), "[console] - ShadowEssentials: installed", "[console] - ShadowEconomy: not installed",
                "[console] Economy: NONE");
    }

    @Test
    void seReloadKeepsProfilesAndReportsModules() {
        h.run("join Remy", "/se reload");
        // After a full reload /lang still reaches the live profiles.
        h.run("Remy /lang zz_ZZ");
        has(h.run("Remy /lang"), "[Remy] ZZ languages:");
        has(h.run("/se reload chat"), "[console] Module chat reloaded.");
        // A name that is unknown or not running cannot be reloaded.
        has(h.run("/se reload nope"), "[console] Module nope could not be reloaded (unknown or not running).");
        has(h.run("/se reload lang"), "[console] Languages reloaded: 3 files.");
    }

    @Test
    void seLangChecksAndExports() {
        List<String> out = h.run("/se lang check zz_ZZ");
        line(out, "[console] Language zz_ZZ lacks ");
        // Among the keys zz_ZZ lacks is admin.answer-no.
        has(out, "[console] - admin.answer-no");
        // The locale is normalised, so fr_fr is written as fr_FR.
        has(h.run("/se lang export fr_fr"),
                "[console] Created lang/fr_FR.yml for fr_FR. Translate it and run /se reload lang.");
        // An existing language file is never overwritten.
        has(h.run("/se lang export fr_FR"), "[console] lang/fr_FR.yml already exists; fr_FR was not exported.");
        has(h.run("/se lang export french"), "[console] Usage: /se lang export <language_COUNTRY>, e.g. de_DE");
        // The exported file holds every key, so it counts as 100% though untranslated.
        has(h.run("/se lang list"), "[console] - fr_FR fr_FR (untranslated) 100%");
        // The expected count comes from the lang folder itself, so it stays right whatever other
        // tests added there.
        has(h.run("/se lang reload"), "[console] Languages reloaded: " + new File(h.dataFolder, "lang").list().length + " files.");
    }

    @Test
    void seStorageStatusAndFlush() {
        has(h.run("/se storage"), "[console] - backend: YAML", "[console] Ready: yes");
        has(h.run("/se storage flush"), "[console] Pending data written to storage.");
    }

    @Test
    void seErrorsShowsTheIdAFailedCommandGave() {
        // An argument of -1 makes the command fail and print the id of the error.
        String failed = line(h.run("/se errors -1"), "[console] Something went wrong (error ");
        String id = failed.replaceAll(".*\\(error (\\S+)\\).*", "$1");
        // The error list shows that id alongside the command's source.
        line(h.run("/se errors"), "[console] [" + id + "] command:shadowessentials");
    }

    @Test
    void seProfileByModuleAndItsPermission() {
        h.run("join Pia", "Pia /lang");
        // The row must read lang, then core, then a number.
        assertTrue(line(h.run("/se profile core"), "[console] lang ").matches("\\[console] lang +core +\\d+ .*"));
        // The /se permission alone is not enough; profile has a permission of its own.
        h.run("perm Pia shadowessentials.command.shadowessentials true");
        has(h.run("Pia /se profile"), "[Pia] You do not have permission (shadowessentials.admin.profile).");
        has(h.run("/se profile reset"), "[console] Timings reset.");
    }

    @Test
    void seObfuscated() {
        has(h.run("/se obf"), "[console] Obfuscated text", "[console] Current setting: bars");
    }

    @Test
    void seFilterAndTheWordFilterInChat() {
        // b4dw0rd is still matched as badword and masked with seven asterisks.
        has(h.run("/se filter b4dw0rd"), "[console] Out: *******", "[console] Matched: badword");
        has(h.run("/se filter"), "[console] Usage: /se filter <text>");
        h.run("join Wes", "join Wil");
        has(h.run("Wes say hi noob"), "[Wil] Wes: hi newbie");
        // The \s+ in the pattern also matches the two spaces between buy and gold.
        has(h.run("Wes say buy  gold now"), "[Wil] Wes: [ad] now");
        // A blocked word refuses the whole message instead of masking it.
        has(h.run("Wes say so evil"), "[Wes] Your message contains a blocked word.");
        // Private messages are off the filter's surfaces here.
        has(h.run("Wes /msg Wil b4dw0rd"), "[Wil] [Wes -> me] b4dw0rd");
    }

    @Test
    void configDoctorChecksDiffsAndFixes() throws IOException {
        File mail = new File(h.dataFolder, "modules/mail.yml");
        // Strips the max-length line from mail.yml so the doctor has a missing setting to find.
        Files.writeString(mail.toPath(), file("modules/mail.yml").replaceAll("(?m)^ *max-length:.*\n", ""));
        has(h.run("/se config check"), "[console] - modules/mail.yml: 1 new setting");
        // The diff names the key under its limits section.
        has(h.run("/se config diff mail"), "[console] + limits.max-length (missing)");
        has(h.run("/se config fix mail"), "[console] Repaired modules/mail.yml.", "[console] 1 file repaired.");
        has(h.run("/se config diff mail"), "[console] Every setting is present and known.");
        // Repairing leaves a .backup copy of the old file beside it.
        assertTrue(new File(h.dataFolder, "modules/mail.yml.backup").isFile());
    }

    @Test
    void commandNamesFromTheModuleFile() {
        h.run("join Nat");
        h.run("op Nat");
        // feed is renamed eat with the alias munch, so both names answer and feed itself is
        // unknown.
        assertFalse(h.run("Nat /eat").contains("[Nat] Unknown command: eat"));
        assertFalse(h.run("Nat /munch").contains("[Nat] Unknown command: munch"));
        has(h.run("Nat /feed"), "[Nat] Unknown command: feed");
        // heal is disabled in the module file, so it is not registered at all.
        has(h.run("Nat /heal"), "[Nat] Unknown command: heal");
    }

    @Test
    void commandFrameworkCooldownBypassAndAudit() throws IOException, InterruptedException {
        h.run("join Cid", "perm Cid shadowessentials.command.nick true");
        has(h.run("Cid /nick Ciddy"), "[Cid] Your nickname is now Ciddy.");
        // A second /nick right after the first hits the cooldown.
        line(h.run("Cid /nick Cido"), "[Cid] Wait ");
        h.run("perm Cid shadowessentials.bypass.cooldown true");
        // Once the bypass permission is granted, the same command goes through.
        has(h.run("Cid /nick Cido"), "[Cid] Your nickname is now Cido.");
        // The audit entry is written on the storage thread.
        String entry = "actor-name: Cid, action: nick, target: Cido";
        File log = new File(h.dataFolder, "data/audit-log.yml");
        // Polls for up to 100 ticks until the audit file exists and holds the entry.
        for (int i = 0; i < 100 && !(log.isFile() && file("data/audit-log.yml").contains(entry)); i++) h.waitTicks(1);
        assertTrue(file("data/audit-log.yml").contains(entry));
    }

    @Test
    void actionsAndConditionsOfACustomCommand() throws InterruptedException {
        h.run("join Ace", "perm Ace shadowessentials.command.treat true");
        // The player is not op, so the not op branch runs; the semicolon splits Hi and there into
        // title and subtitle.
        has(h.run("Ace /treat"), "[Ace] not op", "[Ace] title: Hi", "[Ace] subtitle: there",
                "[Ace] sound: ENTITY_EXPERIENCE_ORB_PICKUP");
        // 25 ticks outlasts the 1s sleep, which is 20 ticks.
        List<String> later = h.waitTicks(25);
        has(later, "[Ace] after sleep");
        // The level condition fails for this player, so the message after it never comes.
        assertFalse(later.contains("[Ace] never"));
        h.run("op Ace");
        has(h.run("Ace /treat"), "[Ace] op branch");
    }

    @Test
    void legacyImportFromEssentials() throws IOException {
        // The Essentials folder sits next to this plugin's data folder, under the same parent.
        File essentials = new File(h.dataFolder.getParentFile(), "Essentials");
        new File(essentials, "userdata").mkdirs();
        new File(essentials, "warps").mkdirs();
        // Kim's offline-mode id, as the stand-in gives it.
        Files.writeString(new File(essentials, "userdata/0afe3044-951f-3748-ac5c-74fabcd783df.yml").toPath(),
                "last-account-name: Kim\nhomes:\n  farm: \"world;100;70;100;0;0\"\n");
        Files.writeString(new File(essentials, "warps/market.yml").toPath(), "name: Market\nworld: world\nx: 5\n");
        // A dry run only counts, since the real import right after it still finds one player and
        // one warp.
        has(h.run("/se import essentials --dry-run", "tick 10"), "[console] Players: 1", "[console] Homes: 1",
                "[console] Warps: 1");
        has(h.run("/se import essentials", "tick 10"), "[console] Players: 1", "[console] Warps: 1");
        // A second import finds nothing new and reports zeros.
        has(h.run("/se import essentials", "tick 10"), "[console] Players: 0", "[console] Warps: 0");
        // An unknown source gets a reply that lists the sources that are known.
        has(h.run("/se import foo", "tick 5"), "[console] - Unknown source foo; use one of: essentials, cmi.");
    }
}
