/*
 * Builds a six-row skin picker showing the viewer's current skin on their own head, up to fourteen
 * configured presets, up to seven recent skins, and buttons for typing a name, typing a link,
 * resetting and closing. open() shows the menu at once and loads the viewer's record from
 * SkinManager in the background. When the record arrives it is stored and the menu is redrawn.
 * Every pick from a preset, a history entry or typed input goes through choose(), which runs the
 * checks and then closes the menu and hands the source to SkinManager.change.
 */
package net.lorletix.essentials.module.skin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.gui.Menu;
import net.lorletix.essentials.core.gui.MenuLayout;
import net.lorletix.essentials.core.gui.MenuParts;
import net.lorletix.essentials.core.util.ItemBuilder;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/** The quick skin picker: the current skin, presets, the last applied skins and entry points. */
final class SkinMenu extends Menu {

    private final SkinManager skins;
    private final MenuLayout layout;
    private List<String> history = List.of();
    /**
     * Stays false until the record callback runs, so later open() calls, such as the reopen after
     * typed input, do not fetch the record again.
     */
    private boolean historyLoaded;

    SkinMenu(ShadowCore core, Player viewer, SkinManager skins) {
        super(core, viewer);
        this.skins = skins;
        this.layout = new MenuLayout(core.configs().get("menus/skins.yml"), core.messages());
    }

    @Override
    protected Component title() {
        String value = layout.string("title", "lang:skin.gui.title");
        // The prefix test ignores case, so "LANG: skin.gui.title" renders the message key
        // "skin.gui.title" for the viewer. Any other value is parsed as markup text.
        if (value.regionMatches(true, 0, "lang:", 0, 5)) {
            return core.messages().render(viewer, value.substring(5).trim());
        }
        return core.messages().parse(value);
    }

    @Override
    protected int rows() {
        // Must stay 6, matching the row count passed to paintBackground and the highest slot used
        // below (50).
        return 6;
    }

    @Override
    public void open() {
        // Show the menu at once, fill in the history when it arrives.
        super.open();
        if (historyLoaded) {
            return;
        }
        // The callback runs on the viewer's entity scheduler. It redraws only while this menu is
        // still the top inventory, so a closed menu, or another menu the viewer has since opened,
        // is not touched. A null record still marks the history as loaded, leaving it empty.
        skins.record(viewer.getUniqueId()).thenAccept(record -> core.scheduler().entity(viewer, () -> {
            historyLoaded = true;
            history = record == null ? List.of() : record.history();
            if (viewer.getOpenInventory().getTopInventory().getHolder() == this) {
                refresh();
            }
        }));
    }

    @Override
    protected void build() {
        // The background is painted first so the items set afterwards replace it in their slots.
        MenuParts.paintBackground(this, layout, 6, (slot, item) -> set(slot.intValue(), item));

        // The current skin, worn by the viewer's own head.
        String current = skins.sourceOf(viewer.getUniqueId());
        ItemBuilder head = ItemBuilder.of(Material.PLAYER_HEAD)
                .name(core.messages().render(viewer, "skin.gui.current"))
                .lore(core.messages().renderLines(viewer, "skin.gui.current-lore",
                        "source", current.isEmpty()
                                ? core.messages().render(viewer, "skin.info.default") : Component.text(current)))
                .hideAll();
        // The owner profile is set only when the meta really is a SkullMeta. The head then shows
        // the viewer's profile.
        head.meta(meta -> {
            if (meta instanceof SkullMeta skull) {
                skull.setPlayerProfile(viewer.getPlayerProfile());
            }
        });
        set(4, head.build());

        // The presets, a grid with room for plenty of them.
        int[] presetSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25};
        // Presets fill the fourteen slots in the map's iteration order, and any beyond the
        // fourteenth are not shown.
        int slotIndex = 0;
        for (var preset : skins.settings().presets().entrySet()) {
            if (slotIndex >= presetSlots.length) {
                break;
            }
            String id = preset.getKey();
            SkinSource inner = SkinSource.parse(preset.getValue());
            ItemBuilder item = ItemBuilder.of(Material.PLAYER_HEAD)
                    .name(core.messages().render(viewer, "skin.gui.preset", "preset", id))
                    .lore(core.messages().renderLines(viewer, "skin.gui.preset-lore", "source", preset.getValue()))
                    .hideAll();
            // Only name sources can be shown as a textured head by owner; link and file presets
            // keep the plain player head.
            if (inner != null && inner.kind() == SkinSource.Kind.NAME) {
                item.skullOwner(inner.value());
            }
            // A click passes "preset:" plus the id rather than the preset's own source text, so it
            // is checked under the preset permission.
            final int presetSlot = presetSlots[slotIndex++];
            set(presetSlot, item.build(), event -> choose("preset:" + id, "shadowessentials.skin.preset"));
        }
        // The gray dye takes the middle preset slot only when no presets are configured at all.
        if (skins.settings().presets().isEmpty()) {
            set(13, ItemBuilder.of(Material.GRAY_DYE)
                    .name(core.messages().render(viewer, "skin.gui.no-presets")).hideAll().build());
        }

