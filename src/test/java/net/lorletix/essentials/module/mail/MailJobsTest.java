/*
 * Drives the mail commands through one shared harness whose mail settings allow two messages per
 * inbox and 16 characters per message, and send notices with no delay. Storage answers arrive some
 * ticks later, so most steps go through sees, which keeps ticking until the expected line is
 * printed. Each test uses its own player names, so state left on the shared server does not cross
 * between tests.
 */
package net.lorletix.essentials.module.mail;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.essentials.StandInHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MailJobsTest {

    @TempDir
    static File root;
    static StandInHarness h;

    @BeforeAll
    static void start() {
        // These small limits keep the tests short: "this is far too long" has 20 characters, and a
        // third send to the same inbox goes over the cap of two.
        h = new StandInHarness(root, Map.of("modules/mail.yml", """
                limits:
                  max-messages: 2
                  max-length: 16
                notify:
                  delay: 0s
                """));
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /** Runs the lines, then waits up to 3s for the storage to answer with the given line. */
    static List<String> sees(String line, String... console) throws InterruptedException {
        List<String> out = h.run(console);
        // Polls one tick at a time for up to 60 ticks, which is 3 s at 20 ticks a second. New
        // output is added to the list, so has checks the whole run.
        for (int i = 0; i < 60 && !out.contains(line); i++) out.addAll(h.waitTicks(1));
        has(out, line);
        return out;
    }

    @Test
    void mailReachesAnOfflinePlayerWhoIsToldAtJoinAndReadsIt() throws InterruptedException {
        // The reader joins and quits first, so the name is known but offline when the mail is
        // sent.
        h.run("join SendA", "join ReadB", "quit ReadB");
        sees("[SendA] Mail sent to ReadB.", "SendA /mail send ReadB hi there");
        sees("[ReadB] You have 1 unread message. Read with /mail.", "join ReadB");
        List<String> out = sees("[ReadB] Use /mail clear to delete your mail.", "ReadB /mail");
        has(out, "[ReadB] Mail (1 message):");
        // The line carries a time stamp in brackets, so only its start and end are matched. The
        // leading star appears in the /mail listing but not in the /mail read output below.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[ReadB] * [") && l.endsWith("] SendA: hi there")), out::toString);
        out = sees("[ReadB] Use /mail clear to delete your mail.", "ReadB /mail read");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[ReadB] [") && l.endsWith("] SendA: hi there")), out::toString);
        // With the reader online, a new message is announced to them at once.
        sees("[ReadB] New mail from SendA. Read it with /mail.", "SendA /mail send ReadB again");
    }

    @Test
    void sendRefusesLongMailFullInboxesAndUnknownPlayers() throws InterruptedException {
        h.run("join LimA", "join LimB");
        // The length refusal is checked right away without polling, while the refusals that depend
        // on storage go through sees.
        has(h.run("LimA /mail send LimB this is far too long"), "[LimA] Mail may be at most 16 characters long.");
        sees("[LimA] Mail sent to LimB.", "LimA /mail send LimB one");
        sees("[LimA] Mail sent to LimB.", "LimA /mail send LimB two");
        sees("[LimA] The mailbox of LimB is full.", "LimA /mail send LimB three");
        sees("[LimA] Player Nobody not found.", "LimA /mail send Nobody hi");
        has(h.run("LimA /mail send LimB"), "[LimA] Usage: /mail send <player> <message>");
    }

    @Test
    void clearEmptiesTheInboxAfterConfirming() throws InterruptedException {
        h.run("join ClrA");
        sees("[console] Mail sent to ClrA.", "/mail send ClrA hello");
        String prompt = String.join("\n", h.run("ClrA /mail clear"));
        // The confirm command sits inside braces in the prompt; the group keeps "/sbconfirm token"
        // so it can be run as the player.
        Matcher yes = Pattern.compile("\\{(/sbconfirm [^}]+)}").matcher(prompt);
        assertTrue(prompt.contains("[ClrA] Delete all your mail?") && yes.find(), prompt);
        sees("[ClrA] Your mail was cleared.", "ClrA " + yes.group(1));
        sees("[ClrA] You have no mail.", "ClrA /mail");
    }

    @Test
    void sendallMailsEveryoneOnlineWithItsPermission() throws InterruptedException {
        h.run("join AllA", "join AllB");
        // The player lacks the sendall permission and is refused, while the console in the next
        // line sends to everyone.
        has(h.run("AllA /mail sendall hi all"), "[AllA] You do not have permission (shadowessentials.mail.sendall).");
        List<String> out = h.run("/mail sendall hi all");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[console] Mail sent to ")), out::toString);
        out = sees("[AllB] Use /mail clear to delete your mail.", "AllB /mail");
        // Mail sent from the console is signed CONSOLE.
        assertTrue(out.stream().anyMatch(l -> l.endsWith("] CONSOLE: hi all")), out::toString);
    }
}
