/*
 * Shows an admin inventory that pages through every loaded kit and leads to creating, editing and
 * deleting kit files. build fills the top five rows with kit icons for the current page and the
 * bottom row with paging and "new kit" buttons. Left clicks open KitEditorMenu, a right click goes
 * through a confirmation before deleting the kit's file, and the new-kit button asks for an id in
 * chat and passes it to createKit. After a successful create or delete, the KitService is reloaded
 * so its list matches the files. Menu opening and closing is handed to the scheduler for the
 * viewer's entity.
 */
package net.lorletix.essentials.module.kit;

import java.io.File;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.gui.Menu;
import net.lorletix.essentials.core.gui.MenuParts;
import net.lorletix.essentials.core.util.ItemBuilder;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * Top-level kit-management panel: lists every kit and opens its editor.
 * Clicking an entry opens {@link KitEditorMenu}; right-clicking deletes.
 */
public final class KitAdminMenu extends Menu {

    /**
     * Six rows are 54 slots: 0 to 44 for kits and 45 to 53 for the control row.
     */
    private static final int ROWS = 6;
    private static final int PAGE_SIZE = 45;

    private final KitService kits;
    private final KitWriter writer;
    /**
     * Zero-based page index, clamped in build; reopen creates a new menu, so the page goes back to
     * 0.
     */
    private int page;

    /**
     * Creates the panel.
     *
     * @param core   ShadowCore core host
     * @param viewer the opening admin
     * @param kits   loaded kit registry
     * @param writer the kit file writer
     */
    public KitAdminMenu(final ShadowCore core, final Player viewer, final KitService kits, final KitWriter writer) {
        super(core, viewer);
        this.kits = kits;
        this.writer = writer;
    }

    @Override
    protected Component title() {
        return this.core.messages().render(this.viewer, "kitadmin.title");
    }

    @Override
    protected int rows() {
        return ROWS;
    }

    @Override
    protected void build() {
        final List<Kit> all = this.kits.ordered();
        // Index of the last page: 45 kits give (44)/45 = 0, 46 give 1, and 0 kits give (-1)/45 = 0
        // through integer division, with max as a further floor.
        final int pages = Math.max(0, (all.size() - 1) / PAGE_SIZE);
        // Clamping keeps the page valid after deletions shrink the list.
        this.page = Math.min(this.page, pages);

        // Slot 22 is column five of the third row, inside the kit area.
        if (all.isEmpty()) {
            set(22, ItemBuilder.of(Material.BARRIER)
                    .name(this.core.messages().render(this.viewer, "kitadmin.empty"))
                    .lore(this.core.messages().renderLines(this.viewer, "kitadmin.empty"))
                    .hideAll().build());
        }

        for (int i = 0; i < PAGE_SIZE; i++) {
            // E.g. page 1, slot 0 shows the kit at index 45.
            final int index = this.page * PAGE_SIZE + i;
            if (index >= all.size()) {
                break;
            }
            final Kit kit = all.get(index);
            set(i, icon(kit), event -> {
                // Only a plain right click deletes; every other click type, including shift-right,
                // opens the editor.
                if (event.getClick() == ClickType.RIGHT) {
                    askDelete(kit);
                    return;
                }
                playClick();
                this.core.scheduler().entity(this.viewer,
                        () -> new KitEditorMenu(this.core, this.viewer, this.kits, this.writer, kit.id()).open());
            });
        }

        // Previous sits at 45, the new-kit button at 49 and next at 53.
        final int base = PAGE_SIZE;
        if (this.page > 0) {
            set(base, MenuParts.previousPage(this.core, this.viewer, this.page + 1, pages + 1), event -> {
                this.page--;
                playClick();
                refresh();
            });
        }
        if (this.page < pages) {
            set(base + 8, MenuParts.nextPage(this.core, this.viewer, this.page + 1, pages + 1), event -> {
                this.page++;
                playClick();
                refresh();
            });
        }
        set(base + 4, MenuParts.button(this.core, this.viewer, Material.WRITABLE_BOOK,
                "kitadmin.new-kit", "kitadmin.new-kit-lore"), event -> {
            playClick();
            // createKit receives the typed text, and reopen is passed as the other callback.
            this.core.inputs().request(this.viewer, "kits.editor.ask-id",
                    this::createKit, this::reopen);
        });
    }

