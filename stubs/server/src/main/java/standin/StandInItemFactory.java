// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.ItemAttributeModifiers;
import io.papermc.paper.datacomponent.item.Tool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/** Item metas, the item data Paper reads (durability, tool, default attack modifiers) and the byte form of items. */
public final class StandInItemFactory implements ItemFactory {

    /**
     * Every tool material gets this one shared empty value, whereas Paper gives each item its own
     * tool component with its mining speed and block rules.
     */
    private static final Tool TOOL = new Tool() {
    };

    @Override
    public ItemMeta getItemMeta(Material material) {
        return material == null || material.isAir() ? null : new StandInItemMeta(material);
    }

    @Override
    public boolean isApplicable(ItemMeta meta, Material material) {
        return meta instanceof StandInItemMeta && material != null && !material.isAir();
    }

    @Override
    public boolean equals(ItemMeta meta1, ItemMeta meta2) {
        if (meta1 == null) return meta2 == null || ((StandInItemMeta) meta2).isEmpty();
        if (meta2 == null) return ((StandInItemMeta) meta1).isEmpty();
        return meta1.equals(meta2);
    }

    @Override
    public ItemMeta asMetaFor(ItemMeta meta, Material material) {
        return ((StandInItemMeta) meta).copyFor(material);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(ItemStack item, DataComponentType.Valued<T> type) {
        Material material = item.getType();
        if (material.isAir()) return null;
        int max = material.getMaxDurability();
        Object value = null;
        // Only these four types give a value; any other valued type gives null here, whereas Paper
        // returns the component an item carries by default, such as a max stack size for every
        // item that is not air.
        if (type == DataComponentTypes.MAX_DAMAGE) value = max > 0 ? max : null;
        else if (type == DataComponentTypes.DAMAGE) value = max > 0 ? ((Damageable) item.getItemMeta()).getDamage() : null;
        else if (type == DataComponentTypes.TOOL) value = isTool(material) ? TOOL : null;
        else if (type == DataComponentTypes.ATTRIBUTE_MODIFIERS) value = attackModifiers(material);
        return (T) value;
    }

    @Override
    public boolean hasData(ItemStack item, DataComponentType type) {
        if (type == DataComponentTypes.UNBREAKABLE) return item.hasItemMeta() && item.getItemMeta().isUnbreakable();
        return type instanceof DataComponentType.Valued<?> valued && getData(item, valued) != null;
    }

    @Override
    public boolean matchesWithoutData(ItemStack item, ItemStack other, Set<DataComponentType> excludeTypes, boolean ignoreCount) {
        if (other == null || item.getType() != other.getType() || !ignoreCount && item.getAmount() != other.getAmount()) return false;
        return equals(without(item, excludeTypes), without(other, excludeTypes));
    }

    /** The item's meta with the excluded data that a meta holds reset. */
    private static ItemMeta without(ItemStack item, Set<DataComponentType> exclude) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;
        // Only damage and unbreakable are reset; any other excluded type still takes part in the
        // compare, unlike Paper, which leaves every excluded component out of the match.
        if (exclude.contains(DataComponentTypes.DAMAGE)) ((Damageable) meta).setDamage(0);
        if (exclude.contains(DataComponentTypes.UNBREAKABLE)) meta.setUnbreakable(false);
        return meta;
    }

    @Override
    public byte[] serializeItem(ItemStack item) {
        if (item.getType().isAir() || item.getAmount() <= 0) throw new IllegalArgumentException("Cannot serialize empty ItemStack");
        // The layout written here is this stub's own (type name, amount, then the meta's fields),
        // not Paper's compressed NBT with a data version, so bytes from a real server do not read
        // back here, nor these on a server.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(item.getType().name());
            out.writeInt(item.getAmount());
            out.writeBoolean(item.hasItemMeta());
            if (item.hasItemMeta()) ((StandInItemMeta) item.getItemMeta()).write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    @Override
    public ItemStack deserializeItem(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            Material type = Material.getMaterial(in.readUTF());
            if (type == null) throw new IllegalArgumentException("Unknown item type");
            ItemStack item = new ItemStack(type, in.readInt());
            if (in.readBoolean()) item.setItemMeta(StandInItemMeta.read(type, in));
            return item;
        } catch (IOException e) {
            throw new IllegalArgumentException("Not an item: " + e.getMessage(), e);
        }
    }

    private static boolean isTool(Material material) {
        String name = material.name();
        return material == Material.SHEARS || name.endsWith("_PICKAXE") || name.endsWith("_AXE")
                || name.endsWith("_SHOVEL") || name.endsWith("_HOE") || name.endsWith("_SWORD");
    }

    /** The hand attack damage and speed a weapon or tool adds (vanilla values by tier); null for other items. */
    private static ItemAttributeModifiers attackModifiers(Material material) {
        String name = material.name();
        int cut = name.indexOf('_');
        int tier = switch (cut < 0 ? name : name.substring(0, cut)) {
            case "WOODEN", "GOLDEN" -> 0;
            case "STONE", "COPPER" -> 1;
            case "IRON" -> 2;
            case "DIAMOND" -> 3;
            case "NETHERITE" -> 4;
            default -> -1;
        };
        String kind = tier < 0 ? name : name.substring(cut + 1);
        double[] stats = switch (kind) {
            case "MACE" -> new double[] {5, -3.4};
            case "TRIDENT" -> new double[] {8, -2.9};
            case "SWORD" -> new double[] {3 + tier, -2.4};
            case "PICKAXE" -> new double[] {1 + tier, -2.8};
            case "SHOVEL" -> new double[] {1.5 + tier, -3.0};
            case "AXE" -> new double[] {new double[] {6, 8, 8, 8, 9}[tier], new double[] {-3.2, -3.2, -3.1, -3.0, -3.0}[tier]};
            case "HOE" -> new double[] {0, Math.min(0, tier - 3)};
            default -> null;
        };
        if (stats == null) return null;
        return new Modifiers(List.of(
                new Entry(Attribute.ATTACK_DAMAGE, new AttributeModifier(NamespacedKey.minecraft("base_attack_damage"),
                        stats[0], AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.MAINHAND)),
                new Entry(Attribute.ATTACK_SPEED, new AttributeModifier(NamespacedKey.minecraft("base_attack_speed"),
                        stats[1], AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.MAINHAND))));
    }

    private record Modifiers(List<ItemAttributeModifiers.Entry> modifiers) implements ItemAttributeModifiers {
    }

    private record Entry(Attribute attribute, AttributeModifier modifier) implements ItemAttributeModifiers.Entry {
    }
}
