/*
 * Builds a five-row chest menu that moves and turns one stand: axis nudges, a yaw turn, block
 * snapping, moving to or facing the viewer, 45-degree alignment, carry mode and undo. Movement and
 * turn sizes come from the service's step ladders, and the chosen rung for each is held in this
 * menu and cycled by the clock buttons. Position changes go through moveTo, which asks the service
 * guard first, while turns go through turnTo; both hand their edit to change with a "move" or
 * "rotate" label. Clicks that alter menu state end in refresh, so build redraws every label from
 * the stand's live location.
 */
package net.lorletix.essentials.module.armorstand;

import java.util.List;
import java.util.Locale;

import net.lorletix.essentials.ShadowCore;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Movement: nudge along X/Y/Z by a step, turn, snap, move to the viewer, carry,
 * face the viewer, align. Every move is checked by the guard before it is applied.
 */
final class StandMoveMenu extends StandMenu {

    /** Index into the configured step ladders (current movement step). */
    private int moveStep;
    /** Index into the configured step ladders (current turn step). */
    private int rotateStep;

    StandMoveMenu(final ShadowCore core, final Player viewer, final StandService service, final Entity stand) {
        super(core, viewer, service, stand);
        // Starts on the second rung when the ladder has two or more entries, otherwise on the
        // first; with a ladder of 0.1, 0.5, 1.0 the first nudge moves 0.5 blocks.
        this.moveStep = Math.min(1, service.moveSteps().size() - 1);
        this.rotateStep = Math.min(1, service.rotateSteps().size() - 1);
    }

    @Override
    protected String screen() {
        return "move";
    }

    @Override
    protected int rows() {
        return 5;
    }

    private double move() {
        final List<Double> list = this.service.moveSteps();
        // Clamps the stored index into the ladder, so an index past its end reads the last rung:
        // index 4 on a three-entry ladder reads entry 2.
        return list.get(Math.max(0, Math.min(this.moveStep, list.size() - 1)));
    }

    private double turn() {
        final List<Double> list = this.service.rotateSteps();
        return list.get(Math.max(0, Math.min(this.rotateStep, list.size() - 1)));
    }

    @Override
    protected void build() {
        // Stops drawing when ensureStand reports false, so no button is built for a stand that is
        // not there.
        if (!this.ensureStand()) return;
        this.paint();
        // Read once for the labels only; each click handler re-reads the stand's location so it
        // acts on where the stand is at click time.
        final Location at = this.stand.getLocation();
        final String step = Angles.format(this.move());
        final String degrees = Angles.format(this.turn());

        // Axis nudges. Left = +, right = −.
        this.nudge(10, "x", Material.RED_CONCRETE, at.getX(), step, 1, 0, 0);
        this.nudge(11, "y", Material.LIME_CONCRETE, at.getY(), step, 0, 1, 0);
        this.nudge(12, "z", Material.LIGHT_BLUE_CONCRETE, at.getZ(), step, 0, 0, 1);

        this.set(13, this.button("move-step", Material.CLOCK,
                "armorstand.gui.move-step", "armorstand.gui.move-step-lore", true, false,
                "step", step), event -> {
            this.playClick();
            // Left click advances and right click steps back through the ladder, wrapping at
            // either end.
            this.moveStep = cycle(this.moveStep, this.service.moveSteps().size(), event);
            this.refresh();
        });
        this.action(15, this.button("rotate", Material.COMPASS,
                "armorstand.gui.rotate", "armorstand.gui.rotate-lore", this.may(StandPerms.MOVE), false,
                "yaw", Angles.format(Angles.normalize(at.getYaw())), "step", degrees),
                StandPerms.MOVE, event -> {
            // Right click turns by the negative step; the sum goes through Angles.normalize before
            // it is applied.
            final double delta = event.isRightClick() ? -this.turn() : this.turn();
            this.turnTo(Angles.normalize(this.stand.getLocation().getYaw() + delta));
        });
        this.set(16, this.button("rotate-step", Material.CLOCK,
                "armorstand.gui.rotate-step", "armorstand.gui.rotate-step-lore", true, false,
                "step", degrees), event -> {
            this.playClick();
            this.rotateStep = cycle(this.rotateStep, this.service.rotateSteps().size(), event);
            this.refresh();
        });

        this.action(19, this.button("snap", Material.STONE_BUTTON,
                "armorstand.gui.snap", "armorstand.gui.snap-lore", this.may(StandPerms.MOVE), false),
                StandPerms.MOVE, event -> {
            final Location now = this.stand.getLocation();
            final Location to = now.clone();
            // Centres the stand on its block column: x 12.8 becomes 12.5 and x -3.2 becomes -3.5,
            // since floor rounds toward negative infinity.
            to.setX(Math.floor(now.getX()) + 0.5);
            to.setZ(Math.floor(now.getZ()) + 0.5);
            // Only a shift-click also drops Y to the block's lower face, e.g. 64.7 to 64;
            // otherwise height is kept.
            if (event.isShiftClick()) to.setY(Math.floor(now.getY()));
            this.moveTo(to);
        });
        this.action(20, this.button("move-here", Material.ENDER_PEARL,
                "armorstand.gui.move-here", "armorstand.gui.move-here-lore", this.may(StandPerms.MOVE), false),
                StandPerms.MOVE, event -> {
            final Location to = this.viewer.getLocation().clone();
            // Keeps the stand's own yaw and zeroes pitch, so the stand lands at the viewer's feet
            // without copying where the viewer looks.
            to.setYaw(this.stand.getLocation().getYaw());
            to.setPitch(0);
            this.moveTo(to);
        });
        this.action(21, this.button("carry", Material.LEAD,
                "armorstand.gui.button-carry", "armorstand.gui.button-carry-lore", this.may(StandPerms.MOVE), false),
                StandPerms.MOVE, event -> {
            // The menu closes before carry mode starts so the viewer is not left inside the
            // inventory while carrying.
            this.close();
            this.service.carry.start(this.viewer, this.stand, false, false);
        });
        this.action(23, this.button("face-me", Material.PLAYER_HEAD,
                "armorstand.gui.face-me", "armorstand.gui.face-me-lore", this.may(StandPerms.MOVE), false),
                StandPerms.MOVE, event -> {
            final Location from = this.stand.getLocation();
            // Only the horizontal offset counts, so the stand turns but never tilts; with the
            // viewer 5 blocks along -X, atan2(5, 0) gives 90, the yaw facing -X.
            final double dx = this.viewer.getLocation().getX() - from.getX();
            final double dz = this.viewer.getLocation().getZ() - from.getZ();
            // Minecraft yaw: 0 faces +Z, increasing turns toward -X.
            this.turnTo((float) Math.toDegrees(Math.atan2(-dx, dz)));
        });
        // Rounds yaw to the nearest multiple of 45: a yaw of 100 gives 100 / 45 ≈ 2.22, rounded to
        // 2, so 90.
        this.action(24, this.button("align", Material.TARGET,
                "armorstand.gui.align", "armorstand.gui.align-lore", this.may(StandPerms.MOVE), false),
                StandPerms.MOVE, event -> this.turnTo(
                Math.round(this.stand.getLocation().getYaw() / 45f) * 45f));

        this.backToEditor();
        // The history size feeds the label count and a flag that is set only when there is
        // something to undo; undo passes no permission and refreshes when the service's undo
        // finishes.
        final int history = this.service.history().size(this.viewer.getUniqueId());
        this.action(40, this.button("undo", Material.RECOVERY_COMPASS,
                "armorstand.gui.button-undo", "armorstand.gui.button-undo-lore", true, history > 0,
                "count", String.valueOf(history)), null,
                event -> this.service.undo(this.viewer, this::refresh));
        this.closeButton();
    }

