/*
 * Reads PNG files from a configurable folder under the plugin data folder into server icons,
 * rescaling any image that is not 64x64, and hands them out either by name or by a selection mode.
 * configure sets the folder name, so it must run before load for a new name to apply. load clears
 * and refills a map keyed by lower-cased base name together with a list that keeps the same load
 * order. pick indexes that list for RANDOM or ORDERED selection, and byName looks keys up
 * directly. The ORDERED counter is never reset by load, so rotation carries on across reloads.
 */
package net.lorletix.essentials.module.motd;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.config.ConfigFile;

import org.bukkit.Bukkit;
import org.bukkit.util.CachedServerIcon;

/**
 * Loads the server-list icons.
 *
 * <p>Icons that are not 64x64 are resized to 64x64 before they are handed to the server.</p>
 */
final class IconLoader {

    private final ShadowCore core;
    /**
     * Keys are lower-cased base names; the LinkedHashMap keeps insertion order, matching the order
     * of names.
     */
    private final Map<String, CachedServerIcon> icons = new LinkedHashMap<>();
    /**
     * Positional index into the icons for pick; names() returns this list itself rather than a
     * copy.
     */
    private final List<String> names = new ArrayList<>();
    /**
     * Rotation counter for ORDERED; floorMod in pick keeps the index in range even once the int
     * wraps to negative.
     */
    private final AtomicInteger cursor = new AtomicInteger();

    /** Folder name under the plugin data folder that holds the icons. */
    private String folderName = "icons";

    IconLoader(ShadowCore core) {
        this.core = core;
    }

    void configure(ConfigFile config) {
        if (config == null) {
            return;
        }
        this.folderName = config.getString("icon.folder", "icons");
    }

    File folder() {
        return new File(core.plugin().getDataFolder(), folderName);
    }

    /** Reads every PNG in the icon folder. Safe to call again on reload. */
    void load() {
        icons.clear();
        names.clear();

        File folder = folder();
        // When the folder is missing and cannot be created, a warning is logged and the icon set
        // stays empty; a folder created here is empty, so the listing that follows finds nothing.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            core.logger().warning("Could not create the server icon folder: " + folder);
            return;
        }

        // The suffix test is case-insensitive, so "Logo.PNG" is accepted; listFiles returns null
        // on an I/O error, which is handled together with the empty case.
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".png"));
        if (files == null || files.length == 0) {
            return;
        }

        for (File file : files) {
            // Lower-casing here is what lets byName match regardless of case.
            String name = baseName(file).toLowerCase(Locale.ROOT);
            if (name.endsWith("-64")) {
                // Files ending in -64 are skipped.
                continue;
            }
            // A failure on one file is logged, and the loop moves on to the remaining files.
            try {
                CachedServerIcon icon = loadOne(file);
                if (icon != null) {
                    icons.put(name, icon);
                    names.add(name);
                }
            } catch (Exception e) {
                core.logger().warning("Server icon " + file.getName() + " could not be used: " + e.getMessage());
            }
        }

        if (!icons.isEmpty()) {
            core.logger().info("Server icons loaded: " + icons.size());
        }
    }

    private CachedServerIcon loadOne(File file) throws Exception {
        // ImageIO.read returns null when no installed reader recognises the file's format.
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            core.logger().warning("Server icon " + file.getName() + " is not a readable PNG.");
            return null;
        }

        // Exact 64x64 images go straight from the file; any other size is rescaled in memory
        // first.
        if (image.getWidth() == 64 && image.getHeight() == 64) {
            return Bukkit.loadServerIcon(file);
        }
        core.logger().info("Server icon " + file.getName() + " is " + image.getWidth() + "x"
                + image.getHeight() + ", resizing it to 64x64.");
        return Bukkit.loadServerIcon(resize(image));
    }

    private static BufferedImage resize(BufferedImage source) {
        BufferedImage target = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = target.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // Both axes are scaled to 64 independently, so the aspect ratio is not kept: a 100x50
        // image is stretched to 64x64.
        graphics.drawImage(source.getScaledInstance(64, 64, Image.SCALE_SMOOTH), 0, 0, null);
        graphics.dispose();
        return target;
    }

    /** File name without the .png suffix. */
    private static String baseName(File file) {
        String name = file.getName();
        // Drops the last four characters; the filter in load ensures every name reaching here ends
        // in ".png".
        return name.substring(0, name.length() - 4);
    }

    boolean isEmpty() {
        return icons.isEmpty();
    }

    int size() {
        return icons.size();
    }

    List<String> names() {
        return names;
    }

    /** Exact icon by file name, for maintenance mode. Null when missing. */
    CachedServerIcon byName(String name) {
        return name == null ? null : icons.get(name.toLowerCase(Locale.ROOT));
    }

    /** Picks an icon according to {@code mode} (RANDOM or ORDERED). */
    CachedServerIcon pick(String mode) {
        if (icons.isEmpty()) {
            return null;
        }
        // With a single icon or no mode, the first icon in load order is used.
        if (icons.size() == 1 || mode == null) {
            return icons.get(names.get(0));
        }
        return switch (mode) {
            case "RANDOM" -> icons.get(names.get(ThreadLocalRandom.current().nextInt(names.size())));
            // With three icons, successive calls see counter values 0, 1, 2, 3 and return indexes
            // 0, 1, 2, 0.
            case "ORDERED" -> icons.get(names.get(Math.floorMod(cursor.getAndIncrement(), names.size())));
            // Any unrecognised mode falls back to the first icon.
            default -> icons.get(names.get(0));
        };
    }
}
