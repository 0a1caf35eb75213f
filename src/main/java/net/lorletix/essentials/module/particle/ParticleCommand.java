/*
 * Dispatches the `/particles` subcommands, keyed on the lower-cased first argument. Player
 * subcommands open the menu, list, wear or recolour effects through the shared ParticleService.
 * Admin subcommands, gated by the admin permission, add, remove and list block anchors. Adding or
 * removing an anchor edits `blocks.<key>` in the particles module config, saves it, then passes
 * that config to `loadAnchors`. Tab completion offers the same subcommands and hides the admin
 * ones from senders without the permission.
 */
package net.lorletix.essentials.module.particle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.text.MessageService;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * {@code /particles} and the block anchors behind it.
 *
 * <p>{@code /particles block <key> <effect>} places an effect above the block
 * the admin is looking at and stores it in the module config;
 * {@code /particles unblock <key>} takes it out again.
 */
public final class ParticleCommand extends ShadowCommand {

    private final ParticleService particles;

    ParticleCommand(ShadowCore core, ParticleService particles) {
        super(core, "particles");
        this.particles = particles;
        aliases("particle", "pp");
        description("Choose the particles you wear");
        permission("shadowessentials.command.particles");
    }

    @Override
    protected void run(CommandCtx ctx) {
        // This check runs before dispatch, so every subcommand, the menu and the admin ones
        // included, fails while particles are disabled.
        if (!particles.enabled()) throw ctx.fail("particles.disabled");

        // A missing first argument becomes "", which the switch treats like "menu" or "gui".
        // Lower-casing makes "SET" and "set" the same subcommand.
        String sub = ctx.str(0, "").toLowerCase(Locale.ROOT);
        switch (sub) {
            case "", "menu", "gui" -> new ParticleMenu(core, ctx.player(), particles, null).open();
            case "off", "clear"    -> { particles.clear(ctx.player()); ctx.msg("particles.taken-off"); }
            case "list"            -> list(ctx);
            case "set"             -> set(ctx);
            case "color"           -> colour(ctx);
            case "block"           -> block(ctx);
            case "unblock"         -> unblock(ctx);
            case "blocks"          -> blocks(ctx);
            default                -> throw ctx.fail("particles.usage");
        }
    }

    private void list(CommandCtx ctx) {
        Player player = ctx.player();
        List<ParticleEffect> available = particles.availableTo(player);
        if (available.isEmpty()) { ctx.msg("particles.none-available"); return; }
        ctx.msg("particles.list-header", "count", String.valueOf(available.size()));
        for (ParticleEffect effect : available) {
            ctx.msg("particles.list-entry",
                    "id", effect.id(),
                    "effect", MessageService.formatted(effect.displayName()),
                    "group", effect.group());
        }
    }

    private void set(CommandCtx ctx) {
        Player player = ctx.player();
        ParticleEffect effect = particles.byId(ctx.str(1, ""));
        if (effect == null) throw ctx.fail("particles.unknown", "id", ctx.str(1, ""));
        // The existence check comes first, so an unknown id is reported as unknown rather than as
        // not permitted.
        if (!particles.may(player, effect)) throw ctx.fail("particles.not-yours");

        // `set` always wears the effect in its own default colour. A colour chosen earlier with
        // `color` is replaced.
        particles.wear(player, effect, effect.colour());
        ctx.msg("particles.now-wearing", "effect", MessageService.formatted(effect.displayName()));
    }

    private void colour(CommandCtx ctx) {
        Player player = ctx.player();
        ParticleService.Worn worn = particles.wornBy(player.getUniqueId());
        if (worn == null) throw ctx.fail("particles.wear-one-first");

        // The worn record holds an effect id, so it is resolved again here. If the id no longer
        // resolves, the player gets the same message as wearing nothing.
        ParticleEffect effect = particles.byId(worn.effect());
        if (effect == null) throw ctx.fail("particles.wear-one-first");
        if (!effect.colourable()) {
            throw ctx.fail("particles.not-colourable", "particle",
                    effect.particle().name().toLowerCase(Locale.ROOT));
        }

        // A null from `parseColour` means the text could not be read as a colour. The raw argument
        // is echoed back in both the error and the success message.
        Color colour = ParticleService.parseColour(ctx.str(1, ""));
        if (colour == null) throw ctx.fail("particles.bad-colour", "value", ctx.str(1, ""));

        particles.wear(player, effect, colour);
        ctx.msg("particles.colour-set", "value", ctx.str(1, ""));
    }

    /* ----- anchors ------------------------------------------------------ */