    /** One axis nudge: left adds, right subtracts. */
    private void nudge(final int slot, final String axis, final Material fallback,
                       final double value, final String step,
                       final int dx, final int dy, final int dz) {
        // Locale.ROOT keeps a decimal point in the label on any server locale, e.g. 12.345 shows
        // as 12.35.
        this.action(slot, this.button("move-" + axis, fallback,
                "armorstand.gui.move-" + axis, "armorstand.gui.move-axis-lore",
                this.may(StandPerms.MOVE), false,
                "value", String.format(Locale.ROOT, "%.2f", value), "step", step),
                StandPerms.MOVE, event -> {
            // The unit vector (dx, dy, dz) picks the axis, so a 0.5 step on the X button targets
            // (+0.5, 0, 0) on left click and (-0.5, 0, 0) on right.
            final double amount = event.isRightClick() ? -this.move() : this.move();
            this.moveTo(this.stand.getLocation().add(dx * amount, dy * amount, dz * amount));
        });
    }

    private static int cycle(final int current, final int size, final InventoryClickEvent event) {
        if (size <= 0) return 0;
        // floorMod keeps the wrap positive: index 0 with right click on a three-entry ladder gives
        // floorMod(-1, 3) = 2; an empty ladder returns 0 above instead.
        return Math.floorMod(event.isRightClick() ? current - 1 : current + 1, size);
    }

    /** Move the stand to a target, guard-checked; a denied move is reported to the viewer. */
    private void moveTo(final Location to) {
        // A denied verdict goes to the service's deny with the stand, and the stand stays where it
        // is.
        final var verdict = this.service.guard.canMoveTo(this.viewer, to);
        if (!verdict.ok()) {
            this.service.deny(this.viewer, verdict, this.stand);
            return;
        }
        this.change("move", entity -> StandAdapter.teleport(entity, to));
    }

    /** Set the yaw (and matching body facing) of the stand, in place. */
    private void turnTo(final float yaw) {
        this.change("rotate", entity -> {
            // The entity's current location is read inside the edit so only yaw changes and the
            // position stays put.
            final Location to = entity.getLocation();
            to.setYaw(yaw);
            StandAdapter.teleport(entity, to);
            // Living entities also get their body yaw set so the body faces the same way as the
            // location yaw.
            if (entity instanceof LivingEntity living) living.setBodyYaw(yaw);
        });
    }

    /** Double overload is convenient at the call site (degrees). */
    private void turnTo(final double yaw) {
        this.turnTo((float) yaw);
    }
}
