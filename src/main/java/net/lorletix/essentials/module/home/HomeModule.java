/*
 * Sets up player homes: on enable it builds and configures the HomeService, publishes it, keeps
 * each player's homes cached from join to quit, reads teleport overrides from the module config
 * and registers /home, /homes, /sethome and /delhome. The commands and the menu all read and
 * change homes through that one service instance. Both /home and the menu callback of /homes reach
 * the destination through teleportTo. Reload only reconfigures the service; the warmup, cooldown
 * and cost given to the commands stay as they were read at enable.
 */
package net.lorletix.essentials.module.home;

import java.util.List;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.gui.MenuLayout;
import net.lorletix.essentials.core.module.ModuleContext;
import net.lorletix.essentials.module.teleport.TeleportService;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Player homes: per-player save points with numeric limits, permission-driven
 * bonuses and VIP integration.
 */
public final class HomeModule implements net.lorletix.essentials.core.module.Module {

    /**
     * Null until onEnable runs, which is why onReload checks it first.
     */
    private HomeService homes;

    @Override
    public String id() {
        return "homes";
    }

    @Override
    public boolean requiresStorage() {
        return true;
    }

    @Override
    public List<String> dependsOn() {
        // Teleport is listed because teleportTo looks up TeleportService, though it falls back to
        // a plain teleport when that service is absent.
        return List.of("core", "teleport");
    }

    @Override
    public void onEnable(ModuleContext context) {
        ShadowCore core = context.core();
        homes = new HomeService(core);
        homes.configure(context.config());
        // Published so other code can reach the same instance that the listeners and commands
        // below use.
        context.publish(HomeService.class, homes);

        // Loading on join and dropping on quit keep the cache limited to online players; until a
        // load finishes, homesOf returns an empty list for that player.
        context.listener(new Listener() {
            @EventHandler
            public void onJoin(PlayerJoinEvent event) {
                homes.load(event.getPlayer().getUniqueId());
            }

            @EventHandler
            public void onQuit(PlayerQuitEvent event) {
                homes.unload(event.getPlayer().getUniqueId());
            }
        });

        MenuLayout layout = context.menu("homes");
        // A missing config gives a null warmup and cooldown and a zero cost. These values are
        // captured once here and passed to TeleportService.withOverrides as they are.
        var warmup = context.config() == null ? null : context.config().getDuration("teleport.warmup", null);
        var cooldown = context.config() == null ? null : context.config().getDuration("teleport.cooldown", null);
        java.math.BigDecimal cost = context.config() == null ? java.math.BigDecimal.ZERO
                : context.config().getDecimal("teleport.cost.amount", java.math.BigDecimal.ZERO);
        context.command("home", new HomeCommand(core, homes, warmup, cooldown, cost));
        context.command("homes", new HomesCommand(core, homes, layout, warmup, cooldown, cost));
        context.command("sethome", new SetHomeCommand(core, homes));
        context.command("delhome", new DelHomeCommand(core, homes));
    }

    @Override
    public void onReload(ModuleContext context) {
        if (homes != null) {
            homes.configure(context.config());
        }
    }

    /** Shared by the command and the menu: warm up, charge and arrive. */
    static void teleportTo(ShadowCore core, Player player, HomeService.Home home,
                           java.time.Duration warmup, java.time.Duration cooldown,
                           java.math.BigDecimal cost, Runnable arrived) {
        // location is null while the home's world is not loaded, so the player gets a message
        // instead of a teleport.
        Location target = home.location();
        if (target == null) {
            core.messages().send(player, "teleport.invalid-destination");
            return;
        }
        TeleportService teleport = core.serviceOrNull(TeleportService.class);
        // Without TeleportService the player is moved directly, with no warmup, cooldown or cost
        // applied. arrived runs only when the async teleport completes with true.
        if (teleport == null) {
            player.teleportAsync(target).thenAccept(ok -> {
                if (Boolean.TRUE.equals(ok)) {
                    arrived.run();
                }
            });
            return;
        }
        // The service receives the overrides under the home key and is handed the arrived
        // callback.
        teleport.teleport(player, target,
                teleport.withOverrides(warmup, cooldown, cost, "home"), arrived);
    }

    /** {@code /home [name]}. */
    static final class HomeCommand extends ShadowCommand {
        private final HomeService homes;
        private final java.time.Duration warmup;
        private final java.time.Duration cooldown;
        private final java.math.BigDecimal cost;

        HomeCommand(ShadowCore core, HomeService homes,
                    java.time.Duration warmup, java.time.Duration cooldown, java.math.BigDecimal cost) {
            super(core, "home");
            this.homes = homes;
            this.warmup = warmup;
            this.cooldown = cooldown;
            this.cost = cost;
            aliases("h");
            description("Teleport to one of your homes");
            permission("shadowessentials.command.home");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            List<HomeService.Home> list = homes.homesOf(player.getUniqueId());
            // Without an argument the first home in homesOf order is used, which is the
            // alphabetically first name ignoring case; having no homes fails with homes.none.
            if (!ctx.has(0)) {
                if (list.isEmpty()) {
                    throw ctx.fail("homes.none");
                }
                teleport(ctx, list.get(0));
                return;
            }
            String name = ctx.str(0);
            // The word icon, in any letter case, is read as the subcommand /home icon <name>
            // before any home lookup, so it never reaches the teleport path.
            if (name.equalsIgnoreCase("icon")) {
                setIcon(ctx);
                return;
            }
            HomeService.Home home = homes.home(player.getUniqueId(), name)
                    .orElseThrow(() -> ctx.fail("homes.unknown", "home", name));
            teleport(ctx, home);
        }

