package net.lorletix.essentials.core.gui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.lorletix.essentials.core.text.MessageService;
import net.lorletix.essentials.core.util.ItemBuilder;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * One list item of a menu: a name for the available and the unavailable state, lore lines and
 * glow, from a layout section or the caller's defaults.
 *
 * <p>Lines: {@code lang:<key>} is a message, {@code ""} a blank line, anything else MiniMessage.
 * {@code <name>} is a value; a whole line naming a list value spreads over several lines. A line
 * asking for a value the entry lacks is dropped.
 */
public final class MenuEntry {

    /** A placeholder left in the rendered text, i.e. one without a value. */
    private static final Pattern UNFILLED = Pattern.compile("<([a-z0-9_-]+)>");

    private final MessageService messages;
    private final String nameAvailable;
    private final String nameUnavailable;
    private final List<String> lore;
    /** The section's glow, or null to use the default. */
    private final String glow;
    /**
     * With neither the section nor this set, the entry does not glow.
     */
    private String glowDefault = "false";

    private MenuEntry(MessageService messages, String nameAvailable, String nameUnavailable,
                      List<String> lore, String glow) {
        this.messages = messages;
        this.nameAvailable = nameAvailable;
        this.nameUnavailable = nameUnavailable;
        this.lore = lore;
        this.glow = glow;
    }

    /** The section may set name, name-unavailable, lore and glow; what it lacks keeps the defaults. */
    public static MenuEntry of(ConfigurationSection section, MessageService messages,
                               String nameAvailable, String nameUnavailable, String... lore) {
        if (section == null) {
            return new MenuEntry(messages, nameAvailable, nameUnavailable, List.of(lore), null);
        }
        // A lore key that is not a list keeps the defaults. An empty list means no lore.
        return new MenuEntry(messages,
                section.getString("name", nameAvailable),
                section.getString("name-unavailable", nameUnavailable),
                section.isList("lore") ? section.getStringList("lore") : List.of(lore),
                section.getString("glow"));
    }

    /** "true", "false" or "when-available"; the section's own glow wins. */
    public MenuEntry glowDefault(String glow) {
        this.glowDefault = glow;
        return this;
    }

    public ItemStack item(Player viewer, Material icon, boolean available, Values values) {
        // Built once per item and shared by every line.
        Object[] pairs = values.pairs();
        Set<String> known = values.known(messages);
        // Only the first rendered line becomes the name. If it is dropped for a missing value, the
        // item has no name.
        List<Component> name = lines(viewer, available ? nameAvailable : nameUnavailable, values, pairs, known);
        List<Component> lore = new ArrayList<>();
        for (String line : this.lore) {
            lore.addAll(lines(viewer, line, values, pairs, known));
        }
        String mode = glow != null ? glow : glowDefault;
        // Any other mode, in any case, means no glow.
        boolean glowing = "true".equalsIgnoreCase(mode)
                || available && "when-available".equalsIgnoreCase(mode);
        // A null icon falls back to paper.
        return ItemBuilder.of(icon == null ? Material.PAPER : icon)
                .name(name.isEmpty() ? null : name.get(0))
                .lore(lore)
                .glow(glowing)
                .hideAll()
                .build();
    }

    private List<Component> lines(Player viewer, String line, Values values, Object[] pairs, Set<String> known) {
        // A null line, such as a missing name, renders nothing.
        if (line == null) {
            return List.of();
        }
        if (line.isEmpty()) {
            return List.of(Component.empty());
        }
        Matcher whole = UNFILLED.matcher(line.trim());
        // The trimmed line must be exactly one tag with a list value. Each Component in it becomes
        // its own line, and an empty list gives none.
        if (whole.matches() && values.map.get(whole.group(1)) instanceof List<?> list) {
            return components(list);
        }
        // The "lang:" prefix matches in any case.
        List<Component> rendered = line.regionMatches(true, 0, "lang:", 0, 5)
                ? messages.renderLines(viewer, line.substring(5).trim(), pairs)
                : List.of(messages.parse(line, pairs));
        // Placeholders without a value stay as literal tags: such a line is left out.
        List<Component> kept = new ArrayList<>(rendered.size());
        for (Component each : rendered) {
            // A tag counts as unfilled only if known() lacks it. A value whose own text shows
            // "<x>" thus keeps its line.
            Matcher tag = UNFILLED.matcher(messages.plain(each));
            boolean unfilled = false;
            while (!unfilled && tag.find()) {
                unfilled = !known.contains(tag.group(1));
            }
            if (!unfilled) {
                kept.add(each);
            }
        }
        return kept;
    }

    private static List<Component> components(List<?> list) {
        List<Component> out = new ArrayList<>(list.size());
        for (Object each : list) {
            if (each instanceof Component component) {
                out.add(component);
            }
        }
        return out;
    }

    /** The values an entry's lines fill in: text, components, numbers, or lists of lines. */
    public static final class Values {

        private final Map<String, Object> map = new LinkedHashMap<>();

        private Values() {
        }

        public static Values of() {
            return new Values();
        }

        /** A null value counts as missing. */
        public Values put(String name, Object value) {
            map.put(name, value);
            return this;
        }

        /** An empty list counts as missing. */
        public Values putLines(String name, List<Component> lines) {
            // Copied, so later changes to the caller's list do not show.
            map.put(name, lines == null ? null : new ArrayList<>(lines));
            return this;
        }

        private boolean has(String name) {
            Object value = map.get(name);
            // Missing values are left out of pairs() and known(), so lines that ask for them are
            // dropped.
            return value != null && !(value instanceof List<?> list && list.isEmpty());
        }

        /** Name-value pairs for the message service, missing values left out. */
        private Object[] pairs() {
            List<Object> pairs = new ArrayList<>();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (has(entry.getKey())) {
                    Object value = entry.getValue();
                    pairs.add(entry.getKey());
                    // Inside a line, a list reads as one line of its parts.
                    pairs.add(value instanceof List<?> list
                            ? Component.join(JoinConfiguration.spaces(), components(list)) : value);
                }
            }
            return pairs.toArray();
        }

        /** Names with a value, plus tags the values' own text shows (a home named "<base>"). */
        private Set<String> known(MessageService messages) {
            Set<String> known = new HashSet<>();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (!has(entry.getKey())) {
                    continue;
                }
                known.add(entry.getKey());
                // A single value is one part; a list's parts are checked one by one.
                List<?> parts = entry.getValue() instanceof List<?> list ? list : List.of(entry.getValue());
                for (Object part : parts) {
                    String text = part instanceof Component component ? messages.plain(component) : String.valueOf(part);
                    Matcher tag = UNFILLED.matcher(text);
                    while (tag.find()) {
                        known.add(tag.group(1));
                    }
                }
            }
            return known;
        }
    }
}
