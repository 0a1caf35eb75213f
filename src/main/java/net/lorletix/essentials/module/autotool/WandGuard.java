package net.lorletix.essentials.module.autotool;

import java.io.File;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Keeps auto-tool away from wands: our own (the armour-stand tool, the portal wand), known by the
 * mark they carry, and the selection tools of other plug-ins, known by material. Left-clicking a
 * block is how those tools work, so swapping them out would break them.
 */
final class WandGuard {

    /**
     * Own items are recognised only by a byte entry under one of these keys being present; its
     * value is never read.
     */
    private static final List<NamespacedKey> OWN = List.of(
            new NamespacedKey("shadowessentials", "armorstand_tool"),
            new NamespacedKey("shadowessentials", "portal-wand"));

    /** A plug-in's wand: where its config names the item, and the item it uses by default. */
    private record Foreign(String plugin, String path, Material fallback) {
    }

    private static final List<Foreign> FOREIGN = List.of(
            new Foreign("WorldEdit", "wand-item", Material.WOODEN_AXE),
            new Foreign("GriefPrevention", "GriefPrevention.Claims.ModificationTool", Material.GOLDEN_SHOVEL));

    /**
     * Volatile because reload swaps in a whole new set; readers see the old set or the new one,
     * never one half-filled.
     */
    private volatile Set<Material> materials = Set.of();

    /** Re-reads which wand plug-ins are installed and the items their configs name. */
    void reload() {
        Set<Material> found = EnumSet.noneOf(Material.class);
        for (Foreign wand : FOREIGN) {
            Plugin plugin = Bukkit.getPluginManager().getPlugin(wand.plugin());
            // A plug-in that is not installed adds no material, so its default item stays usable.
            if (plugin == null) continue;
            Material material = null;
            File config = new File(plugin.getDataFolder(), "config.yml");
            if (config.isFile()) {
                String name = YamlConfiguration.loadConfiguration(config).getString(wand.path());
                // A missing, blank or unknown name leaves material null, and the plug-in's default
                // item is used instead.
                material = name == null ? null : Material.matchMaterial(name.trim());
            }
            found.add(material == null ? wand.fallback() : material);
        }
        // Set.copyOf gives an unmodifiable set, so callers of materials() cannot change it.
        materials = found.isEmpty() ? Set.of() : Set.copyOf(found);
    }

    /** Materials of other plug-ins' wands: never swapped to, and left alone while held. */
    Set<Material> materials() {
        return materials;
    }

    boolean isWand(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) return false;
        // The material check comes first because it needs no item meta.
        if (materials.contains(stack.getType())) return true;
        if (!stack.hasItemMeta()) return false;
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return false;
        for (NamespacedKey key : OWN) {
            if (meta.getPersistentDataContainer().has(key, PersistentDataType.BYTE)) return true;
        }
        return false;
    }
}
