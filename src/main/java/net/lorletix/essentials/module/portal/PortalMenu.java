/*
 * Lists every stored portal as a paged grid of icons and works in two modes chosen by the
 * constructor. With no pick callback, a click opens PortalEditMenu for that portal and the footer
 * shows a close button. With a callback, as PortalEditMenu.pickLink builds it, a click hands the
 * portal to the callback, the edited portal is left out and the footer runs onBack. The page field
 * is kept across refreshes and clamped on each build, so removing portals cannot leave it past the
 * last page.
 */
package net.lorletix.essentials.module.portal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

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
 * Portal list with edit and teleport-place selection.
 */
final class PortalMenu extends Menu {

    private final PortalService service;
    private final MenuLayout layout;
    /**
     * When not null, the menu picks a portal for linking.
     */
    private final Consumer<PortalModule.Portal> onPick;
    /**
     * Returns to the opener when picking (otherwise the menu shows a close button).
     */
    private final Runnable onBack;
    /**
     * Portal excluded from the list when picking (the edited one).
     */
    private final String excludedId;
    /**
     * Zero-based page index, kept between rebuilds and clamped by build.
     */
    private int page;

    PortalMenu(ShadowCore core, Player viewer, PortalService service, MenuLayout layout) {
        // All three pick-mode values are null, so clicks open the editor and the footer shows a
        // close button.
        this(core, viewer, service, layout, null, null, null);
    }

    PortalMenu(ShadowCore core, Player viewer, PortalService service, MenuLayout layout,
               Consumer<PortalModule.Portal> onPick, Runnable onBack, String excludedId) {
        super(core, viewer);
        this.service = service;
        this.layout = layout;
        this.onPick = onPick;
        this.onBack = onBack;
        this.excludedId = excludedId;
    }

    @Override
    protected Component title() {
        return onPick == null ? layout.title(viewer, "lang:gui.menu.portals-title")
                : core.messages().render(viewer, "portal.menu-pick-title");
    }

    @Override
    protected int rows() {
        return layout.rows(6);
    }

    @Override
    protected void build() {
        int rows = rows();
        MenuParts.paintBackground(this, layout, rows, this::set);

        // Filter the portal lists: picking excludes the edited one.
        List<PortalModule.Portal> ordered = new ArrayList<>();
        for (PortalModule.Portal portal : service.all().values()) {
            // equals is case-sensitive; PortalEditMenu passes its lower-cased id here.
            if (excludedId != null && portal.id().equals(excludedId)) {
                continue;
            }
            ordered.add(portal);
        }
        int[] all = layout.contentSlots(rows);
        // perPage is at least 1, so the divisions below never divide by zero even if the layout
        // returns no content slots.
        int perPage = Math.max(1, all.length);
        // Example: 28 slots and 30 portals give lastPage (30-1)/28 = 1; with no portals (0-1)/28
        // truncates to 0.
        int lastPage = Math.max(0, (ordered.size() - 1) / perPage);
        page = Math.min(page, lastPage);
        // Asks the layout for only as many slots as this page fills; on page 1 of the example that
        // is min(28, 30-28) = 2.
        int[] slots = layout.contentSlots(rows, Math.min(perPage, Math.max(0, ordered.size() - page * perPage)));

        // With nothing listed, the barrier goes to the middle entry of the returned slot array.
        if (ordered.isEmpty()) {
            set(slots[slots.length / 2], ItemBuilder.of(Material.BARRIER).name(core.messages().render(viewer, "portal.menu-empty"))
                    .lore(core.messages().renderLines(viewer, "portal.menu-empty-lore")).hideAll().build());
        }

        for (int i = 0; i < perPage; i++) {
            // On page 1 of the example index runs 28 and 29, and the loop stops at the end of the
            // list.
            int index = page * perPage + i;
            if (index >= ordered.size()) {
                break;
            }
            PortalModule.Portal portal = ordered.get(index);
            set(slots[i], icon(portal), p -> {
                playClick();
                if (onPick != null) {
                    // In pick mode the callback decides what happens next; this menu neither
                    // closes nor reopens itself.
                    onPick.accept(portal);
                } else {
                    new PortalEditMenu(core, viewer, service, layout, portal.id(), module()).open();
                }
            });
        }

        // Page numbers are passed 1-based, e.g. page 0 with lastPage 1 reads as 1 of 2.
        if (page > 0) {
            set(rows * 9 - 9, MenuParts.previousPage(core, viewer, layout, page + 1, lastPage + 1), p -> {
                page--;
                playClick();
                refresh();
            });
        }
        if (page < lastPage) {
            set(rows * 9 - 1, MenuParts.nextPage(core, viewer, layout, page + 1, lastPage + 1), p -> {
                page++;
                playClick();
                refresh();
            });
        }

        set(rows * 9 - 6, ItemBuilder.of(Material.WRITTEN_BOOK).name(core.messages().render(viewer, "portal.menu-how-title"))
                .lore(core.messages().renderLines(viewer, "portal.menu-how-lore")).hideAll().build());

        // Both footer buttons use rows*9-5, the middle bottom slot (49 with six rows); pick mode
        // puts back there, browse mode puts close there.
        if (onBack != null) {
            set(rows * 9 - 5, MenuParts.back(core, viewer), p -> {
                playClick();
                onBack.run();
            });
        } else {
            set(rows * 9 - 5, MenuParts.close(core, viewer, layout), p -> close());
        }
    }

    private PortalModule module() {
        return service.module();
    }

    private ItemStack icon(PortalModule.Portal portal) {
        String linked = PortalService.linkOf(portal);
        // Fill blocks that are not items fall back to END_PORTAL_FRAME for the icon.
        Material material = portal.fillBlock() != null && portal.fillBlock().isItem()
                ? portal.fillBlock() : Material.END_PORTAL_FRAME;
        // The lore shows the centre's block X and Z but minY as y, plus the link or the no-link
        // text.
        return ItemBuilder.of(material)
                .name(core.messages().render(viewer, "portal.menu-entry", "id", portal.id()))
                .lore(core.messages().renderLines(viewer, "portal.menu-entry-lore",
                        "world", portal.world(),
                        "x", String.valueOf(portal.centre().getBlockX()),
                        "y", String.valueOf(portal.minY()),
                        "z", String.valueOf(portal.centre().getBlockZ()),
                        "link", linked == null ? core.messages().plain(core.messages().render(viewer, "portal.menu-no-link")) : linked))
                .hideAll().build();
    }
}
