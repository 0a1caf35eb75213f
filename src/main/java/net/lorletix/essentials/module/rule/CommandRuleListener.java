package net.lorletix.essentials.module.rule;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Decides what runs and what is held back, before any handler sees the line.
 *
 * <p>Order matters. The pass marker is checked first so the redo is let through the moment it
 * comes around. The {@code plugin:} prefix collapses onto the rule before it is even thought about.
 */
final class CommandRuleListener implements Listener {

    private final CommandRuleService rules;

    CommandRuleListener(CommandRuleService rules) {
        this.rules = rules;
    }

    // LOWEST so the rule decides before other plugins handle the command
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // With no rules, or the module switched off, every command goes through untouched.
        if (!rules.enabled()) return;

        Player player = event.getPlayer();
        // the raw message keeps the name the player typed, which is the one that tells the rules apart
        String line = event.getMessage();
        // The redo of a paid command comes through this same event, so it has to be let through
        // before the rule check runs again, or it would be charged twice.
        if (rules.isPassing(player, line)) return;

        CommandRule rule = rules.ruleFor(line);
        if (rule == null) return;
        // A false result covers both a refusal and a payment still in flight. In both cases the
        // original line is held back, and a paid one is run again later.
        if (rules.allow(player, rule, line)) return;

        event.setCancelled(true);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Marks load asynchronously, so a command typed just after joining can find no record and
        // see no wait.
        rules.load(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the memory also clears any pass marker left for this player.
        rules.unload(event.getPlayer().getUniqueId());
    }
}
