package net.lorletix.essentials.module.world;

import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.module.ModuleContext;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The server's recent TPS, kept on disk in its own file.
 *
 * <p>For every half hour the <em>lowest</em> reading seen in that window is recorded. Slots that
 * were never sampled stay absent rather than being back-filled, so they come out grey in the chat
 * line.</p>
 */
public final class TpsHistory {

    /** One reading per half hour. */
    static final long SLOT_MILLIS = 30L * 60_000L;
    /** Half-hour slots in a day. */
    static final int SLOTS_PER_DAY = 48;

    /** Days of history kept. */
    private static final int KEEP_DAYS = 3;

    private static final String BAR = "▎";

    private final ShadowCore core;
    private final File file;
    /** Lowest reading per slot, ordered by slot so pruning is a range operation. */
    private final NavigableMap<Long, Double> lowest = new TreeMap<>();
    private int samples;
    private boolean dirty;

    public TpsHistory(ShadowCore core) {
        this.core = core;
        this.file = new File(core.configs().dataFolder(), "data/tps-history.yml");
    }

    public void start(ModuleContext context) {
        load();
        // Sample once a minute.
        context.timer(this::sample, 20L * 60L, 20L * 60L);
    }

    void sample() {
        double[] tps = Bukkit.getTPS();
        // Readings are capped at 20, and an empty TPS array counts as a full 20.
        double now = Math.min(20.0, tps.length > 0 ? tps[0] : 20.0);
        // The slot is the absolute half-hour index since the epoch, so it is the same in every
        // time zone.
        long slot = System.currentTimeMillis() / SLOT_MILLIS;
        synchronized (lowest) {
            // Keeps the lowest reading of the slot, so one brief dip colours the whole half hour.
            lowest.merge(slot, now, Math::min);
            // 48 × 3 = 144 slots back; anything before that slot is dropped.
            long oldest = slot - (long) SLOTS_PER_DAY * KEEP_DAYS;
            lowest.headMap(oldest, false).clear();
        }
        // dirty and samples are not guarded by the lock, so sample and save are expected to run on
        // one thread.
        dirty = true;
        // Written to disk every fifth sample.
        if (++samples % 5 == 0) save();
    }

    public void save() {
        if (!dirty) return;
        YamlConfiguration yaml = new YamlConfiguration();
        synchronized (lowest) {
            for (Map.Entry<Long, Double> entry : lowest.entrySet()) {
                // Rounded to two decimals, for example 19.876 is stored as 19.88.
                yaml.set("slots." + entry.getKey(), Math.round(entry.getValue() * 100.0) / 100.0);
            }
        }
        try {
            File parent = file.getParentFile();
            // If the data folder cannot be created, the save is skipped silently and dirty stays
            // set, so it is tried again later.
            if (parent != null && !parent.exists() && !parent.mkdirs()) return;
            yaml.save(file);
            dirty = false;
        } catch (Exception ex) {
            core.logger().warning("Could not save the TPS history: " + ex.getMessage());
        }
    }

    private void load() {
        if (!file.isFile()) return;
        try {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            ConfigurationSection slots = yaml.getConfigurationSection("slots");
            if (slots == null) return;
            synchronized (lowest) {
                for (String key : slots.getKeys(false)) {
                    try {
                        // Loaded slots are not pruned here; old ones go with the next sample.
                        lowest.put(Long.parseLong(key), slots.getDouble(key));
                    } catch (NumberFormatException ignored) {
                        // Not a slot number; skip it.
                    }
                }
            }
        } catch (Exception ex) {
            core.logger().warning("Could not read the TPS history: " + ex.getMessage());
        }
    }

    /**
     * Two lines, one per day (yesterday, then today).
     *
     * <p>Every block carries a hover with its exact time window and its lowest reading.</p>
     */
    public List<Component> lines(CommandSender viewer) {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        List<Component> out = new ArrayList<>();
        out.add(day(viewer, today.minusDays(1), zone, "world.tps-history-yesterday"));
        out.add(day(viewer, today, zone, "world.tps-history-today"));
        return out;
    }

    private Component day(CommandSender viewer, LocalDate date, ZoneId zone, String labelKey) {
        // The day label is rendered to plain text and substituted into the day line.
        String label = core.messages().plain(core.messages().render(viewer, labelKey));
        Component line = core.messages().render(viewer, "world.tps-history-day", "day", label);

        long dayStart = date.atStartOfDay(zone).toInstant().toEpochMilli();
        // A missing slot at or after the current one is shown as "future", not "no data".
        long nowSlot = System.currentTimeMillis() / SLOT_MILLIS;
        DateTimeFormatter dayFmt = DateTimeFormatter.ofPattern("dd/MM");
        DateTimeFormatter timeFmt = DateTimeFormatter.ofPattern("HH:mm");
        String dateText = date.format(dayFmt);

        for (int i = 0; i < SLOTS_PER_DAY; i++) {
            // Slots step a fixed 30 minutes from local midnight. On a day when the clock changes
            // this runs past or falls short of the real day, and a zone offset that is not a whole
            // half hour lands between stored slots.
            long slotStart = dayStart + (long) i * SLOT_MILLIS;
            long slot = slotStart / SLOT_MILLIS;
            Double tps;
            synchronized (lowest) {
                tps = lowest.get(slot);
            }

            String from = Instant.ofEpochMilli(slotStart).atZone(zone).format(timeFmt);
            String to = Instant.ofEpochMilli(slotStart + SLOT_MILLIS).atZone(zone).format(timeFmt);

            TextColor colour;
            Component hover;
            if (tps == null) {
                colour = NamedTextColor.DARK_GRAY;
                hover = core.messages().render(viewer,
                        slot > nowSlot ? "world.tps-history-hover-future" : "world.tps-history-hover-none",
                        "date", dateText, "from", from, "to", to);
            } else {
                // 18 and above is green, 10 up to 18 is gold, and below 10 is red.
                colour = tps >= 18.0 ? NamedTextColor.GREEN : tps >= 10.0 ? NamedTextColor.GOLD : NamedTextColor.RED;
                hover = core.messages().render(viewer, "world.tps-history-hover",
                        "date", dateText, "from", from, "to", to,
                        "tps", String.format(Locale.US, "%.2f", tps));
            }
            line = line.append(Component.text(BAR).color(colour).hoverEvent(HoverEvent.showText(hover)));
        }
        return line;
    }
}
