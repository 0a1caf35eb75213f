/*
 * Moves data from the plugin's previous name to its current one at startup. prepare() refuses to
 * continue while the old-named plugin is loaded and logs how to remove it. Otherwise, if the new
 * data folder does not exist yet and the old one does, it copies the old tree into the new folder,
 * rewriting the old names inside text files through rename() and copying other files unchanged.
 * The old folder is kept and gets a note file. If copying fails, the partly written new folder is
 * deleted, so the next start can try again.
 */
package net.lorletix.essentials.core.migration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class FromShadowBasics {

    public static final String OLD_NAME = "ShadowBasics";

    /**
     * Lowercase extensions, dot included; files with these extensions are read as UTF-8 and
     * rewritten, and all others are copied as they are.
     */
    private static final Set<String> TEXT = Set.of(".yml", ".yaml", ".json", ".txt", ".properties", ".md", ".csv");

    private FromShadowBasics() {
    }

    /**
     * Returns false when startup must stop, because the old plugin is loaded or the copy failed;
     * true covers both a finished migration and the case where there is nothing to do.
     */
    public static boolean prepare(JavaPlugin plugin) {
        Logger log = plugin.getLogger();

        Plugin old = Bukkit.getPluginManager().getPlugin(OLD_NAME);
        if (old != null) {
            // Used only to show the old jar's file name in the log; a null protection domain falls
            // back to the old name plus ".jar".
            String jar = old.getClass().getProtectionDomain() == null ? OLD_NAME + ".jar"
                    : String.valueOf(old.getClass().getProtectionDomain().getCodeSource().getLocation().getPath());
            log.severe("=================================================================");
            log.severe(" " + OLD_NAME + " is still installed. ShadowEssentials IS " + OLD_NAME + ",");
            log.severe(" under its new name: the two must not run together.");
            log.severe(" Remove the old jar from plugins/ (" + fileName(jar) + ") and restart.");
            log.severe(" Your data is safe: at that restart ShadowEssentials copies");
            log.severe(" plugins/" + OLD_NAME + " into plugins/ShadowEssentials by itself.");
            log.severe(" ShadowEssentials is not starting now, so nothing runs twice.");
            log.severe("=================================================================");
            return false;
        }

        Path target = plugin.getDataFolder().toPath();
        Path source = target.resolveSibling(OLD_NAME);
        // An existing target, even an empty one, means prepare does not copy again; a missing old
        // directory is treated as a fresh install.
        if (Files.exists(target) || !Files.isDirectory(source)) {
            return true;
        }

        try {
            // Held in an array so the anonymous visitor can increment the count.
            int[] rewritten = {0};
            Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    // Each directory is recreated at the same relative path under the target
                    // before its files are visited, so the writes below have a parent.
                    Files.createDirectories(target.resolve(source.relativize(dir).toString()));
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Path copy = target.resolve(source.relativize(file).toString());
                    if (isText(file)) {
                        String before = Files.readString(file, StandardCharsets.UTF_8);
                        // Files inside a top-level lang directory also get the command rewrite;
                        // only files whose text actually changed are counted.
                        String after = rename(before, isLanguage(source, file));
                        Files.writeString(copy, after, StandardCharsets.UTF_8);
                        if (!after.equals(before)) {
                            rewritten[0]++;
                        }
                    } else {
                        // No REPLACE_EXISTING option, so a file already at the target path makes
                        // the copy throw, which ends in the catch below.
                        Files.copy(file, copy, StandardCopyOption.COPY_ATTRIBUTES);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
            // Written into the old folder only after the walk, so it is not copied into the new
            // data.
            Files.writeString(source.resolve("MOVED-TO-ShadowEssentials.txt"),
                    "This folder belonged to " + OLD_NAME + ", which is now called ShadowEssentials.\n"
                            + "Everything in it was copied to plugins/ShadowEssentials on " + LocalDate.now() + ",\n"
                            + "and ShadowEssentials works from there. This copy is only a backup:\n"
                            + "delete it once you are happy with the new one.\n",
                    StandardCharsets.UTF_8);
            log.info(OLD_NAME + " is now ShadowEssentials: plugins/" + OLD_NAME
                    + " was copied to plugins/ShadowEssentials ("
                    + rewritten[0] + " files updated to the new name: permissions shadowbasics.* -> shadowessentials.*,"
                    + " placeholders %shadowbasics_...% -> %shadowessentials_...%). The old folder is left untouched as a backup.");
            log.info("ShadowPermissions renames its shadowbasics.* nodes by itself. If your groups live in another"
                    + " permissions plugin (LuckPerms, ...), rename the shadowbasics.* nodes there to shadowessentials.*.");
            return true;
        } catch (IOException | RuntimeException failure) {
            log.severe("Could not copy plugins/" + OLD_NAME + " to plugins/ShadowEssentials: " + failure.getMessage());
            log.severe("Nothing was lost: plugins/" + OLD_NAME + " is untouched. Copy it by hand,"
                    + " renaming the folder to ShadowEssentials, then restart.");
            deleteQuietly(target);
            return false;
        }
    }

    /**
     * Replaces the old name's upper-case, capitalised and lower-case forms and its package name;
     * other mixed spellings stay as they are. With language true, "/sb" as a whole token becomes
     * "/se", so "/sb home" turns into "/se home" while "/sbx" is left alone.
     */
    public static String rename(String text, boolean language) {
        String out = text.replace("net.lorletix.basics", "net.lorletix.essentials")
                .replace("SHADOWBASICS", "SHADOWESSENTIALS")
                .replace("ShadowBasics", "ShadowEssentials")
                .replace("shadowbasics", "shadowessentials");
        if (language) {
            out = out.replaceAll("/sb\\b", "/se");
        }
        return out;
    }

    /**
     * Uses the text after the last dot, lowercased, so "Config.YML" counts as text, while
     * "data.db" and a name without a dot are copied unchanged.
     */
    private static boolean isText(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        return dot >= 0 && TEXT.contains(name.substring(dot));
    }

    /**
     * True only for files at least one level inside a top-level directory named lang in any case:
     * "lang/en.yml" qualifies, "lang.yml" and "other/lang/en.yml" do not.
     */
    private static boolean isLanguage(Path root, Path file) {
        Path relative = root.relativize(file);
        return relative.getNameCount() > 1 && relative.getName(0).toString().equalsIgnoreCase("lang");
    }

    /**
     * Splits on either slash kind; a path ending in a slash gives an empty name.
     */
    private static String fileName(String path) {
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return slash < 0 ? path : path.substring(slash + 1);
    }

    /**
     * Sorting in reverse order puts each child path before its parent, so directories are already
     * empty when deleted; errors are dropped so the cleanup cannot hide the original failure.
     */
    private static void deleteQuietly(Path root) {
        try {
            if (!Files.exists(root)) {
                return;
            }
            try (Stream<Path> walk = Files.walk(root)) {
                walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                    try {
                        Files.deleteIfExists(p);
                    } catch (IOException ignored) {
                    }
                });
            }
        } catch (IOException ignored) {
        }
    }
}
