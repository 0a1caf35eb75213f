/*
 * Registers the warp commands and the warp menu around a WarpService that it creates, configures,
 * loads and publishes for other modules. The commands and the menu share the static teleport
 * helper. That helper hands off to TeleportService when the service exists, teleports directly
 * when it does not, and then records a use. Use counts are flushed to storage by a repeating timer
 * and once more on disable. Warmup and cooldown overrides are read once in onEnable and passed to
 * the commands and to every menu they open.
 */
package net.lorletix.essentials.module.warp;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.gui.Menu;
import net.lorletix.essentials.core.gui.MenuEntry;
import net.lorletix.essentials.core.gui.MenuLayout;
import net.lorletix.essentials.core.gui.MenuParts;
import net.lorletix.essentials.core.module.ModuleContext;
import net.lorletix.essentials.module.teleport.TeleportService;
import net.lorletix.essentials.module.warp.WarpService.Warp;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Warps: {@code /warp}, {@code /warps}, {@code /setwarp}, {@code /delwarp}, plus the warp menu. */
public final class WarpModule implements net.lorletix.essentials.core.module.Module {

    /**
     * Null until onEnable, which is why onDisable and onReload check it first.
     */
    private WarpService warps;

    @Override public String id() { return "warps"; }
    @Override public boolean requiresStorage() { return true; }
    /**
     * TeleportService comes from the teleport module, but teleport below still works when that
     * service is absent.
     */
    @Override public List<String> dependsOn() { return List.of("core", "teleport"); }

    @Override
    public void onEnable(ModuleContext context) {
        ShadowCore core = context.core();
        warps = new WarpService(core);
        warps.configure(context.config());
        warps.loadAll();
        // Published under WarpService.class so other modules can look it up.
        context.publish(WarpService.class, warps);

        // One layout is shared by /warp and /warps, so both open the same menu.
        MenuLayout layout = context.menu("warps");
        // Optional teleport overrides; null when unset
        Duration warmup = context.config() == null ? null
                : context.config().getDuration("teleport.warmup", null);
        Duration cooldown = context.config() == null ? null
                : context.config().getDuration("teleport.cooldown", null);

        // These commands keep the warmup and cooldown read here. onReload does not rebuild them.
        context.command("warp", new WarpCommand(core, warps, layout, warmup, cooldown));
        context.command("warps", new WarpsCommand(core, warps, layout, warmup, cooldown));
        context.command("setwarp", new SetWarpCommand(core, warps));
        context.command("delwarp", new DelWarpCommand(core, warps));

        // Usage counts accumulate in memory; flush to storage once a minute
        long flushTicks = 20L * 60;
        // 20L * 60 is 1200 ticks, used as both the first delay and the repeat period.
        core.scheduler().globalTimer(warps::flushUses, flushTicks, flushTicks);
    }

    @Override
    public void onDisable() {
        // Flushes the counts gathered since the last timer run so they reach storage before
        // shutdown.
        if (warps != null) warps.flushUses();
    }

    @Override
    public void onReload(ModuleContext context) {
        if (warps != null) {
            // Re-applies config and reloads the warps, but keeps the registered commands and their
            // teleport overrides.
            warps.configure(context.config());
            warps.loadAll();
        }
    }

    /** Shared warp-teleport entry used by the command and the menu. */
    static void teleport(ShadowCore core, Player player, WarpService warps, WarpService.Warp warp,
                         Duration warmup, Duration cooldown) {
        // Passes no arrival callback, so nothing extra runs on arrival.
        teleport(core, player, warps, warp, warmup, cooldown, null);
    }

