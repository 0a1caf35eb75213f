/*
 * Lists poses in two tabs, the server presets and the viewer's own library, paged into the
 * layout's content slots, and applies a clicked pose to the stand through the service. The mine
 * flag picks the tab and page picks the visible slice; both reset on a tab switch, and page is
 * clamped on every build. Library rows are deleted by a two-click confirmation tracked in deleting
 * and deletingUntil. The save button asks for a name and passes it to the service with the stand.
 */
package net.lorletix.essentials.module.armorstand;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.gui.MenuEntry;
import net.lorletix.essentials.core.gui.MenuParts;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Apply or capture a pose. Two tabs: the server preset set, and your personal library
 * with its count and limit. A preset you may not use is shown as locked.
 */
final class StandPresetMenu extends StandMenu {

    /**
     * False shows the server set, true the viewer's library.
     */
    private boolean mine;
    private int page;
    /** Row being delete-armed, and until when. Deleting takes two clicks. */
    private String deleting;
    /**
     * Epoch milliseconds; an armed row shows its confirm text only while the clock is below this.
     */
    private long deletingUntil;

    StandPresetMenu(final ShadowCore core, final Player viewer, final StandService service, final Entity stand) {
        super(core, viewer, service, stand);
    }

    @Override
    protected String screen() {
        return "presets";
    }

    @Override
    protected int rows() {
        return 6;
    }

    /** One tab row, either source. */
    private record Row(String id, Component name, Material icon, Pose pose, boolean usable, boolean mine) {
    }

    /**
     * Library rows use the saved name as both id and display text, with an armor stand icon, and
     * are always usable.
     */
    private List<Row> rows(final boolean own) {
        final List<Row> out = new ArrayList<>();
        if (own) {
            for (final Map.Entry<String, Pose> entry : this.service.library.of(this.viewer.getUniqueId()).entrySet()) {
                out.add(new Row(entry.getKey(), Component.text(entry.getKey()), Material.ARMOR_STAND,
                        entry.getValue(), true, true));
            }
            return out;
        }
        for (final PosePresets.Preset preset : this.service.presets.all()) {
            // A missing icon is matched as the empty string; lowercasing lets config names in any
            // case match.
            Material icon = Material.matchMaterial(preset.icon() == null ? "" : preset.icon().toLowerCase(Locale.ROOT));
            // Falls back to an armor stand when the name matches nothing, names something that is
            // not an item, or names air.
            if (icon == null || !icon.isItem() || icon.isAir()) icon = Material.ARMOR_STAND;
            // mayUse decides per viewer; unusable presets still appear, shown locked.
            out.add(new Row(preset.id(), this.service.presetName(this.viewer, preset),
                    icon, preset.pose(), this.service.mayUse(this.viewer, preset), false));
        }
        return out;
    }

