/*
 * Builds the six-row hub screen for one stand. Each click either opens a sub-screen, as a new menu
 * for the same viewer, service and stand, or edits the stand directly. Row two depends on the
 * kind: armor stands get pose and presets, and mannequins get a look screen. Direct edits go
 * through change or service.edit with a lambda that acts on the entity it is given, so each
 * handler reads the stand's state at click time rather than the values drawn on the buttons.
 * Carry, remove and spawn leave this screen: carry and remove close it first, and remove then asks
 * for confirmation, with reopen as its other callback.
 */
package net.lorletix.essentials.module.armorstand;

import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.util.ItemBuilder;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** The root screen - a hub of every action the editor can perform. */
final class StandEditorMenu extends StandMenu {

    /**
     * Fourteen toggle slots over two rows. An armor stand fills eight of them with flags and a
     * mannequin five, and the name-visible toggle takes the next free slot.
     */
    private static final int[] TOGGLE_SLOTS = {19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};

    StandEditorMenu(ShadowCore core, Player viewer, StandService service, Entity stand) {
        super(core, viewer, service, stand);
    }

    @Override
    protected String screen() {
        return "editor";
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected void build() {
        // Nothing is drawn when ensureStand fails.
        if (!ensureStand()) return;
        paint();

        StandKind kind = kind();
        boolean armorStand = kind == StandKind.ARMOR_STAND;

        set(4, info());

        // Row 2 - armor stands get pose and presets, a mannequin gets its look screen instead.
        if (armorStand) {
            action(10, button("pose", Material.ARMOR_STAND, "armorstand.gui.button-pose",
                            "armorstand.gui.button-pose-lore", may("shadowessentials.armorstand.pose"), false),
                    "shadowessentials.armorstand.pose", event -> new StandPoseMenu(core, viewer, service, stand).open());
            // The lore shows the number of stored presets. The presets button is gated by the pose
            // permission, not a permission of its own.
            action(11, button("presets", Material.BOOKSHELF, "armorstand.gui.button-presets",
                            "armorstand.gui.button-presets-lore", may("shadowessentials.armorstand.pose"), false,
                            "count", String.valueOf(service.presets.size())),
                    "shadowessentials.armorstand.pose", event -> new StandPresetMenu(core, viewer, service, stand).open());
        } else {
            action(10, button("look", Material.PLAYER_HEAD, "armorstand.gui.button-look",
                            "armorstand.gui.button-look-lore", may("shadowessentials.armorstand.mannequin"), false),
                    "shadowessentials.armorstand.mannequin", event -> new StandLookMenu(core, viewer, service, stand).open());
        }

        action(12, button("equipment", Material.IRON_CHESTPLATE, "armorstand.gui.button-equipment",
                        "armorstand.gui.button-equipment-lore", may("shadowessentials.armorstand.equipment"), false),
                "shadowessentials.armorstand.equipment",
                event -> new StandEquipmentMenu(core, viewer, service, stand).open());

        action(13, button("move", Material.COMPASS, "armorstand.gui.button-move", "armorstand.gui.button-move-lore",
                        may("shadowessentials.armorstand.move"), false),
                "shadowessentials.armorstand.move", event -> new StandMoveMenu(core, viewer, service, stand).open());

        nameButton(14);

        // The button is passed whether the viewer already has something on the clipboard.
        action(15, button("copy", Material.PAPER, "armorstand.gui.button-copy", "armorstand.gui.button-copy-lore",
                        may("shadowessentials.armorstand.copy"), service.clipboard(viewer) != null),
                "shadowessentials.armorstand.copy", event -> new StandCopyMenu(core, viewer, service, stand).open());

        // scaleButton returns early when the stand reports no scale, leaving slot 16 without a
        // button.
        scaleButton(16);

        // Row 3 - the flags this stand supports, in enum order, then the name visibility toggle.
        int index = 0;
        // Unsupported flags are skipped without using up a slot, which keeps the toggles packed in
        // enum order. For an armor stand, ARMS through INVULNERABLE take slots 19 to 25 and 28,
        // which leaves index 8, slot 29, for name visibility. For a mannequin, VISIBLE through
        // IMMOVABLE take slots 19 to 23, and name visibility lands on slot 24.
        for (StandFlag flag : StandFlag.values()) {
            if (!flag.supports(kind) || index >= TOGGLE_SLOTS.length) continue;
            toggle(TOGGLE_SLOTS[index++], flag);
        }
        nameVisibleToggle(TOGGLE_SLOTS[index]);

        // Row 4 - history and ownership.
        int steps = service.history().size(viewer.getUniqueId());
        // The step count comes from the viewer's own history, keyed by UUID. It appears in the
        // lore and is passed as true only when at least one step exists. No permission is given
        // for this button, and refresh runs once the undo has finished.
        action(37, button("undo", Material.RECOVERY_COMPASS, "armorstand.gui.button-undo",
                        "armorstand.gui.button-undo-lore", true, steps > 0, "count", String.valueOf(steps)),
                null, event -> service.undo(viewer, this::refresh));

        lockButton(38);

        // Carry uses the move permission. The menu closes before carrying starts.
        action(40, button("carry", Material.LEAD, "armorstand.gui.button-carry", "armorstand.gui.button-carry-lore",
                        may("shadowessentials.armorstand.move"), false),
                "shadowessentials.armorstand.move", event -> {
                    close();
                    service.carry.start(viewer, stand, false, false);
                });

        // Removing asks for confirmation first.
        action(43, button("remove", Material.LAVA_BUCKET, "armorstand.gui.button-remove",
                        "armorstand.gui.button-remove-lore", may("shadowessentials.armorstand.remove"), false),
                "shadowessentials.armorstand.remove", event -> {
                    close();
                    // service.remove runs only through the confirmation's accept callback. The
                    // other callback reopens this editor.
                    core.confirmations().ask(viewer, "armorstand.remove-confirm",
                            () -> service.remove(viewer, stand), this::reopen, "kind", service.kindName(viewer, stand));
                });

        // Spawns a fresh armor stand and opens its editor.
        action(45, button("spawn", Material.ARMOR_STAND, "armorstand.gui.button-spawn",
                        service.mustPay(viewer) ? "armorstand.gui.button-spawn-pay-lore" : "armorstand.gui.button-spawn-lore",
                        may("shadowessentials.armorstand.spawn"), false),
                "shadowessentials.armorstand.spawn", event -> {
                    // A null result means no stand was spawned, so no editor is opened.
                    Entity spawned = service.spawn(viewer, StandKind.ARMOR_STAND);
                    if (spawned != null) new StandEditorMenu(core, viewer, service, spawned).open();
                });

        closeButton();
    }

    /**
     * Builds the header item from the stand's live location and lock owner. When the world is
     * null, "?" is shown in its place. Coordinates are formatted with Locale.ROOT to two decimals,
     * so x = 12.3456 becomes "12.35" with a dot on any server locale. The yaw is normalized before
     * it is formatted.
     */
    private ItemStack info() {
        Location at = stand.getLocation();
        UUID owner = service.lockOwner(stand);
        Material icon = kind() == StandKind.MANNEQUIN ? Material.PLAYER_HEAD : Material.ARMOR_STAND;
        return ItemBuilder.of(material("info", icon))
                .name(core.messages().render(viewer, "armorstand.gui.info",
                        "name", service.displayName(viewer, stand), "kind", service.kindName(viewer, stand)))
                .lore(core.messages().renderLines(viewer, "armorstand.gui.info-lore",
                        "kind", service.kindName(viewer, stand),
                        "world", at.getWorld() == null ? "?" : at.getWorld().getName(),
                        "x", String.format(Locale.ROOT, "%.2f", at.getX()),
                        "y", String.format(Locale.ROOT, "%.2f", at.getY()),
                        "z", String.format(Locale.ROOT, "%.2f", at.getZ()),
                        "yaw", Angles.format(Angles.normalize(at.getYaw())),
                        "lock", owner == null ? core.messages().render(viewer, "armorstand.gui.info-open")
                                : core.messages().render(viewer, "armorstand.gui.info-locked", "owner", StandGuard.ownerName(owner))))
                .hideAll().build();
    }

    /**
     * The button shows the flag as it was when drawn. The handler flips the entity's value as read
     * at click time, not the captured on, and tags the change "flag:" plus the key.
     */
    private void toggle(int slot, StandFlag flag) {
        boolean on = StandAdapter.flag(stand, flag);
        String permission = StandPerms.toggle(flag);
        ItemStack item = button("toggle-" + flag.key(), defaultMaterial(flag),
                "armorstand.gui.toggle-" + flag.key(), "armorstand.gui.toggle-" + flag.key() + "-lore",
                may(permission), on, "state", state(on));
        action(slot, item, permission, event -> change("flag:" + flag.key(), entity ->
                StandAdapter.flag(entity, flag, !StandAdapter.flag(entity, flag))));
    }

    /**
     * The button is highlighted only when the name is both visible and set, since a visible but
     * null name shows nothing.
     */
    private void nameVisibleToggle(int slot) {
        boolean on = stand.isCustomNameVisible();
        boolean named = stand.customName() != null;
        ItemStack item = button("toggle-name-visible", Material.OAK_HANGING_SIGN,
                "armorstand.gui.toggle-name-visible", "armorstand.gui.toggle-name-visible-lore",
                may("shadowessentials.armorstand.name"), on && named, "state", state(on && named));
        action(slot, item, "shadowessentials.armorstand.name", event -> {
            // The name is checked again at click time. With no custom name the viewer is told to
            // set one first, and nothing changes.
            if (stand.customName() == null) {
                core.messages().send(viewer, "armorstand.name-first");
                return;
            }
            change("flag:name-visible", entity -> entity.setCustomNameVisible(!entity.isCustomNameVisible()));
        });
    }

    /**
     * A left click prompts for a new name, which is applied and made visible. A right click clears
     * the name.
     */
    private void nameButton(int slot) {
        Component current = stand.customName();
        ItemStack item = button("name", Material.NAME_TAG, "armorstand.gui.button-name", "armorstand.gui.button-name-lore",
                may("shadowessentials.armorstand.name"), current != null,
                "value", current == null ? core.messages().render(viewer, "armorstand.unnamed") : current);
        action(slot, item, "shadowessentials.armorstand.name", event -> {
            // Right click clears the name and hides it.
            if (event.isRightClick()) {
                // Clearing also hides the name, so the stand is not left visible with no name.
                change("name", entity -> {
                    entity.customName(null);
                    entity.setCustomNameVisible(false);
                    core.messages().send(viewer, "armorstand.name-cleared");
                });
                return;
            }
            // The typed answer goes through service.typedName. A null result drops the answer
            // without any edit. Otherwise the name is applied through service.edit with no
            // follow-up callback.
            ask("armorstand.ask-name", answer -> {
                Component name = service.typedName(viewer, answer);
                if (name == null) return;
                service.edit(viewer, stand, "name", entity -> {
                    entity.customName(name);
                    entity.setCustomNameVisible(true);
                    core.messages().send(viewer, "armorstand.name-set", "name", name);
                }, null);
            });
        });
    }

    /**
     * The label rounds the current scale to two decimals. It also shows the configured step,
     * minimum and maximum.
     */
    private void scaleButton(int slot) {
        Double scale = StandAdapter.scale(stand);
        if (scale == null) return;
        ItemStack item = button("scale", Material.SLIME_BALL, "armorstand.gui.button-scale", "armorstand.gui.button-scale-lore",
                may("shadowessentials.armorstand.scale"), scale != 1.0D,
                "value", Angles.format(Math.round(scale * 100.0D) / 100.0D),
                "step", Angles.format(service.scaleStep()),
                "min", Angles.format(service.scaleMin()), "max", Angles.format(service.scaleMax()));
        action(slot, item, "shadowessentials.armorstand.scale", event -> change("scale", entity -> {
            Double now = StandAdapter.scale(entity);
            if (now == null) return;
            double next;
            // A shift click resets the scale to 1.0. A right click lowers it by one step and any
            // other click raises it.
            if (event.isShiftClick()) next = 1.0D;
            else if (event.isRightClick()) next = now - service.scaleStep();
            else next = now + service.scaleStep();
            // The result is clamped to the configured range and then rounded to two decimals,
            // which drops floating-point drift. For example, with step 0.1 and minimum 0.5, a
            // right click at 0.55 gives 0.45, which is clamped to 0.5.
            next = Math.round(Math.max(service.scaleMin(), Math.min(service.scaleMax(), next)) * 100.0D) / 100.0D;
            StandAdapter.scale(entity, next);
        }));
    }

    /**
     * The icon and text come from the owner as painted. The click handler reads the owner again
     * from the entity, so it locks for this viewer when open and unlocks otherwise.
     */
    private void lockButton(int slot) {
        UUID owner = service.lockOwner(stand);
        ItemStack item = button("lock", owner == null ? Material.TRIPWIRE_HOOK : Material.IRON_BARS,
                owner == null ? "armorstand.gui.button-lock" : "armorstand.gui.button-unlock",
                owner == null ? "armorstand.gui.button-lock-lore" : "armorstand.gui.button-unlock-lore",
                may("shadowessentials.armorstand.lock"), owner != null, "owner", StandGuard.ownerName(owner));
        action(slot, item, "shadowessentials.armorstand.lock", event -> service.edit(viewer, stand, "lock", entity -> {
            // Unlocking does not compare the owner with the viewer here; the edit only runs if
            // service.edit lets it through.
            if (service.lockOwner(entity) == null) {
                service.lockOwner(entity, viewer.getUniqueId());
                core.messages().send(viewer, "armorstand.locked");
            } else {
                service.lockOwner(entity, null);
                core.messages().send(viewer, "armorstand.unlocked");
            }
        }, this::refresh, false));
    }

    /** A sensible icon per flag. */
    static Material defaultMaterial(StandFlag flag) {
        // The switch expression names all nine StandFlag constants and has no default. A new
        // constant will not compile until it is given an icon here.
        return switch (flag) {
            case ARMS -> Material.STICK;
            case BASE_PLATE -> Material.SMOOTH_STONE_SLAB;
            case SMALL -> Material.RABBIT_FOOT;
            case MARKER -> Material.STRUCTURE_VOID;
            case VISIBLE -> Material.GLASS;
            case GRAVITY -> Material.ANVIL;
            case GLOWING -> Material.GLOWSTONE_DUST;
            case INVULNERABLE -> Material.TOTEM_OF_UNDYING;
            case IMMOVABLE -> Material.IRON_BLOCK;
        };
    }
}
