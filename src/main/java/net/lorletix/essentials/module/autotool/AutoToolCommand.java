/*
 * Handles /autotool for players. With no argument it flips the enabled preference, and an on/off
 * word sets it directly. Any other first word, in English or Italian, is sent to a sub-handler.
 * Each handler takes the player's current prefs, builds a changed copy with a with- method, stores
 * it through service.prefs(player, ...) and replies with a message key. Nothing runs while
 * settings have both mining and weapons disabled. Tab completion suggests only the English words
 * and adds test for admins.
 */
package net.lorletix.essentials.module.autotool;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * {@code /autotool}.
 *
 * <pre>
 *   /autotool            toggle on/off
 *   /autotool on|off
 *   /autotool weapons            toggle automatic weapon choice
 *   /autotool source hotbar|inventory
 *   /autotool ores fortune|silk|any
 *   /autotool swapback on|off
 *   /autotool ignore             toggle the held item
 *   /autotool why                why did it last switch
 *   /autotool menu
 *   /autotool test <block|mob>   which tool it would pick (admin)
 * </pre>
 */
final class AutoToolCommand extends ShadowCommand {

    /**
     * Holds the shared settings, per-player prefs, item marks and the last-switch records.
     */
    private final AutoToolService service;

    AutoToolCommand(ShadowCore core, AutoToolService service) {
        super(core, "autotool");
        this.service = service;

        description("The best tool in hand when you dig, the best weapon after a hit");
        permission("shadowessentials.command.autotool");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        Player player = ctx.player();
        AutoToolSettings settings = service.settings();

        // With both features off there is nothing to toggle, so the command stops before any prefs
        // are read.
        if (!settings.miningEnabled() && !settings.weaponsEnabled()) {
            ctx.msg("autotool.disabled");
            return;
        }

        AutoToolPrefs prefs = service.prefs(player);
        String first = ctx.str(0);

        // A bare /autotool flips the current state, so enabled true becomes toggle(..., false).
        if (first == null) { toggle(ctx, player, prefs, !prefs.enabled()); return; }

        // On/off words are checked before the switch, so "on", "si", "no" or "spento" set the
        // state directly and never reach the sub-commands.
        Boolean direct = onOff(first);
        if (direct != null) { toggle(ctx, player, prefs, direct); return; }

        // Lowercasing with Locale.ROOT keeps the matching independent of the server's default
        // locale.
        switch (first.toLowerCase(Locale.ROOT)) {
            case "weapons", "armi" -> weapons(ctx, player, prefs);
            case "source", "fonte" -> source(ctx, player, prefs);
            case "ores", "minerali" -> ores(ctx, player, prefs);
            case "swapback", "ritorno" -> swapBack(ctx, player, prefs);
            case "ignore", "ignora" -> ignore(ctx, player);
            case "why", "perche" -> why(ctx, player);
            case "menu" -> new AutoToolMenu(core, player, service).open();
            case "test" -> test(ctx, player);
            default -> ctx.msg("autotool.usage", "command", name());
        }
    }

    private void toggle(CommandCtx ctx, Player player, AutoToolPrefs prefs, boolean on) {
        service.prefs(player, prefs.withEnabled(on));

        // Turning off needs only the one message and skips both follow-up notices.
        if (!on) { ctx.msg("autotool.switched-off"); return; }

        ctx.msg("autotool.switched-on");

        // Tell the player when weapon switching comes on along with it.
        if (prefs.weapons() && service.settings().weaponsEnabled()
                && player.hasPermission("shadowessentials.autotool.weapons")) {
            // This is sent only when the player's weapon pref is on, the server allows weapons and
            // the player has the weapons permission.
            ctx.msg("autotool.weapons-on");
        }
        // Warn right away when the current world has the feature disabled.
        if (service.settings().disabledIn(player.getWorld().getName())) {
            ctx.msg("autotool.world-disabled");
        }
    }

    private void weapons(CommandCtx ctx, Player player, AutoToolPrefs prefs) {
        if (!player.hasPermission("shadowessentials.autotool.weapons")) {
            ctx.msg("command.no-permission", "perm", "shadowessentials.autotool.weapons");
            return;
        }
        // A second argument is parsed as on/off, and without one the current value is flipped. An
        // unreadable word gives null and falls to the usage message.
        Boolean wanted = ctx.has(1) ? onOff(ctx.str(1)) : Boolean.valueOf(!prefs.weapons());
        if (wanted == null) { ctx.msg("autotool.usage", "command", name()); return; }
        service.prefs(player, prefs.withWeapons(wanted));
        ctx.msg(wanted ? "autotool.weapons-on" : "autotool.weapons-off");
    }

    private void source(CommandCtx ctx, Player player, AutoToolPrefs prefs) {
        // Defaulting to an empty string sends a missing argument to the usage branch instead of
        // failing on null.
        switch (ctx.str(1, "").toLowerCase(Locale.ROOT)) {
            case "hotbar", "barra" -> {
                service.prefs(player, prefs.withInventory(false));
                ctx.msg("autotool.source-hotbar");
            }
            case "inventory", "inventario" -> {
                // Only the inventory source needs its own permission, while the hotbar source is
                // always allowed.
                if (!player.hasPermission("shadowessentials.autotool.inventory")) {
                    ctx.msg("autotool.source-no-permission", "perm", "shadowessentials.autotool.inventory");
                    return;
                }
                service.prefs(player, prefs.withInventory(true));
                ctx.msg("autotool.source-inventory");
            }
            default -> ctx.msg("autotool.usage", "command", name());
        }
    }