    @Override
    protected void build() {
        if (!this.ensureStand()) return;
        this.paint();

        // Tab 1: the server set.
        this.set(3, this.button("presets-tab-server", Material.BOOKSHELF,
                "armorstand.gui.presets-tab-server", "armorstand.gui.presets-tab-server-lore", true,
                !this.mine, "count", String.valueOf(this.service.presets.size())), event -> {
            this.playClick();
            // Switching tab returns to the first page, since the page index belonged to the other
            // list.
            this.mine = false;
            this.page = 0;
            this.refresh();
        });

        // Tab 2: your library, with saved count and limit.
        final int saved = this.service.library.count(this.viewer.getUniqueId());
        final int limit = this.service.poseLimit(this.viewer);
        this.set(5, this.button("presets-tab-mine", Material.WRITABLE_BOOK,
                "armorstand.gui.presets-tab-mine", "armorstand.gui.presets-tab-mine-lore", true, this.mine,
                "count", String.valueOf(saved),
                "limit", limit == Integer.MAX_VALUE ? "∞" : String.valueOf(limit)), event -> {
            this.playClick();
            this.mine = true;
            this.page = 0;
            this.refresh();
        });

        final List<Row> all = this.rows(this.mine);
        final int[] area = this.layout.contentSlots(this.rows());
        // Kept at least 1 so the page arithmetic below never divides by zero.
        final int perPage = Math.max(1, area.length);
        // Index of the last page: 30 rows at 28 per page give 29 / 28 = 1, so two pages; an empty
        // list gives -1 / 28 = 0 under Java's truncating division.
        final int last = Math.max(0, (all.size() - 1) / perPage);
        // Pulls the page back when the list shrank, e.g. after deleting the only row of the last
        // page.
        this.page = Math.min(this.page, last);
        // Asks only for as many slots as this page fills: page 1 of those 30 rows gets min(28, 30
        // - 28) = 2.
        final int[] slots = this.layout.contentSlots(this.rows(),
                Math.min(perPage, Math.max(0, all.size() - this.page * perPage)));

        final MenuEntry entry = this.layout.entry("lang:armorstand.gui.preset-name",
                "lang:armorstand.gui.preset-name-locked", "<status>", "<delete>");

        if (all.isEmpty()) {
            // Empty-tab notice; the library tab gets an extra lore line.
            this.set(22, this.button("presets-empty", Material.BARRIER,
                    this.mine ? "armorstand.gui.presets-empty-mine" : "armorstand.gui.presets-empty",
                    this.mine ? "armorstand.gui.presets-empty-mine-lore" : null, true, false));
        }
        for (int i = 0; i < perPage && i < slots.length; i++) {
            final int index = this.page * perPage + i;
            if (index >= all.size()) break;
            final Row row = all.get(index);
            // Shows confirm text only for the armed library row while the deadline has not passed.
            final boolean confirming = row.mine() && row.id().equals(this.deleting)
                    && System.currentTimeMillis() < this.deletingUntil;
            final MenuEntry.Values values = MenuEntry.Values
                    .of().put("pose", row.name()).put("id", row.id())
                    .put("status", this.core.messages().render(this.viewer,
                            row.usable() ? "armorstand.gui.preset-status" : "armorstand.gui.preset-status-locked"));
            if (row.mine()) {
                values.put("delete", this.core.messages().render(this.viewer,
                        confirming ? "armorstand.gui.preset-delete-confirm" : "armorstand.gui.preset-delete"));
            }
            this.set(slots[i], entry.item(this.viewer, row.icon(), row.usable(), values), event -> {
                // Shift-right-click on a library row deletes before any other check, so deleting
                // needs no POSE permission.
                if (row.mine() && event.isShiftClick() && event.isRightClick()) {
                    this.delete(row);
                    return;
                }
                // Locked rows report the preset permission first, then the general POSE node is
                // checked, and only then is the pose applied.
                if (!row.usable()) {
                    this.core.messages().send(this.viewer, "armorstand.pose-no-permission",
                            "pose", row.name());
                    return;
                }
                if (!this.viewer.hasPermission(StandPerms.POSE)) {
                    this.core.messages().send(this.viewer, "command.no-permission",
                            "perm", StandPerms.POSE);
                    return;
                }
                this.playClick();
                this.service.applyPose(this.viewer, this.stand, row.pose(), row.name(), this::refresh);
            });
        }
        this.backToEditor();
        // Page labels are one-based: internal page 0 with last 1 shows as 1 of 2.
        if (this.page > 0) this.set(47, MenuParts.previousPage(this.core, this.viewer,
                this.layout, this.page + 1, last + 1), event -> {
            this.playClick();
            this.page--;
            this.refresh();
        });
        this.action(49, this.button("presets-save", Material.WRITABLE_BOOK,
                "armorstand.gui.presets-save", "armorstand.gui.presets-save-lore",
                this.may(StandPerms.POSE_SAVE), false,
                "count", String.valueOf(saved),
                "limit", limit == Integer.MAX_VALUE ? "∞" : String.valueOf(limit)),
                StandPerms.POSE_SAVE, event -> this.ask("armorstand.ask-pose-name", answer ->
                        this.service.savePose(this.viewer, this.stand, answer.trim())));
        if (this.page < last) this.set(51, MenuParts.nextPage(this.core, this.viewer,
                this.layout, this.page + 1, last + 1), event -> {
            this.playClick();
            this.page++;
            this.refresh();
        });
        this.closeButton();
    }

    /** Two clicks within five seconds: the first arms, the second deletes. */
    private void delete(final Row row) {
        final long now = System.currentTimeMillis();
        // A click on another row, or after the deadline, re-arms instead of deleting, so a stale
        // first click never counts.
        if (!row.id().equals(this.deleting) || now > this.deletingUntil) {
            this.deleting = row.id();
            this.deletingUntil = now + 5000;
            this.playClick();
            this.refresh();
            return;
        }
        // Disarms before deleting so any further click starts a fresh two-click cycle.
        this.deleting = null;
        // The deleted message is sent only when the library reports a removal.
        if (this.service.library.delete(this.viewer.getUniqueId(), row.id())) {
            this.core.messages().send(this.viewer, "armorstand.pose-deleted", "pose", row.id());
        }
        this.playClick();
        this.refresh();
    }
}