        // The last skins applied.
        int[] historySlots = {28, 29, 30, 31, 32, 33, 34};
        // Entry i always goes to historySlots[i], so an entry that fails to parse leaves its slot
        // empty instead of shifting later entries left.
        for (int i = 0; i < history.size() && i < historySlots.length; i++) {
            String source = history.get(i);
            SkinSource parsed = SkinSource.parse(source);
            if (parsed == null) {
                continue;
            }
            ItemBuilder item = ItemBuilder.of(Material.PLAYER_HEAD)
                    .name(core.messages().render(viewer, "skin.gui.history", "source", source))
                    .lore(core.messages().renderLines(viewer, "skin.gui.history-lore"))
                    .hideAll();
            if (parsed.kind() == SkinSource.Kind.NAME) {
                item.skullOwner(parsed.value());
            }
            // The switch covers all four kinds. Link and file skins share the url permission.
            final String permission = switch (parsed.kind()) {
                case NAME -> "shadowessentials.skin.name";
                case URL, FILE -> "shadowessentials.skin.url";
                case PRESET -> "shadowessentials.skin.preset";
            };
            set(historySlots[i], item.build(), event -> choose(source, permission));
        }

        // Entry points: a name, a link, reset.
        set(layout.buttonSlot("by-name", 47),
                button("by-name", Material.NAME_TAG, "skin.gui.by-name", "skin.gui.by-name-lore",
                        viewer.hasPermission("shadowessentials.skin.name")),
                event -> ask("skin.gui.ask-name", "shadowessentials.skin.name", input -> input));
        // A missing MineSkin key only changes the lore; the button still asks for a link.
        boolean mineSkinReady = skins.settings().mineSkinReady();
        set(layout.buttonSlot("by-link", 48),
                button("by-link", Material.PAINTING, "skin.gui.by-link",
                        mineSkinReady ? "skin.gui.by-link-lore" : "skin.gui.by-link-no-key",
                        viewer.hasPermission("shadowessentials.skin.url")),
                event -> ask("skin.gui.ask-link", "shadowessentials.skin.url", input -> "url:" + input));
        set(layout.buttonSlot("reset", 50),
                button("reset", Material.MILK_BUCKET, "skin.gui.reset", "skin.gui.reset-lore", true),
                event -> {
                    playClick();
                    // Reset checks the cooldown but not a permission, which is why its button is
                    // built with allowed set to true.
                    if (cooling()) {
                        return;
                    }
                    close();
                    skins.reset(viewer, viewer);
                });
        set(layout.buttonSlot("close", 49), MenuParts.close(core, viewer, layout), event -> close());
    }

    /**
     * The lore is copied into a new list so the no-permission lines can be appended under the
     * normal lore. The material comes from the layout, falling back to the given default.
     */
    private ItemStack button(String id, Material fallback, String nameKey, String loreKey, boolean allowed) {
        List<Component> lore = new ArrayList<>(core.messages().renderLines(viewer, loreKey));
        if (!allowed) {
            lore.addAll(core.messages().renderLines(viewer, "skin.gui.no-permission"));
        }
        return ItemBuilder.of(layout.buttonMaterial(id, fallback))
                .name(core.messages().render(viewer, nameKey))
                .lore(lore)
                .hideAll()
                .build();
    }

    private boolean cooling() {
        // The time left is in milliseconds; zero or less means no cooldown is running, and no
        // message is sent.
        long left = skins.cooldownLeft(viewer);
        if (left <= 0) {
            return false;
        }
        core.messages().send(viewer, "skin.cooldown", "time", TimeUtil.formatMillis(left));
        return true;
    }

    /**
     * Checks run in order: permission, parse, blocked name (skipped with the admin permission),
     * then cooldown. Each failure sends its own message and leaves the menu open.
     */
    private void choose(String raw, String permission) {
        playClick();
        if (!viewer.hasPermission(permission)) {
            core.messages().send(viewer, "command.no-permission", "perm", permission);
            return;
        }
        SkinSource source = SkinSource.parse(raw);
        if (source == null) {
            core.messages().send(viewer, "skin.bad-source", "source", raw);
            return;
        }
        if (source.kind() == SkinSource.Kind.NAME && skins.settings().blocked(source.value())
                && !viewer.hasPermission("shadowessentials.skin.admin")) {
            core.messages().send(viewer, "skin.blocked-name", "name", source.value());
            return;
        }
        if (cooling()) {
            return;
        }
        close();
        skins.change(viewer, viewer, source);
    }

    private void ask(String promptKey, String permission, UnaryOperator<String> toSource) {
        playClick();
        if (!viewer.hasPermission(permission)) {
            core.messages().send(viewer, "command.no-permission", "perm", permission);
            return;
        }
        // The answer is trimmed before conversion. The by-name button passes it unchanged, so a
        // bare word parses as a name, while the by-link button prefixes "url:". The second
        // callback reopens the menu on the viewer's entity scheduler; the history is not fetched
        // again.
        core.inputs().request(viewer, promptKey, answer -> choose(toSource.apply(answer.trim()), permission),
                () -> core.scheduler().entity(viewer, this::open));
    }
}
