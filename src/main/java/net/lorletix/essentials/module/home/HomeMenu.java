/*
 * Shows the viewer's homes as a paged chest menu and routes clicks on them. A left click closes
 * the menu and passes the home to the callback given at construction. A right click, when the
 * service flag and the delete permission both allow it, closes the menu and asks for confirmation
 * before deleting. build lays out the background, the current page of home icons, the page arrows
 * and a close button. The page field is kept between builds and clamped at the start of each one.
 */
package net.lorletix.essentials.module.home;

import java.util.List;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.gui.Menu;
import net.lorletix.essentials.core.gui.MenuEntry;
import net.lorletix.essentials.core.gui.MenuLayout;
import net.lorletix.essentials.core.gui.MenuParts;
import net.lorletix.essentials.core.util.ItemBuilder;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The homes browser — one button per home. A click hands the home to the
 * selection callback; a right click offers to delete it when allowed.
 */
public final class HomeMenu extends Menu {

    private final HomeService homes;
    private final MenuLayout layout;
    private final BiConsumer<Player, HomeService.Home> onSelect;
    /**
     * Zero-based page index; it is kept between builds and clamped in build when the number of
     * homes shrinks.
     */
    private int page;

    public HomeMenu(ShadowCore core, Player viewer, HomeService homes, MenuLayout layout,
                    BiConsumer<Player, HomeService.Home> onSelect) {
        super(core, viewer);
        this.homes = homes;
        this.layout = layout;
        this.onSelect = onSelect;
    }

    @Override
    protected Component title() {
        return layout.title(viewer, "lang:gui.menu.homes-title");
    }

    @Override
    protected int rows() {
        return layout.rows(6);
    }

    @Override
    protected void build() {
        int rows = rows();
        MenuParts.paintBackground(this, layout, rows, this::set);

        List<HomeService.Home> all = homes.homesOf(viewer.getUniqueId());
        // Page math, e.g. 30 homes and 28 content slots: maxPage = 29 / 28 = 1, and page 1 starts
        // at index 28 and asks the layout for 2 slots. With no homes, (0 - 1) / perPage truncates
        // to 0, so there is a single page.
        int perPage = Math.max(1, layout.contentSlots(rows).length);
        int maxPage = Math.max(0, (all.size() - 1) / Math.max(1, perPage));
        page = Math.min(page, maxPage);
        int start = page * perPage;
        int[] slots = layout.contentSlots(rows, Math.min(perPage, Math.max(0, all.size() - start)));

        if (all.isEmpty()) {
            ItemStack empty = layout.emptyIcon(viewer);
            if (empty == null) {
                empty = ItemBuilder.of(org.bukkit.Material.BARRIER)
                        .name(core.messages().render(viewer, "homes.menu-empty"))
                        .hideAll()
                        .build();
            }
            set(slots[slots.length / 2], empty);
        }

        for (int i = 0; i < perPage; i++) {
            int index = start + i;
            if (index >= all.size()) {
                break;
            }
            HomeService.Home home = all.get(index);
            set(slots[i], icon(home), click -> {
                if (click.isRightClick() && canDelete()) {
                    confirmDelete(home);
                    return;
                }
                // The menu is shut before the callback runs, so the selection acts with the menu
                // already closed.
                close();
                onSelect.accept(viewer, home);
            });
        }

        // The arrows sit in the first and last slots of the bottom row and the close button in its
        // middle slot (rows * 9 - 5); the page numbers passed to them are one-based.
        if (page > 0) {
            set(rows * 9 - 9, MenuParts.previousPage(core, viewer, layout, page + 1, maxPage + 1), c -> {
                page--;
                playClick();
                refresh();
            });
        }
        if (page < maxPage) {
            set(rows * 9 - 1, MenuParts.nextPage(core, viewer, layout, page + 1, maxPage + 1), c -> {
                page++;
                playClick();
                refresh();
            });
        }
        set(rows * 9 - 5, MenuParts.close(core, viewer, layout), c -> close());
    }

    /**
     * Right-click delete needs both the service's menu flag and the same permission that /delhome
     * requires.
     */
    private boolean canDelete() {
        return homes.deleteFromMenu() && viewer.hasPermission("shadowessentials.command.delhome");
    }

    /**
     * Closes the menu so the confirmation prompt can be answered; accepting and declining both
     * lead back to the menu through reopen, and accepting reports whether the home was still there
     * to delete.
     */
    private void confirmDelete(HomeService.Home home) {
        close();
        core.confirmations().ask(viewer, "homes.delete-confirm", () -> {
            if (homes.delete(viewer.getUniqueId(), home.name())) {
                core.messages().send(viewer, "homes.deleted", "home", home.name());
            } else {
                core.messages().send(viewer, "homes.unknown", "home", home.name());
            }
            reopen();
        }, this::reopen, "home", home.name());
    }

    /**
     * Does nothing for players who left in the meantime; otherwise open is scheduled through the
     * core's entity scheduler for the viewer instead of being called directly.
     */
    private void reopen() {
        if (!viewer.isOnline()) {
            return;
        }
        core.scheduler().entity(viewer, this::open);
    }

    /**
     * Coordinates are shown as block coordinates through Location.locToBlock, which floors them,
     * so x = -3.5 shows as -4. The delete placeholder is filled only when canDelete holds.
     */
    private ItemStack icon(HomeService.Home home) {
        MenuEntry.Values values = MenuEntry.Values.of()
                .put("home", home.name())
                .put("world", home.world())
                .put("x", org.bukkit.Location.locToBlock(home.x()))
                .put("y", org.bukkit.Location.locToBlock(home.y()))
                .put("z", org.bukkit.Location.locToBlock(home.z()))
                .put("status", core.messages().render(viewer, "homes.menu-click"));
        if (canDelete()) {
            values.put("delete", core.messages().render(viewer, "homes.menu-delete"));
        }
        return layout.entry("lang:homes.menu-entry", "lang:homes.menu-entry",
                    "lang:homes.menu-world", "lang:homes.menu-coords", "",
                    "<status>", "<delete>")
                .glowDefault("false")
                .item(viewer,
                        homes.iconOf(home),
                        true,
                        values);
    }
}
