package net.lorletix.essentials.module.spawner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.text.MessageService;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * All the spawner logic: which mob a spawner item carries (read/written from the item's persistent data),
 * what tool may break one, the per-mob permission, and the per-world allow-lists. The listener and the
 * command both go through here so the gating rules live in one place.
 */
public final class SpawnerService {

    /** Per-mob permission node, with {@code <mob>} replaced by the lowercased type. */
    public static final String PERM_MOB = "shadowessentials.spawner.mob.<mob>";

    private final ShadowCore core;

    // The key an item carries so a placed spawner knows what to be.
    private final NamespacedKey mobKey;

    /**
     * Defaults used until configure runs or when the module has no config: silk touch required,
     * pickup nowhere, placing everywhere.
     */
    private boolean requireSilkTouch = true;
    private int minimumFortune = 0;
    private boolean pickupEverywhere = false;
    private boolean placeEverywhere = true;
    private Set<String> pickupWorlds = new HashSet<>();
    private Set<String> placeWorlds = new HashSet<>();
    private boolean explosionsDrop = false;
    private boolean creativeAlwaysDrops = true;
    private double dropChance = 1.0;
    private String itemName = "&e<mob> Spawner";
    private List<String> itemLore = List.of();

    public SpawnerService(final ShadowCore core) {
        this.core = core;
        this.mobKey = new NamespacedKey(core.plugin(), "spawner_mob");
    }

    /** (Re)load the tunables from the module config; safe to call again on reload. */
    void configure(final ConfigFile config) {
        // A null config keeps the current values, so a reload without a file changes nothing.
        if (config == null) {
            return;
        }
        this.requireSilkTouch = config.getBool("pickup.require-silk-touch", true);
        // Read within 0 to 10; 0 means no fortune is needed.
        this.minimumFortune = config.getInt("pickup.minimum-fortune", 0, 0, 10);
        // Clamped to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        this.dropChance = Math.max(0.0, Math.min(1.0, config.getDouble("pickup.chance", 1.0)));
        this.explosionsDrop = config.getBool("pickup.explosions-drop", false);
        this.creativeAlwaysDrops = config.getBool("pickup.creative-always-drops", true);

        this.pickupEverywhere = config.getBool("worlds.pickup-everywhere", false);
        this.placeEverywhere = config.getBool("worlds.place-everywhere", true);
        // Replaced wholesale on each configure, so removed worlds stop matching after a reload.
        this.pickupWorlds = SpawnerModule.worldList(config, "worlds.pickup");
        this.placeWorlds = SpawnerModule.worldList(config, "worlds.place");

        this.itemName = config.getString("item.name", "&e<mob> Spawner");
        this.itemLore = config.getStringList("item.lore");
    }

    // ---- world gating ------------------------------------------------------------------------------

    public boolean pickupEverywhere() {
        return pickupEverywhere;
    }

    public boolean placeEverywhere() {
        return placeEverywhere;
    }

    public Set<String> pickupWorlds() {
        return pickupWorlds;
    }

    public Set<String> placeWorlds() {
        return placeWorlds;
    }

    public boolean canPickupIn(final World world) {
        return pickupEverywhere || pickupWorlds.contains(world.getName().toLowerCase(Locale.ROOT));
    }

    public boolean canPlaceIn(final World world) {
        return placeEverywhere || placeWorlds.contains(world.getName().toLowerCase(Locale.ROOT));
    }

    // ---- pick-up rules -----------------------------------------------------------------------------

    public boolean explosionsDrop() {
        return explosionsDrop;
    }

    public boolean creativeAlwaysDrops() {
        return creativeAlwaysDrops;
    }

    public double dropChance() {
        return dropChance;
    }

    /**
     * Whether the tool a player is holding may pick a spawner up, honouring the configured silk touch
     * requirement and minimum fortune level.
     */
    public boolean toolAllows(final ItemStack tool) {
        // With no requirement at all, even an empty hand may pick up.
        if (!requireSilkTouch && minimumFortune == 0) {
            return true;
        }
        // A null tool fails any requirement.
        if (tool == null) {
            return false;
        }
        if (requireSilkTouch && tool.getEnchantmentLevel(Enchantment.SILK_TOUCH) < 1) {
            return false;
        }
        // Silk touch and fortune are both required when both are set, e.g. minimum-fortune 2 needs
        // silk touch plus Fortune II or higher.
        return tool.getEnchantmentLevel(Enchantment.FORTUNE) >= minimumFortune;
    }

    // ---- mob / permission --------------------------------------------------------------------------

    /** The permission node gating a specific mob, e.g. {@code shadowessentials.spawner.mob.zombie}. */
    public static String permissionFor(final EntityType type) {
        // For example IRON_GOLEM gives shadowessentials.spawner.mob.iron_golem.
        return PERM_MOB.replace("<mob>", type.name().toLowerCase(Locale.ROOT));
    }

    // ---- spawner item round-trip -------------------------------------------------------------------

    /**
     * Build the item a broken spawner drops: a {@code SPAWNER} block item with the mob type written
     * both into its block state and into persistent data the listener reads back on placement.
     */
    public ItemStack itemFor(final EntityType type, final Player forPlayer) {
        final ItemStack item = new ItemStack(Material.SPAWNER);
        final ItemMeta meta = item.getItemMeta();

        // The block state carries the mob when the item is placed without this plugin; the
        // persistent data is the copy read back by mobOf.
        if (meta instanceof BlockStateMeta blockState && blockState.getBlockState() instanceof CreatureSpawner spawner) {
            spawner.setSpawnedType(type);
            blockState.setBlockState(spawner);
        }

        // Stored as the enum name so EntityType.valueOf in mobOf can read it back.
        meta.getPersistentDataContainer().set(mobKey, PersistentDataType.STRING, type.name());

        // Name + lore are configurable; <mob> / <type> resolve to the friendly and the lowercased enum name.
        final String mob = SpawnerService.pretty(type);
        meta.displayName(core.messages().renderRaw(itemName, localeOf(forPlayer),
                "mob", mob, "type", type.name().toLowerCase(Locale.ROOT)));
        // An empty lore list leaves the item's lore untouched.
        if (!itemLore.isEmpty()) {
            final List<Component> lore = new ArrayList<>();
            for (final String line : itemLore) {
                lore.add(core.messages().renderRaw(line, localeOf(forPlayer),
                        "mob", mob, "type", type.name().toLowerCase(Locale.ROOT)));
            }
            meta.lore(lore);
        }
        // The meta is a copy, so nothing above takes effect until it is set back here.
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Read back which mob a spawner item carries: from persistent data first, then from the item's block
     * state; {@code null} when the item isn't a spawner or carries no mob.
     */
    public EntityType mobOf(final ItemStack item) {
        if (item == null || item.getType() != Material.SPAWNER) {
            return null;
        }
        final ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }
        final String stored = meta.getPersistentDataContainer().get(mobKey, PersistentDataType.STRING);
        // A stored name the server no longer knows falls back to the block state instead of
        // failing.
        if (stored != null) {
            try {
                return EntityType.valueOf(stored);
            } catch (final IllegalArgumentException ignored) {
                // Unknown type id — fall through to the block state.
            }
        }
        // No usable persistent data: use the type from the block state, if any.
        if (meta instanceof BlockStateMeta blockState && blockState.getBlockState() instanceof CreatureSpawner spawner) {
            return spawner.getSpawnedType();
        }
        return null;
    }

    /** "ZOMBIE" / "IRON_GOLEM" → "Zombie" / "Iron Golem" for chat and item names. */
    public static String pretty(final EntityType type) {
        // Empty parts from double or edge underscores are skipped, so no extra spaces appear.
        final String[] parts = type.name().toLowerCase(Locale.ROOT).split("_");
        final StringBuilder out = new StringBuilder();
        for (final String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }

    /** The locale an item should render in: the receiving player's, or the server default when there is none. */
    private String localeOf(final Player forPlayer) {
        // The default locale is used for explosion drops, which have no player.
        return forPlayer == null ? core.messages().defaultLocale() : core.messages().localeTagOf(forPlayer);
    }

    public MessageService messages() {
        return core.messages();
    }
}
