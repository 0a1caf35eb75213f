/*
 * Reads MOTD, icon, hover, version and player-count settings from config and applies them to every
 * server-list ping through an inner listener, while the preview command reuses the same page
 * selection and rendering. onEnable creates the icon loader before reading config because
 * readConfig passes the config on to it, then loads icons and registers the listener and command;
 * onReload repeats the read and load. Settings are plain fields rewritten on reload and read on
 * each ping. The maintenance flag, set from config or by command, swaps the source of the MOTD
 * page, the icon and the hover lines.
 */
package net.lorletix.essentials.module.motd;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.module.ModuleContext;
import net.lorletix.essentials.module.moderation.VanishService;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.util.CachedServerIcon;

/**
 * The server-list presence: MOTD, icon, hover, version, player count and maintenance mode.
 *
 * <p>One listener handles the ping through Paper's own API. Maintenance mode replaces the MOTD
 * lines, the icon and the hover lines.</p>
 */
public final class MotdModule implements net.lorletix.essentials.core.module.Module {

    /**
     * Hover entries are plain name strings, so rendered components are flattened back to
     * section-sign colour codes.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private ShadowCore core;
    private IconLoader icons;

    /** One MOTD page: a top line and a bottom line. */
    record Entry(String line1, String line2) {
    }

    // settings
    private boolean motdEnabled = true;
    /**
     * Stored upper-cased, so "ordered" in config works as ORDERED.
     */
    private String mode = "RANDOM";
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Page rotation counter for ORDERED, kept across reloads.
     */
    private final AtomicInteger cursor = new AtomicInteger();
    private boolean centre = true;

    private boolean iconEnabled = true;
    private String iconMode = "RANDOM";

    private boolean hoverEnabled = true;
    private List<String> hoverLines = List.of();

    /**
     * Null means the ping's version text is left untouched.
     */
    private String versionText;
    private boolean hidePlayers;
    /**
     * FIXED, ADD and ALWAYS_ONE_MORE change the count or maximum; any other value shows the
     * visible count unchanged.
     */
    private String countMode = "REAL";
    private int countAdd;
    private int countFixed;
    /**
     * Fixed maximum slot count; 0 keeps the server's maximum unless ALWAYS_ONE_MORE applies.
     */
    private int maxMode;

    // maintenance
    private boolean maintenance;
    private String maintenanceLine1 = "";
    private String maintenanceLine2 = "";
    /**
     * Base name of a loaded icon file; null means maintenance uses the normal icon mode.
     */
    private String maintenanceIcon;
    private List<String> maintenanceHover = List.of();

    @Override
    public String id() {
        return "motd";
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        core = context.core();
        // Must exist before readConfig, which ends by calling icons.configure.
        icons = new IconLoader(core);

        readConfig(context.config());
        icons.load();

        context.listener(new PingListener());
        context.command("motd", new MotdCommand(core, this));
    }

    @Override
    public void onReload(ModuleContext context) {
        readConfig(context.config());
        icons.load();
    }

