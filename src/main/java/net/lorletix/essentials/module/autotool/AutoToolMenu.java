/*
 * Builds the per-player /autotool settings panel, whose slots, materials, row count and title come
 * from menus/autotool.yml, with the numbers in the code passed alongside. build() reads one prefs
 * snapshot from the service, and each click handler writes a changed copy of that snapshot back
 * through service.prefs and then repaints. All labels go through item(), which always supplies the
 * "state" placeholder first and then any extra placeholder pairs. Permissions are checked when the
 * panel is painted, not when a button is clicked.
 */
package net.lorletix.essentials.module.autotool;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.gui.Menu;
import net.lorletix.essentials.core.gui.MenuLayout;
import net.lorletix.essentials.core.gui.MenuParts;
import net.lorletix.essentials.core.util.ItemBuilder;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The per-viewer settings panel for {@code /autotool}: toggle, weapons, source, ores,
 * swap-back, ignoring the held item and explaining the last decision.
 *
 * <p>Each button writes the viewer's preferences immediately and repaints the panel.
 */
final class AutoToolMenu extends Menu {

    /**
     * Source of the viewer's prefs, item marks and last decision; every button reads and writes
     * through it.
     */
    private final AutoToolService service;
    private final MenuLayout layout;

    AutoToolMenu(ShadowCore core, Player viewer, AutoToolService service) {
        super(core, viewer);
        this.service = service;
        // The layout is loaded again for each panel instance, so edits to the file show up on the
        // next open.
        this.layout = new MenuLayout(core.configs().get("menus/autotool.yml"), core.messages());
    }

    @Override
    protected Component title() {
        // The default value makes the title a message key unless the config supplies literal text.
        String value = layout.string("title", "lang:autotool.gui.title");
        // Case-insensitive, so "LANG:autotool.gui.title" also counts as a key; substring(5) drops
        // the five-character prefix before rendering.
        if (value.regionMatches(true, 0, "lang:", 0, 5)) {
            return core.messages().render(viewer, value.substring(5).trim());
        }
        // Without the prefix, the configured value itself is parsed as formatted text.
        return core.messages().parse(value);
    }

    @Override
    protected int rows() {
        // 3 is what the layout falls back to when the file gives no row count.
        return layout.rows(3);
    }

