// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * {@code java -jar standin-server.jar <plug-in jar>...}: loads and enables the plug-ins, then ticks 20 times a
 * second, running one console line from standard input per tick; {@code stop} or the end of input stops it.
 */
public final class Main {

    private static final String END = new String("end of input");

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: java -jar standin-server.jar <plugin jar>...");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File("."));
        server.paced = true;
        for (String jar : args) server.loadPlugin(new File(jar));
        server.enable();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.put(line);
            } catch (Exception ignored) {
                // end of input either way
            }
            lines.add(END);
        }, "standin-console");
        reader.setDaemon(true);
        reader.start();

        long next = System.nanoTime();
        while (true) {
            String line = lines.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) {
                if (line == END || line.strip().equals("stop")) break;
                server.console(line);
                // One line per tick; the tick waits for its time.
                long wait = next - System.nanoTime();
                if (wait > 0) TimeUnit.NANOSECONDS.sleep(wait);
            }
            server.tick();
            next = Math.max(next + 50_000_000L, System.nanoTime() - 50_000_000L);
        }
        server.shutdown();
        System.exit(0);
    }
}
