package net.lorletix.essentials.module.armorstand;

import java.util.EnumMap;
import java.util.Map;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.util.ItemBuilder;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/** Shows and swaps the stand's equipment slots, with per-slot locks on armor stands. */
final class StandEquipmentMenu extends StandMenu {

    /**
     * Index order of EquipSlot.values() matches ITEM_SLOTS and LOCK_SLOTS; all three must keep the
     * same length.
     */
    private static final EquipSlot[] SLOTS = EquipSlot.values();

    private static final int[] ITEM_SLOTS = {10, 11, 12, 13, 15, 16};

    private static final int[] LOCK_SLOTS = {19, 20, 21, 22, 24, 25};

    /** What each slot held when the GUI was painted, so a stale view cannot write over a newer change. */
    private final Map<EquipSlot, ItemStack> shown = new EnumMap<>(EquipSlot.class);

    StandEquipmentMenu(ShadowCore core, Player viewer, StandService service, Entity stand) {
        super(core, viewer, service, stand);
    }

    @Override
    protected String screen() {
        return "equipment";
    }

    @Override
    protected int rows() {
        return 4;
    }

    @Override
    public void open() {
        // Only one viewer may edit a stand's equipment at a time; others are refused before opening.
        if (stand == null || !service.claimEquipment(viewer, stand)) return;
        super.open();
    }

    @Override
    public void onClose() {
        service.releaseEquipment(viewer, stand);
    }

    /** Items from the viewer's own inventory may be picked up to put on the stand. */
    @Override
    public boolean allowsOwnInventoryClick(InventoryClickEvent event) {
        return staysInPlayerInventory(event.getAction());
    }

    @Override
    protected void build() {
        if (!ensureStand()) return;
        paint();
        // Cleared before drawing so a slot emptied since the last draw has no snapshot left.
        shown.clear();

        set(4, button("equipment-help", Material.BOOK, "armorstand.gui.equipment-help",
                kind() == StandKind.ARMOR_STAND ? "armorstand.gui.equipment-help-lore"
                        : "armorstand.gui.equipment-help-mannequin-lore", true, false));

        for (int index = 0; index < SLOTS.length; index++) {
            EquipSlot slot = SLOTS[index];
            ItemStack item = StandAdapter.item(stand, slot);
            // A clone is stored so later changes to the live item cannot alter the snapshot swap
            // compares against.
            if (item != null) shown.put(slot, item.clone());

            set(ITEM_SLOTS[index], item != null ? item.clone() : empty(slot),
                    event -> swap(event, slot));

            // Only armor stands have slot locks.
            if (stand instanceof ArmorStand) lock(LOCK_SLOTS[index], slot);
        }

        if (stand instanceof ArmorStand) {
            boolean all = true;
            // Lit only when every slot is locked; one unlocked slot turns the button into lock
            // all.
            for (EquipSlot slot : SLOTS) all &= StandAdapter.locked(stand, slot);
            boolean lockAll = !all;
            action(31, button("equipment-lock-all",
                            lockAll ? Material.IRON_BARS : Material.OAK_FENCE_GATE,
                            lockAll ? "armorstand.gui.equipment-lock-all" : "armorstand.gui.equipment-unlock-all",
                            "armorstand.gui.equipment-lock-all-lore",
                            may("shadowessentials.armorstand.equipment"), all),
                    "shadowessentials.armorstand.equipment", event -> change("locks", entity -> {
                        // lockAll is taken from the drawn state, so all slots get the same value
                        // even if some changed since.
                        for (EquipSlot slot : SLOTS) StandAdapter.lock(entity, slot, lockAll);
                    }));
        }

        backToEditor();
        closeButton();
    }

    private ItemStack empty(EquipSlot slot) {
        return ItemBuilder.of(material("equipment-empty", Material.LIGHT_GRAY_STAINED_GLASS_PANE))
                .name(core.messages().render(viewer, "armorstand.gui.equipment-slot-" + slot.key()))
                .lore(core.messages().renderLines(viewer, "armorstand.gui.equipment-empty-lore"))
                .hideAll().build();
    }

    private void lock(int slot, EquipSlot equip) {
        boolean locked = StandAdapter.locked(stand, equip);
        action(slot, button("equipment-lock", locked ? Material.IRON_BARS : Material.OAK_FENCE_GATE,
                        locked ? "armorstand.gui.equipment-locked" : "armorstand.gui.equipment-unlocked",
                        "armorstand.gui.equipment-lock-lore", may("shadowessentials.armorstand.equipment"),
                        locked, "slot", plain("armorstand.gui.equipment-slot-" + equip.key())),
                "shadowessentials.armorstand.equipment", event ->
                        change("lock:" + equip.key(), entity ->
                                StandAdapter.lock(entity, equip, !StandAdapter.locked(entity, equip))));
    }

    /**
     * Exchanges the item on the viewer's cursor with the stand's item in the given slot.
     *
     * <p>The click is refused if the slot no longer holds what was drawn. A cursor stack of more than
     * one item only places a single item, and only onto an empty slot.
     */
    private void swap(InventoryClickEvent event, EquipSlot slot) {
        if (!viewer.hasPermission("shadowessentials.armorstand.equipment")) {
            core.messages().send(viewer, "command.no-permission", "perm", "shadowessentials.armorstand.equipment");
            return;
        }

        // Only plain and shift clicks swap; every other click type is ignored.
        switch (event.getClick()) {
            // Other click types such as number keys, drops and double clicks return here and do
            // nothing.
            case LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT -> {
            }
            default -> {
                return;
            }
        }

        // The stand must belong to the current region's thread.
        if (!Bukkit.isOwnedByCurrentRegion(stand)) {
            // The stand is owned by another region's thread; this is reported to the viewer as
            // being too far.
            core.messages().send(viewer, "armorstand.too-far", "max", String.valueOf((int) service.editDistance()));
            return;
        }

        StandGuard.Verdict verdict = service.guard.canEdit(viewer, stand);
        if (!verdict.ok()) {
            service.deny(viewer, verdict, stand);
            close();
            return;
        }

        ItemStack current = StandAdapter.item(stand, slot);
        ItemStack expected = shown.get(slot);
        // Two nulls count as equal; a null against an item does not.
        boolean same = current == null ? expected == null : expected != null && current.equals(expected);
        if (!same) {
            core.messages().send(viewer, "armorstand.equipment-changed");
            refresh();
            return;
        }

        ItemStack cursor = viewer.getItemOnCursor();
        boolean holding = cursor != null && !cursor.getType().isAir();

        // An empty cursor over an empty slot has nothing to swap.
        if (!holding && current == null) return;

        // A stack on the cursor places one item, and only onto an empty slot.
        ItemStack toStand;
        ItemStack toCursor;
        // The rest of the stack stays on the cursor; for example a cursor of 5 puts 1 on the stand
        // and keeps 4.
        if (holding && cursor.getAmount() > 1) {
            if (current != null) {
                core.messages().send(viewer, "armorstand.equipment-one-at-a-time");
                return;
            }
            toStand = cursor.asOne();
            toCursor = cursor.clone();
            toCursor.setAmount(cursor.getAmount() - 1);
        } else {
            // A single held item swaps whole with the stand's item, and an empty cursor just takes
            // it off.
            toStand = holding ? cursor.clone() : null;
            toCursor = current;
        }

        StandAdapter.item(stand, slot, toStand);
        viewer.setItemOnCursor(toCursor);
        viewer.playSound(viewer.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.4F, toStand != null ? 1.2F : 0.9F);

        // Redraw from what the stand now holds.
        refresh();
    }

}
