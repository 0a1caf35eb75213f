/*
 * Tracks when each player last acted and keeps an AFK flag on their core profile in step with that
 * activity. ActivityListener stamps the time on join and calls touch on movement, interaction,
 * block breaks, inventory clicks and commands; touch clears AFK again. A global timer runs sweep
 * to mark idle players AFK and to schedule kicks. setAfk is the one place that flips the flag,
 * pauses or resumes the profile session, and announces the change. Settings are copied from config
 * into plain fields on enable and on reload.
 */
package net.lorletix.essentials.module.afk;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.module.ModuleContext;
import net.lorletix.essentials.core.util.TimeUtil;
import net.lorletix.essentials.module.core.PlayerProfile;
import net.lorletix.essentials.module.core.ProfileService;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class AfkModule implements net.lorletix.essentials.core.module.Module {

    private ShadowCore core;

    /**
     * Epoch milliseconds of each online player's last counted action, removed on quit; a player
     * missing here counts as active right now in sweep.
     */
    private final Map<UUID, Long> lastActivity = new ConcurrentHashMap<>();
    /**
     * Holds the optional message given when going AFK; written only for a non-null message,
     * removed on return and on quit.
     */
    private final Map<UUID, String> afkMessages = new ConcurrentHashMap<>();

    /**
     * These defaults apply until readConfig runs and match its fallbacks, so a config missing a
     * key behaves like no config.
     */
    private java.time.Duration timeout = java.time.Duration.ofMinutes(5);
    private boolean ignoreRotation = true;
    private boolean countPlaytime = false;
    private String tag = "<gray>[AFK] ";
    private boolean kickEnabled = false;
    private java.time.Duration kickAfter = java.time.Duration.ofMinutes(30);
    private int kickMinPlayers = 30;
    private boolean broadcastAfk = true;
    private boolean broadcastReturn = true;

    @Override
    public String id() {
        return "afk";
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        this.core = context.core();
        readConfig(context);

        context.listener(new ActivityListener());
        context.command("afk", new AfkCommand(core, this));

        // At 20 ticks per second this is 15 seconds, so timeouts and kicks are noticed up to one
        // interval after they are due.
        long ticks = 300L;
        core.scheduler().globalTimer(this::sweep, ticks, ticks);
    }

    @Override
    public void onReload(ModuleContext context) {
        readConfig(context);
    }

    private void readConfig(ModuleContext context) {
        ConfigFile config = context.config();
        // Without a config file the current values stay in place.
        if (config == null) {
            return;
        }
        this.timeout = config.getDuration("detection.timeout", java.time.Duration.ofMinutes(5));
        this.ignoreRotation = config.getBool("detection.ignore-rotation", true);
        this.countPlaytime = config.getBool("while-afk.count-playtime", false);
        // Falls back to the current tag, not the literal default, so a reload without this key
        // keeps the last loaded tag.
        this.tag = config.getString("while-afk.tag", tag);
        this.kickEnabled = config.getBool("kick.enabled", false);
        this.kickAfter = config.getDuration("kick.after", java.time.Duration.ofMinutes(30));
        this.kickMinPlayers = config.getInt("kick.min-players", 30, 0, 1000);
        this.broadcastAfk = config.getBool("broadcast.on-afk", true);
        this.broadcastReturn = config.getBool("broadcast.on-return", true);
    }

    /**
     * False when the profile service is absent or has no profile for this UUID.
     */
    public boolean isAfk(UUID player) {
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        return profiles != null && profiles.of(player)
                .map(profile -> profile.flag(PlayerProfile.Flag.AFK))
                .orElse(false);
    }

    public String tag() {
        return tag;
    }

    /**
     * The time is stamped before AFK is cleared, so the next sweep sees a fresh idle time and does
     * not mark the player again.
     */
    public void touch(Player player) {
        lastActivity.put(player.getUniqueId(), System.currentTimeMillis());
        if (isAfk(player.getUniqueId())) {
            setAfk(player, false, null);
        }
    }

    /**
     * Returns early when the flag already matches, so repeated calls neither announce twice nor
     * end or start the session twice.
     */
    public void setAfk(Player player, boolean afk, String message) {
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        if (profiles == null) {
            return;
        }
        PlayerProfile profile = profiles.of(player);
        boolean current = profile.flag(PlayerProfile.Flag.AFK);
        if (current == afk) {
            return;
        }
        profile.flag(PlayerProfile.Flag.AFK, afk);
        if (afk) {
            if (message != null) {
                afkMessages.put(player.getUniqueId(), message);
            }
            // With playtime not counted, the session is ended while AFK and a new one started on
            // return, so idle time is left out.
            if (!countPlaytime) {
                profile.endSession();
            }
        } else {
            afkMessages.remove(player.getUniqueId());
            if (!countPlaytime) {
                profile.startSession();
            }
        }

        String announceKey = afk ? "afk.now-afk" : "afk.no-longer-afk";
        boolean announce = afk ? broadcastAfk : broadcastReturn;
        // Announces to every online player when broadcasting is on, otherwise only to the player;
        // a null message is sent as an empty string.
        if (announce) {
            for (Player viewer : Bukkit.getOnlinePlayers()) {
                core.messages().send(viewer, announceKey,
                        "player", player.getName(), "message", message == null ? "" : message);
            }
        } else {
            core.messages().send(player, announceKey,
                    "player", player.getName(), "message", message == null ? "" : message);
        }
    }

    private void sweep() {
        long now = System.currentTimeMillis();
        int online = Bukkit.getOnlinePlayers().size();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Example: with a 5 minute timeout (300000 ms), a last action 310000 ms ago gives idle
            // 310000, so a player not yet AFK is marked.
            long last = lastActivity.getOrDefault(player.getUniqueId(), now);
            long idle = now - last;
            if (!isAfk(player.getUniqueId()) && idle >= timeout.toMillis()) {
                if (player.hasPermission("shadowessentials.afk.exempt")) {
                    // This continue also skips the kick check below for exempt players.
                    continue;
                }
                setAfk(player, true, null);
            }
            // The kick check does not require the AFK flag and uses the player count taken once
            // before the loop; with kickMinPlayers 30 and 25 online nobody is kicked.
            if (kickEnabled && idle >= kickAfter.toMillis() && online >= kickMinPlayers
                    && !player.hasPermission("shadowessentials.afk.no-kick")) {
                // The kick itself runs as a task on the player's entity scheduler rather than
                // inside the global timer.
                core.scheduler().entity(player, () -> player.kick(core.messages().render(player, "afk.kicked",
                        "time", TimeUtil.format(kickAfter))));
            }
        }
    }

    private final class ActivityListener implements Listener {

        @EventHandler
        public void onJoin(PlayerJoinEvent event) {
            lastActivity.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            lastActivity.remove(event.getPlayer().getUniqueId());
            afkMessages.remove(event.getPlayer().getUniqueId());
        }

        /**
         * With ignoreRotation, moves that stay in the same block, such as head turns or stepping
         * from x 10.2 to 10.8, do not count as activity.
         */
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onMove(PlayerMoveEvent event) {
            if (ignoreRotation) {
                Location from = event.getFrom();
                Location to = event.getTo();
                if (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY()
                        && from.getBlockZ() == to.getBlockZ()) {
                    return;
                }
            }
            touch(event.getPlayer());
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onInteract(PlayerInteractEvent event) {
            touch(event.getPlayer());
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onBreak(BlockBreakEvent event) {
            touch(event.getPlayer());
        }

        /**
         * Unlike the other handlers this one has no ignoreCancelled, so cancelled clicks still
         * count.
         */
        @EventHandler(priority = EventPriority.MONITOR)
        public void onInventory(InventoryClickEvent event) {
            if (event.getWhoClicked() instanceof Player player) {
                touch(player);
            }
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onCommand(PlayerCommandPreprocessEvent event) {
            // The preprocess event fires before the command runs; touching here would clear AFK
            // first and /afk would then turn it straight back on.
            if (event.getMessage().toLowerCase().startsWith("/afk")) {
                return;
            }
            touch(event.getPlayer());
        }
    }

    /**
     * Toggles the sender's AFK state; everything after the command name becomes the message, and
     * blank text is passed as no message.
     */
    static final class AfkCommand extends ShadowCommand {

        private final AfkModule module;

        AfkCommand(ShadowCore core, AfkModule module) {
            super(core, "afk");
            this.module = module;
            description("Mark yourself as away");
            permission("shadowessentials.command.afk");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            String message = ctx.rest(0);
            boolean afk = module.isAfk(player.getUniqueId());
            module.setAfk(player, !afk, message.isBlank() ? null : message);
        }
    }
}
