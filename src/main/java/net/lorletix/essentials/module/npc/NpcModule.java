/*
 * Sets up the NPC feature. onEnable builds, configures and loads an NpcService, publishes it, and
 * registers the Watcher listener and the /npc command. It also schedules a delayed first spawn of
 * all NPCs and a repeating service tick. Watcher turns clicks and hits on NPC entities into the
 * NPC's right or left action list and cancels damage to them. The private run method limits clicks
 * per player and checks the NPC's permission before passing the actions to the core action runner.
 */
package net.lorletix.essentials.module.npc;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.module.ModuleContext;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.world.WorldLoadEvent;

/** Wires the NPC service, command, and interaction listener. */
public final class NpcModule implements net.lorletix.essentials.core.module.Module {

  private ShadowCore core;

  private NpcService npcs;

  /**
   * Holds, per player UUID, the time in milliseconds of the last click that was accepted.
   */
  private final Map<UUID, Long> lastClick = new ConcurrentHashMap<>();

  @Override
  public String id() {
    return "npc";
  }

  @Override
  public List<String> dependsOn() {
    return List.of("core");
  }

  @Override
  public void onEnable(ModuleContext context) {
    core = context.core();
    npcs = new NpcService(core);
    npcs.configure(context.config());
    npcs.load();

    context.publish(NpcService.class, npcs);
    context.listener(new Watcher());
    context.command("npc", new NpcCommand(core, npcs));

    // Spawn everything shortly after startup, then tick the service periodically.
    core.scheduler().globalLater(() -> {
      for (Npc npc : npcs.all().values()) {
        npcs.spawn(npc);
      }
    }, 40L);
    // Schedules npcs.tick on a repeating global timer.
    core.scheduler().globalTimer(npcs::tick, 60L, 4L);

    context.logger().info("NPCs loaded: " + npcs.all().size());
  }

  @Override
  public void onReload(ModuleContext context) {
    // Despawns before reloading, so entities built from the old data are gone before the new data
    // is loaded and spawned.
    npcs.despawnAll();
    npcs.configure(context.config());
    npcs.load();
    for (Npc npc : npcs.all().values()) {
      npcs.spawn(npc);
    }
  }

  @Override
  public void onDisable() {
    // Guards against a disable that arrives when onEnable never created the service.
    if (npcs != null) {
      npcs.despawnAll();
    }
  }

  /** Routes NPC clicks, blocks damage to NPCs and respawns them when their world loads. */
  private final class Watcher implements Listener {

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEntityEvent event) {
      // of returns null for entities that are not NPCs, so events on them are left as they are.
      Npc npc = npcs.of(event.getRightClicked());
      if (npc == null) {
        return;
      }
      // Cancels the interaction so the default behaviour does not happen, then runs the
      // right-click list.
      event.setCancelled(true);
      run(event.getPlayer(), npc, npc.rightClick());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
      Npc npc = npcs.of(event.getEntity());
      if (npc == null) {
        return;
      }
      event.setCancelled(true);
      // Only a hit from a player counts as a left click; other damagers are just cancelled.
      if (event.getDamager() instanceof Player player) {
        run(player, npc, npc.leftClick());
      }
    }

    // After onHit, which the same event reaches: cancelling first would hide the hit from it.
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
      // Cancels damage from any cause, including causes that involve no other entity.
      if (npcs.of(event.getEntity()) != null) {
        event.setCancelled(true);
      }
    }

    @EventHandler
    public void onWorldLoad(WorldLoadEvent event) {
      // Waits 20L after the world loads, then spawns only the NPCs whose stored world is the
      // loaded one.
      core.scheduler().globalLater(() -> {
        for (Npc npc : npcs.all().values()) {
          Entity spawned = null;
          if (npc.location().getWorld() != null && npc.location().getWorld().equals(event.getWorld())) {
            npcs.spawn(npc);
          }
        }
      }, 20L);
    }
  }

  private void run(Player player, Npc npc, java.util.List<String> actions) {
    if (actions.isEmpty()) {
      return;
    }
    // Rate-limit clicks per player so repeated events within 250 ms run nothing.
    long now = System.currentTimeMillis();
    Long previous = lastClick.get(player.getUniqueId());
    // Clicks at 1000 and 1200 ms: the second is skipped because 200 < 250. A rejected click does
    // not update the stored time, so a click at 1300 compares with 1000 and passes.
    if (previous != null && now - previous < 250L) {
      return;
    }
    lastClick.put(player.getUniqueId(), now);

    // A null or blank permission lets anyone run the actions. The time was already recorded above,
    // so a denied click also starts the 250 ms window.
    if (npc.permission() != null && !npc.permission().isBlank()
        && !player.hasPermission(npc.permission())) {
      core.messages().send(player, "npc.no-permission");
      return;
    }
    core.actions().run(player, actions);
  }
}
