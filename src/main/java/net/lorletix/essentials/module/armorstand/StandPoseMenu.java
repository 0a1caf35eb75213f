/*
 * Edits one armor stand's pose from a six-row menu: a doll of six limbs selects the part, a row of
 * step buttons picks the ladder rung, and three axis buttons add or subtract that step on the
 * selected part. Mirror, flip and reset buttons rewrite a part or the whole pose at once. The
 * selected part and step index are menu state kept across refreshes. Every pose edit reads the
 * stand's current pose inside change, derives a new Pose from it and writes it back, labelled
 * "pose:" plus the key of the part touched or "all".
 */
package net.lorletix.essentials.module.armorstand;

import java.util.List;
import java.util.Locale;

import net.lorletix.essentials.ShadowCore;

import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Pose editing in place. Select a part from the doll, then nudge one axis with a ladder
 * step, or mirror that limb onto its twin, or flip the whole figure, or reset a part
 * (shift).
 */
final class StandPoseMenu extends StandMenu {

    /**
     * Five step buttons; ladder entries past the fifth get no button.
     */
    private static final int[] STEP_SLOTS = {29, 30, 31, 32, 33};

    /**
     * The right arm is selected when the menu opens.
     */
    private PosePart selected = PosePart.RIGHT_ARM;
    private int step;

    StandPoseMenu(final ShadowCore core, final Player viewer, final StandService service, final Entity stand) {
        super(core, viewer, service, stand);
        // Starts on the second ladder rung when there are at least two, otherwise on the first.
        this.step = Math.min(1, this.service.poseSteps().size() - 1);
    }

    @Override
    protected String screen() {
        return "pose";
    }

    @Override
    protected int rows() {
        return 6;
    }

    private double stepValue() {
        final List<Double> list = this.service.poseSteps();
        // Clamps the index into the ladder, so index 3 on a two-entry ladder reads entry 1.
        return list.get(Math.max(0, Math.min(this.step, list.size() - 1)));
    }

    @Override
    protected void build() {
        if (!this.ensureStand()) return;
        this.paint();

        // Only armor stands have a pose; anything else gets a notice instead of controls.
        if (!(this.stand instanceof ArmorStand armor)) {
            // Non-stands get this notice plus the back and close buttons, and nothing that would
            // cast the entity to ArmorStand.
            this.set(22, this.button("unavailable", Material.BARRIER,
                    "armorstand.gui.pose-mannequin", null, true, false));
            this.backToEditor();
            this.closeButton();
            return;
        }
        // Read once for labels; each handler re-reads the pose inside its edit, so consecutive
        // clicks build on the latest angles.
        final Pose pose = StandAdapter.pose(armor);

        // The doll. Each limb shows its current angles; clicking selects it.
        this.part(4, PosePart.HEAD, Material.PLAYER_HEAD, pose);
        this.part(12, PosePart.RIGHT_ARM, Material.STICK, pose);
        this.part(13, PosePart.BODY, Material.LEATHER_CHESTPLATE, pose);
        this.part(14, PosePart.LEFT_ARM, Material.STICK, pose);
        this.part(21, PosePart.RIGHT_LEG, Material.LEATHER_LEGGINGS, pose);
        this.part(23, PosePart.LEFT_LEG, Material.LEATHER_LEGGINGS, pose);

        // Nudge step.
        final List<Double> steps = this.service.poseSteps();
        // Stops at whichever runs out first, the ladder or STEP_SLOTS.
        for (int i = 0; i < steps.size() && i < STEP_SLOTS.length; i++) {
            final int index = i;
            final String value = Angles.format(steps.get(i));
            // The rung matching the current index is flagged; clicking stores that button's own
            // index rather than cycling.
            this.set(STEP_SLOTS[i], this.button("pose-step", Material.CLOCK,
                    "armorstand.gui.pose-step", "armorstand.gui.pose-step-lore", true, i == this.step,
                    "step", value), event -> {
                this.playClick();
                this.step = index;
                this.refresh();
            });
        }

        // X / Y / Z for the selected part. Labels show the part and current value live.
        this.axis(38, Axis.X, Material.RED_CONCRETE, pose);
        this.axis(40, Axis.Y, Material.LIME_CONCRETE, pose);
        this.axis(42, Axis.Z, Material.LIGHT_BLUE_CONCRETE, pose);

        // Whole-figure pose tools.
        final String partName = this.plain("armorstand.gui.part-" + this.selected.key());
        final String otherName = this.plain("armorstand.gui.part-" + this.selected.opposite().key());
        // Labelled with the opposite part's key because mirrorOnto(selected) is called on the
        // current pose; a centred selection switches the lore to its centre variant.
        this.action(8, this.button("pose-mirror", Material.GLASS_PANE,
                "armorstand.gui.pose-mirror",
                this.selected.centred() ? "armorstand.gui.pose-mirror-centre-lore"
                        : "armorstand.gui.pose-mirror-lore",
                true, false, "part", partName, "other", otherName), StandPerms.POSE, event ->
                this.change("pose:" + this.selected.opposite().key(),
                        entity -> StandAdapter.pose((ArmorStand) entity,
                                StandAdapter.pose((ArmorStand) entity).mirrorOnto(this.selected))));
        // Labelled "pose:all" because flipped() returns a new whole-figure pose.
        this.action(17, this.button("pose-flip", Material.ARMOR_STAND,
                "armorstand.gui.pose-flip", "armorstand.gui.pose-flip-lore", true, false), StandPerms.POSE, event ->
                this.change("pose:all", entity -> StandAdapter.pose((ArmorStand) entity,
                        StandAdapter.pose((ArmorStand) entity).flipped())));
        this.action(26, this.button("pose-reset-part", Material.WATER_BUCKET,
                "armorstand.gui.pose-reset-part", "armorstand.gui.pose-reset-part-lore", true, false,
                "part", partName), StandPerms.POSE, event ->
                this.change("pose:" + this.selected.key(),
                        entity -> StandAdapter.pose((ArmorStand) entity,
                                StandAdapter.pose((ArmorStand) entity).reset(this.selected))));
        // The flag passed to this button is pose.isDefault(), so it reflects whether the pose
        // already equals the defaults.
        this.action(35, this.button("pose-reset-all", Material.TNT,
                "armorstand.gui.pose-reset-all", "armorstand.gui.pose-reset-all-lore",
                true, pose.isDefault()), StandPerms.POSE, event ->
                this.change("pose:all", entity -> StandAdapter.pose((ArmorStand) entity, Pose.defaults())));

        final int history = this.service.history().size(this.viewer.getUniqueId());
        // Undo passes null as its permission and refreshes once the service finishes.
        this.action(44, this.button("undo", Material.RECOVERY_COMPASS,
                "armorstand.gui.button-undo", "armorstand.gui.button-undo-lore", true, history > 0,
                "count", String.valueOf(history)), null,
                event -> this.service.undo(this.viewer, this::refresh));

        this.backToEditor();
        // Opens the preset menu on the same viewer and stand, replacing this screen.
        this.action(49, this.button("presets", Material.BOOKSHELF,
                "armorstand.gui.button-presets", "armorstand.gui.button-presets-lore", true, false,
                "count", String.valueOf(this.service.presets.size())), StandPerms.POSE, event ->
                new StandPresetMenu(this.core, this.viewer, this.service, this.stand).open());
        this.closeButton();
    }