    private void ores(CommandCtx ctx, Player player, AutoToolPrefs prefs) {
        AutoToolPrefs.Ores ores = AutoToolPrefs.Ores.parse(ctx.str(1));
        // A null result from parse means the word was not recognized, so the prefs are left
        // unchanged.
        if (ores == null) { ctx.msg("autotool.usage", "command", name()); return; }
        service.prefs(player, prefs.withOres(ores));
        // The switch covers all three Ores constants, so every parsed value maps to its own
        // message key.
        ctx.msg(switch (ores) {
            case FORTUNE   -> "autotool.ores-fortune";
            case SILK_TOUCH -> "autotool.ores-silk";
            case ANY       -> "autotool.ores-any";
        });
    }

    private void swapBack(CommandCtx ctx, Player player, AutoToolPrefs prefs) {
        Boolean wanted = ctx.has(1) ? onOff(ctx.str(1)) : Boolean.valueOf(!prefs.swapBack());
        if (wanted == null) { ctx.msg("autotool.usage", "command", name()); return; }
        service.prefs(player, prefs.withSwapBack(wanted));
        // The reply includes the configured swap-back delay, formatted by TimeUtil.
        ctx.msg(wanted ? "autotool.swapback-on" : "autotool.swapback-off",
                "time", TimeUtil.format(service.settings().swapBackAfter()));
    }

    private void ignore(CommandCtx ctx, Player player) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        // An empty hand has no item to mark, so the command stops here.
        if (hand.getType().isAir()) { ctx.msg("autotool.ignore-empty-hand"); return; }
        // toggleMark returns the new state, and true means the held item is now ignored.
        boolean now = service.toggleMark(hand);
        ctx.msg(now ? "autotool.ignore-on" : "autotool.ignore-off");
    }

    private void why(CommandCtx ctx, Player player) {
        AutoToolService.Why why = service.why(player.getUniqueId());
        // A null result means no switch has been recorded for this player.
        if (why == null) { ctx.msg("autotool.why-none"); return; }
        send(ctx, why, false);
    }

    private void send(CommandCtx ctx, AutoToolService.Why why, boolean test) {
        // The test flag is passed through so the explanation can tell a dry run from a real
        // switch.
        service.explain(ctx.sender(), why, test);
    }

    private void test(CommandCtx ctx, Player player) {
        if (!player.hasPermission("shadowessentials.autotool.admin")) {
            ctx.msg("command.no-permission", "perm", "shadowessentials.autotool.admin");
            return;
        }
        String raw = ctx.str(1);
        if (raw == null) { ctx.msg("autotool.test-bad-target", "value", ""); return; }

        String name = raw.trim();
        // A namespaced id is cut after the colon, so "minecraft:stone" becomes "stone" and then
        // "STONE".
        int colon = name.indexOf(':');
        if (colon >= 0) name = name.substring(colon + 1);

        // Blocks are tried first, so a name that matches a block material never reaches the entity
        // lookup. A material that is not a block falls through.
        Material material = Material.matchMaterial(name.toUpperCase(Locale.ROOT));
        if (material != null && material.isBlock()) {
            send(ctx, service.testBlock(player, material), true);
            return;
        }

        EntityType type = entityType(name);
        // Only living entity types can be tested, so the others fall through to the bad-target
        // message.
        if (type != null && type.isAlive()) {
            send(ctx, service.testEntity(player, type), true);
            return;
        }

        ctx.msg("autotool.test-bad-target", "value", raw);
    }

    /**
     * Returns null for an unknown name, so the caller can treat it the same as a failed material
     * match.
     */
    private static EntityType entityType(String name) {
        try {
            return EntityType.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index == 0) {
            // A mutable copy is needed so that test can be appended for admins.
            List<String> out = new ArrayList<>(
                    List.of("on", "off", "weapons", "source", "ores", "swapback", "ignore", "why", "menu"));
            if (ctx.sender().hasPermission("shadowessentials.autotool.admin")) out.add("test");
            return out;
        }
        if (index == 1) {
            // Second-word suggestions depend on the first word and match only the English names,
            // so "armi" or "fonte" get no suggestions.
            return switch (ctx.str(0, "").toLowerCase(Locale.ROOT)) {
                case "weapons", "swapback" -> List.of("on", "off");
                case "source" -> List.of("hotbar", "inventory");
                case "ores"   -> List.of("fortune", "silk", "any");
                case "test"   -> List.of("STONE", "DIRT", "GLASS", "ENDER_CHEST", "OAK_LOG", "ZOMBIE", "SPIDER");
                default -> List.of();
            };
        }
        return List.of();
    }

    /**
     * Reads on/off in English and Italian. {@code null} when it is neither.
     */
    static Boolean onOff(String raw) {
        // A missing argument is reported the same way as an unrecognized word.
        if (raw == null) return null;
        return switch (raw.toLowerCase(Locale.ROOT)) {
            // Both the accented and plain spellings of the Italian yes are accepted.
            case "on", "si", "sì", "yes", "true", "acceso" -> Boolean.TRUE;
            case "off", "no", "false", "spento"            -> Boolean.FALSE;
            default -> null;
        };
    }
}
