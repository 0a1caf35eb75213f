/*
 * Builds the five-row look screen for one stand. After ensureStand passes and the background is
 * painted, a Mannequin gets buttons for skin, pose, description, main hand and one toggle per skin
 * part, all read from a single look snapshot and all gated by the mannequin permission through
 * action. Direct edits go through change, which refreshes the menu so build runs again with fresh
 * values; typed answers go through ask, which re-opens the menu once the answer is handled. Any
 * other stand gets a single unavailable tile, and every stand gets the back and close buttons.
 */
package net.lorletix.essentials.module.armorstand;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.inventory.MainHand;

/**
 * <p>
 * The mannequin's look: skin, pose, description, main hand and skin parts.
 * Armor stands get a single "unavailable" tile instead.
 * </p>
 */
final class StandLookMenu extends StandMenu {

    /**
     * PARTS[i] is shown in PART_SLOTS[i], so both arrays are read with the same index in enum
     * declaration order.
     */
    private static final SkinPart[] PARTS = SkinPart.values();
    /** Skin part toggles, slots 19..25 side by side. */
    private static final int[] PART_SLOTS = {19, 20, 21, 22, 23, 24, 25};

    StandLookMenu(final ShadowCore core, final Player viewer, final StandService service, final Entity stand) {
        super(core, viewer, service, stand);
    }

    @Override
    protected String screen() {
        return "look";
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    protected void build() {
        // ensureStand has already denied and closed the menu when it returns false, so nothing
        // else is placed.
        if (!ensureStand()) {
            return;
        }
        paint();

        // The snapshot only labels the buttons at build time; the click handlers read the entity
        // again when they run.
        if (this.stand instanceof Mannequin mannequin) {
            final StandSnapshot.MannequinLook look = StandAdapter.look(mannequin);
            final boolean allowed = may("shadowessentials.armorstand.mannequin");

            // The tile glows only while a custom skin is set; otherwise its value shows the
            // default label.
            action(10, button("look-skin", Material.PLAYER_HEAD, "armorstand.gui.look-skin",
                    "armorstand.gui.look-skin-lore", allowed, look.skin() != null,
                    "value", look.skin() == null ? plain("armorstand.gui.look-default") : look.skin()),
                    "shadowessentials.armorstand.mannequin", event -> {
                if (event.isRightClick()) {
                    // Right-click resets to the default profile.
                    change("look:skin", entity -> ((Mannequin) entity).setProfile(Mannequin.defaultProfile()));
                } else {
                    // Left-click asks for a skin.
                    ask("armorstand.ask-skin", answer ->
                            this.service.applySkin(this.viewer, this.stand, answer.trim(), null));
                }
            });

            // Left-click steps forward, right-click back through the valid poses.
            action(11, button("look-pose", Material.RED_BED, "armorstand.gui.look-pose",
                    "armorstand.gui.look-pose-lore", allowed, false,
                    "value", look.entityPose().toLowerCase(Locale.ROOT).replace('_', ' ')),
                    "shadowessentials.armorstand.mannequin", event -> change("look:pose", entity -> {
                // The poses are copied and sorted by ordinal so that stepping always follows the
                // same order.
                final List<Pose> poses = new ArrayList<>(Mannequin.validPoses());
                poses.sort(Comparator.comparingInt(Pose::ordinal));
                // With no valid poses there is nothing to step to, so the pose is left unchanged.
                if (poses.isEmpty()) {
                    return;
                }
                // A current pose outside the list gives -1, so a left-click lands on index 0. With
                // four poses, a right-click from index 0 gives floorMod(-1, 4) = 3 and wraps to
                // the last pose.
                final int index = poses.indexOf(entity.getPose());
                final int next = Math.floorMod(index + (event.isRightClick() ? -1 : 1), poses.size());
                StandAdapter.entityPose((Mannequin) entity, poses.get(next).name());
            }));

            // Description: default, hidden or custom.
            final net.kyori.adventure.text.Component description = mannequin.getDescription();
            // A null description shows the default label and an empty one shows the hidden label.
            // Any other description shows the mannequin's current text rendered plain.
            final String shown = look.description() == null ? plain("armorstand.gui.look-default")
                    : look.description().isEmpty() ? plain("armorstand.gui.look-hidden")
                    : this.core.messages().plain(description);
            action(12, button("look-description", Material.OAK_SIGN, "armorstand.gui.look-description",
                    "armorstand.gui.look-description-lore", allowed, false, "value", shown),
                    "shadowessentials.armorstand.mannequin", event -> {
                // Shift is tested first, so a shift-right-click restores the default instead of
                // hiding the description.
                if (event.isShiftClick()) {
                    // Shift-click restores the default description.
                    change("look:description", entity ->
                            ((Mannequin) entity).setDescription(Mannequin.defaultDescription()));
                } else if (event.isRightClick()) {
                    // Right-click hides it.
                    change("look:description", entity ->
                            ((Mannequin) entity).setDescription(net.kyori.adventure.text.Component.empty()));
                } else {
                    ask("armorstand.ask-description", answer -> {
                        // A null result from typedName applies nothing. The edit passes no refresh
                        // callback because ask re-opens the menu anyway.
                        final net.kyori.adventure.text.Component text = this.service.typedName(this.viewer, answer);
                        if (text != null) {
                            this.service.edit(this.viewer, this.stand, "look:description",
                                    entity -> ((Mannequin) entity).setDescription(text), null);
                        }
                    });
                }
            });

            // Toggles the main hand.
            action(13, button("look-hand", Material.SHIELD, "armorstand.gui.look-hand",
                    "armorstand.gui.look-hand-lore", allowed, false, "value",
                    plain(look.leftHanded() ? "armorstand.gui.look-hand-left" : "armorstand.gui.look-hand-right")),
                    "shadowessentials.armorstand.mannequin", event -> change("look:hand", entity -> {
                final Mannequin target = (Mannequin) entity;
                // Any hand other than LEFT becomes LEFT.
                target.setMainHand(target.getMainHand() == org.bukkit.inventory.MainHand.LEFT
                        ? org.bukkit.inventory.MainHand.RIGHT : org.bukkit.inventory.MainHand.LEFT);
            }));

            // One toggle per skin part.
            for (int index = 0; index < PARTS.length; index++) {
                final SkinPart part = PARTS[index];
                // On parts show a glowing leather chestplate and off parts show gray dye.
                final boolean on = part.in(look.skinParts());
                action(PART_SLOTS[index], button("look-part-" + part.key(),
                        on ? Material.LEATHER_CHESTPLATE : Material.GRAY_DYE,
                        "armorstand.gui.look-part-" + part.key(), "armorstand.gui.look-part-lore",
                        allowed, on, "state", state(on)),
                        "shadowessentials.armorstand.mannequin", event -> change("look:parts", entity -> {
                    final Mannequin target = (Mannequin) entity;
                    // The parts are read from the entity at click time, so each toggle starts from
                    // the current state.
                    StandAdapter.skinParts(target, part.toggle(StandAdapter.look(target).skinParts()));
                }));
            }
        } else {
            set(22, button("unavailable", Material.BARRIER, "armorstand.gui.look-armor-stand", null, true, false));
        }

        // With five rows the back button sits in slot 36 and the close button in slot 44.
        backToEditor();
        closeButton();
    }
}
