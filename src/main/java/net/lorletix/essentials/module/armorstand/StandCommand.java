/*
 * Handles /armorstand (alias astools) for players only by sending the first argument to one
 * handler per action. Most handlers check a permission with require, resolve the entity through
 * stand() (the one under the cursor, else the one last selected) and pass it to StandService.
 * Changes to the entity go through service.edit with a label and a lambda that changes the entity
 * and sends the confirmation. Errors are raised by throwing ctx.fail with a message key. complete
 * supplies tab suggestions from the same action names, pose ids, saved pose names and flag keys.
 */
package net.lorletix.essentials.module.armorstand;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * {@code /armorstand} — command-first entry point for the same
 * {@link StandService} the GUI and wand drive.
 *
 * <p>Most actions target <b>the stand you're looking at</b>, falling back to
 * the one last selected.
 */
final class StandCommand extends ShadowCommand {

    /**
     * Only feeds tab completion at index 0; aliases that run accepts, such as gui, menu, wand,
     * presets and move, are not suggested.
     */
    private static final List<String> SUBS = List.of(
            "edit", "tool", "select", "spawn", "pose", "poses", "savepose", "delpose",
            "copy", "paste", "clone", "undo", "item", "name", "toggle", "rotate",
            "carry", "lock", "unlock", "info", "help");

    private final StandService service;

    StandCommand(ShadowCore core, StandService service) {
        super(core, "armorstand");
        this.service = service;
        aliases("astools");

        description("Edit armor stands and mannequins");
        permission("shadowessentials.command.armorstand");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        Player p = ctx.player();
        // With no argument the command opens the editor; lower-casing makes the action name
        // case-insensitive.
        String sub = ctx.str(0, "edit").toLowerCase(Locale.ROOT);

        switch (sub) {
            case "edit", "gui", "menu" -> edit(p);
            case "tool", "wand"        -> tool(ctx, p);
            case "select"              -> select(p);
            case "spawn"               -> spawn(ctx, p);
            case "pose"                -> pose(ctx, p);
            case "poses", "presets"    -> poses(ctx, p);
            case "savepose"            -> savePose(ctx, p);
            case "delpose"             -> deletePose(ctx, p);
            case "copy"                -> copy(ctx, p);
            case "paste"               -> paste(ctx, p);
            case "clone"               -> clone(ctx, p);
            case "undo"                -> undo(ctx, p);
            case "item"                -> item(ctx, p);
            case "name"                -> name(ctx, p);
            case "toggle"              -> toggle(ctx, p);
            case "rotate"              -> rotate(ctx, p);
            case "carry", "move"       -> carry(ctx, p);
            // lock and unlock share one handler, and the action name becomes its boolean.
            case "lock", "unlock"      -> lock(ctx, p, sub.equals("lock"));
            case "info"                -> info(ctx, p);
            // Any unknown action, including a typo, prints help instead of an error.
            default                    -> help(ctx);
        }
    }

    /** The stand under the cursor, else the last one selected. */
    private Entity stand(CommandCtx ctx, Player p) {
        // A looked-at entity is also remembered, so a later command with nothing under the cursor
        // falls back to it; with neither, the thrown failure ends the handler.
        Entity target = service.target(p);
        if (target != null) {
            service.remember(p, target);
            return target;
        }
        Entity selected = service.selected(p);
        if (selected != null) return selected;
        throw ctx.fail("armorstand.none-selected");
    }

    private void require(CommandCtx ctx, Player p, String perm) {
        // Ends the handler by throwing, with the missing node named in the message.
        if (!p.hasPermission(perm)) throw ctx.fail("command.no-permission", "perm", perm);
    }

    private void edit(Player p) {
        // A looked-at entity must pass the guard before it is selected and opened. The
        // already-selected fallback opens its editor directly, and with neither the start menu
        // opens.
        Entity target = service.target(p);
        if (target != null) {
            StandGuard.Verdict verdict = service.guard.canEdit(p, target);
            if (!verdict.ok()) {
                service.deny(p, verdict, target);
                return;
            }
            service.select(p, target);
            new StandEditorMenu(core, p, service, target).open();
            return;
        }
        Entity selected = service.selected(p);
        if (selected != null) {
            new StandEditorMenu(core, p, service, selected).open();
            return;
        }
        new StandStartMenu(core, p, service).open();
    }

    private void tool(CommandCtx ctx, Player p) {
        require(ctx, p, "shadowessentials.armorstand.tool");
        service.give(p, service.tool(p));
        ctx.msg("armorstand.tool-given");
    }

