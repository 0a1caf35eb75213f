package net.lorletix.essentials.module.armorstand;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.essentials.ShadowCore;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * <p>All the ways a player touches a stand: the tool picker, carrying,
 * hits, protection and placement.</p>
 */
final class StandListener implements Listener {

    private final ShadowCore core;
    private final StandService service;
    private final Map<UUID, Long> lastClick = new ConcurrentHashMap<>();
    /** Last toast per player, so a held attack warns once, not as fast as it hits. */
    private final Map<UUID, Long> lastWarning = new ConcurrentHashMap<>();

    StandListener(final ShadowCore core, final StandService service) {
        this.core = core;
        this.service = service;
    }

    /**
     * {@code true} when the same player clicked less than 250ms ago; the
     * click time is recorded either way.
     */
    private boolean debounce(final Player player) {
        final long now = System.currentTimeMillis();
        final Long old = this.lastClick.put(player.getUniqueId(), now);
        // Only a second click within 250ms counts as a repeat; the first click ever is never
        // debounced.
        return old != null && now - old < 250;
    }

    /** A toast, repeated at most every couple of seconds: attacks repeat fast. */
    private void warnOnce(final Player player, final String key, final Object... placeholders) {
        final long now = System.currentTimeMillis();
        final Long last = this.lastWarning.get(player.getUniqueId());
        // Within 2000ms of the last toast nothing is sent, and the timestamp is not refreshed, so
        // a held attack still warns every two seconds.
        if (last != null && now - last < 2000) {
            return;
        }
        this.lastWarning.put(player.getUniqueId(), now);
        this.core.messages().send(player, key, placeholders);
    }

    // --- the tool -----------------------------------------------------------

    @EventHandler(priority = EventPriority.LOW)
    public void onInteractEntity(final PlayerInteractEntityEvent event) {
        // Probe entities from the placement vote must never select or confirm anything.
        if (this.service.isProbe(event.getRightClicked())) {
            return;
        }
        final Player player = event.getPlayer();

        if (this.service.carry.carrying(player.getUniqueId())) {
            // While carrying, a click confirms the carry instead of interacting.
            event.setCancelled(true);
            // The off-hand fires its own interact event; only the main hand confirms, and not on
            // the same click that started the carry.
            if (event.getHand() == EquipmentSlot.HAND && !this.service.carry.justStarted(player.getUniqueId())) {
                this.service.carry.confirm(player);
            }
            return;
        }

        final ItemStack main = player.getInventory().getItemInMainHand();
        if (!this.service.isTool(main)) {
            return;
        }
        final Entity target = event.getRightClicked();
        if (StandAdapter.kindOf(target) == null) {
            return;
        }
        // A stand clicked with the tool is never interacted with normally.
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND || debounce(player)) {
            return;
        }
        if (!player.hasPermission("shadowessentials.command.armorstand")) {
            return;
        }
        pick(player, target);
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(final PlayerInteractEvent event) {
        final Player player = event.getPlayer();

        // Pressure plates and tripwires are ignored.
        if (event.getAction() == Action.PHYSICAL) {
            return;
        }

        if (this.service.carry.carrying(player.getUniqueId())) {
            // While carrying, any click confirms the carry.
            event.setCancelled(true);
            if (event.getHand() == EquipmentSlot.HAND && !this.service.carry.justStarted(player.getUniqueId())) {
                this.service.carry.confirm(player);
            }
            return;
        }

        // Only right-clicks with the tool reach the picker.
        if (event.getAction() != Action.RIGHT_CLICK_AIR
                && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        if (!this.service.isTool(player.getInventory().getItemInMainHand())) {
            return;
        }
        // Cancelled before the hand and debounce checks, so the tool never uses its normal
        // right-click action.
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND || debounce(player)) {
            return;
        }
        if (!player.hasPermission("shadowessentials.command.armorstand")) {
            return;
        }

        final Entity target = this.service.target(player);
        if (target != null) {
            pick(player, target);
            return;
        }

        // Sneaking with nothing targeted opens the editor for the selection,
        // or the start menu when nothing is selected.
        if (player.isSneaking()) {
            final Entity selected = this.service.selected(player);
            if (selected != null) {
                new StandEditorMenu(this.core, player, this.service, selected).open();
            } else {
                new StandStartMenu(this.core, player, this.service).open();
            }
            return;
        }
        this.core.messages().send(player, "armorstand.none-targeted",
                "range", String.valueOf((int) this.service.selectRange()));
    }

