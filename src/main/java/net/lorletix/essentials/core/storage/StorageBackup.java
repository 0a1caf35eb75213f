package net.lorletix.essentials.core.storage;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Zips the plugin folder into {@code backups/} before risky storage work. */
public final class StorageBackup {

    private static final String FOLDER = "backups";
    /**
     * prune recognises backups by this prefix and the .zip ending.
     */
    private static final String PREFIX = "backup-";

    private StorageBackup() {
    }

    /**
     * Writes {@code backups/backup-<stamp>.zip} holding everything in the folder except the
     * backups themselves. Returns the zip, or null when it could not be written.
     */
    public static File zipData(File pluginDataFolder, String stamp) {
        Path root = pluginDataFolder.toPath();
        Path backups = root.resolve(FOLDER);
        Path zip = backups.resolve(PREFIX + stamp + ".zip");
        // The temporary file is inside backups/, so the walk leaves it out, and the final move
        // stays in one folder.
        Path temp = backups.resolve(PREFIX + stamp + ".zip.tmp");
        try {
            Files.createDirectories(backups);
            List<Path> files;
            try (Stream<Path> walk = Files.walk(root)) {
                // startsWith compares whole path elements, so only the backups folder itself is
                // excluded. Sorting fixes the entry order.
                files = walk.filter(Files::isRegularFile).filter(p -> !p.startsWith(backups)).sorted().toList();
            }
            try (OutputStream raw = Files.newOutputStream(temp); ZipOutputStream out = new ZipOutputStream(raw)) {
                for (Path file : files) {
                    byte[] bytes;
                    try {
                        // Each file is read whole into memory.
                        bytes = Files.readAllBytes(file);
                    } catch (NoSuchFileException gone) {
                        // A temporary file of a save that finished meanwhile.
                        continue;
                    }
                    // Zip entries always use forward slashes, whatever the system separator.
                    out.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                    out.write(bytes);
                    out.closeEntry();
                }
            }
            // Only a complete zip gets the final name.
            Files.move(temp, zip, StandardCopyOption.REPLACE_EXISTING);
            return zip.toFile();
        } catch (IOException | RuntimeException e) {
            // Any failure removes the partial zip and gives null.
            try {
                Files.deleteIfExists(temp);
            } catch (IOException ignored) {
                // Only a stray temporary file is left.
            }
            return null;
        }
    }

    /** Deletes all but the newest {@code keep} backups; the stamp in the name orders them. */
    public static void prune(File pluginDataFolder, int keep) {
        File[] zips = new File(pluginDataFolder, FOLDER).listFiles(
                (dir, name) -> name.startsWith(PREFIX) && name.endsWith(".zip"));
        // Nothing to delete when the count is within keep.
        if (zips == null || zips.length <= keep) {
            return;
        }
        // Newest first by name, so stamps must sort as text in time order: keep 3 with five zips
        // deletes the two oldest. A negative keep deletes them all.
        Arrays.sort(zips, Comparator.comparing(File::getName).reversed());
        for (int i = Math.max(0, keep); i < zips.length; i++) {
            // A file that cannot be deleted is left without notice.
            zips[i].delete();
        }
    }
}