    @Override
    protected void build() {
        // Painted first so the buttons set below overwrite those background slots.
        MenuParts.paintBackground(this, layout, rows(), this::set);
        // Every handler flips a value of this snapshot, e.g. enabled true is saved as
        // withEnabled(false); the repaint then takes a fresh snapshot.
        AutoToolPrefs prefs = service.prefs(viewer);

        button("toggle", 10, prefs.enabled() ? Material.LIME_DYE : Material.GRAY_DYE,
            "autotool.gui.toggle", "autotool.gui.toggle-lore", prefs.enabled(),
            () -> service.prefs(viewer, prefs.withEnabled(!prefs.enabled())));

        // Read once per paint; the shown state is ANDed with it, so a stored weapons=true without
        // permission still displays as off.
        boolean mayWeapons = viewer.hasPermission("shadowessentials.autotool.weapons");
        button("weapons", 11, Material.IRON_SWORD,
            "autotool.gui.weapons", "autotool.gui.weapons-lore", prefs.weapons() && mayWeapons, () -> {
                // Returns without saving, but button() still runs refresh after change.run, so the
                // panel is repainted anyway.
                if (!mayWeapons) {
                    core.messages().send(viewer, "command.no-permission",
                        "perm", "shadowessentials.autotool.weapons");
                    return;
                }
                service.prefs(viewer, prefs.withWeapons(!prefs.weapons()));
            });

        // The source flips between hotbar and inventory.
        boolean mayInventory = viewer.hasPermission("shadowessentials.autotool.inventory");
        set(layout.buttonSlot("source", 12), item("source", Material.CHEST,
            "autotool.gui.source", "autotool.gui.source-lore", prefs.inventory(), "source",
            core.messages().render(viewer,
                prefs.inventory() ? "autotool.gui.source-inventory" : "autotool.gui.source-hotbar")),
            event -> {
                // Played before the permission check, so a refused click still sounds.
                playClick();
                // Switching back to the hotbar needs no permission; switching to the inventory does.
                if (!prefs.inventory() && !mayInventory) {
                    core.messages().send(viewer, "autotool.source-no-permission",
                        "perm", "shadowessentials.autotool.inventory");
                    return;
                }
                // Writes the opposite of the painted snapshot, then repaints to show the new
                // source label.
                service.prefs(viewer, prefs.withInventory(!prefs.inventory()));
                refresh();
            });

        // Chosen at paint time as the target of the next click: FORTUNE goes to SILK_TOUCH, then
        // ANY, then back to FORTUNE.
        AutoToolPrefs.Ores next = switch (prefs.ores()) {
            case FORTUNE -> AutoToolPrefs.Ores.SILK_TOUCH;
            case SILK_TOUCH -> AutoToolPrefs.Ores.ANY;
            case ANY -> AutoToolPrefs.Ores.FORTUNE;
        };
        set(layout.buttonSlot("ores", 13), item("ores", Material.DIAMOND_ORE, "autotool.gui.ores",
            "autotool.gui.ores-lore", false, "ores", core.messages().render(viewer,
                "autotool.gui.ores-" + switch (prefs.ores()) {
                    // Suffix of the lore key naming the current target, e.g. SILK_TOUCH renders
                    // "autotool.gui.ores-silk".
                    case FORTUNE -> "fortune";
                    case SILK_TOUCH -> "silk";
                    case ANY -> "any";
                })),
            event -> {
                playClick();
                service.prefs(viewer, prefs.withOres(next));
                refresh();
            });

        button("swapback", 14, Material.CLOCK,
            "autotool.gui.swapback", "autotool.gui.swapback-lore", prefs.swapBack(),
            () -> service.prefs(viewer, prefs.withSwapBack(!prefs.swapBack())));

        // The ignore button marks the item in the main hand; an empty hand gets its own lore.
        ItemStack hand = viewer.getInventory().getItemInMainHand();
        // Mark state of the item held while painting; it drives the glow and the on/off text.
        boolean marked = service.marked(hand);
        set(layout.buttonSlot("ignore", 15), item("ignore", Material.NAME_TAG,
            "autotool.gui.ignore", hand.getType().isAir()
                ? "autotool.gui.ignore-lore-empty" : "autotool.gui.ignore-lore", marked,
            "item", service.itemName(viewer, hand)), event -> {
                playClick();
                // Tests the hand as it was at paint time, so the empty-hand refusal follows what
                // the panel showed.
                if (hand.getType().isAir()) {
                    core.messages().send(viewer, "autotool.ignore-empty-hand");
                    return;
                }
                // The hand is read again at click time, so the mark goes on whatever is held now;
                // the return value is the new mark state.
                boolean now = service.toggleMark(viewer.getInventory().getItemInMainHand());
                core.messages().send(viewer, now ? "autotool.ignore-on" : "autotool.ignore-off");
                refresh();
            });

        // The explanation is sent to chat, so the panel closes first.
        set(layout.buttonSlot("why", 16), item("why", Material.BOOK,
            "autotool.gui.why", "autotool.gui.why-lore", false), event -> {
                playClick();
                // Closing before sending keeps the chat explanation visible instead of behind the
                // open inventory.
                close();
                var why = service.why(viewer.getUniqueId());
                // Null means the service has no recorded decision for this player.
                if (why == null) {
                    core.messages().send(viewer, "autotool.why-none");
                } else {
                    service.explain(viewer, why, false);
                }
            });

        set(layout.buttonSlot("close", rows() * 9 - 5), MenuParts.close(core, viewer, layout),
            event -> close());
    }

    /** One switchable button: runs the change and repaints the panel. */
    private void button(String id, int slot, Material fallback, String name, String lore,
                        boolean on, Runnable change) {
        set(layout.buttonSlot(id, slot), item(id, fallback, name, lore, on), event -> {
            // Same order for every switch: click sound, stored change, repaint.
            playClick();
            change.run();
            refresh();
        });
    }

    /**
     * Builds a button icon; extra must hold key/value pairs, which are appended after the state
     * pair.
     */
    private ItemStack item(String id, Material fallback, String name, String lore,
                           boolean on, Object... extra) {
        // Two extra slots for the state pair, e.g. extra ("source", text) gives ["state",
        // stateText, "source", text].
        Object[] args = new Object[extra.length + 2];
        args[0] = "state";
        args[1] = core.messages().render(viewer, on ? "autotool.gui.state-on" : "autotool.gui.state-off");
        System.arraycopy(extra, 0, args, 2, extra.length);
        // The layout may replace the material per id; glow mirrors the on state so active options
        // stand out.
        return ItemBuilder.of(layout.buttonMaterial(id, fallback))
            .name(core.messages().render(viewer, name, args))
            .lore(core.messages().renderLines(viewer, lore, args))
            .glow(on)
            .hideAll()
            .build();
    }
}