    /** Selects the stand the tool hit and, when sneaking, opens the editor right away. */
    private void pick(final Player player, final Entity target) {
        // NPCs get their message here directly; canEdit would also refuse them.
        if (this.service.isNpc(target)) {
            this.core.messages().send(player, "armorstand.is-npc");
            return;
        }
        final StandGuard.Verdict verdict = this.service.guard.canEdit(player, target);
        if (!verdict.ok()) {
            this.service.deny(player, verdict, target);
            return;
        }
        this.service.select(player, target);
        if (player.isSneaking()) {
            new StandEditorMenu(this.core, player, this.service, target).open();
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onSneak(final PlayerToggleSneakEvent event) {
        // Only pressing sneak cancels a carry; releasing it does nothing.
        if (!event.isSneaking()) {
            return;
        }
        if (this.service.carry.carrying(event.getPlayer().getUniqueId())) {
            this.service.carry.cancel(event.getPlayer(), "armorstand.carry-cancelled");
        }
    }

    // --- hits ---------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onHit(final EntityDamageByEntityEvent event) {
        final Entity victim = event.getEntity();
        if (StandAdapter.kindOf(victim) == null || this.service.isNpc(victim)) {
            return;
        }
        // Projectiles count as the shooter's hit, so a carrier firing a bow also confirms.
        final Player player = attacker(event.getDamager());
        // A carrier's hit confirms the carry; a carried stand takes no damage.
        if (player != null && this.service.carry.carrying(player.getUniqueId())) {
            event.setCancelled(true);
            if (!this.service.carry.justStarted(player.getUniqueId())) {
                this.service.carry.confirm(player);
            }
            return;
        }
        // A carried stand is shielded from everyone, including non-players, since this runs before
        // the null-player check.
        if (this.service.carry.carried(victim)) {
            event.setCancelled(true);
            return;
        }
        if (player == null) {
            return;
        }
        final ItemStack main = player.getInventory().getItemInMainHand();

        // A melee hit with the tool picks the stand.
        if (event.getDamager() == player && this.service.isTool(main)) {
            event.setCancelled(true);
            if (!debounce(player) && player.hasPermission("shadowessentials.command.armorstand")) {
                pick(player, victim);
            }
            return;
        }

        final UUID owner = this.service.lockOwner(victim);
        // Locked by someone else: only the owner or bypass may damage it.
        if (owner != null && !owner.equals(player.getUniqueId())
                && !player.hasPermission("shadowessentials.armorstand.bypass")) {
            event.setCancelled(true);
            warnOnce(player, "armorstand.locked-by", "owner", StandGuard.ownerName(owner));
        }
    }

    /** The player behind a melee hit or a projectile, or null. */
    private static Player attacker(final Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }
        return null;
    }

    // --- protection: equipment and the lock ---------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onManipulate(final PlayerArmorStandManipulateEvent event) {
        // Probe events from the placement vote are skipped so they never trigger refusals or
        // warnings.
        if (StandGuard.probing()) {
            return;
        }
        final Player player = event.getPlayer();
        final Entity stand = event.getRightClicked();

        // Carried stands and stands whose equipment is busy cannot be manipulated.
        if (this.service.carry.carried(stand) || this.service.equipmentBusy(stand, player)) {
            event.setCancelled(true);
            return;
        }
        final UUID owner = this.service.lockOwner(stand);
        if (owner == null || owner.equals(player.getUniqueId())
                || player.hasPermission("shadowessentials.armorstand.bypass")) {
            return;
        }
        // Locked by someone else.
        event.setCancelled(true);
        warnOnce(player, "armorstand.locked-by", "owner", StandGuard.ownerName(owner));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(final EntityPlaceEvent event) {
        // An armor stand placed from a preset item takes over the preset.
        if (StandGuard.probing() || event.getPlayer() == null) {
            return;
        }
        if (StandAdapter.kindOf(event.getEntity()) != StandKind.ARMOR_STAND) {
            return;
        }
        // A missing hand is treated as the main hand so the item lookup always has a slot.
        final EquipmentSlot hand = event.getHand() == null ? EquipmentSlot.HAND : event.getHand();
        final ItemStack used = event.getPlayer().getInventory().getItem(hand);
        if (this.service.isPresetItem(used)) {
            this.service.placedFromItem(event.getEntity(), used);
        }
    }

    // --- lifecycle ----------------------------------------------------------

    @EventHandler
    public void onQuit(final PlayerQuitEvent event) {
        final Player player = event.getPlayer();
        // An active carry is cancelled when the carrier leaves.
        if (this.service.carry.carrying(player.getUniqueId())) {
            // The null message key sends no cancel message to a player who is leaving.
            this.service.carry.cancel(player, null);
        }
        // Cached region answers, the debounce entry and the warning time are dropped so the maps
        // do not grow with every player who ever joined.
        this.service.forget(player);
        this.lastClick.remove(player.getUniqueId());
        this.lastWarning.remove(player.getUniqueId());
    }
}
