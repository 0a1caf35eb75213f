/*
 * Draws the five-row copy screen for one stand and wires its buttons to the service. The paste
 * selection and the clipboard are read from the service by viewer on every build. The seven part
 * toggles therefore only flip that selection and call refresh, which redraws their dye colours.
 * Copy, paste, clone and, for armor stands only, the item button each hand the click to one
 * service method, behind its own permission.
 */
package net.lorletix.essentials.module.armorstand;

import java.util.Set;

import net.lorletix.essentials.ShadowCore;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Copy, paste, clone and item screen. */
final class StandCopyMenu extends StandMenu {

    /**
     * Parallel to CHOICE_SLOTS: the part at index i is drawn in slot CHOICE_SLOTS[i], so both
     * arrays must keep the same length and order. EQUIPMENT is last, in slot 16.
     */
    private static final StandPart[] CHOICES = {StandPart.POSE, StandPart.FLAGS, StandPart.NAME,
            StandPart.LOCKS, StandPart.SCALE, StandPart.LOOK, StandPart.EQUIPMENT};

    private static final int[] CHOICE_SLOTS = {10, 11, 12, 13, 14, 15, 16};

    StandCopyMenu(ShadowCore core, Player viewer, StandService service, Entity stand) {
        super(core, viewer, service, stand);
    }

    @Override
    protected String screen() {
        return "copy";
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    protected void build() {
        // A false result from ensureStand ends the build before any slot is painted.
        if (!ensureStand()) return;
        paint();

        // The parts in this set are the ones a paste will apply. Each part in it gets a lime dye,
        // and any other part a gray one.
        Set<StandPart> chosen = service.pasteParts(viewer);
        // Copying equipment duplicates items, so it has its own permission.
        boolean items = viewer.hasPermission("shadowessentials.armorstand.copy.equipment");

        for (int index = 0; index < CHOICES.length; index++) {
            StandPart part = CHOICES[index];
            // Without the equipment permission no EQUIPMENT button is set, so slot 16 gets no
            // toggle.
            if (part == StandPart.EQUIPMENT && !items) continue;
            boolean on = chosen.contains(part);
            set(CHOICE_SLOTS[index], button("copy-part-" + part.key(),
                            on ? Material.LIME_DYE : Material.GRAY_DYE,
                            "armorstand.gui.copy-part", "armorstand.gui.copy-part-" + part.key() + "-lore",
                            true, on, "part", core.messages().render(viewer, "armorstand.part-" + part.key()),
                            "state", state(on)),
                    event -> {
                        playClick();
                        service.togglePastePart(viewer, part);
                        // The selection is held by the service, not by this menu, so the redraw is
                        // what shows the new dye.
                        refresh();
                    });
        }

        // A null clipboard means nothing has been copied yet. The paste button then uses the empty
        // lore and a blank kind placeholder.
        StandSnapshot<ItemStack> clip = service.clipboard(viewer);

        action(20, button("copy", Material.PAPER, "armorstand.gui.copy", "armorstand.gui.copy-lore",
                        may("shadowessentials.armorstand.copy"), false),
                "shadowessentials.armorstand.copy", event -> service.copy(viewer, stand, this::refresh));

        action(21, button("paste", Material.MAP, "armorstand.gui.paste",
                        clip == null ? "armorstand.gui.paste-empty-lore" : "armorstand.gui.paste-lore",
                        may("shadowessentials.armorstand.copy"), clip != null,
                        "kind", clip == null ? ""
                                : core.messages().render(viewer, clip.kind() == StandKind.MANNEQUIN
                                ? "armorstand.kind-mannequin" : "armorstand.kind-armor-stand")),
                "shadowessentials.armorstand.copy", event -> service.paste(viewer, stand, this::refresh));

        action(23, button("clone", Material.SHEEP_SPAWN_EGG, "armorstand.gui.clone", "armorstand.gui.clone-lore",
                        may("shadowessentials.armorstand.clone"), false),
                "shadowessentials.armorstand.clone", event -> {
                    // The menu is closed before the clone is made, so this screen is never
                    // refreshed after cloning.
                    close();
                    service.cloneStand(viewer, stand);
                });

        // The item button is drawn for armor stands only. Its lore switches to the paying variant
        // when mustPay is true for this viewer.
        if (kind() == StandKind.ARMOR_STAND) {
            action(24, button("item", Material.ARMOR_STAND, "armorstand.gui.item",
                            service.mustPay(viewer) ? "armorstand.gui.item-pay-lore" : "armorstand.gui.item-lore",
                            may("shadowessentials.armorstand.item"), false),
                    "shadowessentials.armorstand.item", event -> service.giveItem(viewer, stand));
        }

        backToEditor();
        closeButton();
    }
}
