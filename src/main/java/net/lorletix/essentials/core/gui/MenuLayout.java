package net.lorletix.essentials.core.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.text.MessageService;
import net.lorletix.essentials.core.util.ItemBuilder;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The look of a menu from {@code menus/<name>.yml}: title, rows, content and frame slots, filler,
 * buttons, the empty notice and the list entry. Every value is read from the file on each call,
 * so a reload shows at once; without a file every getter gives its default.
 *
 * <pre>
 * title: "lang:gui.menu.homes-title"   # or MiniMessage; titles.&lt;screen&gt; for multi-screen menus
 * rows: 6
 * content-slots: [10, 11, 12]          # default: inside the border
 * frame: GRAY_STAINED_GLASS_PANE       # frame-slots default: the border
 * filler: BLACK_STAINED_GLASS_PANE
 * buttons: {close: {slot: 49, material: BARRIER}}
 * empty: {material: BARRIER, name: "lang:homes.menu-empty"}
 * entry: {name: ..., name-unavailable: ..., lore: [...], glow: when-available}
 * </pre>
 */
public final class MenuLayout {

    private final ConfigFile file;
    private final MessageService messages;

    public MenuLayout(ConfigFile file, MessageService messages) {
        this.file = file;
        this.messages = messages;
    }

    /** A value starting with "lang:" (any case) is a message key; anything else MiniMessage. */
    public Component title(Player viewer, String def) {
        String value = string("title", def);
        if (value.regionMatches(true, 0, "lang:", 0, 5)) {
            return messages.render(viewer, value.substring(5).trim());
        }
        return messages.parse(value);
    }

    /** One to six; anything else gives the default. */
    public int rows(int def) {
        // Example: 0 or 7 in the file gives def.
        int rows = file == null ? def : file.getInt("rows", def);
        return rows >= 1 && rows <= 6 ? rows : def;
    }

    public String string(String path, String def) {
        return file == null ? def : file.getString(path, def);
    }

    /** The whole content area: the listed slots, or everything inside the border. */
    public int[] contentSlots(int rows) {
        // A listed but empty content-slots gives an empty area; the two-argument form then uses
        // the middle slot.
        if (file != null && file.contains("content-slots")) {
            return listed("content-slots", rows);
        }
        List<Integer> slots = new ArrayList<>();
        // Under three rows there is no inside: the top row minus its corners.
        int first = rows < 3 ? 0 : 1;
        int last = rows < 3 ? 0 : rows - 2;
        for (int row = first; row <= last; row++) {
            for (int column = 1; column <= 7; column++) {
                slots.add(row * 9 + column);
            }
        }
        return toArray(slots);
    }

    /**
     * Slots for {@code count} entries, never empty. Fewer entries than the area holds sit centred:
     * the rows they need in the middle of the area, each row centred. With none, the middle slot.
     */
    public int[] contentSlots(int rows, int count) {
        int[] area = contentSlots(rows);
        if (area.length == 0) {
            // Middle column of the middle row: 6 rows give 2 * 9 + 4 = 22; 0 or 1 row gives 4.
            return new int[]{(Math.max(1, rows) - 1) / 2 * 9 + 4};
        }
        // Counts the area cannot hold get the whole area.
        if (count >= area.length) {
            return area;
        }
        // At least one slot, so the empty notice has somewhere to go.
        int wanted = Math.max(1, count);
        List<List<Integer>> byRow = new ArrayList<>();
        int current = -1;
        for (int slot : area) {
            // A new group starts whenever the inventory row changes from the slot before it.
            if (slot / 9 != current) {
                current = slot / 9;
                byRow.add(new ArrayList<>());
            }
            byRow.get(byRow.size() - 1).add(slot);
        }
        int width = byRow.get(0).size();
        for (List<Integer> row : byRow) {
            if (row.size() != width) {
                // Uneven areas keep their own order.
                return Arrays.copyOf(area, wanted);
            }
        }
        // Example, 6-row default (4 rows of 7), count 10: need 2 rows, top 1. That gives 19–25,
        // then 3 slots from column offset 2: 30, 31, 32.
        int need = (wanted + width - 1) / width;
        int top = (byRow.size() - need) / 2;
        int[] out = new int[wanted];
        int n = 0;
        for (int row = top; n < wanted; row++) {
            int here = Math.min(width, wanted - n);
            // An odd remainder sits one slot left of centre.
            int from = (width - here) / 2;
            for (int i = 0; i < here; i++) {
                out[n++] = byRow.get(row).get(from + i);
            }
        }
        return out;
    }