    private void readConfig(ConfigFile cfg) {
        // Pages are cleared before the null check, so a missing config leaves no pages while the
        // other settings keep their previous values.
        entries.clear();
        if (cfg == null) {
            return;
        }

        motdEnabled = cfg.getBool("motd.enabled", true);
        mode = cfg.getString("motd.mode", "RANDOM").toUpperCase(Locale.ROOT);
        centre = cfg.getBool("motd.center", true);

        ConfigurationSection section = cfg.section("motd.messages");
        if (section != null) {
            // Each child key is one page, taken in key order; only its first two lines are used, a
            // one-line page gets an empty bottom line, and a page with no lines is skipped.
            for (String key : section.getKeys(false)) {
                List<String> lines = section.getStringList(key + ".lines");
                if (lines.isEmpty()) {
                    continue;
                }
                entries.add(new Entry(lines.get(0), lines.size() > 1 ? lines.get(1) : ""));
            }
        }

        iconEnabled = cfg.getBool("icon.enabled", true);
        iconMode = cfg.getString("icon.mode", "RANDOM").toUpperCase(Locale.ROOT);

        hoverEnabled = cfg.getBool("hover.enabled", true);
        hoverLines = cfg.getStringList("hover.lines");

        String version = cfg.getString("version.text", null);
        // A blank version text counts as unset.
        versionText = version == null || version.isBlank() ? null : version;

        hidePlayers = cfg.getBool("players.hide", false);
        countMode = cfg.getString("players.count-mode", "REAL").toUpperCase(Locale.ROOT);
        countAdd = cfg.getInt("players.add", 0, -10000, 10000);
        countFixed = cfg.getInt("players.fixed", 0, 0, 100000);
        maxMode = cfg.getInt("players.max-slots", 0, 0, 100000);

        maintenance = cfg.getBool("maintenance.enabled", false);
        List<String> maint = cfg.getStringList("maintenance.lines");
        // Missing maintenance lines become empty strings rather than null.
        maintenanceLine1 = maint.isEmpty() ? "" : maint.get(0);
        maintenanceLine2 = maint.size() > 1 ? maint.get(1) : "";
        maintenanceIcon = cfg.getString("maintenance.icon", null);
        maintenanceHover = cfg.getStringList("maintenance.hover");

        // Must come before load so a changed folder name takes effect on the same reload.
        icons.configure(cfg);
    }

    /** Whether maintenance mode is active. */
    boolean maintenance() {
        return maintenance;
    }

    void maintenance(boolean on) {
        this.maintenance = on;
    }

    IconLoader icons() {
        return icons;
    }

    int messageCount() {
        return entries.size();
    }

    /** The two lines of a page, rendered for the preview command. */
    List<Component> preview(Player context) {
        // Goes through pick like a ping, so previews also advance ORDERED rotation.
        Entry entry = pick();
        List<Component> out = new ArrayList<>(2);
        out.add(render(context, entry.line1()));
        out.add(render(context, entry.line2()));
        return out;
    }

    /** Chooses the page for the next ping. */
    private Entry pick() {
        // Maintenance overrides the pages even when there are none configured.
        if (maintenance) {
            return new Entry(maintenanceLine1, maintenanceLine2);
        }
        if (entries.isEmpty()) {
            return new Entry("", "");
        }
        if (entries.size() == 1) {
            return entries.get(0);
        }
        if (mode.equals("ORDERED")) {
            // With four pages, counter values 0 to 5 select pages 0, 1, 2, 3, 0, 1.
            int index = Math.floorMod(cursor.getAndIncrement(), entries.size());
            return entries.get(index);
        }
        return entries.get(ThreadLocalRandom.current().nextInt(entries.size()));
    }

    /** Resolves placeholders and colour codes in one server-list line. */
    private Component render(Player context, String raw) {
        // Server-level tokens are replaced first, then the core placeholders run with the player
        // context (null for pings), and the result is parsed and optionally centred.
        String resolved = core.placeholders().apply(context, resolve(raw));
        Component component = core.messages().parse(resolved);
        return centre ? Centering.centre(component) : component;
    }

    /** Visible online count, with vanished staff ignored when the core knows about vanish. */
    private int visibleOnline() {
        VanishService vanish = core.serviceOrNull(VanishService.class);
        // Without a vanish service, every online player is counted.
        return vanish == null ? Bukkit.getOnlinePlayers().size() : vanish.visibleCount();
    }

    /** Resolves server-level placeholders that exist outside any player context. */
    private String resolve(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        // %tps% uses the first entry of getTPS, capped at 20 and printed with one decimal in US
        // format so the separator is always a dot: 19.96 becomes "20.0", and 21.3 is capped to
        // "20.0".
        return raw.replace("%online%", String.valueOf(visibleOnline()))
                .replace("%max_players%", String.valueOf(Bukkit.getMaxPlayers()))
                .replace("%tps%", String.format(Locale.US, "%.1f", Math.min(20.0, Bukkit.getTPS()[0])))
                .replace("%version%", Bukkit.getMinecraftVersion());
    }

