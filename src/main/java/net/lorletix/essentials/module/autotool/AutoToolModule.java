/*
 * Hooks the auto-tool feature into the module system under id "autotool", which depends on "core".
 * onEnable creates the service, loads settings into it, then registers the event listener and the
 * /autotool command that share that one service. Settings are parsed into AutoToolSettings and any
 * parse warnings are logged; reload parses again and clears the service's state, and disable
 * clears it too. The inner listener only filters Bukkit events down to the cases that matter and
 * forwards each one as a single service call.
 */
package net.lorletix.essentials.module.autotool;

import io.papermc.paper.entity.Shearable;

import java.util.List;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.module.ModuleContext;

import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Plugs the auto-tool service into Bukkit. No decision lives here: every handler
 * forwards to {@link AutoToolService}.
 *
 * <p>Reload rebuilds the settings and clears the swap state.
 */
public final class AutoToolModule implements net.lorletix.essentials.core.module.Module {

    /**
     * Both fields stay null until onEnable runs.
     */
    private ShadowCore core;
    private AutoToolService service;

    @Override
    public String id() {
        return "autotool";
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        core = context.core();
        service = new AutoToolService(core);
        // Must follow service creation, because read() pushes the parsed settings into the
        // service.
        read(context.config());
        context.listener(new Hands());
        context.command("autotool", new AutoToolCommand(core, service));
    }

    @Override
    public void onReload(ModuleContext context) {
        read(context.config());
        // Guards reload and disable against a module whose onEnable never ran.
        if (service != null) {
            service.clear();
        }
    }

    @Override
    public void onDisable() {
        if (service != null) {
            service.clear();
        }
    }

    private void read(ConfigFile config) {
        // The service's tag resolver and Material::isBlock are handed over so mining rules can be
        // checked while parsing.
        AutoToolSettings next = AutoToolSettings.read(config, AutoToolService::blockTag, Material::isBlock);
        service.settings(next);
        for (String warning : next.warnings()) {
            // Each warning names the config key, the bad value and the value used instead.
            core.logger().warning(warning);
        }
    }

    /** The five events. Everything they do is one call into {@link AutoToolService}. */
    private final class Hands implements Listener {

        /**
         * ignoreCancelled skips digs that earlier handlers already cancelled; the insta-break flag
         * is forwarded.
         */
        @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
        public void onDig(BlockDamageEvent event) {
            service.onDig(event.getPlayer(), event.getBlock(), event.getInstaBreak());
        }

        /** Direct melee and sweep hits by a player on a living entity. */
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onHit(EntityDamageByEntityEvent event) {
            // Indirect hits (arrows, tridents) have no player as damager and trigger nothing.
            if (!(event.getDamager() instanceof Player attacker)) {
                return;
            }
            // Only direct melee and sweep hits pass; any other damage cause returns without a
            // call.
            EntityDamageEvent.DamageCause cause = event.getCause();
            if (cause != EntityDamageEvent.DamageCause.ENTITY_ATTACK
                && cause != EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) {
                return;
            }
            // Non-living targets such as item frames are ignored.
            if (event.getEntity() instanceof LivingEntity target) {
                service.onHit(attacker, target);
            }
        }

        /** Right-clicking a shearable entity that is ready to be sheared. */
        @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
        public void onEntityClick(PlayerInteractEntityEvent event) {
            // Bukkit fires this once per hand; keeping only the main hand handles each click once.
            if (event.getHand() != EquipmentSlot.HAND) {
                return;
            }
            // A shearable that is not ready, such as an already sheared sheep, triggers nothing.
            if (event.getRightClicked() instanceof Shearable shearable && shearable.readyToBeSheared()) {
                service.onShearable(event.getPlayer());
            }
        }

        /**
         * Left-clicking air is the pre-aim; right-clicking suspicious sand or gravel,
         * unless block use is denied, is the brush trigger.
         */
        @EventHandler(priority = EventPriority.LOW)
        public void onClick(PlayerInteractEvent event) {
            // Off-hand copies of the same click are dropped, so each click is forwarded at most
            // once.
            if (event.getHand() != EquipmentSlot.HAND) {
                return;
            }
            Action action = event.getAction();
            if (action == Action.LEFT_CLICK_AIR) {
                service.onAim(event.getPlayer());
            } else if (action == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock() != null) {
                Material type = event.getClickedBlock().getType();
                // This handler does not ignore cancelled events, so a denied block use is checked
                // by hand here.
                if ((type == Material.SUSPICIOUS_SAND || type == Material.SUSPICIOUS_GRAVEL)
                    && event.useInteractedBlock() != Event.Result.DENY) {
                    service.onSuspicious(event.getPlayer());
                }
            }
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            // Drops the player's per-session state held by the service.
            service.forget(event.getPlayer().getUniqueId());
        }
    }
}
