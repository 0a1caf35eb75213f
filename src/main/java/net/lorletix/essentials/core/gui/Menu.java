package net.lorletix.essentials.core.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * A chest screen for one viewer. The menu holds its inventory, so {@link MenuManager} finds it
 * from any click; slots set with a handler are buttons, the rest is decoration.
 */
public abstract class Menu implements InventoryHolder {

    protected final ShadowCore core;
    protected final Player viewer;
    private final Map<Integer, Consumer<InventoryClickEvent>> handlers = new HashMap<>();
    private Inventory inventory;
    /** True while open() builds; a close() then stops the open instead. */
    private boolean opening;
    private boolean openStopped;

    protected Menu(ShadowCore core, Player viewer) {
        this.core = core;
        this.viewer = viewer;
    }

    protected abstract Component title();

    protected abstract int rows();

    protected abstract void build();

    /**
     * Builds a fresh inventory and shows it. Title and size are read here, so opening the same
     * menu again picks up a changed title.
     */
    public void open() {
        // Bukkit only accepts one to six rows.
        inventory = Bukkit.createInventory(this, Math.max(1, Math.min(6, rows())) * 9, title());
        // Buttons of an earlier build must not outlive it.
        handlers.clear();
        opening = true;
        openStopped = false;
        // The finally resets the flag even when build() throws; the screen is then never shown.
        try {
            build();
        } finally {
            opening = false;
        }
        // close() was called during build(): the screen is not shown.
        if (!openStopped) {
            viewer.openInventory(inventory);
        }
    }

    /** Builds again into the same inventory; the viewer keeps the screen open. */
    public void refresh() {
        // Nothing to refresh before the first open().
        if (inventory == null) {
            return;
        }
        inventory.clear();
        handlers.clear();
        build();
    }

    /** Closes the screen if it is the viewer's open one. */
    public void close() {
        if (opening) {
            openStopped = true;
            return;
        }
        // Checks the holder so another screen opened since is not closed.
        if (inventory != null && viewer.getOpenInventory().getTopInventory().getHolder() == this) {
            viewer.closeInventory();
        }
    }

    /** Called by {@link MenuManager} when this menu's inventory closes. */
    public void onClose() {
    }

    /** Whether the item in this raw slot of the menu may be taken or replaced. */
    public boolean allowsItemMovement(int rawSlot) {
        return false;
    }

    /** Whether items may come in from the viewer's own inventory. */
    public boolean allowsExternalInsert() {
        return false;
    }

    /** Whether a click in the viewer's own inventory may go through while this menu is open. */
    public boolean allowsOwnInventoryClick(InventoryClickEvent event) {
        return false;
    }

    protected void set(int slot, ItemStack item) {
        set(slot, item, null);
    }

    /** Puts an item in a slot; a null handler leaves it as decoration. Slots outside are skipped. */
    protected void set(int slot, ItemStack item, Consumer<InventoryClickEvent> onClick) {
        if (slot < 0 || slot >= inventory.getSize()) {
            return;
        }
        inventory.setItem(slot, item);
        // Removing the handler makes a slot turned into decoration stop reacting.
        if (onClick == null) {
            handlers.remove(slot);
        } else {
            handlers.put(slot, onClick);
        }
    }

    protected void playClick() {
        viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 0.5F, 1.0F);
    }

    /** Actions that pick up or put down within the clicked inventory, never moving to another. */
    protected static boolean staysInPlayerInventory(InventoryAction action) {
        return switch (action) {
            // Shift-clicks, hotbar swaps, collecting to the cursor and drops give false.
            case PICKUP_ALL, PICKUP_HALF, PICKUP_ONE, PICKUP_SOME,
                 PLACE_ALL, PLACE_ONE, PLACE_SOME, SWAP_WITH_CURSOR -> true;
            default -> false;
        };
    }

    /** Runs the handler of a slot in this menu, if it has one. */
    void click(int rawSlot, InventoryClickEvent event) {
        // Handlers exist only for slots below the menu's size, so raw slots in the viewer's own
        // inventory match none.
        Consumer<InventoryClickEvent> handler = handlers.get(rawSlot);
        if (handler != null) {
            handler.accept(event);
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
