package net.lorletix.essentials;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void startsEveryModuleAnswersAPlayerAndStopsCleanly(@TempDir File root) {
        StandInHarness harness = new StandInHarness(root);
        assertTrue(harness.all().stream().anyMatch(l -> l.contains("34/34")), () -> String.join("\n", harness.all()));
        List<String> out = harness.run("join Alice", "Alice /spawn");
        assertTrue(out.contains("[Alice] Teleporting in 3s. Do not move."), () -> String.join("\n", out));
        harness.close();
        assertTrue(harness.all().getLast().contains("stopped cleanly"));
    }
}
