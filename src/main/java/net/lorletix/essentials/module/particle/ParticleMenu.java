/*
 * Builds a paged chest menu of the particle effects the viewer may use, optionally narrowed to one
 * group. Clicking an effect wears it in its default colour, announces it and rebuilds the menu. A
 * fixed button in slot 4 takes off whatever is worn. Slot positions, button materials and the
 * title come from menus/particles.yml through MenuLayout, and language keys are the fallback. The
 * page field persists across refreshes, so each build clamps it against the current list before
 * placing items.
 */
package net.lorletix.essentials.module.particle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.gui.Menu;
import net.lorletix.essentials.core.gui.MenuEntry;
import net.lorletix.essentials.core.gui.MenuLayout;
import net.lorletix.essentials.core.gui.MenuParts;
import net.lorletix.essentials.core.text.MessageService;
import net.lorletix.essentials.core.util.ItemBuilder;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The particle chooser, optionally limited to one group.
 */
public final class ParticleMenu extends Menu {

    private final ParticleService particles;
    private final String group;          // null = every group
    private final MenuLayout layout;
    /**
     * Zero-based page index kept between refreshes; the previous and next buttons change it, and
     * build() clamps it.
     */
    private int page;

    public ParticleMenu(ShadowCore core, Player viewer,
                        ParticleService particles, String group) {
        super(core, viewer);
        this.particles = particles;
        this.group = group;
        this.layout = new MenuLayout(core.configs().get("menus/particles.yml"),
            core.messages());
    }

    @Override
    protected Component title() {
        // A non-blank "title" in the layout file replaces the language keys; when there is no
        // group filter, its group placeholder becomes an empty string.
        String override = layout.string("title", null);
        if (override != null && !override.isBlank()) {
            return core.messages().parse(override, "group",
                group == null ? "" : group);
        }
        return core.messages().render(viewer, group == null
                ? "particles.menu-title" : "particles.menu-title-group",
            "group", group);
    }

    @Override
    protected int rows() {
        return layout.rows(6);
    }

    @Override
    protected void build() {
        int rows = rows();
        MenuParts.paintBackground(this, layout, rows, this::set);

        List<ParticleEffect> shown = new ArrayList<>();
        for (ParticleEffect effect : particles.availableTo(viewer)) {
            // The group match ignores case, so a filter of "Fire" also keeps effects in group
            // "fire".
            if (group != null && !effect.group().equalsIgnoreCase(group)) {
                continue;
            }
            shown.add(effect);
        }

        int[] full = layout.contentSlots(rows);
        // Forcing perPage to at least 1 keeps the page arithmetic below from dividing by zero when
        // the layout defines no content slots.
        int perPage = Math.max(1, full.length);
        // This is the last zero-based page index, not a page count: 45 effects on 28 slots gives
        // 44 / 28 = 1, so pages 0 and 1; an empty list gives -1 / 28, which Java truncates to 0.
        int pages = Math.max(0, (shown.size() - 1) / Math.max(1, perPage));
        // Pulls the page back when the list has shrunk since the last build, for example after a
        // permission change, so a refresh never lands past the end.
        page = Math.min(page, pages);
        // Asks the layout for only as many slots as this page fills: with 45 effects and 28 per
        // page, page 1 gets 45 - 28 = 17 slots.
        int[] slots = layout.contentSlots(rows,
            Math.min(perPage, Math.max(0, shown.size() - page * perPage)));

        if (shown.isEmpty()) {
            set(slots[slots.length / 2], ItemBuilder.of(Material.BARRIER)
                .name(core.messages().render(viewer, "particles.menu-empty")).hideAll().build());
        }

        // The loop stops at the first index past the list, so slots[i] is only read for i below
        // the count requested above.
        for (int i = 0; i < perPage; i++) {
            int index = page * perPage + i;
            if (index >= shown.size()) {
                break;
            }
            ParticleEffect effect = shown.get(index);
            set(slots[i], icon(effect), event -> {
                // Wearing from the menu always uses the effect's own default colour.
                particles.wear(viewer, effect, effect.colour());
                core.messages().send(viewer, "particles.now-wearing",
                    "effect", MessageService.formatted(effect.displayName()));
                playClick();
                // A rebuild is needed so every icon's status line and the take-off button reflect
                // the new worn effect.
                refresh();
            });
        }

        // Take-off button, top middle.
        ParticleService.Worn worn = particles.wornBy(viewer.getUniqueId());
        // The button material can be overridden under the "worn" and "none-worn" keys, with a milk
        // bucket or a glass bottle as the defaults.
        ItemStack take = ItemBuilder.of(layout.buttonMaterial(
                worn == null ? "none-worn" : "worn",
                worn == null ? Material.GLASS_BOTTLE : Material.MILK_BUCKET))
            .name(core.messages().render(viewer, worn == null
                ? "particles.menu-none-worn" : "particles.menu-take-off"))
            .hideAll()
            .build();
        // With nothing worn, the button is shown without a click handler, so clicking it does
        // nothing.
        if (worn == null) {
            set(4, take);
        } else {
            set(4, take, event -> {
                particles.clear(viewer);
                core.messages().send(viewer, "particles.taken-off");
                playClick();
                refresh();
            });
        }

        // The bottom row starts at rows * 9 - 9, so with 6 rows the previous, close and next
        // buttons sit in slots 45, 49 and 53; the page numbers are passed one-based.
        if (page > 0) {
            set(rows * 9 - 9, MenuParts.previousPage(core, viewer, layout, page + 1, pages + 1), event -> { page--; playClick(); refresh(); });
        }
        if (page < pages) {
            set(rows * 9 - 1, MenuParts.nextPage(core, viewer, layout, page + 1, pages + 1), event -> { page++; playClick(); refresh(); });
        }
        set(rows * 9 - 5, MenuParts.close(core, viewer, layout), event -> close());
    }

    private ItemStack icon(ParticleEffect effect) {
        ParticleService.Worn worn = particles.wornBy(viewer.getUniqueId());
        // An icon counts as worn when the stored effect id matches this effect's id; the boolean
        // drives both the status text and the item passed to the layout.
        boolean wearing = worn != null && worn.effect().equals(effect.id());

        List<Component> description = new ArrayList<>();
        for (String line : effect.lore()) {
            description.add(core.messages().parse(line));
        }
        MenuEntry.Values values = MenuEntry.Values.of()
            .put("effect", effect.id())
            .put("title", core.messages().parse(effect.displayName()))
            .put("group", effect.group())
            .put("shape", effect.shape().name().toLowerCase(Locale.ROOT))
            .put("particle", effect.particle().name().toLowerCase(Locale.ROOT))
            .putLines("description", description)
            .put("status", core.messages().render(viewer, wearing
                ? "particles.menu-wearing" : "particles.menu-click"));
        // The colourable value is only supplied for colourable effects, so the "<colourable>" lore
        // line gets a value just for those.
        if (effect.colourable()) {
            values.put("colourable", core.messages().render(viewer, "particles.menu-colourable"));
        }
        // Default name and lore template: placeholders in angle brackets take the values above,
        // and "lang:" lines name language keys; the layout file can replace this template.
        return layout.entry("<title>", "<title>", "<description>",
            "", "lang:particles.menu-shape", "lang:particles.menu-particle",
            "<colourable>", "", "<status>")
            .glowDefault("when-available")
            .item(viewer, effect.icon(), wearing, values);
    }
}