    private void select(Player p) {
        Entity target = service.target(p);
        if (target == null) {
            // The range is cast to int for display, so 4.5 prints as "4".
            core.messages().send(p, "armorstand.none-targeted", "range",
                    String.valueOf((int) service.selectRange()));
            return;
        }
        StandGuard.Verdict verdict = service.guard.canEdit(p, target);
        if (!verdict.ok()) {
            service.deny(p, verdict, target);
            return;
        }
        service.select(p, target);
    }

    private void spawn(CommandCtx ctx, Player p) {
        // Only a second argument of "mannequin" (any case) picks the mannequin kind and its own
        // permission; anything else, including none, spawns an armor stand.
        boolean mannequin = ctx.str(1, "").equalsIgnoreCase("mannequin");
        require(ctx, p, mannequin ? "shadowessentials.armorstand.spawn.mannequin" : "shadowessentials.armorstand.spawn");
        service.spawn(p, mannequin ? StandKind.MANNEQUIN : StandKind.ARMOR_STAND);
    }

    private void pose(CommandCtx ctx, Player p) {
        require(ctx, p, "shadowessentials.armorstand.pose");
        String which = ctx.str(1, "");

        // "list" is handled before a stand is resolved, so it works with nothing targeted or
        // selected.
        if (which.equalsIgnoreCase("list")) {
            listPoses(ctx, p);
            return;
        }

        Entity stand = stand(ctx, p);
        // A bare "pose" opens the pose menu for the resolved stand instead of applying a pose.
        if (which.isEmpty()) {
            new StandPoseMenu(core, p, service, stand).open();
            return;
        }

        // Your own library first, so a saved pose always wins a tie.
        Pose own = service.library.get(p.getUniqueId(), which);
        if (own != null) {
            service.applyPose(p, stand, own, Component.text(which.toLowerCase(Locale.ROOT)), null);
            return;
        }

        // Reached only when the caller has no saved pose of that name. Server presets need a
        // per-preset permission from mayUse; saved poses need none beyond the pose node.
        PosePresets.Preset preset = service.presets.get(which);
        if (preset == null) throw ctx.fail("armorstand.pose-unknown", "pose", which);
        if (!service.mayUse(p, preset))
            throw ctx.fail("armorstand.pose-no-permission", "pose", service.presetName(p, preset));
        service.applyPose(p, stand, preset.pose(), service.presetName(p, preset), null);
    }

    private void poses(CommandCtx ctx, Player p) {
        require(ctx, p, "shadowessentials.armorstand.pose");
        new StandPresetMenu(core, p, service, stand(ctx, p)).open();
    }

    private void listPoses(CommandCtx ctx, Player p) {
        // What you can use on this server.
        List<String> server = new ArrayList<>();
        for (PosePresets.Preset preset : service.presets.all())
            if (service.mayUse(p, preset)) server.add(preset.id());
        // An empty list prints "-", and an Integer.MAX_VALUE limit prints as the infinity sign
        // rather than the raw number.
        ctx.msg("armorstand.pose-list-server", "poses",
                server.isEmpty() ? "-" : String.join(", ", server));

        List<String> mine = new ArrayList<>(service.library.of(p.getUniqueId()).keySet());
        int limit = service.poseLimit(p);
        ctx.msg("armorstand.pose-list-mine",
                "poses", mine.isEmpty() ? "-" : String.join(", ", mine),
                "count", String.valueOf(mine.size()),
                "limit", limit == Integer.MAX_VALUE ? "\u221e" : String.valueOf(limit));
    }

    private void savePose(CommandCtx ctx, Player p) {
        require(ctx, p, "shadowessentials.armorstand.pose.save");
        String name = ctx.str(1, "");
        // The name is handed to the service as typed; the stand whose pose is saved is resolved
        // after the usage check.
        if (name.isEmpty()) throw ctx.fail("armorstand.usage-savepose");
        service.savePose(p, stand(ctx, p), name);
    }

    private void deletePose(CommandCtx ctx, Player p) {
        String name = ctx.str(1, "");
        if (name.isEmpty()) throw ctx.fail("armorstand.usage-delpose");
        // Works only on the caller's own library, keyed by their UUID; a false result from delete
        // is reported as an unknown pose.
        if (!service.library.delete(p.getUniqueId(), name))
            throw ctx.fail("armorstand.pose-unknown", "pose", name);
        // The confirmation shows the name in lower case, as pose applies it.
        ctx.msg("armorstand.pose-deleted", "pose", name.toLowerCase(Locale.ROOT));
    }

    private void copy(CommandCtx ctx, Player p) {
        require(ctx, p, "shadowessentials.armorstand.copy");
        service.copy(p, stand(ctx, p), null);
    }

    private void paste(CommandCtx ctx, Player p) {
        require(ctx, p, "shadowessentials.armorstand.copy");
        service.paste(p, stand(ctx, p), null);
    }

