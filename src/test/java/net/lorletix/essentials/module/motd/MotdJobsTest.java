/*
 * Starts one harness with its own motd.yml and checks what server-list pings report. It covers
 * messages in the configured order with placeholders filled, a raised player count, the version
 * text, the hover sample and the icon. It also checks the maintenance swap and the /motd
 * subcommands. All tests share that harness and its data folder, so maintenance or icons set by
 * one test stay visible to the others unless undone.
 */
package net.lorletix.essentials.module.motd;

import static net.lorletix.essentials.StandInHarness.has;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.lorletix.essentials.StandInHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MotdJobsTest {

    @TempDir
    static File root;
    static StandInHarness h;

    @BeforeAll
    static void start() {
        // ORDERED mode with two messages means consecutive pings walk through one, then two;
        // count-mode ADD with add 10 raises the shown player count by ten.
        h = new StandInHarness(root, Map.of("modules/motd.yml", """
                motd:
                  mode: ORDERED
                  center: false
                  messages:
                    one:
                      lines: ['<gold>First', '%online%/%max_players% online']
                    two:
                      lines: ['Second', 'Version %version%']
                hover:
                  lines: ['Come and play']
                version:
                  text: 'MyServer'
                players:
                  count-mode: ADD
                  add: 10
                maintenance:
                  lines: ['Maintenance', 'Back soon']
                  hover: ['Under maintenance']
                """));
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    @Test
    void pingShowsTheMotdInOrderWithCountVersionAndHover() {
        h.run("join PingA");
        // Two pings back to back: the first shows message one and the second message two. With
        // PingA online, the text line reads 1/20, while the players field shows 1 + 10 = 11.
        List<String> out = h.run("ping", "ping");
        has(out, "[ping] motd: First", "[ping] 1/20 online", "[ping] motd: Second", "[ping] players: 11/20",
                "[ping] sample: Come and play", "[ping] version: MyServer (protocol 773)", "[ping] icon: none");
        // PingA leaves so the online count does not carry into other tests.
        h.run("quit PingA");
    }

    @Test
    void maintenanceSwapsLinesAndHover() {
        has(h.run("/motd maintenance on"), "[console] Maintenance mode is on.");
        has(h.run("ping"), "[ping] motd: Maintenance", "[ping] Back soon", "[ping] sample: Under maintenance");
        // Maintenance is switched back off so later pings see the normal messages.
        has(h.run("/motd maintenance off"), "[console] Maintenance mode is off.");
    }

    @Test
    void previewIconsAndReload() throws Exception {
        List<String> out = h.run("/motd preview");
        // No image has been written yet, so the icon count is zero.
        has(out, "[console] --- MOTD preview ---", "[console] 2 messages, 0 icons, state: normal");
        has(h.run("/motd icons"), "[console] No icons in the icons folder.");
        // A blank 64x64 PNG is written straight into the data folder's icons directory; reload
        // picks it up and later pings carry an icon.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", new File(h.dataFolder, "icons/logo.png"));
        has(h.run("/motd reload"), "[console] Icons reloaded: 1.");
        has(h.run("/motd icons"), "[console] - logo");
        has(h.run("ping"), "[ping] icon: set");
        // A player who is not an operator is told the command is unknown.
        has(h.run("join MotdA", "MotdA /motd"), "[MotdA] Unknown command: motd");
    }
}