        private void setIcon(CommandCtx ctx) {
            if (!homes.allowCustomIcon()) {
                throw ctx.fail("homes.icon-disabled");
            }
            // ctx.str(1) is the home name that follows icon; if it is missing, the usage message
            // is shown.
            String name = ctx.str(1);
            if (name == null) {
                throw ctx.fail("homes.icon-usage");
            }
            Player player = ctx.player();
            org.bukkit.inventory.ItemStack hand = player.getInventory().getItemInMainHand();
            // An empty main hand becomes a null material, which clears the custom icon so the menu
            // falls back to the default one.
            org.bukkit.Material material = hand.getType() == org.bukkit.Material.AIR ? null : hand.getType();
            // setIcon returns false when the home is unknown or the owner's homes are not cached;
            // both cases report homes.unknown.
            if (!homes.setIcon(player.getUniqueId(), name, material)) {
                throw ctx.fail("homes.unknown", "home", name);
            }
            ctx.msg("homes.icon-set", "home", name, "icon",
                    material == null ? ctx.text("homes.icon-default") : material.name());
        }

        private void teleport(CommandCtx ctx, HomeService.Home home) {
            Player player = ctx.player();
            teleportTo(player, home, () -> core.messages().send(player, "homes.teleported", "home", home.name()));
        }

        private void teleportTo(Player player, HomeService.Home home, Runnable arrived) {
            HomeModule.teleportTo(core, player, home, warmup, cooldown, cost, arrived);
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            // Suggests the player's home names for the first argument only; console senders and
            // later arguments, including the name after icon, get no suggestions.
            Player player = ctx.playerOrNull();
            if (player == null || index != 0) {
                return List.of();
            }
            return homes.namesOf(player.getUniqueId());
        }
    }

    /** {@code /homes}. */
    static final class HomesCommand extends ShadowCommand {
        private final HomeService homes;
        private final MenuLayout layout;
        private final java.time.Duration warmup;
        private final java.time.Duration cooldown;
        private final java.math.BigDecimal cost;

        HomesCommand(ShadowCore core, HomeService homes, MenuLayout layout,
                     java.time.Duration warmup, java.time.Duration cooldown, java.math.BigDecimal cost) {
            super(core, "homes");
            this.homes = homes;
            this.layout = layout;
            this.warmup = warmup;
            this.cooldown = cooldown;
            this.cost = cost;
            aliases("listhomes");
            description("Open your homes menu");
            permission("shadowessentials.command.homes");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            // The menu callback uses the same overrides and success message as /home, so both
            // paths teleport in the same way.
            new HomeMenu(core, player, homes, layout, (viewer, home) ->
                    HomeModule.teleportTo(core, viewer, home, warmup, cooldown, cost,
                            () -> core.messages().send(viewer, "homes.teleported", "home", home.name())))
                    .open();
        }
    }

    /** {@code /sethome [name]}. */
    static final class SetHomeCommand extends ShadowCommand {
        private final HomeService homes;

        SetHomeCommand(ShadowCore core, HomeService homes) {
            super(core, "sethome");
            this.homes = homes;
            aliases("sh");
            description("Save your current position as a home");
            permission("shadowessentials.command.sethome");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            // A missing argument falls back to the configured default name; the service then trims
            // and validates the name.
            String name = ctx.str(0, homes.defaultName());
            HomeService.SetResult result = homes.set(player, name, player.getLocation());
            // Each SetResult has its own case. In the OK message, used counts the homes after the
            // new one was added, e.g. 2 of a limit of 3.
            switch (result) {
                case OK -> ctx.msg("homes.set", "home", name,
                        "used", String.valueOf(homes.homesOf(player.getUniqueId()).size()),
                        "limit", String.valueOf(homes.limitOf(player)));
                case OVERWROTE -> ctx.msg("homes.moved", "home", name);
                case LIMIT_REACHED -> ctx.msg("homes.limit-reached", "limit", String.valueOf(homes.limitOf(player)));
                case BAD_NAME -> ctx.msg("homes.bad-name", "home", name);
                case WORLD_BLOCKED -> ctx.msg("homes.world-blocked", "world", player.getWorld().getName());
                case NO_STORAGE -> ctx.msg("common.storage-unavailable");
            }
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            Player player = ctx.playerOrNull();
            if (player == null || index != 0) {
                return List.of();
            }
            return homes.namesOf(player.getUniqueId());
        }
    }

    /** {@code /delhome <name>}. */
    static final class DelHomeCommand extends ShadowCommand {
        private final HomeService homes;

        DelHomeCommand(ShadowCore core, HomeService homes) {
            super(core, "delhome");
            this.homes = homes;
            aliases("dh", "removehome");
            description("Delete one of your homes");
            permission("shadowessentials.command.delhome");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            // Unlike /sethome, a name is required here, and the home is looked up before asking so
            // that unknown names fail at once.
            String name = ctx.str(0);
            if (name == null) {
                throw ctx.fail("homes.delete-usage");
            }
            HomeService.Home home = homes.home(player.getUniqueId(), name)
                    .orElseThrow(() -> ctx.fail("homes.unknown", "home", name));
            // Deletion waits for confirmation and checks the result again, since the home may be
            // gone by the time the player confirms; home.name() carries the casing it was stored
            // with.
            core.confirmations().ask(player, "homes.delete-confirm", () -> {
                if (homes.delete(player.getUniqueId(), home.name())) {
                    core.messages().send(player, "homes.deleted", "home", home.name());
                } else {
                    core.messages().send(player, "homes.unknown", "home", home.name());
                }
            }, "home", home.name());
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            Player player = ctx.playerOrNull();
            if (player == null || index != 0) {
                return List.of();
            }
            return homes.namesOf(player.getUniqueId());
        }
    }
}
