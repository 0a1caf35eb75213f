/*
 * Builds the shared items that menus place in their inventories: close, back, page-turn and
 * generic buttons, plus background filler and frame. Button names and lore are rendered per viewer
 * through core.messages(). Materials come from an optional MenuLayout and fall back to a barrier
 * or an arrow when no layout is given. paintBackground writes through a setter that the caller
 * supplies, so this class stores nothing and never touches an inventory itself.
 */
package net.lorletix.essentials.core.gui;

import java.util.List;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.util.ItemBuilder;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class MenuParts {

    private MenuParts() {
    }

    /**
     * A null layout gives a barrier without asking any layout; otherwise barrier is passed to
     * buttonMaterial as the fallback for the "close" id.
     */
    public static ItemStack close(ShadowCore core, Player viewer, MenuLayout layout) {
        return close(core, viewer, layout == null
                ? Material.BARRIER
                : layout.buttonMaterial("close", Material.BARRIER));
    }

    public static ItemStack close(ShadowCore core, Player viewer) {
        return close(core, viewer, Material.BARRIER);
    }

    /**
     * Both public close overloads end here, so the text and hidden flags stay the same whatever
     * material was chosen.
     */
    private static ItemStack close(ShadowCore core, Player viewer, Material material) {
        return ItemBuilder.of(material)
                .name(core.messages().render(viewer, "gui.close"))
                .lore(core.messages().renderLines(viewer, "gui.close-lore"))
                .hideAll().build();
    }

    public static ItemStack back(ShadowCore core, Player viewer) {
        return ItemBuilder.of(Material.ARROW)
                .name(core.messages().render(viewer, "gui.back"))
                .hideAll().build();
    }

    /**
     * These layout-less overloads pass a null layout, which material() turns into a plain arrow.
     */
    public static ItemStack previousPage(ShadowCore core, Player viewer, int page, int total) {
        return previousPage(core, viewer, null, page, total);
    }

    public static ItemStack nextPage(ShadowCore core, Player viewer, int page, int total) {
        return nextPage(core, viewer, null, page, total);
    }

    public static ItemStack previousPage(ShadowCore core, Player viewer, MenuLayout layout, int page, int total) {
        return page(core, viewer, "gui.previous-page", material(layout, "previous-page"), page, total);
    }

    public static ItemStack nextPage(ShadowCore core, Player viewer, MenuLayout layout, int page, int total) {
        return page(core, viewer, "gui.next-page", material(layout, "next-page"), page, total);
    }

    /**
     * Shared by both page buttons: the id selects the layout entry, and the arrow serves as the
     * fallback both with and without a layout.
     */
    private static Material material(MenuLayout layout, String id) {
        return layout == null ? Material.ARROW : layout.buttonMaterial(id, Material.ARROW);
    }

    /**
     * page and total are inserted as strings under the placeholders "page" and "total", e.g. page
     * 2 of 5 passes "2" and "5". They are shown exactly as given, so whether counting starts at
     * zero or one is up to the caller.
     */
    private static ItemStack page(ShadowCore core, Player viewer, String key, Material material, int page, int total) {
        return ItemBuilder.of(material)
                .name(core.messages().render(viewer, key))
                .lore(core.messages().renderLines(viewer, "gui.page-lore",
                        "page", String.valueOf(page), "total", String.valueOf(total)))
                .hideAll().build();
    }

    /**
     * Returns the layout's filler, or null when it has none; core and viewer are not used, and
     * layout must not be null because it is dereferenced directly.
     */
    public static ItemStack filler(ShadowCore core, Player viewer, MenuLayout layout) {
        ItemStack item = layout.filler();
        if (item == null) {
            return null;
        }
        return item;
    }

    public static ItemStack frame(MenuLayout layout) {
        return layout.frame();
    }

    /**
     * Slots run from 0 to rows*9-1, e.g. 3 rows cover 0..26. The filler pass writes every slot
     * first, then the frame pass overwrites the frame slots, so frame wins where both apply. Frame
     * slots outside that range are skipped instead of reaching the setter. A null filler or frame
     * skips its pass, and menu is not read.
     */
    public static void paintBackground(Menu menu, MenuLayout layout, int rows, BiConsumer<Integer, ItemStack> setter) {
        ItemStack filler = layout.filler();
        if (filler != null) {
            for (int slot = 0; slot < rows * 9; slot++) {
                setter.accept(slot, filler);
            }
        }
        ItemStack frame = layout.frame();
        if (frame != null) {
            for (int slot : layout.frameSlots(rows)) {
                if (slot >= 0 && slot < rows * 9) {
                    setter.accept(slot, frame);
                }
            }
        }
    }

    /**
     * The same placeholders feed both the name and the lore. Lore is set only when loreKey is
     * non-null and renders to at least one line, so a button can carry a name alone.
     */
    public static ItemStack button(ShadowCore core, Player viewer, Material material,
                                   String nameKey, String loreKey, Object... placeholders) {
        ItemBuilder builder = ItemBuilder.of(material)
                .name(core.messages().render(viewer, nameKey, placeholders))
                .hideAll();
        if (loreKey != null) {
            List<Component> lore = core.messages().renderLines(viewer, loreKey, placeholders);
            if (!lore.isEmpty()) {
                builder.lore(lore);
            }
        }
        return builder.build();
    }
}
