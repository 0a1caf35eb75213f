package net.lorletix.essentials;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import standin.StandInServer;

/** Starts the plug-in in the stand-in server, in-process, and collects what it prints. */
public final class StandInHarness implements AutoCloseable {

    public final StandInServer server;
    private final List<String> lines = new CopyOnWriteArrayList<>();

    public StandInHarness(File root) {
        File dataFolder = new File(root, "plugins/ShadowEssentials");
        server = StandInServer.boot(dataFolder, lines::add);
    }

    /** Runs console lines, a tick after each, and returns what they printed. */
    public List<String> run(String... console) {
        int from = lines.size();
        for (String line : console) {
            server.console(line);
            server.tick(1);
        }
        return new ArrayList<>(lines.subList(from, lines.size()));
    }

    public List<String> all() {
        return lines;
    }

    @Override
    public void close() {
        server.shutdown();
    }
}
