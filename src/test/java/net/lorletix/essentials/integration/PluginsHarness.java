package net.lorletix.essentials.integration;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

/**
 * As StandInHarness, with stand-in plug-ins (stubs/plugins, named by their main class) loaded beside the plug-in
 * before anything is enabled, as a server loads every plug-in first.
 */
final class PluginsHarness implements AutoCloseable {

    final StandInServer server;
    private final List<String> lines = new CopyOnWriteArrayList<>();

    PluginsHarness(File root, Map<String, String> files, Class<?>... standIns) throws IOException {
        File data = new File(root, "plugins/ShadowEssentials");
        for (Map.Entry<String, String> file : files.entrySet()) {
            File target = new File(data, file.getKey());
            target.getParentFile().mkdirs();
            Files.writeString(target.toPath(), file.getValue());
        }
        server = new StandInServer(root);
        server.output = lines::add;
        server.loadPlugin(StandInServer.class.getClassLoader(), data);
        for (Class<?> main : standIns) {
            // Each stand-in's plugin.yml sits beside its main class.
            URLClassLoader loader = new URLClassLoader(new URL[] {main.getResource("")}, StandInServer.class.getClassLoader());
            server.loadPlugin(loader, new File(root, "plugins/" + main.getSimpleName()));
        }
        server.enable();
    }

    /** Runs console lines, a tick after each, and returns what they printed. */
    List<String> run(String... console) {
        int from = lines.size();
        for (String line : console) {
            server.console(line);
            server.tick(1);
        }
        return new ArrayList<>(lines.subList(from, lines.size()));
    }

    @Override
    public void close() {
        server.shutdown();
    }
}
