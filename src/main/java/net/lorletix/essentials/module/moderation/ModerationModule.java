/*
 * Sets up staff moderation when the module enables. It builds the moderation and vanish services
 * from the module config, publishes them for other modules, and registers listeners, repeating
 * tasks, an optional teleport blocker and the commands. Both services are configured again in
 * place on reload, and vanish is undone on disable. ModerationListener turns banned logins away,
 * loads and drops per-player state on join and quit, and blocks chosen commands for muted players.
 * MovementGuard pins frozen players and keeps jailed ones near their cell; it shares one
 * ModerationService with the jail commands, so a cell edited in game applies to movement checks at
 * once.
 */
package net.lorletix.essentials.module.moderation;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.module.ModuleContext;
import net.lorletix.essentials.core.storage.model.Records;
import net.lorletix.essentials.core.util.TimeUtil;
import net.lorletix.essentials.module.teleport.TeleportService;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Staff tooling: punishments (ban/tempban/mute/kick/warn/jail), vanish,
 * staff chat, freeze — and the history/alt-detection commands.
 */
public final class ModerationModule implements net.lorletix.essentials.core.module.Module {

    /**
     * Null until onEnable runs, which is why onReload and onDisable check for it.
     */
    private ModerationService moderation;
    private VanishService vanish;

    @Override public String id() { return "moderation"; }
    @Override public boolean requiresStorage() { return true; }
    @Override public List<String> dependsOn() { return List.of("core"); }

    @Override
    public void onEnable(ModuleContext context) {
        ShadowCore core = context.core();

        // Each service is configured before it is published, so other modules that look it up see
        // the config already applied.
        moderation = new ModerationService(core);
        moderation.configure(context.config());
        context.publish(ModerationService.class, moderation);
        vanish = new VanishService(core);
        vanish.configure(context.config());
        context.publish(VanishService.class, vanish);

        context.listener(new VanishListener(core, vanish));
        // Players already online when the module enables: restore their
        // vanish state, then apply everyone's vanish to them.
        core.scheduler().globalLater(() -> {
            // Two passes are needed because applyAllTo for any player must see everyone's restored
            // state. A single loop would give that only for players earlier in the list.
            for (Player player : Bukkit.getOnlinePlayers()) vanish.restore(player);
            for (Player player : Bukkit.getOnlinePlayers()) vanish.applyAllTo(player);
        }, 40L);

        // Periodic vanish reminder.
        long reminderTicks = 100L;
        // Runs every 100 ticks, the first time 100 ticks after enable.
        core.scheduler().globalTimer(() -> VanishCommand.reminder(core, vanish),
                reminderTicks, reminderTicks);

        context.listener(new ModerationListener(core, moderation));
        context.listener(new MovementGuard(core, moderation));
        // Frozen and jailed players may not leave through teleport commands either.
        TeleportService teleport = core.serviceOrNull(TeleportService.class);
        if (teleport != null) {
            teleport.registerBlocker((player, from, to) -> moderation.isFrozen(player.getUniqueId())
                    ? "moderation.frozen-no-teleport"
                    : moderation.jailOf(player.getUniqueId()).isPresent() ? "moderation.jailed-no-teleport" : null);
        }

        long ticks = 600L; // 30s
        // The first expiry check runs one interval after enable.
        core.scheduler().globalTimer(moderation::checkExpiries, ticks, ticks);

        // Temporary variants reuse the same classes with a flag. The three pardon commands share
        // one class, parameterised by punishment type and command name.
        context.command("ban", new PunishCommands.Ban(core, moderation, false));
        context.command("tempban", new PunishCommands.Ban(core, moderation, true));
        context.command("unban", new PunishCommands.Pardon(core, moderation, "BAN", "unban"));
        context.command("kick", new PunishCommands.Kick(core, moderation));
        context.command("mute", new PunishCommands.Mute(core, moderation, false));
        context.command("tempmute", new PunishCommands.Mute(core, moderation, true));
        context.command("unmute", new PunishCommands.Pardon(core, moderation, "MUTE", "unmute"));
        context.command("warn", new PunishCommands.Warn(core, moderation));
        context.command("jail", new PunishCommands.Jail(core, moderation));
        context.command("unjail", new PunishCommands.Pardon(core, moderation, "JAIL", "unjail"));
        context.command("freeze", new PunishCommands.Freeze(core, moderation));
        context.command("history", new PunishCommands.History(core, moderation));
        context.command("alts", new PunishCommands.Alts(core));
        context.command("vanish", new VanishCommand(core, vanish));
        context.command("staffchat", new StaffChatCommand(core));

        context.command("setjail", new JailCommands.SetJail(core, moderation));
        context.command("deljail", new JailCommands.DelJail(core, moderation));
        context.command("jails", new JailCommands.Jails(core, moderation));
        context.command("jailtp", new JailCommands.JailTp(core, moderation));
    }