    private void block(CommandCtx ctx) {
        requireAdmin(ctx);
        Player player = ctx.player();

        // The key is lower-cased before validation, so "Lobby-1" is stored as "lobby-1". The
        // pattern allows 1 to 32 characters from a-z, 0-9, underscore and hyphen. It rejects a
        // dot, which would otherwise split the key into nested sections under `blocks`.
        String key = ctx.str(1, "").toLowerCase(Locale.ROOT);
        ParticleEffect effect = particles.byId(ctx.str(2, ""));
        // The missing-key and unknown-effect cases are checked before the pattern, so they get the
        // usage message rather than `bad-key`.
        if (key.isEmpty() || effect == null) throw ctx.fail("particles.block-usage");
        if (!key.matches("[a-z0-9_-]{1,32}")) throw ctx.fail("particles.bad-key", "key", key);

        // The block being looked at gets the effect above it; otherwise the player's own spot.
        Block target = player.getTargetBlockExact(8);
        // Looking at the block at (10, 64, -3) places the effect at (10.5, 65.0, -2.5), centred on
        // its top face. With no block within 8 blocks, the player's own location is used
        // unchanged.
        Location where = target == null ? player.getLocation() : target.getLocation().add(0.5, 1.0, 0.5);

        ConfigFile config = core.configs().module("particles");
        // Reusing an existing key overwrites that entry's world, coordinates and effect.
        String path = "blocks." + key;
        config.set(path + ".world", where.getWorld().getName());
        config.set(path + ".x", where.getX());
        config.set(path + ".y", where.getY());
        config.set(path + ".z", where.getZ());
        config.set(path + ".effect", effect.id());
        config.save();
        // The file is saved first and then handed to the service, so the live anchors are built
        // from what was just written.
        particles.loadAnchors(config);

        ctx.msg("particles.block-set",
                "key", key,
                "effect", MessageService.formatted(effect.displayName()),
                "x", String.valueOf(where.getBlockX()),
                "y", String.valueOf(where.getBlockY()),
                "z", String.valueOf(where.getBlockZ()));
    }

    private void unblock(CommandCtx ctx) {
        requireAdmin(ctx);
        String key = ctx.str(1, "").toLowerCase(Locale.ROOT);

        // Only keys that live in the file can be taken out here.
        ConfigFile config = core.configs().module("particles");
        // Only entries under `blocks` in the file qualify. Anchors listed with owner "plugin" are
        // not there and get `block-unknown`.
        if (!config.contains("blocks." + key)) throw ctx.fail("particles.block-unknown", "key", key);

        // Setting the path to null deletes the whole entry, including world, coordinates and
        // effect.
        config.set("blocks." + key, null);
        config.save();
        particles.loadAnchors(config);
        ctx.msg("particles.block-removed", "key", key);
    }

    private void blocks(CommandCtx ctx) {
        requireAdmin(ctx);
        // Lists file and plugin anchors together, tagged by `fromConfig`. An anchor whose location
        // has no world shows "?".
        Collection<ParticleAnchors.Anchor> all = particles.anchors().all();
        if (all.isEmpty()) { ctx.msg("particles.blocks-none"); return; }
        ctx.msg("particles.blocks-header", "count", String.valueOf(all.size()));
        for (ParticleAnchors.Anchor anchor : all) {
            Location at = anchor.where();
            ctx.msg("particles.blocks-entry",
                    "key", anchor.key(),
                    "effect", anchor.effectId(),
                    "world", at.getWorld() == null ? "?" : at.getWorld().getName(),
                    "x", String.valueOf(at.getBlockX()),
                    "y", String.valueOf(at.getBlockY()),
                    "z", String.valueOf(at.getBlockZ()),
                    "owner", anchor.fromConfig() ? "file" : "plugin");
        }
    }

    private void requireAdmin(CommandCtx ctx) {
        if (!ctx.sender().hasPermission("shadowessentials.command.particles.admin")) {
            throw ctx.fail("command.no-permission", "perm", "shadowessentials.command.particles.admin");
        }
    }

    /* ----- completion --------------------------------------------------- */

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index == 0) {
            // Only the main subcommand names are suggested; the aliases "gui" and "clear" still
            // work but are not offered.
            List<String> out = new ArrayList<>(List.of("menu", "list", "set", "color", "off"));
            if (ctx.sender().hasPermission("shadowessentials.command.particles.admin")) {
                out.addAll(List.of("block", "unblock", "blocks"));
            }
            return out;
        }
        String sub = ctx.str(0, "").toLowerCase(Locale.ROOT);
        if (index == 1 && sub.equals("set")) {
            List<String> ids = new ArrayList<>();
            // From the console every effect id is suggested, while a player sees only effects that
            // `may` allows them.
            Player player = ctx.playerOrNull();
            for (ParticleEffect effect : particles.effects().values()) {
                if (player != null && !particles.may(player, effect)) continue;
                ids.add(effect.id());
            }
            return ids;
        }
        // These are fixed examples of the hex format, not read from any effect.
        if (index == 1 && sub.equals("color")) return List.of("#ff0000", "#00ff88", "#8A2BE2");
        if (index == 1 && sub.equals("unblock")) {
            List<String> keys = new ArrayList<>();
            for (ParticleAnchors.Anchor anchor : particles.anchors().all()) {
                // Limited to file-backed anchors, matching what `unblock` accepts.
                if (anchor.fromConfig()) keys.add(anchor.key());
            }
            return keys;
        }
        // All effect ids are offered here, without the per-player permission filter used for
        // `set`.
        if (index == 2 && sub.equals("block")) return new ArrayList<>(particles.effects().keySet());
        return List.of();
    }
}