    /** Renders the server-list ping. */
    private final class PingListener implements Listener {

        /**
         * HIGH runs after the lower priorities, so these values replace theirs; only HIGHEST and
         * MONITOR listeners run later.
         */
        @EventHandler(priority = EventPriority.HIGH)
        public void onPing(PaperServerListPingEvent event) {
            try {
                apply(event);
            } catch (Exception e) {
                core.errors().report(e, "motd-ping");
            }
        }

        private void apply(PaperServerListPingEvent event) {
            // motd
            if (motdEnabled || maintenance) {
                Entry entry = pick();
                Component a = render(null, entry.line1());
                Component b = render(null, entry.line2());
                event.motd(a.append(Component.newline()).append(b));
            }

            // icon: the maintenance icon when one is set, otherwise the configured mode
            if (iconEnabled) {
                // During maintenance with an icon name that was never loaded, byName gives null
                // and the icon is left unchanged.
                CachedServerIcon icon = maintenance && maintenanceIcon != null
                        ? icons.byName(maintenanceIcon)
                        : icons.pick(iconMode);
                if (icon != null) {
                    event.setServerIcon(icon);
                }
            }

            // version text
            if (versionText != null) {
                // The version is parsed for formatting and then flattened to plain text, since it
                // is set as a string.
                event.setVersion(core.messages().plain(core.messages().parse(resolve(versionText))));
            }

            // Set on every ping, so turning hide off also clears an earlier hide from another
            // listener.
            event.setHidePlayers(hidePlayers);

            // player count and the hover sample, unless the count is hidden
            if (!hidePlayers) {
                applyPlayerCount(event);
                applyHover(event);
            }
        }

        private void applyPlayerCount(PaperServerListPingEvent event) {
            int online = visibleOnline();
            // The visible count is set first, so ADD builds on it: 12 visible with add -20 gives
            // max(0, -8) = 0.
            event.setNumPlayers(online);

            switch (countMode) {
                case "FIXED" -> event.setNumPlayers(countFixed);
                case "ADD" -> event.setNumPlayers(Math.max(0, event.getNumPlayers() + countAdd));
                default -> {
                }
            }

            // A configured maximum wins over ALWAYS_ONE_MORE; otherwise 12 shown players give a
            // maximum of 13.
            if (maxMode > 0) {
                event.setMaxPlayers(maxMode);
            } else if (countMode.equals("ALWAYS_ONE_MORE")) {
                event.setMaxPlayers(event.getNumPlayers() + 1);
            }
        }

        private void applyHover(PaperServerListPingEvent event) {
            if (!hoverEnabled) {
                return;
            }

            // An empty list leaves the server's own player sample in place.
            List<String> lines = maintenance ? maintenanceHover : hoverLines;
            if (lines.isEmpty()) {
                return;
            }

            // Replace the sample wholesale.
            event.getListedPlayers().clear();
            for (String line : lines) {
                Component rendered = core.messages().parse(resolve(line));
                // Each entry gets a fresh random UUID on every ping.
                event.getListedPlayers().add(new PaperServerListPingEvent.ListedPlayerInfo(
                        trim(LEGACY.serialize(rendered)), UUID.randomUUID()));
            }
        }

        /** Cuts hover entries to 96 characters without ending on a bare section sign. */
        private String trim(String line) {
            if (line.length() <= 96) {
                return line;
            }
            int cut = 96;
            // If the 96th character is a section sign, the cut moves one back so no colour code is
            // left without its code letter.
            if (line.charAt(cut - 1) == '§') {
                cut--;
            }
            return line.substring(0, cut);
        }
    }
}