    /** Variant with a callback that fires after a successful arrival. */
    static void teleport(ShadowCore core, Player player, WarpService warps, WarpService.Warp warp,
                         Duration warmup, Duration cooldown, Runnable arrived) {
        Location target = warp.location();
        // A warp whose location resolves to null is refused before any use is recorded.
        if (target == null) {
            core.messages().send(player, "teleport.invalid-destination");
            return;
        }
        TeleportService teleport = core.serviceOrNull(TeleportService.class);
        BigDecimal cost = warps.costOf(warp);
        // Without TeleportService there is no warmup, cooldown or cost. arrived runs only if
        // teleportAsync completes with true.
        if (teleport == null) {
            player.teleportAsync(target).thenAccept(ok -> {
                if (Boolean.TRUE.equals(ok) && arrived != null) arrived.run();
            });
        } else {
            // With the service, warmup, cooldown and the warp's cost go in as overrides tagged
            // "warp", and the service calls arrived.
            teleport.teleport(player, target, teleport.withOverrides(warmup, cooldown, cost, "warp"), arrived);
        }
        // The use is counted as soon as the teleport is started, before arrival and whatever its
        // outcome.
        warps.recordUse(warp);
    }

    /** {@code /warp <name>}; no-arg opens the menu. */
    static final class WarpCommand extends ShadowCommand {
        private final WarpService warps;
        private final MenuLayout layout;
        private final Duration warmup, cooldown;

        WarpCommand(ShadowCore core, WarpService warps, MenuLayout layout, Duration warmup, Duration cooldown) {
            super(core, "warp");
            this.warps = warps;
            this.layout = layout;
            this.warmup = warmup;
            this.cooldown = cooldown;
            description("Teleport to a warp");
            permission("shadowessentials.command.warp");
            playerOnly();
        }

        @Override protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            // With no argument the menu opens instead of a teleport.
            if (!ctx.has(0)) {
                new WarpMenu(core, player, warps, layout, warmup, cooldown).open();
                return;
            }
            String name = ctx.str(0);
            // "edit" is matched, in any case, before the warp lookup.
            if (name.equalsIgnoreCase("edit")) {
                edit(ctx);
                return;
            }
            // ctx.fail builds the exception that is thrown here, which ends the command with that
            // message.
            Warp warp = warps.warp(name).orElseThrow(() -> ctx.fail("warps.unknown", "warp", name));
            if (!warps.canUse(player, warp)) {
                throw ctx.fail("warps.no-access", "warp", warp.name());
            }
            teleport(core, player, warps, warp, warmup, cooldown,
                    () -> core.messages().send(player, "warps.teleported", "warp", warp.name()));
        }

