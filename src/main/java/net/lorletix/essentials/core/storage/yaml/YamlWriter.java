package net.lorletix.essentials.core.storage.yaml;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Writes YAML documents atomically: the text goes to a temporary file beside the target, which
 * then replaces it in one move, so a crash mid-write never leaves a half-written file.
 */
final class YamlWriter {

    private final Logger logger;

    YamlWriter(Logger logger) {
        this.logger = logger;
    }

    /** False, with a log line, when the document could not be written; the old file stays. */
    boolean write(File target, YamlConfiguration doc) {
        Path path = target.toPath();
        // The temporary file sits beside the target so the move stays on one file system. Its name
        // is fixed, so writes to one target must not overlap.
        Path temp = path.resolveSibling(target.getName() + ".tmp");
        try {
            Path parent = path.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // Until the move the target is untouched, so a failure here keeps the old file.
            Files.writeString(temp, doc.saveToString(), StandardCharsets.UTF_8);
            try {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Some file systems cannot swap in one step; a plain replace is the next best.
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            logger.warning("Could not write " + target + ": " + e.getMessage());
            try {
                Files.deleteIfExists(temp);
            } catch (IOException ignored) {
                // Only a stray temporary file is left.
            }
            return false;
        }
    }
}