    /** Creates a new blank kit file with the given id, then opens its editor. */
    private void createKit(final String rawId) {
        // E.g. "  My Kit " becomes "my-kit".
        final String id = rawId.trim().toLowerCase(Locale.ROOT).replace(' ', '-');
        // The id must be 1 to 32 characters from a-z, 0-9, '_' and '-'; e.g. "Kit!" becomes "kit!"
        // and is refused.
        if (!id.matches("[a-z0-9_-]{1,32}")) {
            this.core.messages().send(this.viewer, "kits.editor.bad-id", "id", rawId);
            reopen();
            return;
        }
        if (this.writer.exists(id)) {
            this.core.messages().send(this.viewer, "kits.editor.already-exists", "kit", id);
            reopen();
            return;
        }
        // Seed the display name with the sanitized user text.
        final String shown = this.core.messages().sanitizeUserText(rawId.trim());
        if (!this.writer.create(id, "<white>" + shown)) {
            this.core.messages().send(this.viewer, "kits.editor.save-failed", "kit", id);
            reopen();
            return;
        }
        // Reloading before the editor opens lets the editor find the new kit by id.
        this.kits.loadKits();
        this.core.messages().send(this.viewer, "kits.editor.created", "kit", id);
        this.core.audit().record(this.viewer, "kit-create", id, null);
        this.core.scheduler().entity(this.viewer,
                () -> new KitEditorMenu(this.core, this.viewer, this.kits, this.writer, id).open());
    }

    /** Confirmed deletion of a kit's file. */
    private void askDelete(final Kit kit) {
        this.core.scheduler().entity(this.viewer, this.viewer::closeInventory);
        this.core.confirmations().ask(this.viewer, "kits.editor.delete-confirm", () -> {
            final File file = this.writer.fileOf(kit.id());
            // File.delete returns false on failure; only success reloads kits and writes an audit
            // entry, and both outcomes reopen the list.
            if (file.delete()) {
                this.kits.loadKits();
                this.core.messages().send(this.viewer, "kits.editor.deleted", "kit", kit.id());
                this.core.audit().record(this.viewer, "kit-delete", kit.id(), null);
            } else {
                this.core.messages().send(this.viewer, "kits.editor.delete-failed", "kit", kit.id());
            }
            reopen();
        }, this::reopen, "kit", kit.id());
    }

    private void reopen() {
        this.core.scheduler().entity(this.viewer,
                () -> new KitAdminMenu(this.core, this.viewer, this.kits, this.writer).open());
    }

    /** Builds the list icon for a kit. */
    private ItemStack icon(final Kit kit) {
        // Public kits show the rendered access label as plain text; other kits show their
        // permission node, with String.valueOf turning a null into "null".
        final String access = kit.open()
                ? this.core.messages().plain(this.core.messages().render(this.viewer, "kitadmin.access-public"))
                : String.valueOf(kit.permission());
        return ItemBuilder.of(kit.icon())
                .name(this.core.messages().parse(kit.displayName()))
                .lore(this.core.messages().renderLines(this.viewer, "kitadmin.entry-lore",
                        "id", kit.id(),
                        "items", String.valueOf(kit.items().size()),
                        "cooldown", TimeUtil.format(kit.cooldown()),
                        "mode", kit.cooldownMode().name(),
                        "access", access,
                        "cost", kit.cost().toPlainString(),
                        "levels", String.valueOf(kit.costLevels())))
                .hideAll().build();
    }
}