        /** {@code /warp edit <warp> <field> <value...>} - setwarp-tier player customisation. */
        private void edit(CommandCtx ctx) {
            // The command's own permission is the warp one, so edit checks the setwarp permission
            // itself.
            if (!ctx.sender().hasPermission("shadowessentials.command.setwarp")) {
                throw ctx.fail("command.no-permission", "perm", "shadowessentials.command.setwarp");
            }
            if (!ctx.has(1) || !ctx.has(2)) {
                ctx.msg("warps.edit-usage");
                return;
            }
            String name = ctx.str(1);
            String field = ctx.str(2);
            // The value is every word from index 3 on, so descriptions can contain spaces. It may
            // be empty.
            String value = ctx.rest(3);
            // WarpService decides which fields and values are accepted. A false result ends with
            // edit-failed.
            if (!warps.edit(name, field, value)) {
                throw ctx.fail("warps.edit-failed", "warp", name);
            }
            ctx.msg("warps.edited", "warp", name, "field", field, "value", value);
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            Player player = ctx.playerOrNull();
            if (player == null) return List.of();
            if (index == 0) {
                // The first argument suggests only the names namesFor gives this player, plus edit
                // for holders of the setwarp permission.
                List<String> options = new ArrayList<>(warps.namesFor(player));
                if (player.hasPermission("shadowessentials.command.setwarp")) options.add("edit");
                return options;
            }
            if (index == 1 && "edit".equalsIgnoreCase(ctx.str(0))) {
                List<String> names = new ArrayList<>();
                // Edit targets list every warp, not just the ones this player can use.
                for (Warp warp : warps.all()) names.add(warp.name());
                return names;
            }
            if (index == 2 && "edit".equalsIgnoreCase(ctx.str(0))) {
                return List.of("icon", "permission", "category", "description", "cost");
            }
            return List.of();
        }
    }

    /** {@code /warps} opens the menu. */
    static final class WarpsCommand extends ShadowCommand {
        private final WarpService warps;
        private final MenuLayout layout;
        private final Duration warmup, cooldown;

        WarpsCommand(ShadowCore core, WarpService warps, MenuLayout layout, Duration warmup, Duration cooldown) {
            super(core, "warps");
            this.warps = warps;
            this.layout = layout;
            this.warmup = warmup;
            this.cooldown = cooldown;
            aliases("warplist");
            description("Open the warp menu");
            permission("shadowessentials.command.warp");
            playerOnly();
        }

        @Override protected void run(CommandCtx ctx) {
            new WarpMenu(core, ctx.player(), warps, layout, warmup, cooldown).open();
        }
    }

    /** {@code /setwarp <name> [category]} creates a warp at the caller's position. */
    static final class SetWarpCommand extends ShadowCommand {
        private final WarpService warps;

        SetWarpCommand(ShadowCore core, WarpService warps) {
            super(core, "setwarp");
            this.warps = warps;
            aliases("createwarp");
            description("Create a warp at your position");
            permission("shadowessentials.command.setwarp");
            playerOnly();
            audited();
        }

        @Override protected void run(CommandCtx ctx) {
            String name = ctx.str(0);
            if (name == null) throw ctx.fail("warps.set-usage");
            Player player = ctx.player();
            // Without a second argument the warp goes into the "main" category.
            String category = ctx.str(1, "main");
            // A false result from create is reported as storage being unavailable.
            if (!warps.create(player, name, player.getLocation(), category)) {
                throw ctx.fail("common.storage-unavailable");
            }
            ctx.msg("warps.created", "warp", name, "category", category);
        }
    }

    /** {@code /delwarp <name>} deletes a warp, behind confirmation for players. */
    static final class DelWarpCommand extends ShadowCommand {
        private final WarpService warps;

        DelWarpCommand(ShadowCore core, WarpService warps) {
            super(core, "delwarp");
            this.warps = warps;
            aliases("removewarp");
            description("Delete a warp");
            permission("shadowessentials.command.delwarp");
            audited();
        }

        @Override protected void run(CommandCtx ctx) {
            String name = ctx.str(0);
            if (name == null) throw ctx.fail("warps.delete-usage");
            // The name stored on the warp, not the typed one, is used for the delete and the
            // messages.
            Warp warp = warps.warp(name).orElseThrow(() -> ctx.fail("warps.unknown", "warp", name));
            Player player = ctx.playerOrNull();
            // Non-player senders delete without confirmation.
            if (player == null) {
                warps.delete(warp.name());
                ctx.msg("warps.deleted", "warp", warp.name());
                return;
            }
            // The delete runs only if the player confirms.
            core.confirmations().ask(player, "warps.delete-confirm", () -> {
                warps.delete(warp.name());
                core.messages().send(player, "warps.deleted", "warp", warp.name());
            }, "warp", warp.name());
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            // Only the first argument is completed, with every warp name.
            if (index != 0) return List.of();
            List<String> names = new ArrayList<>();
            for (Warp warp : warps.all()) names.add(warp.name());
            return names;
        }
    }

    /** Paginated warp-browsing menu. Every item opens the warp; locked warps deny on click. */
    static final class WarpMenu extends Menu {
        private final WarpService warps;
        private final MenuLayout layout;
        private final Duration warmup, cooldown;
        /**
         * Zero-based page index. It survives refresh calls and is clamped again in each build.
         */
        private int page;

        WarpMenu(ShadowCore core, Player viewer, WarpService warps, MenuLayout layout,
                 Duration warmup, Duration cooldown) {
            super(core, viewer);
            this.warps = warps;
            this.layout = layout;
            this.warmup = warmup;
            this.cooldown = cooldown;
        }

        @Override protected Component title() {
            return layout.title(viewer, "lang:gui.menu.warps-title");
        }

        @Override protected int rows() { return layout.rows(6); }

        @Override
        protected void build() {
            int rows = rows();
            // Fillers first, function buttons after - they share the bottom row
            MenuParts.paintBackground(this, layout, rows, this::set);

            List<Warp> all = warps.visibleTo(viewer);
            // contentSlots gives the inventory slots that hold warps, and perPage is their count.
            int[] slots = layout.contentSlots(rows);
            int perPage = slots.length;
            // Math.max(1, perPage) keeps the division safe when the layout has no content slots.
            // With 30 warps and 28 slots, (30 - 1) / 28 = 1, so there are pages 0 and 1. With no
            // warps, -1 / 28 truncates to 0.
            int maxPage = Math.max(0, (all.size() - 1) / Math.max(1, perPage));
            // Pulls the page back when warps disappear between refreshes and the current page
            // would be past the end.
            page = Math.min(page, maxPage);

            for (int i = 0; i < perPage; i++) {
                // Entry i on page p is warp p * perPage + i, and the loop stops at the end of the
                // list.
                int index = page * perPage + i;
                if (index >= all.size()) break;
                Warp warp = all.get(index);
                // Access is decided when the menu is built and captured in the click handler.
                boolean allowed = warps.canUse(viewer, warp);
                set(slots[i], icon(warp, allowed), event -> {
                    if (!allowed) {
                        core.messages().send(viewer, "warps.no-access", "warp", warp.name());
                        return;
                    }
                    // The menu closes before the teleport starts.
                    close();
                    teleport(core, viewer, warps, warp, warmup, cooldown);
                });
            }

            // Navigation uses the bottom row. rows * 9 - 9 is its first slot, rows * 9 - 5 its
            // middle and rows * 9 - 1 its last, so 45, 49 and 53 for six rows. Page numbers are
            // passed one-based.
            if (page > 0) {
                set(rows * 9 - 9, MenuParts.previousPage(core, viewer, layout, page + 1, maxPage + 1), event -> {
                    page--;
                    playClick();
                    refresh();
                });
            }
            if (page < maxPage) {
                set(rows * 9 - 1, MenuParts.nextPage(core, viewer, layout, page + 1, maxPage + 1), event -> {
                    page++;
                    playClick();
                    refresh();
                });
            }

            set(rows * 9 - 5, MenuParts.close(core, viewer, layout), event -> close());
        }

        private ItemStack icon(Warp warp, boolean allowed) {
            // Cost is added only when positive, so free warps leave the cost value unset. A blank
            // description is put as null.
            BigDecimal cost = warps.costOf(warp);
            // Coordinates are shown as block numbers through Location.locToBlock, which floors.
            MenuEntry.Values values = MenuEntry.Values.of()
                    .put("warp", warp.name())
                    .put("description", warp.description() == null || warp.description().isBlank()
                            ? null : core.messages().parse(warp.description()))
                    .put("category", warp.category())
                    .put("world", warp.spot().world())
                    .put("x", Location.locToBlock(warp.spot().x()))
                    .put("y", Location.locToBlock(warp.spot().y()))
                    .put("z", Location.locToBlock(warp.spot().z()))
                    .put("status", core.messages().render(viewer, allowed ? "warps.menu-click" : "warps.menu-locked"));
            if (cost.signum() > 0) values.put("cost", cost.toPlainString());
            // Locked warps show a gray dye and the locked entry text instead of their own icon.
            return layout.entry("lang:warps.menu-entry", "lang:warps.menu-entry-locked",
                    "<description>", "", "lang:warps.menu-category", "lang:warps.menu-world",
                    "lang:warps.menu-cost", "", "<status>")
                    .item(viewer, allowed ? warp.iconMaterial() : Material.GRAY_DYE, allowed, values);
        }

        private String categoryOf(Warp warp) {
            return warp.category() == null ? "" : warp.category().toLowerCase(java.util.Locale.ROOT);
        }
    }
}
