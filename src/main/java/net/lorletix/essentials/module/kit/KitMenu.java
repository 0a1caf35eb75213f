/*
 * Shows a player the kits they may see as cards in a paged menu laid out by the shared
 * `MenuLayout`. Each build lists visible kits, sorts available ones first and then by weight, and
 * asks `KitService` for each card's availability. Left click claims an available kit after closing
 * the menu, or plays a sound and sends the reason it is locked. Right click opens `KitPreviewMenu`
 * with this menu as its parent, so its back button returns here with the same page. Paging changes
 * only `page` and rebuilds the whole view.
 */
package net.lorletix.essentials.module.kit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.gui.Menu;
import net.lorletix.essentials.core.gui.MenuEntry;
import net.lorletix.essentials.core.gui.MenuLayout;
import net.lorletix.essentials.core.gui.MenuParts;
import net.lorletix.essentials.core.text.MessageService;
import net.lorletix.essentials.core.util.ItemBuilder;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Player-facing kit menu, driven by the shared {@link MenuLayout}. This menu is handed
 * to the preview so it returns to where it came. Cards show an item preview and a status
 * in the lore; locked kits show the reason (unless `hide-when-locked` hides kits without
 * permission), and right click opens the detailed preview.
 */
public final class KitMenu extends Menu {

    private final KitService kits;
    private final MenuLayout layout;
    /**
     * Zero-based page; `build` clamps it down when the kit list shrinks.
     */
    private int page;

    public KitMenu(ShadowCore core, Player viewer, KitService kits, MenuLayout layout) {
        super(core, viewer);
        this.kits = kits;
        this.layout = layout;
    }

    @Override
    protected Component title() {
        return layout.title(viewer, "lang:gui.menu.kits-title");
    }

    @Override
    protected int rows() {
        return layout.rows(6);
    }

    @Override
    protected void build() {
        int rows = rows();
        MenuParts.paintBackground(this, layout, rows, (slot, item) -> set(slot, item));
        List<Kit> all = visibleKits();
        // At least one card per page, so the divisions below never divide by zero.
        int perPage = Math.max(1, layout.contentSlots(rows).length);
        // Example: 30 kits at 28 per page gives (30 - 1) / 28 = 1, so two pages; with no kits, -1
        // / 28 truncates to 0.
        int maxPage = Math.max(0, (all.size() - 1) / Math.max(1, perPage));
        page = Math.min(page, maxPage);
        // Slots for the cards shown on this page.
        int[] slots = layout.contentSlots(rows,
                Math.min(perPage, Math.max(0, all.size() - page * perPage)));

        if (all.isEmpty()) {
            ItemStack empty = layout.emptyIcon(viewer);
            if (empty == null) {
                empty = ItemBuilder.of(Material.BARRIER).name(core.messages().render(viewer, "kits.menu-empty")).hideAll().build();
            }
            set(slots[slots.length / 2], empty);
        }
        for (int i = 0; i < perPage; i++) {
            int index = page * perPage + i;
            if (index >= all.size()) {
                break;
            }
            Kit kit = all.get(index);
            // Availability is taken once per card at build time, and the click handler uses that
            // value, not a fresh check.
            KitService.Availability availability = kits.availability(viewer, kit);
            set(slots[i], icon(kit, availability), event -> {
                if (event.getClick() == ClickType.RIGHT) {
                    new KitPreviewMenu(core, viewer, kit, this).open();
                    return;
                }
                if (availability instanceof KitService.Availability.Available) {
                    // The menu closes before the claim runs.
                    close();
                    kits.claim(viewer, kit, false);
                } else {
                    viewer.playSound(viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.8f);
                    explain(availability);
                }
            });
        }

        // Paging buttons sit in the bottom row's corners (slots 45 and 53 for six rows) and appear
        // only when that direction has a page.
        if (page > 0) {
            set(rows * 9 - 9, MenuParts.previousPage(core, viewer, layout, page + 1, maxPage + 1), event -> {
                page--;
                playClick();
                refresh();
            });
        }
        if (page < maxPage) {
            set(rows * 9 - 1, MenuParts.nextPage(core, viewer, layout, page + 1, maxPage + 1), event -> {
                page++;
                playClick();
                refresh();
            });
        }
        set(rows * 9 - 5, MenuParts.close(core, viewer, layout), event -> close());
    }

    /** Kits shown to the viewer (without-permission ones hidden when `hide-when-locked`), available first, then by weight. */
    private List<Kit> visibleKits() {
        List<Kit> list = new ArrayList<>();
        for (Kit kit : kits.ordered()) {
            KitService.Availability availability = kits.availability(viewer, kit);
            // Only a missing permission hides a kit; kits locked for other reasons stay visible
            // with their reason.
            if (kit.hideWhenLocked() && availability instanceof KitService.Availability.NoPermission) {
                continue;
            }
            list.add(kit);
        }
        // Available kits sort first, then higher weight first; availability is asked again for
        // each comparison.
        list.sort(Comparator
                .comparingInt((Kit kit) -> kits.availability(viewer, kit) instanceof KitService.Availability.Available ? 0 : 1)
                .thenComparing(Comparator.comparingInt(Kit::weight).reversed()));
        return list;
    }