    @Override
    public void onReload(ModuleContext context) {
        if (moderation != null) moderation.configure(context.config());
        if (vanish != null) vanish.configure(context.config());
    }

    @Override
    public void onDisable() {
        // Unhide everyone so nobody stays invisible once the module is off.
        if (vanish != null) vanish.unhideAll();
    }

    /** Bans on login, alt checks on join, mute enforcement on commands. */
    private record ModerationListener(ShadowCore core, ModerationService moderation) implements Listener {

        @EventHandler(priority = EventPriority.HIGH)
        public void onPreLogin(AsyncPlayerPreLoginEvent event) {
            // A login already refused by a handler that ran earlier is left as it is.
            if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
            // The address may be null, in which case the ban lookup gets a null IP.
            String ip = event.getAddress() == null ? null : event.getAddress().getHostAddress();
            try {
                // Blocking on the future works here because this event is fired off the main
                // server thread. A ban found for the UUID or IP turns the login away with the ban
                // screen.
                Records.PunishmentRecord ban = moderation.loginBan(event.getUniqueId(), ip).join();
                if (ban != null) {
                    event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED,
                            moderation.banScreen(ban));
                }
            } catch (Exception e) {
                // Fails open: the login goes ahead if the check fails.
                core.errors().report(e, "moderation-prelogin");
            }
        }

        @EventHandler
        public void onJoin(PlayerJoinEvent event) {
            Player player = event.getPlayer();
            // Per-player state is loaded on join and dropped again by unload on quit.
            moderation.loadState(player.getUniqueId());
            // getAddress can be null, which passes a null IP to the alt check.
            String ip = player.getAddress() == null ? null
                    : player.getAddress().getAddress().getHostAddress();
            moderation.checkAlts(player, ip);
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            moderation.unload(event.getPlayer().getUniqueId());
        }

        /** Muted players cannot use the configured blocked commands. */
        @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
        public void onCommand(PlayerCommandPreprocessEvent event) {
            Player player = event.getPlayer();
            // Players who are not muted skip all parsing.
            Optional<Records.PunishmentRecord> mute = moderation.muteOf(player.getUniqueId());
            if (mute.isEmpty()) return;

            // From "/Essentials:Msg hi" this yields "essentials:msg" and a base of "msg". Without
            // a colon, lastIndexOf returns -1, so the base is the whole command. A match on either
            // form cancels the command, so the namespaced form is caught too.
            String command = event.getMessage().substring(1).split(" ")[0].toLowerCase(Locale.ROOT);
            String base = command.substring(command.lastIndexOf(':') + 1);
            for (String blocked : moderation.muteBlockedCommands()) {
                if (command.equalsIgnoreCase(blocked) || base.equalsIgnoreCase(blocked)) {
                    event.setCancelled(true);
                    // A mute with no expiry shows an empty time; otherwise the time left is
                    // counted from now.
                    Duration left = mute.get().expiresAt() == null ? null
                            : Duration.ofMillis(mute.get().expiresAt() - System.currentTimeMillis());
                    core.messages().send(player, "moderation.muted-command",
                            "time", left == null ? "" : TimeUtil.format(left));
                    return;
                }
            }
        }
    }

    /** Keeps frozen players in place and jailed players inside their cell. */
    private record MovementGuard(ShadowCore core, ModerationService moderation) implements Listener {

        @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
        public void onMove(PlayerMoveEvent event) {
            Location from = event.getFrom();
            Location to = event.getTo();
            // Compares block coordinates only, so small steps inside one block pass without any
            // lookups.
            if (from.getBlockX() == to.getBlockX()
                    && from.getBlockY() == to.getBlockY()
                    && from.getBlockZ() == to.getBlockZ()) {
                return; // head turns don't leave a cell
            }
            Player player = event.getPlayer();
            if (moderation.isFrozen(player.getUniqueId())) {
                // Moves back to the previous position.
                event.setTo(from);
                return;
            }

            Optional<Records.PunishmentRecord> jail = moderation.jailOf(player.getUniqueId());
            // A jail record without a cell name places no limit on movement.
            if (jail.isEmpty() || jail.get().jail() == null) return;

            // Lowercased to match the keys written by /setjail.
            ModerationService.Cell cell = moderation.cells().get(jail.get().jail().toLowerCase(Locale.ROOT));
            if (cell == null) return; // configured jail may since have been removed

            // A jailed player found in another world is sent straight back.
            if (!player.getWorld().getName().equals(cell.world())) {
                moderation.sendToCell(player, cell);
                return;
            }
            // Squared distance avoids a square root. With radius 10 the limit is 100, so a player
            // 11 blocks from the cell point (121) is sent back. The radius is widened to double
            // before squaring so it cannot overflow int. The check is a sphere, so height counts
            // as well.
            double distance = to.distanceSquared(
                    new Location(player.getWorld(), cell.x(), cell.y(), cell.z()));
            int radius = moderation.containRadius();
            if (distance > (double) radius * radius) {
                moderation.sendToCell(player, cell);
            }
        }
    }
}
