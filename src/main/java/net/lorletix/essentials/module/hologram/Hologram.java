package net.lorletix.essentials.module.hologram;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;

/**
 * One hologram. A named block of lines pinned to a spot in the world.
 */
public final class Hologram {

    private final String id;

    /** The hologram's raw settings, keyed by name. */
    private final Map<String, Object> raw;

    /** The coordinates. */
    private String world;
    private double x;
    private double y;
    private double z;

    private List<String> lines;

    private Style style;

    /**
     * The visibility rule, or {@code null} when there is none and the hologram shows to
     * everybody.
     */
    private String showIf;

    /** What a click does, as a list of actions. */
    private List<String> clickActions;
    private double clickRadius;

    /** True when any line varies per viewer ({@code <player>}, {@code %player%} or another non-server token). */
    private boolean perPlayer;

    /** True when another plugin registered this hologram. */
    private boolean owned;
    private String owner;

    /**
     * The raw map is kept as it is, not copied, so set() writes straight into the map the caller
     * passed.
     */
    Hologram(String id, Map<String, Object> raw) {
        this.id = id;
        this.raw = raw;
    }

    public String id() {
        return id;
    }

    Map<String, Object> raw() {
        return raw;
    }

    public boolean owned() {
        return owned;
    }

    public String owner() {
        return owner;
    }

    void own(String plugin) {
        this.owned = true;
        this.owner = plugin;
        // A hologram another plugin owns is never per-player, whatever its lines hold; a later
        // lines() call works the flag out again.
        this.perPlayer = false;
    }

    public String world() {
        return world;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    void position(String world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Null when the hologram's world is not loaded. */
    public Location location() {
        // Bukkit is asked on every call, so the result follows worlds being loaded and unloaded.
        World bukkitWorld = Bukkit.getWorld(world);
        return bukkitWorld == null ? null : new Location(bukkitWorld, x, y, z);
    }

    public List<String> lines() {
        return lines;
    }

    void lines(List<String> value) {
        this.lines = value;
        // The per-player flag is worked out again whenever the lines change, and a manual
        // perPlayer() setting is lost then.
        this.perPlayer = detectPerPlayer(value);
    }

    public Style style() {
        return style;
    }

    void style(Style value) {
        this.style = value;
    }

    public String showIf() {
        return showIf;
    }

    void showIf(String value) {
        // Blank rules become null, so a hologram with one shows to everybody.
        this.showIf = value == null || value.isBlank() ? null : value;
    }

    public List<String> clickActions() {
        // Never returns null, though the field may be.
        return clickActions == null ? List.of() : clickActions;
    }

    void clickActions(List<String> value) {
        this.clickActions = value;
    }

    public double clickRadius() {
        return clickRadius;
    }

    void clickRadius(double value) {
        this.clickRadius = value;
    }

    public boolean clickable() {
        return clickActions != null && !clickActions.isEmpty();
    }

    public boolean perPlayer() {
        return perPlayer;
    }

    void perPlayer(boolean value) {
        this.perPlayer = value;
    }

    /** True when any line is a leaderboard, an animation or holds a placeholder. */
    public boolean dynamic() {
        // Any '%' at all counts, even in server-wide tokens like "%online%", so a line can be
        // dynamic and still not per-player.
        for (String line : lines) {
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.startsWith("leaderboard:") || lower.startsWith("animation:")) {
                return true;
            }

            if (line.indexOf('%') >= 0) {
                return true;
            }
        }

        return false;
    }

    /** Raw access; a null value removes the key. */
    void set(String key, Object value) {
        if (value == null) {
            raw.remove(key);
        } else {
            raw.put(key, value);
        }
    }

    Object get(String key) {
        return raw.get(key);
    }

    /** A copy under another name; the line list is copied too, not shared. */
    Hologram copyAs(String newId) {
        // Only the map itself and the line list are copied; any other nested values stay shared
        // with this hologram.
        Map<String, Object> copy = new LinkedHashMap<>(raw);
        Object rawLines = copy.get("lines");
        if (rawLines instanceof List<?> list) {
            // Without this, editing the copy's lines would change the original's too.
            copy.put("lines", new ArrayList<>(list));
        }

        return new Hologram(newId, copy);
    }

    /** The public, value-object form of the look. */
    public record Style(Display.Billboard billboard,
                        float scale,
                        float viewRange,
                        Color background,
                        boolean defaultBackground,
                        boolean textShadow,
                        boolean seeThrough,
                        TextDisplay.TextAlignment alignment,
                        double lineSpacing,
                        Duration updateInterval,
                        int lineWidth,
                        boolean itemSpin) {
    }

    /* Only the tokens that vary per viewer make a hologram per-player - "%online%" is the same for
       everybody. */
    private static final List<String> SERVER_TOKENS = List.of(
            "%online%", "%max_players%", "%tps%", "%world%", "%date%", "%time%");

    private static boolean detectPerPlayer(List<String> lines) {
        // The label lets a line with no closing '%' skip to the next line, where a plain break
        // would leave the whole check.
        outer:
        for (String line : lines) {
            if (line.contains("<player>") || line.contains("%player%")) {
                return true;
            }

            int from = 0;
            while (true) {
                /* Walk the %...% tokens one at a time: "%online% %player_name%" should still count. */
                int open = line.indexOf('%', from);
                if (open < 0) {
                    continue outer;
                }

                // A lone '%' with no partner ends the check for this line: "50% off" is not
                // per-player.
                int close = line.indexOf('%', open + 1);
                if (close < 0) {
                    continue outer;
                }

                String token = line.substring(open, close + 1).toLowerCase(Locale.ROOT);
                if (!SERVER_TOKENS.contains(token)) {
                    return true;
                }

                // Scanning goes on after the closing '%', so in "%a%b%c%" the middle "%b%" is
                // never taken as a token.
                from = close + 1;
            }
        }

        return false;
    }
}
