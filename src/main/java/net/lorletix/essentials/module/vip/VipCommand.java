/*
 * Dispatches /vip on its first argument to menu, info, perks, give, take or list, and opens the
 * menu when there is no argument or the word is not recognised. info and perks show either the
 * caller's own active tiers or, given a name, another player's tiers resolved through
 * PlayerLookup. give and take check a sub-permission, resolve the player and call VipService. They
 * report the result when the returned future completes and record an audit entry. Tab completion
 * offers subcommands, online player names, tier ids and sample durations depending on argument
 * position.
 */
package net.lorletix.essentials.module.vip;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.gui.MenuLayout;
import net.lorletix.essentials.core.text.MessageService;
import net.lorletix.essentials.core.util.PlayerLookup;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.entity.Player;

/**
 * {@code /vip} and its subcommands. The bare command opens the tier-browser
 * menu; {@code give}/{@code take} let staff grant and revoke tiers.
 */
public final class VipCommand extends ShadowCommand {

    private final VipService vip;
    private final MenuLayout layout;

    public VipCommand(ShadowCore core, VipService vip, MenuLayout layout) {
        super(core, "vip");
        this.vip = vip;
        this.layout = layout;
        description("VIP ranks and perks");
        permission("shadowessentials.command.vip");
    }

    @Override
    protected void run(CommandCtx ctx) {
        // Lowercasing with Locale.ROOT lets "GIVE" match give on any server locale; with no
        // argument the value is "menu".
        String sub = ctx.str(0, "menu").toLowerCase(Locale.ROOT);
        switch (sub) {
            case "info" -> info(ctx);
            case "perks" -> perks(ctx);
            case "give" -> give(ctx);
            case "take" -> take(ctx);
            case "list" -> list(ctx);
            // This branch handles the explicit "menu" and any unknown word such as "foo".
            default -> menu(ctx);
        }
    }

    private void menu(CommandCtx ctx) {
        // ctx.player() answers a sender that is not a player with the player-only message.
        Player player = ctx.player();
        new VipMenu(core, player, vip, layout).open();
    }

    private void info(CommandCtx ctx) {
        // Viewing another player's tiers needs the check permission; viewing your own does not.
        if (ctx.has(1)) {
            if (!ctx.sender().hasPermission("shadowessentials.command.vip.check")) {
                throw ctx.fail("command.no-permission", "perm", "shadowessentials.command.vip.check");
            }
            resolveThen(ctx, 1, target -> showInfo(ctx, target));
            return;
        }
        if (!ctx.isPlayer()) throw ctx.fail("command.player-only");
        showInfo(ctx, ctx.player().getUniqueId());
    }

    private void showInfo(CommandCtx ctx, UUID target) {
        List<VipTier> tiers = vip.activeTiers(target);
        if (tiers.isEmpty()) {
            ctx.msg("vip.none");
            return;
        }
        ctx.msg("vip.info-header");
        for (VipTier tier : tiers) {
            // expiry starts as the permanent text, and any timed grant for this tier replaces it.
            // If several timed grants match, the last one in grantsOf order is shown, and a timed
            // grant takes precedence over a permanent one for the same tier.
            Object expiry = ctx.text("vip.permanent");
            for (VipService.Grant grant : vip.grantsOf(target)) {
                // Tier ids are compared case-insensitively against the grant's tier.
                if (grant.tier().equalsIgnoreCase(tier.id()) && !grant.permanent()) {
                    expiry = TimeUtil.format(grant.remaining());
                }
            }
            ctx.msg("vip.info-entry",
                    "name", MessageService.formatted(tier.displayName()), "expiry", expiry);
        }
    }

    private void perks(CommandCtx ctx) {
        // Unlike info, no extra permission is tested before looking up another player's perks.
        if (ctx.has(1)) {
            resolveThen(ctx, 1, target -> showPerks(ctx, target));
            return;
        }
        if (!ctx.isPlayer()) throw ctx.fail("command.player-only");
        showPerks(ctx, ctx.player().getUniqueId());
    }

    private void showPerks(CommandCtx ctx, UUID target) {
        List<VipTier> tiers = vip.activeTiers(target);
        if (tiers.isEmpty()) {
            ctx.msg("vip.none");
            return;
        }
        ctx.msg("vip.perks-header");
        for (VipTier tier : tiers) {
            ctx.msg("vip.perks-tier", "name", MessageService.formatted(tier.displayName()));
            // Each tier lists its flags, then values, then multipliers, each kind under its own
            // message key with the value turned into a string.
            tier.flags().forEach((perk, value) ->
                    ctx.msg("vip.perks-flag", "perk", perk, "value", String.valueOf(value)));
            tier.values().forEach((perk, value) ->
                    ctx.msg("vip.perks-value", "perk", perk, "value", String.valueOf(value)));
            tier.multipliers().forEach((perk, value) ->
                    ctx.msg("vip.perks-multiplier", "perk", perk, "value", String.valueOf(value)));
        }
    }

