/*
 * Provides two player-only commands that edit the item in the main hand by changing its item meta
 * and writing it back. Enchant resolves an enchantment name through the Bukkit registry, clamps
 * the level and adds or removes it. Rename turns ampersand-coded text into a non-italic display
 * name or clears it. Both refuse an empty hand or an item without meta before touching anything.
 */
package net.lorletix.essentials.module.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** /enchant and /rename for the item in the main hand. */
public final class ItemInHandCommands {

    /**
     * Only a holder for the two nested commands; never instantiated.
     */
    private ItemInHandCommands() {
    }

    /**
     * Enchants the item in hand at any level.
     *
     * <p>Levels are clamped to 0..32767; level 0 removes the enchantment.</p>
     */
    public static final class Enchant extends ShadowCommand {

        private static final int MAX_LEVEL = 32767;

        public Enchant(ShadowCore core) {
            super(core, "enchant");
            description("Enchant what you are holding, at any level");
            permission("shadowessentials.command.enchant");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            ItemStack held = player.getInventory().getItemInMainHand();
            if (held.getType().isAir()) {
                ctx.msg("item.empty-hand");
                return;
            }
            if (!ctx.has(0)) {
                ctx.msg("item.enchant-usage");
                return;
            }
            Enchantment enchant = find(ctx.str(0));
            if (enchant == null) {
                ctx.msg("item.enchant-unknown", "name", ctx.str(0));
                return;
            }
            // Example: a level of -3 becomes 0 and removes the enchantment, and 40000 becomes
            // 32767.
            int level = ctx.intOr(1, 1);
            if (level < 0) {
                level = 0;
            }
            if (level > MAX_LEVEL) {
                level = MAX_LEVEL;
            }

            // Changes go to this meta and only reach the item once written back with setItemMeta.
            ItemMeta meta = held.getItemMeta();
            if (meta == null) {
                ctx.msg("item.enchant-impossible");
                return;
            }
            String name = nameOf(enchant);
            if (level == 0) {
                // Both the meta and the stack are checked, so an enchantment reported by either
                // counts as present.
                if (!meta.hasEnchant(enchant) && !held.containsEnchantment(enchant)) {
                    ctx.msg("item.enchant-absent", "enchant", name);
                    return;
                }
                meta.removeEnchant(enchant);
                held.setItemMeta(meta);
                ctx.msg("item.enchant-removed", "enchant", name);
                return;
            }
            // The true argument lifts the vanilla level limit, so levels above the usual maximum
            // are kept.
            meta.addEnchant(enchant, level, true);
            held.setItemMeta(meta);
            ctx.msg("item.enchant-done", "enchant", name, "level", String.valueOf(level));
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            if (index == 0) {
                List<String> out = new ArrayList<>();
                String lower = partial.toLowerCase(Locale.ROOT);
                // Suggests registry keys, without namespace, that start with the typed text in
                // lower case.
                for (Enchantment enchant : Registry.ENCHANTMENT) {
                    String id = enchant.getKey().getKey();
                    if (id.startsWith(lower)) {
                        out.add(id);
                    }
                }
                return out;
            }
            if (index == 1) {
                return List.of("1", "5", "10", "100", "1000", "0");
            }
            return List.of();
        }

        private static Enchantment find(String raw) {
            if (raw == null || raw.isBlank()) {
                return null;
            }
            // Spaces become underscores, so "Fire Aspect" is looked up as minecraft:fire_aspect.
            String cleaned = raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
            Enchantment direct = null;
            try {
                // NamespacedKey.minecraft throws on text that is not a valid bare key, such as one
                // containing ':'; the catch lets namespaced input fall through to fromString.
                direct = Registry.ENCHANTMENT.get(NamespacedKey.minecraft(cleaned));
            } catch (IllegalArgumentException notAMinecraftKey) {
                // Not a valid bare key; the namespaced lookup below handles it.
            }
            if (direct != null) {
                return direct;
            }
            // fromString parses an explicit namespace such as plugin:key and gives null when the
            // text is not a valid key.
            NamespacedKey key = NamespacedKey.fromString(cleaned);
            if (key != null) {
                Enchantment byKey = Registry.ENCHANTMENT.get(key);
                if (byKey != null) {
                    return byKey;
                }
            }
            // Fall back to matching the key alone, whatever its namespace.
            for (Enchantment enchant : Registry.ENCHANTMENT) {
                if (enchant.getKey().getKey().equalsIgnoreCase(cleaned)) {
                    return enchant;
                }
            }
            return null;
        }

        private static String nameOf(Enchantment enchant) {
            // Turns the key into readable words, e.g. fire_aspect becomes fire aspect.
            return enchant.getKey().getKey().replace('_', ' ');
        }
    }

    /** /rename — sets the in-hand item's name, colours and all. */
    public static final class Rename extends ShadowCommand {

        /** {@code &} colours and {@code &#rrggbb} hex colours. */
        private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
                .character('&')
                .hexCharacter('#')
                .hexColors()
                .build();

        public Rename(ShadowCore core) {
            super(core, "rename");
            description("Rename what you are holding, colours included");
            permission("shadowessentials.command.rename");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            ItemStack held = player.getInventory().getItemInMainHand();
            if (held.getType().isAir()) {
                ctx.msg("item.empty-hand");
                return;
            }
            ItemMeta meta = held.getItemMeta();
            if (meta == null) {
                ctx.msg("item.rename-impossible");
                return;
            }

            String raw = ctx.rest(0);
            if (raw == null || raw.isBlank()) {
                // Blank input removes the custom name so the item shows its default name again.
                meta.displayName(null);
                held.setItemMeta(meta);
                ctx.msg("item.rename-cleared");
                return;
            }
            // Item names render italic by default, so italic is switched off on the parsed name.
            Component name = LEGACY.deserialize(raw).decoration(TextDecoration.ITALIC, false);
            meta.displayName(name);
            held.setItemMeta(meta);
            ctx.msg("item.rename-done");
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            // Suggests sample colour prefixes for the first word only.
            return index == 0 ? List.of("&e", "&6&l", "&b&k", "&a") : List.of();
        }
    }
}
