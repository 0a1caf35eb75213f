package net.lorletix.essentials.module.skin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.ui.ChatButtons;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * {@code /skin}.
 *
 * <pre>
 *   /skin                                          the skin menu
 *   /skin menu
 *   /skin [set] &lt;source&gt; [player] [slim|classic]   a name, url:…, file:… or preset:…
 *   /skin reset [player]                           back to the account's own skin
 *   /skin refresh                                  your account skin, fetched again
 *   /skin info [player]
 *   /skin presets
 *   /skin admin clearcache|queue|list
 * </pre>
 */
final class SkinCommand extends ShadowCommand {

    private final SkinManager skins;

    SkinCommand(ShadowCore core, SkinManager skins) {
        super(core, "skin");
        this.skins = skins;
        description("Change your skin by name, link, file or preset");
        permission(SkinManager.PERM_USE);
    }

    @Override
    protected void run(CommandCtx ctx) {
        String first = ctx.str(0);
        if (first == null) {
            menu(ctx);
            return;
        }
        // Subcommand words win; "/skin set <source>" reaches a player named like one of them.
        switch (first.toLowerCase(Locale.ROOT)) {
            case "menu" -> menu(ctx);
            case "set" -> set(ctx, 1);
            case "reset" -> reset(ctx);
            case "refresh" -> refresh(ctx);
            case "info" -> info(ctx);
            case "presets" -> presets(ctx);
            case "admin" -> admin(ctx);
            case "help" -> ctx.msg("skin.usage", "command", name());
            default -> set(ctx, 0);
        }
    }

    private void menu(CommandCtx ctx) {
        new SkinMenu(core, ctx.player(), skins).open();
    }

    /** The source sits at {@code at}; a model type and a player may follow in either order. */
    private void set(CommandCtx ctx, int at) {
        String raw = ctx.str(at);
        if (raw == null) throw ctx.fail("skin.usage", "command", name());
        SkinSource source = SkinSource.parse(raw);
        if (source == null) throw ctx.fail("skin.bad-source", "source", raw);

        String variant = "";
        int playerAt = -1;
        for (int i = at + 1; i < ctx.size(); i++) {
            String word = ctx.str(i);
            if (word == null) continue;
            if (word.equalsIgnoreCase("slim") || word.equalsIgnoreCase("classic")) {
                variant = word;
            } else if (playerAt < 0) {
                playerAt = i;
            } else {
                throw ctx.fail("skin.usage", "command", name());
            }
        }
        source = source.withVariant(variant);

        Player target = playerAt < 0 ? ctx.player() : ctx.onlinePlayer(playerAt);
        boolean self = self(ctx, target);
        // The same checks as the menu, in its order: permissions, blocked name, then cooldown.
        if (!self) need(ctx, SkinManager.PERM_OTHER);
        need(ctx, switch (source.kind()) {
            case NAME -> SkinManager.PERM_NAME;
            case URL, FILE -> SkinManager.PERM_URL;
            case PRESET -> SkinManager.PERM_PRESET;
        });
        if (source.kind() == SkinSource.Kind.NAME && skins.settings().blocked(source.value())
                && !ctx.sender().hasPermission(SkinManager.PERM_ADMIN)) {
            throw ctx.fail("skin.blocked-name", "name", source.value());
        }
        // Only a player changing their own skin waits out the cooldown.
        if (self) cooling(ctx, target);
        skins.change(ctx.sender(), target, source);
    }

    private void reset(CommandCtx ctx) {
        Player target = ctx.onlinePlayerOrSelf(1);
        boolean self = self(ctx, target);
        if (!self) need(ctx, SkinManager.PERM_OTHER);
        if (self) cooling(ctx, target);
        skins.reset(ctx.sender(), target);
    }

    private void refresh(CommandCtx ctx) {
        Player player = ctx.player();
        // A refresh is a name look-up of the player's own account.
        if (!skins.settings().nameSource()) throw ctx.fail("skin.source-disabled", "kind", "name");
        cooling(ctx, player);
        skins.refresh(player);
    }

    private void info(CommandCtx ctx) {
        Player target = ctx.onlinePlayerOrSelf(1);
        if (!self(ctx, target)) need(ctx, SkinManager.PERM_OTHER);
        UUID id = target.getUniqueId();
        String source = skins.sourceOf(id);
        ctx.msg("skin.info.header", "player", target.getName());
        ctx.msg("skin.info.source", "source", source.isEmpty() ? ctx.text("skin.info.default") : source);
        // Whether the account came with a signed skin of its own, which reset hands back.
        ctx.msg(skins.hasOriginal(id) ? "skin.info.account" : "skin.info.no-account");
        long left = skins.cooldownLeft(target);
        if (left > 0) ctx.msg("skin.info.cooldown", "time", TimeUtil.formatMillis(left));
    }

