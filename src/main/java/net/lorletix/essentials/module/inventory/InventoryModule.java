/*
 * Adds per-player chest sorting and auto-pickup, plus the item-in-hand commands. It registers a
 * listener and the toggle commands on enable, and rereads config on reload. Each player's choice
 * is stored in the profile service as a flag read against the configured default, so flag and
 * setFlag must share the defaultOn mapping. The listener checks the module-wide config switches
 * first and the player's flag second. It then either sorts the opened container with the static
 * sort routine or moves drops and experience straight into the player. The config fields are
 * shared by the listener and the commands and are replaced on each reload.
 */
package net.lorletix.essentials.module.inventory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.module.ModuleContext;
import net.lorletix.essentials.module.core.PlayerProfile;
import net.lorletix.essentials.module.core.ProfileService;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Barrel;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockExpEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The inventory shortcuts.
 *
 * <ul>
 *   <li><b>/chestorder</b> — opening a chest, a barrel, a shulker or the
 *       ender chest sorts it first: stacks merge, the mess is gone.</li>
 *   <li><b>/autopickup</b> — block drops, mob drops and experience go straight into
 *       your inventory when it has room; what doesn't fit drops as normal.</li>
 *   <li><b>/enchant</b> and <b>/rename</b> — work on whatever you are holding.</li>
 * </ul>
 */
public final class InventoryModule implements net.lorletix.essentials.core.module.Module {

    /**
     * Set in onEnable; flag and setFlag reach the profile service through it, so neither can run
     * before the module is enabled.
     */
    private ShadowCore core;

    /**
     * Module-wide switches read from config; each is checked before any per-player flag is
     * consulted.
     */
    private boolean sortEnabled = true;
    private boolean sortShulkers = true;
    private boolean sortEnderChest = true;
    private boolean pickupEnabled = true;
    private boolean pickupMobDrops = true;
    private boolean pickupCreative;
    private Set<Material> pickupNever = EnumSet.noneOf(Material.class);

