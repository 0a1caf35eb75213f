/*
 * Builds Bukkit item stacks through chained calls that each edit one private stack and return the
 * same builder. Most setters route through meta, which fetches the item meta, applies one change
 * and writes it back, so changes land in call order and later calls overwrite earlier values for
 * the same field. Null or empty arguments usually leave the stack unchanged rather than throwing.
 * The stack is copied both on entry through from and on exit through build.
 */
package net.lorletix.essentials.core.util;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Fluent construction of {@link ItemStack}s with Adventure components, skulls, dye colour,
 * glow, unbreakable, item flags and persistent-data support.
 *
 * <pre>{@code
 * ItemStack gui = ItemBuilder.of(Material.DIAMOND)
 *     .name(mm("<aqua>Shop"))
 *     .lore(List.of(mm("<gray>Click to open")))
 *     .glow(true)
 *     .hideAll()
 *     .build();
 * }</pre>
 */
public final class ItemBuilder {

    private final ItemStack stack;

    private ItemBuilder(Material material, int amount) {
        // Amounts below 1 are raised to 1, so of(material, 0) yields a single item.
        this.stack = new ItemStack(material, Math.max(1, amount));
    }

    private ItemBuilder(ItemStack stack) {
        // Copying keeps later builder edits from changing the caller's stack.
        this.stack = stack.clone();
    }

    public static ItemBuilder of(Material material) {
        return new ItemBuilder(material, 1);
    }

    public static ItemBuilder of(Material material, int amount) {
        return new ItemBuilder(material, amount);
    }

    public static ItemBuilder from(ItemStack stack) {
        return new ItemBuilder(stack);
    }

    public ItemBuilder amount(int amount) {
        // Clamps into the range 1 to the material's max stack size, so 100 on a 64-stack item
        // becomes 64 and -5 becomes 1.
        stack.setAmount(Math.max(1, Math.min(stack.getMaxStackSize(), amount)));
        return this;
    }

    public ItemBuilder name(Component component) {
        if (component == null) {
            return this;
        }
        // Italic is turned off only when the component leaves it unset, so an explicit italic
        // style is kept.
        return meta(m -> m.displayName(component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE)));
    }

    public ItemBuilder lore(List<Component> lines) {
        if (lines == null) {
            return this;
        }
        // Copies the lines into a new list, so the caller's list is never modified and each line
        // gets the same non-italic default as name.
        List<Component> fixed = new ArrayList<>(lines.size());
        for (Component line : lines) {
            fixed.add(line.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
        }
        return meta(m -> m.lore(fixed));
    }

    public ItemBuilder enchant(Enchantment enchantment, int level) {
        if (enchantment == null || level <= 0) {
            return this;
        }
        // Passing true keeps levels above the enchantment's normal maximum.
        return meta(m -> m.addEnchant(enchantment, level, true));
    }

    public ItemBuilder enchants(Map<Enchantment, Integer> map) {
        if (map != null) {
            // Each entry goes through enchant, so null enchantments and levels of zero or below
            // are skipped.
            map.forEach(this::enchant);
        }
        return this;
    }

    public ItemBuilder glow(boolean glow) {
        if (!glow) {
            return this;
        }
        // Lure level 1 gives the glint, and hiding enchants conceals it; glow(false) does not
        // remove an existing glow.
        return meta(m -> {
            m.addEnchant(Enchantment.LURE, 1, true);
            m.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        });
    }

    public ItemBuilder unbreakable(boolean unbreakable) {
        return meta(m -> m.setUnbreakable(unbreakable));
    }

    public ItemBuilder flags(ItemFlag... flags) {
        if (flags == null || flags.length == 0) {
            return this;
        }
        return meta(m -> m.addItemFlags(flags));
    }

    public ItemBuilder hideAll() {
        return meta(m -> m.addItemFlags(ItemFlag.values()));
    }

    public ItemBuilder color(Color color) {
        if (color == null) {
            return this;
        }
        return meta(m -> {
            // Meta that is not leather armour ignores the colour silently.
            if (m instanceof LeatherArmorMeta leather) {
                leather.setColor(color);
            }
        });
    }

    public ItemBuilder customModelData(Integer data) {
        if (data == null) {
            return this;
        }
        return meta(m -> m.setCustomModelData(data));
    }

    /** Sets the owner of a skull item. Works for online and offline players. */
    public ItemBuilder skullOwner(OfflinePlayer player) {
        if (player == null) {
            return this;
        }
        // Online status is checked once, at call time, not when the meta is applied.
        Player online = player.getPlayer();
        return meta(m -> {
            if (m instanceof SkullMeta skull) {
                if (online != null) {
                    skull.setPlayerProfile(online.getPlayerProfile());
                } else {
                    // An offline player is stored as the owning player rather than as a full
                    // profile.
                    skull.setOwningPlayer(player);
                }
            }
        });
    }

    public ItemBuilder skullOwner(String name) {
        if (name == null || name.isBlank()) {
            return this;
        }
        // Exact, case-sensitive name match; otherwise a profile carrying only the name is created.
        Player online = Bukkit.getPlayerExact(name);
        return meta(m -> {
            if (m instanceof SkullMeta skull) {
                PlayerProfile profile = online != null
                        ? online.getPlayerProfile()
                        : Bukkit.createProfile(name);
                skull.setPlayerProfile(profile);
            }
        });
    }

    public <T, Z> ItemBuilder data(NamespacedKey key, PersistentDataType<T, Z> type, Z value) {
        return meta(m -> m.getPersistentDataContainer().set(key, type, value));
    }

    /** Escape hatch for anything not covered above; mutations are applied in order. */
    public ItemBuilder meta(Consumer<ItemMeta> consumer) {
        // The meta must be written back with setItemMeta for edits to take effect; a stack with no
        // meta, such as air, skips the consumer entirely.
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            consumer.accept(meta);
            stack.setItemMeta(meta);
        }
        return this;
    }

    public ItemStack build() {
        // Returns a copy, so the builder can keep being edited without changing stacks already
        // built.
        return stack.clone();
    }
}