    private void give(CommandCtx ctx) {
        if (!ctx.sender().hasPermission("shadowessentials.command.vip.give")) {
            throw ctx.fail("command.no-permission", "perm", "shadowessentials.command.vip.give");
        }
        // A player and a tier are required; the duration in the fourth argument is optional.
        if (!ctx.has(1) || !ctx.has(2)) {
            ctx.msg("vip.give-usage");
            return;
        }
        String tierId = ctx.str(2);
        // An unknown tier is rejected before any player lookup. take has no such check and leaves
        // unknown ids to VipService.
        if (vip.tier(tierId).isEmpty()) {
            throw ctx.fail("vip.unknown-tier", "tier", tierId);
        }
        // When no duration argument is given, grant receives null.
        Duration duration = ctx.has(3) ? ctx.duration(3) : null;
        // The display name falls back to the raw id when the tier lookup comes back empty.
        Object tierName = vip.tier(tierId).map(t -> MessageService.formatted(t.displayName())).orElse(tierId);

        resolveThen(ctx, 1, target -> {
            // The reply is sent when the grant's future completes, and it names the player as
            // typed in the command, not the resolved name.
            vip.grant(target, tierId, duration, "command").thenAccept(granted ->
                    core.messages().send(ctx.sender(),
                            granted ? "vip.granted" : "vip.grant-failed",
                            "player", ctx.str(1), "tier", tierName));
            // The audit entry is written as soon as the grant is started, not when it completes.
            // Its detail is the tier id plus the raw duration argument or "default", e.g. "gold
            // 30d" or "gold default".
            core.audit().record(ctx.sender(), "vip-give", ctx.str(1), tierId + " " + ctx.str(3, "default"));
        });
    }

    private void take(CommandCtx ctx) {
        if (!ctx.sender().hasPermission("shadowessentials.command.vip.take")) {
            throw ctx.fail("command.no-permission", "perm", "shadowessentials.command.vip.take");
        }
        if (!ctx.has(1) || !ctx.has(2)) {
            ctx.msg("vip.take-usage");
            return;
        }
        String tierId = ctx.str(2);
        // The tier may be unknown here, in which case the message shows the id itself.
        Object tierName = vip.tier(tierId).map(t -> MessageService.formatted(t.displayName())).orElse(tierId);
        resolveThen(ctx, 1, target -> {
            vip.revoke(target, tierId).thenAccept(revoked ->
                    core.messages().send(ctx.sender(),
                            revoked ? "vip.revoked" : "vip.revoke-failed",
                            "player", ctx.str(1), "tier", tierName));
            core.audit().record(ctx.sender(), "vip-take", ctx.str(1), tierId);
        });
    }

    private void list(CommandCtx ctx) {
        ctx.msg("vip.list-header");
        // Tiers are listed in orderedTiers order, each with its id and weight.
        for (VipTier tier : vip.orderedTiers()) {
            ctx.msg("vip.list-entry",
                    "name", MessageService.formatted(tier.displayName()),
                    "id", tier.id(),
                    "weight", String.valueOf(tier.weight()));
        }
    }

    /** Resolves the named player; the lookup notifies the sender itself on failure. */
    private void resolveThen(CommandCtx ctx, int index, Consumer<UUID> then) {
        String name = ctx.str(index);
        // then runs only after the name resolves to a UUID.
        PlayerLookup.resolveOrTell(core, ctx.sender(), name, then);
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // "menu" is not offered, although typing it opens the menu.
        if (index == 0) return List.of("info", "perks", "give", "take", "list");
        String sub = ctx.str(0, "").toLowerCase(Locale.ROOT);
        if (index == 1 && (sub.equals("give") || sub.equals("take")
                || sub.equals("info") || sub.equals("perks"))) {
            List<String> names = new ArrayList<>();
            // This returns every online name and does not narrow the list by partial here.
            core.plugin().getServer().getOnlinePlayers().forEach(p -> names.add(p.getName()));
            return names;
        }
        if (index == 2 && (sub.equals("give") || sub.equals("take"))) {
            // Tier ids come from the keys of the service's tier map.
            return new ArrayList<>(vip.tiers().keySet());
        }
        if (index == 3 && sub.equals("give")) {
            return List.of("7d", "30d", "90d", "perm");
        }
        return List.of();
    }
}
