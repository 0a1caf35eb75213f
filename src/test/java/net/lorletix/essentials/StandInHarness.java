package net.lorletix.essentials;

import static org.junit.jupiter.api.Assertions.assertTrue;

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

/** Starts the plug-in in the stand-in server, in-process, and collects what it prints. */
public final class StandInHarness implements AutoCloseable {

    public final StandInServer server;
    public final File dataFolder;
    private final List<String> lines = new CopyOnWriteArrayList<>();

    public StandInHarness(File root) {
        this(root, Map.of());
    }

    /**
     * Writes the given files (path under the data folder -> text) before the plug-in starts, and loads the given
     * stand-in plug-ins (stubs/plugins, named by their main class) beside it before anything is enabled.
     */
    public StandInHarness(File root, Map<String, String> files, Class<?>... standIns) {
        dataFolder = new File(root, "plugins/ShadowEssentials");
        try {
            for (Map.Entry<String, String> file : files.entrySet()) {
                File target = new File(dataFolder, file.getKey());
                target.getParentFile().mkdirs();
                Files.writeString(target.toPath(), file.getValue());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server = new StandInServer(root);
        server.output = lines::add;
        server.loadPlugin(StandInServer.class.getClassLoader(), dataFolder);
        for (Class<?> main : standIns) {
            // Each stand-in's plugin.yml sits beside its main class.
            URLClassLoader loader = new URLClassLoader(new URL[] {main.getResource("")}, StandInServer.class.getClassLoader());
            server.loadPlugin(loader, new File(root, "plugins/" + main.getSimpleName()));
        }
        server.enable();
    }

    /**
     * Runs console lines in a server of its own in base, with a plug-in called name (main class main) loaded after
     * ShadowEssentials, and returns what it printed. Run it before a harness starts: a new server stops the one running.
     */
    public static List<String> beside(File base, String name, Class<?> main, String... console) throws IOException {
        File folder = new File(base, name);
        folder.mkdirs();
        Files.writeString(new File(folder, "plugin.yml").toPath(),
                "name: " + name + "\nmain: " + main.getName() + "\nversion: '1'\n");
        List<String> out = new CopyOnWriteArrayList<>();
        StandInServer server = new StandInServer(base);
        server.output = out::add;
        try (URLClassLoader loader = new URLClassLoader(new URL[] {folder.toURI().toURL()}, StandInServer.class.getClassLoader())) {
            server.loadPlugin(StandInServer.class.getClassLoader(), new File(base, "plugins/ShadowEssentials"));
            server.loadPlugin(loader, new File(base, "plugins/" + name));
            server.enable();
            for (String line : console) server.console(line);
            server.shutdown();
        }
        return out;
    }

    /** Runs console lines, a tick after each, and returns what they printed. */
    public List<String> run(String... console) {
        int from = lines.size();
        for (String line : console) {
            server.console(line);
            server.tick(1);
        }
        return since(from);
    }

    /** Lets n ticks pass at the server's real pace (for warmups and cooldowns, which read the clock). */
    public List<String> waitTicks(int n) throws InterruptedException {
        int from = lines.size();
        for (int i = 0; i < n; i++) {
            Thread.sleep(50);
            server.tick(1);
        }
        return since(from);
    }

    private List<String> since(int from) {
        List<String> snapshot = List.copyOf(lines);
        return new ArrayList<>(snapshot.subList(from, snapshot.size()));
    }

    public List<String> all() {
        return lines;
    }

    /** Asserts every line is in out. */
    public static void has(List<String> out, String... lines) {
        for (String line : lines) assertTrue(out.contains(line), () -> line + " not in\n" + String.join("\n", out));
    }

    /** The first line of out holding part. */
    public static String line(List<String> out, String part) {
        return out.stream().filter(l -> l.contains(part)).findFirst()
                .orElseThrow(() -> new AssertionError(part + " not in\n" + String.join("\n", out)));
    }

    @Override
    public void close() {
        server.shutdown();
    }
}