    private void explain(KitService.Availability availability) {
        // Pattern switch over the availability types; any type not listed gets the generic
        // unavailable message.
        switch (availability) {
            case KitService.Availability.Cooldown cooldown ->
                    core.messages().send(viewer, "kits.cooldown", "time", TimeUtil.format(cooldown.left()));
            case KitService.Availability.NoPermission ignored -> core.messages().send(viewer, "kits.no-permission");
            case KitService.Availability.NeedPlaytime need ->
                    core.messages().send(viewer, "kits.need-playtime", "time", TimeUtil.format(need.required()));
            case KitService.Availability.NeedLevel need ->
                    core.messages().send(viewer, "kits.need-level", "level", String.valueOf(need.required()));
            case KitService.Availability.NeedTier need ->
                    core.messages().send(viewer, "kits.need-tier", "tier", need.tier());
            case KitService.Availability.WrongWorld ignored -> core.messages().send(viewer, "kits.wrong-world");
            case KitService.Availability.MaxClaims ignored -> core.messages().send(viewer, "kits.max-claims");
            default -> core.messages().send(viewer, "kits.unavailable");
        }
    }

    private ItemStack icon(Kit kit, KitService.Availability availability) {
        List<Component> items = new ArrayList<>();
        int shown = 0;
        for (Kit.ItemSpec spec : kit.items()) {
            // Lists at most five items; with eight items the sixth pass adds a "more" line with 8
            // - 5 = 3 and stops, while exactly five items add no such line.
            if (shown++ >= 5) {
                items.add(core.messages().render(viewer, "kits.menu-more", "count", String.valueOf(kit.items().size() - 5)));
                break;
            }
            items.add(core.messages().render(viewer, "kits.menu-item",
                    "amount", String.valueOf(spec.stack().getAmount()),
                    "item", itemName(spec.stack())));
        }
        // Available kits keep their own icon and green name; cooldown swaps in a clock with a
        // yellow name, and every other state shows gray dye with a dark gray name.
        Material material = kit.icon();
        String nameFormat = "<green><name>";
        boolean available = false;
        Component status;
        switch (availability) {
            case KitService.Availability.Available ignored -> {
                status = core.messages().render(viewer, "kits.menu-click");
                available = true;
            }
            case KitService.Availability.Cooldown cooldown -> {
                material = Material.CLOCK;
                nameFormat = "<yellow><name>";
                status = core.messages().render(viewer, "kits.menu-cooldown", "time", TimeUtil.format(cooldown.left()));
            }
            case KitService.Availability.NeedTier need -> {
                material = Material.GRAY_DYE;
                nameFormat = "<dark_gray><name>";
                status = core.messages().render(viewer, "kits.menu-need-tier", "tier", need.tier());
            }
            case KitService.Availability.NeedPlaytime need -> {
                material = Material.GRAY_DYE;
                nameFormat = "<dark_gray><name>";
                status = core.messages().render(viewer, "kits.menu-need-playtime", "time", TimeUtil.format(need.required()));
            }
            case KitService.Availability.NeedLevel need -> {
                material = Material.GRAY_DYE;
                nameFormat = "<dark_gray><name>";
                status = core.messages().render(viewer, "kits.menu-need-level", "level", String.valueOf(need.required()));
            }
            default -> {
                material = Material.GRAY_DYE;
                nameFormat = "<dark_gray><name>";
                status = core.messages().render(viewer, "kits.menu-locked");
            }
        }
        // The display name is parsed and flattened to plain text, then wrapped in the state's
        // color tag for the title.
        String plainName = core.messages().plain(core.messages().parse(kit.displayName()));
        MenuEntry.Values values = MenuEntry.Values.of()
                .put("kit", kit.id())
                .put("name", plainName)
                .put("title", core.messages().parse(nameFormat, "name", plainName))
                .put("description", kit.description().isBlank() ? null : core.messages().parse(kit.description()))
                .putLines("items", items)
                .put("status", status)
                .put("preview", core.messages().render(viewer, "kits.menu-preview"));
        // The layout receives the default name and lore templates, the chosen material and whether
        // the kit is available, and fills the placeholders from `values`.
        return layout.entry("<title>", "<title>", "<description>", "", "<items>", "", "<status>", "<preview>")
                .item(viewer, material, available, values);
    }

    private Component itemName(ItemStack stack) {
        // A custom display name wins; without one, a translatable name of the material is returned
        // so the client shows it in its own language.
        ItemMeta meta = stack.hasItemMeta() ? stack.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) {
            Component custom = meta.displayName();
            if (custom != null) {
                return custom;
            }
        }
        return Component.translatable(stack.getType());
    }

    /** Preview of a single kit's items, with a button back to the calling menu. */
    static final class KitPreviewMenu extends Menu {

        private final Kit kit;
        private final Menu parent;

        KitPreviewMenu(ShadowCore core, Player viewer, Kit kit, Menu parent) {
            super(core, viewer);
            this.kit = kit;
            this.parent = parent;
        }

        @Override
        protected Component title() {
            return core.messages().render(viewer, "kits.preview-title",
                    "kit", MessageService.formatted(kit.displayName()));
        }

        @Override
        protected int rows() {
            // One row per nine items plus two, kept between 3 and 6: 5 items give 3 rows, 20 give
            // 4, and 60 would give 8, capped at 6.
            return Math.max(3, Math.min(6, kit.items().size() / 9 + 2));
        }

        @Override
        protected void build() {
            int index = 0;
            for (Kit.ItemSpec spec : kit.items()) {
                // Items fill every row except the last, so a six-row preview shows at most 45
                // items and silently leaves out the rest.
                if (index >= rows() * 9 - 9) {
                    break;
                }
                set(index++, spec.stack().clone());
            }
            set(rows() * 9 - 5, MenuParts.back(core, viewer), event -> parent.open());
        }
    }
}