    private void presets(CommandCtx ctx) {
        // Sorted, since the settings keep the presets in no particular order.
        Map<String, String> presets = new TreeMap<>(skins.settings().presets());
        if (presets.isEmpty()) {
            ctx.msg("skin.presets-empty");
            return;
        }
        ctx.msg("skin.presets-header", "count", String.valueOf(presets.size()));
        for (Map.Entry<String, String> preset : presets.entrySet()) {
            ctx.msg("skin.presets-entry",
                    "preset", ChatButtons.link(core, ctx.sender(), Component.text(preset.getKey()),
                            "/" + name() + " preset:" + preset.getKey(), "skin.presets-hover",
                            "preset", preset.getKey()),
                    "source", preset.getValue());
        }
    }

    private void admin(CommandCtx ctx) {
        need(ctx, SkinManager.PERM_ADMIN);
        switch (ctx.str(1, "").toLowerCase(Locale.ROOT)) {
            case "clearcache" -> skins.clearCache().whenComplete((done, error) -> {
                if (error == null) {
                    core.messages().send(ctx.sender(), "skin.admin.cache-cleared");
                } else {
                    core.messages().send(ctx.sender(), "command.internal-error",
                            "id", core.errors().report(error, "skin-clearcache"));
                }
            });
            case "queue" -> {
                ctx.msg("skin.admin.queue", "count", String.valueOf(skins.queueLength()),
                        "max", String.valueOf(skins.settings().maxQueue()));
                // Links and files never reach the queue without a MineSkin key and address.
                if (!skins.settings().mineSkinReady()) ctx.msg("skin.need-mineskin-key");
            }
            case "list" -> list(ctx);
            default -> ctx.msg("skin.admin-usage", "command", name());
        }
    }

    /** The online players whose skin we manage, by name. */
    private void list(CommandCtx ctx) {
        Map<String, String> rows = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<UUID, String> entry : skins.sources().entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            rows.put(player == null ? entry.getKey().toString() : player.getName(), entry.getValue());
        }
        if (rows.isEmpty()) {
            ctx.msg("skin.admin.list-empty");
            return;
        }
        ctx.msg("skin.admin.list-header", "count", String.valueOf(rows.size()));
        rows.forEach((player, source) -> ctx.msg("skin.admin.list-entry", "player", player, "source", source));
    }

    private static boolean self(CommandCtx ctx, Player target) {
        return ctx.sender() instanceof Player p && p.getUniqueId().equals(target.getUniqueId());
    }

    private static void need(CommandCtx ctx, String permission) {
        if (!ctx.sender().hasPermission(permission)) {
            throw ctx.fail("command.no-permission", "perm", permission);
        }
    }

    private void cooling(CommandCtx ctx, Player player) {
        long left = skins.cooldownLeft(player);
        if (left > 0) throw ctx.fail("skin.cooldown", "time", TimeUtil.formatMillis(left));
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        String first = ctx.str(0, "").toLowerCase(Locale.ROOT);
        if (index == 0) {
            List<String> out = new ArrayList<>(List.of("menu", "set", "reset", "refresh", "info", "presets"));
            if (ctx.sender().hasPermission(SkinManager.PERM_ADMIN)) out.add("admin");
            out.addAll(sources(ctx));
            return out;
        }
        if (index == 1) {
            return switch (first) {
                case "set" -> sources(ctx);
                case "reset", "info" -> others(ctx);
                case "admin" -> ctx.sender().hasPermission(SkinManager.PERM_ADMIN)
                        ? List.of("clearcache", "queue", "list") : List.of();
                case "menu", "refresh", "presets" -> List.of();
                default -> afterSource(ctx);
            };
        }
        // Past the source: a model type and a player.
        boolean setting = first.equals("set") || !List.of("menu", "reset", "refresh", "info", "presets", "admin").contains(first);
        return setting ? afterSource(ctx) : List.of();
    }

    /** Presets, the PNGs in the skins folder and online names, as far as the sender may use them. */
    private List<String> sources(CommandCtx ctx) {
        List<String> out = new ArrayList<>();
        if (ctx.sender().hasPermission(SkinManager.PERM_PRESET)) {
            for (String id : skins.settings().presets().keySet()) out.add("preset:" + id);
        }
        if (ctx.sender().hasPermission(SkinManager.PERM_URL) && skins.settings().mineSkinReady()) {
            out.add("url:");
            File[] files = skins.skinsFolder().listFiles((dir, file) -> file.toLowerCase(Locale.ROOT).endsWith(".png"));
            if (files != null) {
                for (File file : files) {
                    String id = file.getName().substring(0, file.getName().length() - 4).toLowerCase(Locale.ROOT);
                    out.add("file:" + id);
                }
            }
        }
        if (ctx.sender().hasPermission(SkinManager.PERM_NAME)) {
            for (Player player : Bukkit.getOnlinePlayers()) out.add(player.getName());
        }
        return out;
    }

    private List<String> afterSource(CommandCtx ctx) {
        List<String> out = new ArrayList<>(List.of("slim", "classic"));
        out.addAll(others(ctx));
        return out;
    }

    private static List<String> others(CommandCtx ctx) {
        if (!ctx.sender().hasPermission(SkinManager.PERM_OTHER)) return List.of();
        List<String> out = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) out.add(player.getName());
        return out;
    }
}
