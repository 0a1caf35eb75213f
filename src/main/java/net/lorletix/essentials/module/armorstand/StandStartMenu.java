/*
 * Builds the three-row entry screen of the stand editor. It holds a help book that shows the
 * service's select range, a button that spawns an armor stand, a button that gives the tool, and a
 * mannequin spawn button that is added only when the viewer has its permission. Both spawn buttons
 * ask the service for a new entity and open a StandEditorMenu on it, while the tool button hands
 * over the tool and closes the screen.
 */
package net.lorletix.essentials.module.armorstand;

import net.lorletix.essentials.ShadowCore;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * The entry screen of the stand workbench: spawning a stand and fetching the
 * tool.
 */
final class StandStartMenu extends StandMenu {

    StandStartMenu(ShadowCore core, Player viewer, StandService service) {
        super(core, viewer, service, null);
    }

    /**
     * The screen key given to the base menu.
     */
    @Override protected String screen() { return "start"; }
    @Override protected int rows()      { return 3; }

    @Override
    protected void build() {
        paint();

        set(4, button("start-help", Material.BOOK, "armorstand.gui.start-help",
                "armorstand.gui.start-help-lore", true, false,
                "range", String.valueOf((int) service.selectRange())));

        // Spawn — armor stand
        action(11, button("spawn", Material.ARMOR_STAND, "armorstand.gui.button-spawn",
                        service.mustPay(viewer) ? "armorstand.gui.button-spawn-pay-lore"
                                                : "armorstand.gui.button-spawn-lore",
                        may("shadowessentials.armorstand.spawn"), false),
                "shadowessentials.armorstand.spawn", e -> {
                    Entity spawned = service.spawn(viewer, StandKind.ARMOR_STAND);
                    // The service can return null from spawn, so the editor opens only when an
                    // entity actually came back.
                    if (spawned != null) new StandEditorMenu(core, viewer, service, spawned).open();
                });

        // The tool
        action(13, button("tool", Material.BREEZE_ROD, "armorstand.gui.button-tool",
                        "armorstand.gui.button-tool-lore", may("shadowessentials.armorstand.tool"), true),
                "shadowessentials.armorstand.tool", e -> {
                    // The tool is built for this viewer and given, the confirmation is sent, and
                    // the menu then closes because nothing is left to do here.
                    service.give(viewer, service.tool(viewer));
                    core.messages().send(viewer, "armorstand.tool-given");
                    close();
                });

        // Spawn — mannequin, only shown with its permission
        if (may("shadowessentials.armorstand.spawn.mannequin")) {
            // This button is always passed as enabled because the surrounding check has already
            // proved the permission, unlike the two buttons above, which pass may(...).
            action(15, button("spawn-mannequin", Material.PLAYER_HEAD, "armorstand.gui.button-spawn-mannequin",
                            "armorstand.gui.button-spawn-mannequin-lore", true, false),
                    "shadowessentials.armorstand.spawn.mannequin", e -> {
                        Entity spawned = service.spawn(viewer, StandKind.MANNEQUIN);
                        if (spawned != null) new StandEditorMenu(core, viewer, service, spawned).open();
                    });
        }

        // The close button is added last, after every action slot is placed.
        closeButton();
    }
}