    @Override
    public String id() {
        return "inventory";
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    /**
     * Per-feature defaults that decide how a stored profile flag is read, see flag() and
     * setFlag().
     */
    private boolean sortDefaultOn = true;
    private boolean pickupDefaultOn = true;
    private boolean pickupXp = true;
    private boolean pickupXpDefaultOn = true;

    @Override
    public void onEnable(ModuleContext context) {
        core = context.core();
        readConfig(context.config());
        context.listener(new InventoryListener());
        context.command("chestorder", new ToggleCommand(core, this, "chestorder",
                PlayerProfile.Flag.CHEST_SORT, "Sort every chest you open"));
        // The autopickup toggle also sets the experience flag to the same value, while
        // autopickupxp changes experience alone.
        context.command("autopickup", new ToggleCommand(core, this, "autopickup",
                PlayerProfile.Flag.AUTO_PICKUP, "Drops and experience go straight to you",
                PlayerProfile.Flag.AUTO_PICKUP_XP));
        context.command("autopickupxp", new ToggleCommand(core, this, "autopickupxp",
                PlayerProfile.Flag.AUTO_PICKUP_XP, "Experience goes straight to you"));
        context.command("enchant", new ItemInHandCommands.Enchant(core));
        context.command("rename", new ItemInHandCommands.Rename(core));
    }

    @Override
    public void onReload(ModuleContext context) {
        readConfig(context.config());
    }

    private void readConfig(ConfigFile config) {
        // A null config leaves every setting at its current value rather than resetting it.
        if (config == null) {
            return;
        }
        sortEnabled = config.getBool("chest-order.enabled", true);
        sortDefaultOn = config.getBool("chest-order.default-on", true);
        pickupDefaultOn = config.getBool("auto-pickup.default-on", true);
        pickupXp = config.getBool("auto-pickup.experience", true);
        pickupXpDefaultOn = config.getBool("auto-pickup.experience-default-on", true);
        sortShulkers = config.getBool("chest-order.shulker-boxes", true);
        sortEnderChest = config.getBool("chest-order.ender-chest", true);
        pickupEnabled = config.getBool("auto-pickup.enabled", true);
        pickupMobDrops = config.getBool("auto-pickup.mob-drops", true);
        pickupCreative = config.getBool("auto-pickup.creative-too", false);
        // Built in a local set and assigned at the end so the previous set stays in use until the
        // new one is complete; names matchMaterial cannot resolve are skipped.
        Set<Material> never = EnumSet.noneOf(Material.class);
        for (String raw : config.getStringList("auto-pickup.never-collect")) {
            Material material = Material.matchMaterial(raw.trim().toLowerCase(Locale.ROOT));
            if (material != null) {
                never.add(material);
            }
        }
        pickupNever = never;
    }

    /**
     * Tells whether config allows a toggle at all: chest sort follows its own switch, experience
     * needs both auto-pickup and experience on, and any other flag follows auto-pickup alone.
     */
    boolean featureEnabled(PlayerProfile.Flag flag) {
        if (flag == PlayerProfile.Flag.CHEST_SORT) {
            return sortEnabled;
        }
        if (flag == PlayerProfile.Flag.AUTO_PICKUP_XP) {
            return pickupEnabled && pickupXp;
        }
        return pickupEnabled;
    }

    /**
     * Maps each flag to its configured default; flags other than chest sort and experience use the
     * auto-pickup default.
     */
    private boolean defaultOn(PlayerProfile.Flag flag) {
        if (flag == PlayerProfile.Flag.CHEST_SORT) {
            return sortDefaultOn;
        }
        if (flag == PlayerProfile.Flag.AUTO_PICKUP_XP) {
            return pickupXpDefaultOn;
        }
        return pickupDefaultOn;
    }

    /** Flags are stored as overrides of the default, so changing the default in config moves everyone. */
    boolean flag(Player player, PlayerProfile.Flag flag) {
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        boolean stored = profiles != null
                && profiles.of(player.getUniqueId())
                        .map(profile -> profile.flag(flag))
                        .orElse(false);
        // With the default on, a stored false reads as enabled and a stored true as disabled; with
        // the default off the stored value is used as is. A missing service or profile counts as
        // stored false, which yields the default.
        return defaultOn(flag) ? !stored : stored;
    }

    void setFlag(Player player, PlayerProfile.Flag flag, boolean value) {
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        // Without the profile service nothing is stored.
        if (profiles == null) {
            return;
        }
        PlayerProfile profile = profiles.of(player);
        // Mirrors flag(): enabling a feature whose default is on stores false, so the profile only
        // records departures from the default.
        profile.flag(flag, defaultOn(flag) ? !value : value);
        profiles.save(profile);
    }

    // ----------------------------------------------------------------- actions

    /**
     * Sorts a container: every stack keeps its type, same items merge,
     * blocks come before other items, then by type name.
     */
    static void sort(Inventory inventory) {
        // Only storage slots are read and written back, so armour and offhand slots of a player
        // inventory are left alone.
        ItemStack[] contents = inventory.getStorageContents();
        List<ItemStack> merged = new ArrayList<>();

        for (ItemStack stack : contents) {
            if (stack == null || stack.getType().isAir()) {
                continue;
            }
            int left = stack.getAmount();
            // Tops up earlier similar stacks first; two stacks of 40 cobblestone with a max of 64
            // become one of 64 plus a new one of 16.
            for (ItemStack target : merged) {
                if (left <= 0) {
                    break;
                }
                if (!target.isSimilar(stack)) {
                    continue;
                }
                int room = target.getMaxStackSize() - target.getAmount();
                // Full stacks are skipped so the next similar stack gets the remainder.
                if (room <= 0) {
                    continue;
                }
                int moved = Math.min(room, left);
                target.setAmount(target.getAmount() + moved);
                left -= moved;
            }
            // Whatever did not merge becomes new stacks no larger than the max stack size;
            // Math.max(1, ...) keeps take positive so the loop always ends.
            while (left > 0) {
                ItemStack copy = stack.clone();
                int take = Math.min(left, Math.max(1, stack.getMaxStackSize()));
                copy.setAmount(take);
                merged.add(copy);
                left -= take;
            }
        }

        // Order is blocks before other items, then type name, then display label, then larger
        // amounts first, so split stacks of one item sit together with the full one leading.
        merged.sort(Comparator.<ItemStack, Integer>comparing(stack -> stack.getType().isBlock() ? 0 : 1)
                .thenComparing(stack -> stack.getType().name())
                .thenComparing(InventoryModule::labelOf)
                .thenComparing(Comparator.comparingInt(ItemStack::getAmount).reversed()));

        // The new array has the container's size; slots not filled stay null, which empties them.
        ItemStack[] out = new ItemStack[contents.length];
        for (int i = 0; i < merged.size() && i < out.length; i++) {
            out[i] = merged.get(i);
        }
        inventory.setStorageContents(out);
    }

    /**
     * Unnamed items get an empty string, so they sort before named items of the same type.
     */
    private static String labelOf(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        return meta != null && meta.hasDisplayName() ? String.valueOf(meta.displayName()) : "";
    }

    /**
     * Chests, double chests and barrels are always sortable; shulker boxes follow their switch,
     * the ender chest is recognised by inventory type and follows its switch, and anything else is
     * never sorted.
     */
    private boolean sortable(Inventory inventory) {
        InventoryHolder holder = inventory.getHolder();
        if (holder instanceof Chest
                || holder instanceof DoubleChest
                || holder instanceof Barrel) {
            return true;
        }
        if (holder instanceof ShulkerBox) {
            return sortShulkers;
        }
        if (inventory.getType() == InventoryType.ENDER_CHEST) {
            return sortEnderChest;
        }
        return false;
    }

    /** Puts dropped items into the player's inventory, leaving what did not fit on the ground. */
    private void collect(Player player, List<Item> items) {
        // Fully taken entities are gathered here and removed after the loop, since removing them
        // inside the for-each would disturb its iteration.
        List<Item> taken = new ArrayList<>();
        for (Item entity : items) {
            ItemStack stack = entity.getItemStack();
            if (stack == null || stack.getType().isAir() || pickupNever.contains(stack.getType())) {
                continue;
            }
            // addItem gets a clone so the entity's own stack is untouched; the returned map holds
            // only what did not fit.
            Collection<ItemStack> leftovers = player.getInventory().addItem(stack.clone()).values();
            if (leftovers.isEmpty()) {
                taken.add(entity);
                continue;
            }
            // Example: a drop of 10 with 4 left over leaves the entity holding 4, while 10 left
            // over means nothing fit and the entity stays as it was.
            int remaining = 0;
            for (ItemStack left : leftovers) {
                remaining += left.getAmount();
            }
            if (remaining >= stack.getAmount()) {
                continue; // not a single one fit — leave it alone
            }
            ItemStack rest = stack.clone();
            rest.setAmount(remaining);
            entity.setItemStack(rest);
        }
        // An entity removed from the event's list is not dropped in the world.
        items.removeAll(taken);
    }

    /**
     * Shared gate for block and mob drops: the config switch, then creative mode unless
     * creative-too is set, then the player's own flag.
     */
    private boolean picksUp(Player player) {
        if (!pickupEnabled) {
            return false;
        }
        if (!pickupCreative && player.getGameMode() == GameMode.CREATIVE) {
            return false;
        }
        return flag(player, PlayerProfile.Flag.AUTO_PICKUP);
    }

    // ------------------------------------------------------------------ listener

    private final class InventoryListener implements Listener {

        /**
         * Runs at MONITOR with ignoreCancelled so a container is sorted only once the open has
         * gone through every other handler.
         */
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onOpen(InventoryOpenEvent event) {
            if (!sortEnabled || !(event.getPlayer() instanceof Player player)) {
                return;
            }
            // The opened container, not the player's own inventory.
            Inventory top = event.getInventory();
            if (sortable(top) && flag(player, PlayerProfile.Flag.CHEST_SORT)) {
                sort(top);
            }
        }

        /**
         * Experience counterpart of picksUp, additionally requiring the experience switch and the
         * experience flag.
         */
        private boolean picksUpXp(Player player) {
            return pickupEnabled && pickupXp
                    && flag(player, PlayerProfile.Flag.AUTO_PICKUP_XP)
                    && (pickupCreative || player.getGameMode() != GameMode.CREATIVE);
        }

        @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
        public void onBlockDrop(BlockDropItemEvent event) {
            Player player = event.getPlayer();
            if (player == null || event.getItems().isEmpty() || !picksUp(player)) {
                return;
            }
            collect(player, event.getItems());
        }

        @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
        public void onBlockExperience(BlockExpEvent event) {
            // Block experience follows its own flag, independent of item pickup.
            if (!(event instanceof BlockBreakEvent) && event.getExpToDrop() <= 0) {
                return;
            }
            // Only a BlockBreakEvent names a player; other block experience events stop here.
            Player player = event instanceof BlockBreakEvent broken ? broken.getPlayer() : null;
            if (player == null || !picksUpXp(player)) {
                return;
            }
            int amount = event.getExpToDrop();
            if (amount <= 0) {
                return;
            }
            // Zeroing the dropped experience before giving it keeps orbs from also spawning.
            event.setExpToDrop(0);
            player.giveExp(amount);
        }

        @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
        public void onDeath(EntityDeathEvent event) {
            // Player deaths are never intercepted; mob item drops also need the mob-drops switch.
            if (!pickupMobDrops || event.getEntity() instanceof Player) {
                return;
            }
            Player killer = event.getEntity().getKiller();
            if (killer == null || event.getDrops().isEmpty() || !picksUp(killer)) {
                return;
            }
            // Drops are rebuilt as what stays on the ground: never-collect items plus leftovers
            // that did not fit, while null or air entries are discarded.
            List<ItemStack> kept = new ArrayList<>();
            for (ItemStack drop : event.getDrops()) {
                if (drop == null || drop.getType().isAir()) {
                    continue;
                }
                if (pickupNever.contains(drop.getType())) {
                    kept.add(drop);
                    continue;
                }
                kept.addAll(killer.getInventory().addItem(drop.clone()).values());
            }
            // Clearing and refilling the event's own list changes what the mob actually drops.
            event.getDrops().clear();
            event.getDrops().addAll(kept);
        }

        @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
        public void onDeathExperience(EntityDeathEvent event) {
            // Mob experience ignores the mob-drops switch and depends only on the experience gate.
            if (event.getEntity() instanceof Player) {
                return;
            }
            Player killer = event.getEntity().getKiller();
            if (killer == null || event.getDroppedExp() <= 0 || !picksUpXp(killer)) {
                return;
            }
            int amount = event.getDroppedExp();
            // As with blocks, zeroing first keeps the mob's orbs from spawning as well.
            event.setDroppedExp(0);
            killer.giveExp(amount);
        }
    }

    /** Toggle command for a player's on/off flag, optionally carrying further flags along. */
    static final class ToggleCommand extends ShadowCommand {

        private final InventoryModule module;
        private final PlayerProfile.Flag flag;
        private final String key;
        /**
         * Each is set to the same value as the main flag; empty for commands that carry none.
         */
        private final PlayerProfile.Flag[] linkedFlags;

        ToggleCommand(ShadowCore core, InventoryModule module, String name,
                      PlayerProfile.Flag flag, String describe, PlayerProfile.Flag... linkedFlags) {
            super(core, name);
            this.module = module;
            this.flag = flag;
            this.linkedFlags = linkedFlags;
            this.key = name;
            description(describe);
            // The permission node follows the command name, e.g.
            // shadowessentials.command.chestorder.
            permission("shadowessentials.command." + name);
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            // A feature switched off in config refuses the toggle before any player state is read.
            if (!module.featureEnabled(flag)) {
                ctx.msg("inventory.disabled");
                return;
            }
            boolean current = module.flag(player, flag);
            boolean wanted;
            // No argument flips the current state; on, si, true and off, no, false are accepted in
            // any case, and anything else shows usage.
            if (!ctx.has(0)) {
                wanted = !current;
            } else {
                String raw = ctx.str(0).toLowerCase(Locale.ROOT);
                if (raw.equals("on") || raw.equals("si") || raw.equals("true")) {
                    wanted = true;
                } else if (raw.equals("off") || raw.equals("no") || raw.equals("false")) {
                    wanted = false;
                } else {
                    ctx.msg("inventory.usage", "command", key);
                    return;
                }
            }
            module.setFlag(player, flag, wanted);
            // Linked flags take the main flag's new value even if they differed before.
            for (PlayerProfile.Flag linked : linkedFlags) {
                module.setFlag(player, linked, wanted);
            }
            // The message key follows the command name, e.g. inventory.autopickup-on.
            ctx.msg("inventory." + key + (wanted ? "-on" : "-off"));
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? List.of("on", "off") : List.of();
        }
    }
}
