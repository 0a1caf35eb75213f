/*
 * Wires up the kits feature. On enable it builds one KitService from config, loads the kits,
 * publishes the service on the context under KitService.class, and registers a join/quit listener
 * plus the /kit and /kits commands. On join, a player's claim data loads asynchronously;
 * first-join kits go out only after that finishes and the player is authenticated, and waiting
 * queued items are reported. On quit the data is unloaded. Reload reconfigures the same service
 * instance, so the listener and commands built at enable keep using it.
 */
package net.lorletix.essentials.module.kit;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.gui.MenuLayout;
import net.lorletix.essentials.core.module.ModuleContext;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class KitModule implements net.lorletix.essentials.core.module.Module {

    /**
     * Null until onEnable runs; onReload checks for null so a reload before enable does nothing.
     */
    private KitService kits;
    private KitWriter writer;

    @Override public String id() { return "kits"; }
    @Override public boolean requiresStorage() { return true; }
    @Override public List<String> dependsOn() { return List.of("core"); }

    @Override
    public void onEnable(ModuleContext c) {
        ShadowCore core = c.core();
        kits = new KitService(core);
        // Configuration is applied before kits are loaded, and onReload keeps the same order.
        kits.configure(c.config());
        kits.loadKits();
        c.publish(KitService.class, kits);

        // Read once at enable and captured by the listener. A missing config counts as enabled,
        // and onReload never recomputes this flag.
        boolean notifyQueue = c.config() == null || c.config().getBool("queue.notify-on-join", true);
        c.listener(new Listener() {
            @EventHandler
            public void onJoin(PlayerJoinEvent event) {
                Player p = event.getPlayer();
                // First-join delivery is chained after the claims load, so claiming sees the
                // player's loaded record. The work is then moved onto the player's entity
                // scheduler rather than run inside the callback.
                kits.loadClaims(p.getUniqueId()).thenRun(() -> {
                    // Only a player with no prior play on this server gets first-join kits.
                    if (!p.hasPlayedBefore()) {
                        // Deliver first-join kits once the player is authenticated,
                        // 20 ticks later.
                        core.scheduler().entity(p, () -> core.login().whenAuthenticated(p,
                                () -> core.scheduler().entityLater(p, () -> {
                                    // Ids listed as first-join kits but missing from the loaded
                                    // kits are skipped silently by ifPresent. Like give, this
                                    // passes true, whereas a player's own /kit claim passes false.
                                    for (String id : kits.firstJoinKits()) {
                                        kits.kit(id).ifPresent(k -> kits.claim(p, k, true));
                                    }
                                }, 20L)));
                    }
                });
                if (notifyQueue) {
                    // Runs alongside the claims load rather than after it. Nothing is sent when
                    // the count is zero.
                    kits.queueSize(p.getUniqueId()).thenAccept(n -> {
                        if (n > 0) {
                            core.scheduler().entity(p, () -> core.messages().send(p, "kits.queue-waiting", "count", String.valueOf(n)));
                        }
                    });
                }
            }

            @EventHandler
            public void onQuit(PlayerQuitEvent event) {
                // Releases the per-player data that was loaded on join.
                kits.unload(event.getPlayer().getUniqueId());
            }
        });

        writer = new KitWriter(core.configs().dataFolder(), core.customItems(), core.logger());
        // Both commands share this one menu layout.
        MenuLayout kitsMenu = c.menu("kits");
        c.command("kit", new KitCommand(core, kits, writer, kitsMenu));
        c.command("kits", new KitsCommand(core, kits, kitsMenu));
    }

    @Override
    public void onReload(ModuleContext c) {
        if (kits != null) {
            kits.configure(c.config());
            kits.loadKits();
        }
    }

    /**
     * Opens the kit browsing menu and does nothing else; it is limited to players.
     */
    static final class KitsCommand extends ShadowCommand {
        private final KitService kits;
        private final MenuLayout layout;

        KitsCommand(ShadowCore core, KitService kits, MenuLayout layout) {
            super(core, "kits");
            this.kits = kits;
            this.layout = layout;
            aliases("kitlist");
            description("Browse the available kits");
            permission("shadowessentials.command.kits");
            playerOnly();
        }

        @Override protected void run(CommandCtx ctx) {
            new KitMenu(core, ctx.player(), kits, layout).open();
        }
    }

    /**
     * Handles /kit. The first argument is either a subcommand or a kit id to claim.
     */
    static final class KitCommand extends ShadowCommand {
        private final KitService kits;
        private final KitWriter writer;
        private final MenuLayout layout;

        KitCommand(ShadowCore core, KitService kits, KitWriter writer, MenuLayout layout) {
            super(core, "kit");
            this.kits = kits;
            this.writer = writer;
            this.layout = layout;
            aliases("k");
            description("Claim a kit");
            permission("shadowessentials.command.kit");
            playerOnly();
        }

        @Override protected void run(CommandCtx ctx) {
            Player p = ctx.player();
            // With no arguments this behaves like /kits.
            if (!ctx.has(0)) {
                new KitMenu(core, p, kits, layout).open();
                return;
            }
            // Lowercased with Locale.ROOT so matching does not depend on the server locale.
            // Subcommand names are checked first, so a kit with the id "give" or "info" can never
            // be claimed through /kit.
            String arg = ctx.str(0).toLowerCase(Locale.ROOT);
            switch (arg) {
                // Delivers the player's queued items. For example, n = 3 sends
                // kits.queue-delivered with count 3, and n = 0 sends kits.queue-empty.
                case "claim" -> kits.deliverQueue(p).thenAccept(n -> core.scheduler().entity(p, () ->
                        core.messages().send(p, n > 0 ? "kits.queue-delivered" : "kits.queue-empty", "count", String.valueOf(n))));
                case "give" -> give(ctx);
                case "reset" -> reset(ctx);
                case "info" -> info(ctx);
                case "admin", "manage" -> admin(ctx);
                case "edit" -> edit(ctx);
                default -> {
                    // An unknown id ends the command with the kits.unknown message.
                    Kit kit = kits.kit(arg).orElseThrow(() -> ctx.fail("kits.unknown", "kit", arg));
                    KitService.Availability av = kits.availability(p, kit);
                    // A kit is claimed only when the result is Available. Every other result is
                    // turned into a message.
                    if (av instanceof KitService.Availability.Available) {
                        kits.claim(p, kit, false);
                    } else {
                        explain(ctx, av);
                    }
                }
            }
        }

        private void explain(CommandCtx ctx, KitService.Availability av) {
            // Matches each availability result to its own message; any variant not listed here
            // falls back to kits.unavailable.
            switch (av) {
                case KitService.Availability.Cooldown cd -> ctx.msg("kits.cooldown", "time", TimeUtil.format(cd.left()));
                case KitService.Availability.NoPermission ignored -> ctx.msg("kits.no-permission");
                case KitService.Availability.NeedPlaytime pt -> ctx.msg("kits.need-playtime", "time", TimeUtil.format(pt.required()));
                case KitService.Availability.NeedLevel lv -> ctx.msg("kits.need-level", "level", String.valueOf(lv.required()));
                case KitService.Availability.NeedTier tier -> ctx.msg("kits.need-tier", "tier", tier.tier());
                case KitService.Availability.WrongWorld ignored -> ctx.msg("kits.wrong-world");
                case KitService.Availability.MaxClaims ignored -> ctx.msg("kits.max-claims");
                default -> ctx.msg("kits.unavailable");
            }
        }

        private void admin(CommandCtx ctx) {
            // The admin permission is checked here in addition to the base /kit permission.
            if (!ctx.sender().hasPermission("shadowessentials.admin.kits")) {
                throw ctx.fail("command.no-permission", "perm", "shadowessentials.admin.kits");
            }
            new KitAdminMenu(core, ctx.player(), kits, writer).open();
        }

        private void edit(CommandCtx ctx) {
            if (!ctx.sender().hasPermission("shadowessentials.admin.kits")) {
                throw ctx.fail("command.no-permission", "perm", "shadowessentials.admin.kits");
            }
            // With no id given, this opens the admin menu, the same as /kit admin.
            String id = ctx.str(1);
            if (id == null) {
                new KitAdminMenu(core, ctx.player(), kits, writer).open();
                return;
            }
            // The id is checked before the editor opens, so the editor is only opened for a kit
            // that exists.
            if (kits.kit(id).isEmpty()) throw ctx.fail("kits.unknown", "kit", id);
            new KitEditorMenu(core, ctx.player(), kits, writer, id).open();
        }

        private void give(CommandCtx ctx) {
            if (!ctx.sender().hasPermission("shadowessentials.command.kit.give")) {
                throw ctx.fail("command.no-permission", "perm", "shadowessentials.command.kit.give");
            }
            // Both a target player and a kit id are required, as in /kit give <player> <kit>.
            if (!ctx.has(1) || !ctx.has(2)) {
                ctx.msg("kits.give-usage");
                return;
            }
            Player target = ctx.onlinePlayer(1);
            String id = ctx.str(2);
            Kit kit = kits.kit(id).orElseThrow(() -> ctx.fail("kits.unknown", "kit", id));
            // Gives the kit with the same true flag used for first-join kits, and the action is
            // recorded in the audit log.
            kits.claim(target, kit, true);
            ctx.msg("kits.given", "player", target.getName(), "kit", kit.id());
            core.audit().record(ctx.sender(), "kit-give", target.getName(), kit.id());
        }

        private void reset(CommandCtx ctx) {
            if (!ctx.sender().hasPermission("shadowessentials.admin.kits")) {
                throw ctx.fail("command.no-permission", "perm", "shadowessentials.admin.kits");
            }
            if (!ctx.has(1)) {
                ctx.msg("kits.reset-usage");
                return;
            }
            Player target = ctx.onlinePlayer(1);
            // If no kit is given, the default is "*", which is passed on as null. For example,
            // /kit reset Steve gives id "*", so resetCooldown receives null, while /kit reset
            // Steve pvp passes "pvp".
            String id = ctx.str(2, "*");
            UUID uuid = target.getUniqueId();
            kits.resetCooldown(uuid, id.equals("*") ? null : id);
            ctx.msg("kits.reset", "player", target.getName(), "kit", id);
            core.audit().record(ctx.sender(), "kit-reset", target.getName(), id);
        }

        private void info(CommandCtx ctx) {
            // Needs only the base /kit permission, even though tab completion offers info only to
            // admins.
            String id = ctx.str(1);
            if (id == null) {
                ctx.msg("kits.info-usage");
                return;
            }
            Kit kit = kits.kit(id).orElseThrow(() -> ctx.fail("kits.unknown", "kit", id));
            ctx.msg("kits.info-header", "id", kit.id());
            ctx.msg("kits.info-items", "n", String.valueOf(kit.items().size()));
            // Shows the kit's cooldown formatted by TimeUtil, along with the name of its cooldown
            // mode.
            ctx.msg("kits.info-cooldown", "cd", TimeUtil.format(kit.cooldown()), "mode", kit.cooldownMode().name());
            ctx.msg("kits.info-permission", "perm", String.valueOf(kit.permission()));
            ctx.msg("kits.info-full-inventory", "mode", kit.fullInventory().name());
        }

        @Override protected List<String> complete(CommandCtx ctx, int arg, String partial) {
            // Returns no suggestions for senders that are not players, because the kit names
            // depend on the player.
            Player p = ctx.playerOrNull();
            if (p == null) return List.of();
            if (arg == 0) {
                // The first argument mixes the kit names available to this player with the
                // subcommands they may use. claim is offered to every player.
                java.util.List<String> out = new java.util.ArrayList<>(kits.namesFor(p));
                out.add("claim");
                if (p.hasPermission("shadowessentials.command.kit.give")) out.add("give");
                if (p.hasPermission("shadowessentials.admin.kits")) { out.add("reset"); out.add("info"); out.add("edit"); out.add("admin"); }
                return out;
            }
            // Lowercased the same way as in run, so completion follows the same subcommand
            // matching.
            String sub = ctx.str(0, "").toLowerCase(Locale.ROOT);
            if (arg == 1 && (sub.equals("give") || sub.equals("reset"))) {
                java.util.List<String> names = new java.util.ArrayList<>();
                org.bukkit.Bukkit.getOnlinePlayers().forEach(o -> names.add(o.getName()));
                return names;
            }
            // info and edit take a kit id as the second argument, drawn from all loaded kits.
            if (arg == 1 && (sub.equals("info") || sub.equals("edit"))) return new java.util.ArrayList<>(kits.kits().keySet());
            if (arg == 2 && (sub.equals("give") || sub.equals("reset"))) {
                java.util.List<String> ids = new java.util.ArrayList<>(kits.kits().keySet());
                // "*" is offered only for reset, matching reset's default of all kits.
                if (sub.equals("reset")) ids.add("*");
                return ids;
            }
            return List.of();
        }
    }
}