    private void clone(CommandCtx ctx, Player p) {
        require(ctx, p, "shadowessentials.armorstand.clone");
        service.cloneStand(p, stand(ctx, p));
    }

    private void undo(CommandCtx ctx, Player p) {
        // No stand is resolved here, so the service alone decides what the player's undo reverts.
        service.undo(p, null);
    }

    private void item(CommandCtx ctx, Player p) {
        require(ctx, p, "shadowessentials.armorstand.item");
        service.giveItem(p, stand(ctx, p));
    }

    private void name(CommandCtx ctx, Player p) {
        require(ctx, p, "shadowessentials.armorstand.name");
        // Takes everything from the second argument on, so the name may contain spaces; "clear" or
        // "none" in any case removes it.
        String text = ctx.rest(1).trim();
        if (text.isEmpty()) throw ctx.fail("armorstand.usage-name");
        Entity stand = stand(ctx, p);

        if (text.equalsIgnoreCase("clear") || text.equalsIgnoreCase("none")) {
            service.edit(p, stand, "name", s -> {
                s.customName(null);
                s.setCustomNameVisible(false);
                core.messages().send(p, "armorstand.name-cleared");
            }, null);
            return;
        }

        Component name = service.typedName(p, text);
        // A null name ends the command without any edit.
        if (name == null) return;
        // The confirmation is sent from inside the lambda, so it appears only when service.edit
        // runs the change.
        service.edit(p, stand, "name", s -> {
            s.customName(name);
            s.setCustomNameVisible(true);
            core.messages().send(p, "armorstand.name-set", "name", name);
        }, null);
    }

    private void toggle(CommandCtx ctx, Player p) {
        String flagKey = ctx.str(1, "");
        // The flag is checked before the permission and the stand lookup, so a bad key fails with
        // the full list of valid keys. The permission node is specific to each flag.
        StandFlag flag = StandFlag.byKey(flagKey);
        if (flag == null) {
            List<String> valid = new ArrayList<>();
            for (StandFlag f : StandFlag.values()) valid.add(f.key());
            throw ctx.fail("armorstand.toggle-unknown", "toggle", flagKey, "valid", String.join(", ", valid));
        }
        require(ctx, p, StandPerms.toggle(flag));

        Entity stand = stand(ctx, p);
        StandKind kind = StandAdapter.kindOf(stand);
        // A flag the entity's kind does not support is refused before any edit, naming the kind in
        // the message.
        if (!flag.supports(kind)) {
            throw ctx.fail("armorstand.toggle-unsupported", "toggle", flag.key(),
                    "kind", service.kindName(p, stand));
        }

        // The third argument sets the state directly; with any other word, or none, the lambda
        // reads the current value and flips it. For example, "toggle arms" on a stand with arms
        // shown turns them off.
        String wanted = ctx.str(2, "").toLowerCase(Locale.ROOT);
        service.edit(p, stand, "flag:" + flag.key(), s -> {
            boolean on = switch (wanted) {
                case "on", "true", "yes" -> true;
                case "off", "false", "no" -> false;
                default -> !StandAdapter.flag(s, flag); // anything else flips it
            };
            StandAdapter.flag(s, flag, on);
            core.messages().send(p, "armorstand.toggled",
                    "toggle", core.messages().render(p, "armorstand.gui.toggle-" + flag.key()),
                    "state", core.messages().render(p, on ? "armorstand.state-on" : "armorstand.state-off"));
        }, null);
    }

    private void rotate(CommandCtx ctx, Player p) {
        require(ctx, p, "shadowessentials.armorstand.move");
        double delta;
        try {
            delta = Double.parseDouble(ctx.str(1, ""));
        } catch (NumberFormatException e) {
            throw ctx.fail("armorstand.usage-rotate");
        }
        // parseDouble accepts "NaN" and "Infinity", so this check is what rejects them.
        if (!Double.isFinite(delta)) throw ctx.fail("armorstand.usage-rotate");

        Entity stand = stand(ctx, p);
        service.edit(p, stand, "rotate", s -> {
            Location at = s.getLocation();
            // The delta is added to the current yaw and passed through Angles.normalize; a
            // negative delta such as -90 turns the other way.
            float yaw = (float) Angles.normalize(at.getYaw() + delta);
            at.setYaw(yaw);
            StandAdapter.teleport(s, at);
            // Living entities also get their body yaw set to the same value.
            if (s instanceof LivingEntity living) living.setBodyYaw(yaw);
            core.messages().send(p, "armorstand.rotated", "yaw", Angles.format(yaw));
        }, null);
    }

    private void carry(CommandCtx ctx, Player p) {
        require(ctx, p, "shadowessentials.armorstand.move");
        Entity stand = stand(ctx, p);
        // Carrying does not go through service.edit, so the guard verdict is checked here before
        // it starts.
        StandGuard.Verdict verdict = service.guard.canEdit(p, stand);
        if (!verdict.ok()) {
            service.deny(p, verdict, stand);
            return;
        }
        service.carry.start(p, stand, false, false);
    }

