/*
 * Bukkit event handlers that keep VanishService's state in force as players join, leave, change
 * world and respawn. They cancel pickups, mob targeting, pressure-plate triggers, damage and
 * hunger changes for vanished players when the matching config switch is on. Join, world change
 * and respawn defer their visibility work by two ticks through the entity scheduler. Quit decides
 * on the quit message before dropping the player from the vanished set. It also intercepts /list
 * for viewers without the see permission and answers with a filtered name list.
 */
package net.lorletix.essentials.module.moderation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.module.core.PlayerProfile;
import net.lorletix.essentials.module.core.ProfileService;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/** Reacts to joins, world changes and respawns so hidden players stay hidden and fully inert. */
final class VanishListener implements Listener {

    private final ShadowCore core;
    private final VanishService vanish;

    VanishListener(ShadowCore core, VanishService vanish) {
        this.core = core;
        this.vanish = vanish;
    }

    /**
     * HIGHEST runs after lower-priority handlers, so the cleared join message is not overwritten
     * by them.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // Run a couple of ticks later so the joining player is fully initialised before we touch visibility/flags.
        core.scheduler().entityLater(p, () -> {
            // restore must come first: it re-adds the player to the vanished set from the stored
            // flag (or auto-vanish), then applyAllTo hides already-vanished others from the
            // newcomer.
            vanish.restore(p);
            vanish.applyAllTo(p);
            if (vanish.isVanished(p)) {
                core.messages().send(p, "moderation.vanish-still-on");
            }
        }, 2L);
        // This runs before the delayed task, when the in-memory set has not been restored yet, so
        // it reads the persisted profile flag instead.
        if (vanish.silentJoinQuit() && wasVanished(p)) {
            e.joinMessage(null);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        // Checked before forget clears the in-memory entry; the profile flag is left untouched, so
        // restore can bring vanish back on the next join.
        if (vanish.silentJoinQuit() && vanish.isVanished(e.getPlayer())) {
            e.quitMessage(null);
        }
        vanish.forget(e.getPlayer());
    }

    /** Whether the returning player was vanished last time they were online. */
    private boolean wasVanished(Player p) {
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        // Without a profile service there is no persisted state, so the player counts as not
        // vanished.
        return profiles != null && profiles.of(p).flag(PlayerProfile.Flag.VANISH);
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent e) {
        // Hidden entities are per-viewer, so re-apply after arriving in the new world.
        Player p = e.getPlayer();
        // Both directions are refreshed: others toward this player first, then this player toward
        // everyone else.
        core.scheduler().entityLater(p, () -> {
            vanish.applyAllTo(p);
            vanish.applyTo(p);
        }, 2L);
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent e) {
        Player p = e.getPlayer();
        core.scheduler().entityLater(p, () -> {
            vanish.applyAllTo(p);
            vanish.applyTo(p);
        }, 2L);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent e) {
        // none() lets the common case of nobody vanished return before any entity check.
        if (vanish.none() || !vanish.blockPickup()) {
            return;
        }
        if (e.getEntity() instanceof Player p && vanish.isVanished(p)) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onTarget(EntityTargetLivingEntityEvent e) {
        if (vanish.none() || !vanish.blockTargeting()) {
            return;
        }
        if (e.getTarget() instanceof Player p && vanish.isVanished(p)) {
            // The target is cleared as well as the event being cancelled.
            e.setTarget(null);
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPhysical(PlayerInteractEvent e) {
        // Pressure plates / tripwires report a PHYSICAL interact.
        if (vanish.none() || !vanish.blockPressurePlates()) {
            return;
        }
        // Only PHYSICAL interacts are cancelled; clicks by vanished players still go through.
        if (e.getAction() != Action.PHYSICAL) {
            return;
        }
        if (vanish.isVanished(e.getPlayer())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        if (vanish.none() || !vanish.invulnerable()) {
            return;
        }
        if (e.getEntity() instanceof Player p && vanish.isVanished(p)) {
            e.setCancelled(true); // hunger is handled separately (freeze-hunger)
        }
    }

    /** Strips hidden players from /list (unless the viewer can see-vanished). */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onListCommand(PlayerCommandPreprocessEvent e) {
        if (!vanish.hideFromList()) {
            return;
        }
        // Lowercasing and trimming make "/LIST", "/list " and "/minecraft:list" match, as well as
        // forms with arguments, while "/listen" does not.
        String msg = e.getMessage().toLowerCase(Locale.ROOT).trim();
        if (!msg.equals("/list") && !msg.equals("/minecraft:list")
                && !msg.startsWith("/list ") && !msg.startsWith("/minecraft:list ")) {
            return;
        }
        Player viewer = e.getPlayer();
        // Viewers with the see permission get the normal, unfiltered server reply.
        if (viewer.hasPermission("shadowessentials.vanish.see")) {
            return; // full list for staff who can see hidden players
        }
        List<String> names = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!vanish.isVanished(p)) {
                names.add(p.getName());
            }
        }
        // The vanilla command is cancelled and replaced; with 5 online and 1 vanished the reply
        // shows count 4, the server maximum and the four names joined by commas.
        e.setCancelled(true);
        core.messages().send(viewer, "moderation.vanish-list-command",
                "count", String.valueOf(names.size()),
                "max", String.valueOf(Bukkit.getMaxPlayers()),
                "players", String.join(", ", names));
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onHunger(FoodLevelChangeEvent e) {
        // Food changes of vanished players are cancelled only while freeze-hunger is on,
        // separately from the damage switch.
        if (vanish.none() || !vanish.freezeHunger()) {
            return;
        }
        if (e.getEntity() instanceof Player p && vanish.isVanished(p)) {
            e.setCancelled(true);
        }
    }
}