    /** A doll limb: left selects, shift-click resets just that limb. */
    private void part(final int slot, final PosePart part, final Material fallback, final Pose pose) {
        // Lore and flag both depend on whether this limb is the selected one, so the highlight
        // follows the selection on each refresh.
        final Angles angles = pose.get(part);
        final ItemStack item = this.button("pose-" + part.key(), fallback,
                "armorstand.gui.part-" + part.key(),
                part == this.selected ? "armorstand.gui.part-selected-lore" : "armorstand.gui.part-lore",
                true, part == this.selected,
                "x", Angles.format(angles.x()), "y", Angles.format(angles.y()), "z", Angles.format(angles.z()));
        // This uses set, which takes no permission, so the shift-reset checks POSE itself and does
        // nothing, without a message, when it is missing.
        this.set(slot, item, event -> {
            this.playClick();
            if (event.isShiftClick()) {
                if (!this.viewer.hasPermission(StandPerms.POSE)) return;
                this.change("pose:" + part.key(), entity -> StandAdapter.pose((ArmorStand) entity,
                        StandAdapter.pose((ArmorStand) entity).reset(part)));
                return;
            }
            // A plain click only changes the selection; refresh redraws the axis buttons for the
            // new part.
            this.selected = part;
            this.refresh();
        });
    }

    /** An axis button. Left adds, right subtracts, shift resets the part. */
    private void axis(final int slot, final Axis axis, final Material fallback, final Pose pose) {
        final String step = Angles.format(this.stepValue());
        // Ids and language keys use the lower-case axis name, e.g. Axis.X gives "pose-axis-x".
        final ItemStack item = this.button("pose-axis-" + axis.name().toLowerCase(Locale.ROOT), fallback,
                "armorstand.gui.axis-" + axis.name().toLowerCase(Locale.ROOT),
                "armorstand.gui.axis-lore", true, false,
                "part", this.plain("armorstand.gui.part-" + this.selected.key()),
                "value", Angles.format(pose.get(this.selected).get(axis)), "step", step);
        this.action(slot, item, StandPerms.POSE, event -> this.rotate(event, axis));
    }

    private void rotate(final InventoryClickEvent event, final Axis axis) {
        // The part is copied out at click time so the edit applies to it even if the selection
        // changes before the edit runs.
        final PosePart part = this.selected;
        // Shift takes precedence over left and right: it resets the part instead of rotating it.
        if (event.isShiftClick()) {
            this.change("pose:" + part.key(), entity -> StandAdapter.pose((ArmorStand) entity,
                    StandAdapter.pose((ArmorStand) entity).reset(part)));
            return;
        }
        // With a 15-degree step, left click adds 15 and right click adds -15 on the chosen axis of
        // the selected part.
        final double delta = event.isRightClick() ? -this.stepValue() : this.stepValue();
        this.change("pose:" + part.key(), entity -> StandAdapter.pose((ArmorStand) entity,
                StandAdapter.pose((ArmorStand) entity).rotate(part, axis, delta)));
    }
}