    private void lock(CommandCtx ctx, Player p, boolean lock) {
        require(ctx, p, "shadowessentials.armorstand.lock");
        Entity stand = stand(ctx, p);
        // Locking replaces any existing owner with the caller. Unlocking clears the owner only if
        // one is set, and otherwise reports that the stand was not locked.
        service.edit(p, stand, "lock", s -> {
            UUID existing = service.lockOwner(s);
            if (lock) {
                service.lockOwner(s, p.getUniqueId());
                core.messages().send(p, "armorstand.locked");
            } else if (existing != null) {
                service.lockOwner(s, null);
                core.messages().send(p, "armorstand.unlocked");
            } else {
                core.messages().send(p, "armorstand.not-locked");
            }
        }, null, false);
    }

    private void info(CommandCtx ctx, Player p) {
        Entity stand = stand(ctx, p);
        Location at = stand.getLocation();
        UUID owner = service.lockOwner(stand);

        ctx.msg("armorstand.info-header",
                "name", service.displayName(p, stand),
                "kind", service.kindName(p, stand));
        // Coordinates use Locale.ROOT with two decimals, so 12.3456 always prints as "12.35" with
        // a period; a null world prints "?".
        ctx.msg("armorstand.info-where",
                "world", at.getWorld() == null ? "?" : at.getWorld().getName(),
                "x", String.format(Locale.ROOT, "%.2f", at.getX()),
                "y", String.format(Locale.ROOT, "%.2f", at.getY()),
                "z", String.format(Locale.ROOT, "%.2f", at.getZ()),
                "yaw", Angles.format(Angles.normalize(at.getYaw())));

        // Pose angles are listed only for armor stands, one line per PosePart.
        if (stand instanceof ArmorStand armorStand) {
            Pose pose = StandAdapter.pose(armorStand);
            for (PosePart part : PosePart.values()) {
                ctx.msg("armorstand.info-part",
                        "part", core.messages().render(p, "armorstand.gui.part-" + part.key()),
                        "angles", pose.get(part).describe());
            }
        }

        List<String> on = new ArrayList<>();
        // Lists only flags the entity's kind supports that are currently on, or "-" when none are.
        for (StandFlag f : StandFlag.values())
            if (f.supports(StandAdapter.kindOf(stand)) && StandAdapter.flag(stand, f)) on.add(f.key());
        ctx.msg("armorstand.info-flags", "flags", on.isEmpty() ? "-" : String.join(", ", on));
        ctx.msg("armorstand.info-lock", "owner",
                owner == null ? "-" : StandGuard.ownerName(owner));
    }

    private void help(CommandCtx ctx) {
        ctx.msg("armorstand.help-header");
        for (String line : List.of(
                "armorstand.help-edit", "armorstand.help-tool", "armorstand.help-select",
                "armorstand.help-spawn", "armorstand.help-pose", "armorstand.help-savepose",
                "armorstand.help-copy", "armorstand.help-clone", "armorstand.help-undo",
                "armorstand.help-item", "armorstand.help-name", "armorstand.help-toggle",
                "armorstand.help-rotate", "armorstand.help-carry", "armorstand.help-lock",
                "armorstand.help-info")) {
            ctx.msg(line);
        }
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // The full list is returned regardless of the partial text.
        if (index == 0) return SUBS;
        String sub = ctx.str(0, "").toLowerCase(Locale.ROOT);

        if (index == 1) {
            return switch (sub) {
                case "pose" -> {
                    List<String> out = new ArrayList<>(List.of("list"));
                    out.addAll(service.presets.ids());
                    // Saved pose names are added only when a player is available to look them up.
                    Player p = ctx.playerOrNull();
                    if (p != null) out.addAll(service.library.of(p.getUniqueId()).keySet());
                    yield out;
                }
                case "savepose", "delpose" -> {
                    Player p = ctx.playerOrNull();
                    yield p == null ? List.of() : new ArrayList<>(service.library.of(p.getUniqueId()).keySet());
                }
                case "toggle" -> {
                    List<String> out = new ArrayList<>();
                    for (StandFlag f : StandFlag.values()) out.add(f.key());
                    yield out;
                }
                case "spawn" -> List.of("armorstand", "mannequin");
                case "rotate" -> List.of("45", "90", "180", "-45", "-90");
                case "name" -> List.of("clear");
                default -> List.of();
            };
        }
        // At index 2 only toggle has suggestions; all other positions get an empty list.
        if (index == 2 && sub.equals("toggle")) return List.of("on", "off");
        return List.of();
    }
}