    /** The listed frame slots, or the border. */
    public int[] frameSlots(int rows) {
        if (file != null && file.contains("frame-slots")) {
            return listed("frame-slots", rows);
        }
        List<Integer> slots = new ArrayList<>();
        // Example: 3 rows give 0–8, 9, 17 and 18–26, 20 slots in all.
        for (int slot = 0; slot < rows * 9; slot++) {
            int row = slot / 9;
            int column = slot % 9;
            if (row == 0 || row == rows - 1 || column == 0 || column == 8) {
                slots.add(slot);
            }
        }
        return toArray(slots);
    }

    /** Null when the file names no filler. */
    public ItemStack filler() {
        return pane("filler");
    }

    /** Null when the file names no frame. */
    public ItemStack frame() {
        return pane("frame");
    }

    public int buttonSlot(String id, int def) {
        int slot = file == null ? def : file.getInt("buttons." + id + ".slot", def);
        // Checked against the largest chest only. Menu.set() skips a slot beyond the open menu's
        // size.
        return slot >= 0 && slot < 54 ? slot : def;
    }

    public Material buttonMaterial(String id, Material def) {
        Material material = material("buttons." + id + ".material");
        return material == null ? def : material;
    }

    /** The file's notice for an empty list, or null so the menu shows its own. */
    public ItemStack emptyIcon(Player viewer) {
        ConfigurationSection section = file == null ? null : file.section("empty");
        if (section == null) {
            return null;
        }
        Material material = material("empty.material");
        // Null defaults: a section without a name gives an item with no name, and with no lore the
        // item has none.
        return MenuEntry.of(section, messages, null, null)
                .item(viewer, material == null ? Material.BARRIER : material, true, MenuEntry.Values.of());
    }

    /** The list entry, with the file's {@code entry} section over the menu's defaults. */
    public MenuEntry entry(String nameAvailable, String nameUnavailable, String... loreLines) {
        return MenuEntry.of(file == null ? null : file.section("entry"), messages,
                nameAvailable, nameUnavailable, loreLines);
    }

    private ItemStack pane(String path) {
        Material material = material(path);
        // Air counts as no pane.
        if (material == null || material.isAir()) {
            return null;
        }
        return ItemBuilder.of(material).name(Component.empty()).hideAll().build();
    }

    /** A material name at the path, or null when absent or unknown. */
    private Material material(String path) {
        String raw = file == null ? null : file.getString(path, null);
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // Unknown names give null, the same as an absent key.
        return Material.matchMaterial(raw.trim().toLowerCase(Locale.ROOT));
    }

    /** A slot list from the file, without duplicates and slots outside the inventory. */
    private int[] listed(String path, int rows) {
        Set<Integer> slots = new LinkedHashSet<>();
        for (Integer slot : file.raw().getIntegerList(path)) {
            // Slots outside the inventory are dropped. Duplicates keep their first position.
            if (slot != null && slot >= 0 && slot < rows * 9) {
                slots.add(slot);
            }
        }
        return toArray(slots);
    }

    private static int[] toArray(Collection<Integer> slots) {
        int[] out = new int[slots.size()];
        int i = 0;
        for (int slot : slots) {
            out[i++] = slot;
        }
        return out;
    }
}
