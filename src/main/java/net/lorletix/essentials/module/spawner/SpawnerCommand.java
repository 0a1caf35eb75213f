/*
 * Handles the /spawner command for players: a mob argument gives spawner items built by
 * SpawnerService, while "set" changes the mob of the spawner block the player is looking at. Both
 * paths read the mob through parse, which accepts only living, spawnable entity types. Tab
 * completion offers that same mob list, plus "set" and sample amounts.
 */
package net.lorletix.essentials.module.spawner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * {@code /spawner}. {@code /spawner <mob> [amount]} hands out a spawner item of that mob;
 * {@code /spawner set <mob>} re-types the spawner you're looking at.
 */
public final class SpawnerCommand extends ShadowCommand {

    private final SpawnerService spawners;

    SpawnerCommand(final ShadowCore core, final SpawnerService spawners) {
        super(core, "spawner");
        this.spawners = spawners;
        aliases("spawnermob");
        description("Give a spawner, or set the mob of the one you look at");
        permission("shadowessentials.command.spawner");
        playerOnly();
        audited();
    }

    @Override
    protected void run(final CommandCtx ctx) {
        final Player player = ctx.player();
        final String sub = ctx.str(0, "").toLowerCase(Locale.ROOT);
        if (sub.equals("set")) {
            set(ctx);
            return;
        }
        if (sub.isEmpty()) {
            throw ctx.fail("spawner.usage");
        }
        final EntityType type = parse(ctx, sub);
        final int amount = ctx.intOr(1, 1);
        // An out-of-range amount falls back to 1 rather than to the nearest bound, so 100 gives 1,
        // 0 gives 1 and 64 stays 64.
        final int clamped = amount < 1 || amount > 64 ? 1 : amount;
        final ItemStack item = spawners.itemFor(type, player);
        item.setAmount(clamped);
        // addItem returns the stacks that did not fit, keyed by argument index; dropping them at
        // the player's location means a full inventory loses nothing.
        player.getInventory().addItem(item).forEach((slot, left) -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        ctx.msg("spawner.given", "mob", SpawnerService.pretty(type), "amount", String.valueOf(clamped));
    }

    private void set(final CommandCtx ctx) {
        final Player player = ctx.player();
        // Looks at most six blocks ahead and yields null when nothing solid is in reach, which the
        // null check below covers.
        final Block block = player.getTargetBlockExact(6);
        if (block == null || block.getType() != Material.SPAWNER) {
            throw ctx.fail("spawner.look-at-one");
        }
        // The world check runs before the mob is parsed, so in a disallowed world the player gets
        // the world message even if the mob name is invalid.
        if (!spawners.canPlaceIn(block.getWorld())) {
            throw ctx.fail("spawner.place-not-allowed", "world", block.getWorld().getName());
        }
        final EntityType type = parse(ctx, ctx.str(1, ""));
        if (block.getState() instanceof CreatureSpawner spawner) {
            spawner.setSpawnedType(type);
            // Forces the state write without triggering physics updates on neighbouring blocks.
            spawner.update(true, false);
        }
        ctx.msg("spawner.set", "mob", SpawnerService.pretty(type));
    }

    /** Parse a mob id, refusing anything that isn't a spawnable living mob. */
    private EntityType parse(final CommandCtx ctx, final String raw) {
        if (raw.isBlank()) {
            throw ctx.fail("spawner.usage");
        }
        final EntityType type;
        try {
            // Upper-casing lets lowercase input such as "iron_golem" resolve to IRON_GOLEM.
            type = EntityType.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException e) {
            throw ctx.fail("spawner.unknown-mob", "mob", raw);
        }
        if (!type.isAlive() || !type.isSpawnable()) {
            throw ctx.fail("spawner.not-a-mob", "mob", raw);
        }
        return type;
    }

    @Override
    protected List<String> complete(final CommandCtx ctx, final int index, final String partial) {
        if (index == 0) {
            final List<String> out = new ArrayList<>(mobNames());
            out.add("set");
            return out;
        }
        // The second argument is a mob name after "set" and an item amount otherwise.
        if (index == 1 && ctx.str(0, "").equalsIgnoreCase("set")) {
            return mobNames();
        }
        if (index == 1) {
            return List.of("1", "8", "16", "64");
        }
        return List.of();
    }

    private static List<String> mobNames() {
        final List<String> out = new ArrayList<>();
        for (final EntityType type : EntityType.values()) {
            if (type.isAlive() && type.isSpawnable()) {
                // Lowercase names round-trip through parse, which upper-cases them again.
                out.add(type.name().toLowerCase(Locale.ROOT));
            }
        }
        return out;
    }
}
