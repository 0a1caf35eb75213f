// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/** A stack of items: type, amount and meta. Meta and item data go through the server's ItemFactory. */
public class ItemStack implements Cloneable {

    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public static ItemStack empty() {
        return new ItemStack(Material.AIR, 0);
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** A copy holding one item. */
    public ItemStack asOne() {
        ItemStack one = clone();
        one.setAmount(1);
        return one;
    }

    /**
     * Reads only the type's limit; Paper's ItemStack also honours a max stack size set on the
     * item's own meta before falling back to the type.
     */
    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy of the meta; null for air. */
    public ItemMeta getItemMeta() {
        return meta == null ? Bukkit.getItemFactory().getItemMeta(type) : meta.clone();
    }

    public boolean hasItemMeta() {
        return !Bukkit.getItemFactory().equals(meta, null);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (!Bukkit.getItemFactory().isApplicable(itemMeta, type)) {
            return false;
        }
        meta = Bukkit.getItemFactory().asMetaFor(itemMeta, type);
        if (meta == itemMeta) {
            meta = itemMeta.clone();
        }
        return true;
    }

    public boolean editMeta(Consumer<? super ItemMeta> consumer) {
        ItemMeta itemMeta = getItemMeta();
        if (itemMeta == null) {
            return false;
        }
        consumer.accept(itemMeta);
        return setItemMeta(itemMeta);
    }

    public List<Component> lore() {
        return meta == null ? null : meta.lore();
    }

    /** The custom name, else the translated name of the type. */
    public Component effectiveName() {
        return meta != null && meta.hasDisplayName() ? meta.displayName() : Component.translatable(type.translationKey());
    }

    public boolean containsEnchantment(Enchantment ench) {
        return meta != null && meta.hasEnchant(ench);
    }

    public int getEnchantmentLevel(Enchantment ench) {
        return meta == null ? 0 : meta.getEnchantLevel(ench);
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Map.of() : meta.getEnchants();
    }

    public <T> T getData(DataComponentType.Valued<T> type) {
        return Bukkit.getItemFactory().getData(this, type);
    }

    public boolean hasData(DataComponentType type) {
        return Bukkit.getItemFactory().hasData(this, type);
    }

    public boolean matchesWithoutData(ItemStack item, Set<DataComponentType> excludeTypes, boolean ignoreCount) {
        return Bukkit.getItemFactory().matchesWithoutData(this, item, excludeTypes, ignoreCount);
    }

    public byte[] serializeAsBytes() {
        return Bukkit.getItemFactory().serializeItem(this);
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        return Bukkit.getItemFactory().deserializeItem(bytes);
    }

    /** Same type and meta; the amount is not compared. */
    public boolean isSimilar(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        return stack == this || type == stack.type && Bukkit.getItemFactory().equals(meta, stack.meta);
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof ItemStack stack && amount == stack.amount && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, hasItemMeta() ? meta.hashCode() : 0);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) {
                copy.meta = meta.clone();
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }
}
