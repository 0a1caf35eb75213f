package net.lorletix.essentials.module.kit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.lorletix.essentials.core.item.CustomItemRegistry;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Creates and saves kit files. Produced files are perfectly hand-readable and hand-editable,
 * and the header comment documents every supported item form.
 *
 * <p>Item serialization prefers the compact string form ({@code "OAK_LOG 32"}, {@code "oraxen:ruby_sword 1"}).
 * When an item carries real metadata it is stored in the structured form with the same keys the
 * config loader understands (name, lore, enchantments, ...), so everything stays data, not code.
 * Items carrying persistent-data (NBT plugins), attribute modifiers or any other metadata those keys
 * cannot express fall back to an embedded {@code raw} base64 copy, which remains lossless but is
 * no longer hand-editable.</p>
 */
public final class KitWriter {
    /**
     * Kit files live in a "kits" folder under the plugin folder; the folder is only created on the
     * first write.
     */
    private final File kitsFolder;
    private final CustomItemRegistry customItems;
    private final Logger logger;

    public KitWriter(File pluginFolder, CustomItemRegistry customItems, Logger logger) {
        this.kitsFolder = new File(pluginFolder, "kits");
        this.customItems = customItems;
        this.logger = logger;
    }

    /**
     * Ids are lower-cased with Locale.ROOT, so "Starter" and "starter" map to the same file. The
     * id is not otherwise checked, so it becomes part of the path as given.
     */
    public File fileOf(String id) {
        return new File(kitsFolder, id.toLowerCase(Locale.ROOT) + ".yml");
    }

    public boolean exists(String id) {
        return fileOf(id).isFile();
    }

    /** Writes a brand new, fully-documented empty kit. Returns false if a file already exists. */
    public boolean create(String id, String displayName) {
        if (exists(id)) {
            return false;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("config-version", 1);
        yaml.set("enabled", true);
        // With no display name the id is shown in white, e.g. "<white>starter".
        yaml.set("display-name", displayName == null ? "<white>" + id : displayName);
        yaml.set("description", "");
        yaml.set("category", "base");
        yaml.set("icon", "CHEST");
        yaml.set("weight", 100);
        yaml.set("hide-when-locked", false);
        // The permission node uses the same lower-cased id as the file name.
        yaml.set("permission", "shadowessentials.kit." + id.toLowerCase(Locale.ROOT));
        yaml.set("public", false);

        yaml.set("requirements.playtime", "0m");
        yaml.set("requirements.level", 0);
        // Setting null here removes the key rather than writing an explicit null, so vip-tier is
        // absent from the new file.
        yaml.set("requirements.vip-tier", null);
        yaml.set("requirements.worlds", new ArrayList<String>());

        yaml.set("cooldown", "24h");
        yaml.set("cooldown-mode", "DURATION");
        yaml.set("max-claims", -1);
        yaml.set("respect-vip-multiplier", true);

        yaml.set("cost.amount", 0);

        yaml.set("full-inventory", "QUEUE");
        yaml.set("items", new ArrayList<String>());

        yaml.set("rewards.experience", 0);
        yaml.set("rewards.commands", new ArrayList<String>());
        return write(id, yaml);
    }

    /** Replaces the item list, preserving every other key of the existing kit file. */
    public boolean saveItems(String id, List<ItemStack> items) {
        YamlConfiguration yaml = load(id);
        if (yaml == null) {
            return false;
        }
        List<Object> serialized = new ArrayList<>(items.size());
        for (ItemStack item : items) {
            if (item == null || item.getType().isAir()) {
                continue;
            }
            serialized.add(serialize(item));
        }
        yaml.set("items", serialized);
        return write(id, yaml);
    }

    /** Sets an arbitrary dotted key (public toggle, cooldown, requirement...) in place. */
    public boolean setValue(String id, String path, Object value) {
        YamlConfiguration yaml = load(id);
        if (yaml == null) {
            return false;
        }
        yaml.set(path, value);
        return write(id, yaml);
    }

    /**
     * Returns null when no kit file exists, so saveItems and setValue never create a kit
     * implicitly; only create does.
     */
    private YamlConfiguration load(String id) {
        File file = fileOf(id);
        if (!file.isFile()) {
            return null;
        }
        return YamlConfiguration.loadConfiguration(file);
    }

    private boolean write(String id, YamlConfiguration yaml) {
        // The header is regenerated on every write, so hand edits to it are lost while the keys
        // below are kept.
        yaml.options().setHeader(List.of(
                "ShadowEssentials - kit \"" + id + "\".",
                "Written by the in game editor (/kit edit " + id + "), and perfectly",
                "readable and editable by hand. Run /se reload kits after editing.",
                "",
                "Item forms accepted here:",
                "  \"DIAMOND 4\"                     plain vanilla item",
                "  \"oraxen:ruby_sword 1\"           item from another plugin",
                "  { material: X, name: ..., ... }  vanilla item with details",
                "  { raw: <base64>, ... }           exact copy of an item (lossless)"));
        File file = fileOf(id);
        File parent = file.getParentFile();
        // A missing folder is created on demand; failing to create it aborts the save with a
        // warning and false.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            logger.warning("Could not create " + parent);
            return false;
        }
        try {
            // Write to a sibling temp file, then move it over the kit file.
            Path temp = file.toPath().resolveSibling(file.getName() + ".tmp");
            Files.writeString(temp, yaml.saveToString(), StandardCharsets.UTF_8);
            // The temp file lives in the same directory so the move replaces the kit file in one
            // step. A crash mid-write leaves the old file intact rather than a truncated one. A
            // stale .tmp from a failed move is simply overwritten next time.
            Files.move(temp, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            logger.warning("Could not write kit " + id + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Forms, in order of preference: custom-item id, plain "MATERIAL amount" string, structured
     * map, raw base64 blob. Amount 1 is omitted from the string forms, e.g. "OAK_LOG" vs "OAK_LOG
     * 32".
     */
    private Object serialize(ItemStack item) {
        // Items recognised by the registry are stored by their id only, so any metadata on them is
        // not saved here.
        String custom = customItems.identify(item).orElse(null);
        if (custom != null) {
            return item.getAmount() > 1 ? custom + " " + item.getAmount() : custom;
        }
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        // An item counts as plain only if none of the checked properties is set. Any other meta
        // (e.g. colour or durability) sends the item to the raw form.
        boolean plain = meta == null || (!meta.hasDisplayName() && !meta.hasLore()
                && meta.getEnchants().isEmpty() && !meta.isUnbreakable()
                && !meta.hasCustomModelData() && meta.getPersistentDataContainer().isEmpty()
                && !meta.hasAttributeModifiers() && hasOnlyKnownMeta(item, meta));
        if (plain) {
            return item.getAmount() > 1 ? item.getType().name() + " " + item.getAmount() : item.getType().name();
        }
        // Reaching here means the meta is non-null and has at least one property, so raw is used
        // for persistent data, attribute modifiers or meta the structured keys cannot express.
        if (isDescribable(meta) && hasOnlyKnownMeta(item, meta)) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("material", item.getType().name());
            if (item.getAmount() > 1) {
                map.put("amount", item.getAmount());
            }
            if (meta.hasDisplayName()) {
                // Names and lore are written as MiniMessage strings so they stay editable as text.
                map.put("name", MiniMessage.miniMessage().serialize(meta.displayName()));
            }
            if (meta.hasLore() && meta.lore() != null) {
                List<String> lore = new ArrayList<>();
                for (Component line : meta.lore()) {
                    lore.add(MiniMessage.miniMessage().serialize(line));
                }
                map.put("lore", lore);
            }
            if (!meta.getEnchants().isEmpty()) {
                Map<String, Object> enchants = new LinkedHashMap<>();
                for (Map.Entry<Enchantment, Integer> entry : meta.getEnchants().entrySet()) {
                    // Only the key part of the enchantment's namespaced key is stored, e.g.
                    // "sharpness" for minecraft:sharpness, dropping the namespace.
                    enchants.put(entry.getKey().getKey().getKey(), entry.getValue());
                }
                map.put("enchantments", enchants);
            }
            if (meta.isUnbreakable()) {
                map.put("unbreakable", true);
            }
            if (meta.hasCustomModelData()) {
                map.put("custom-model-data", meta.getCustomModelData());
            }
            return map;
        }

        Map<String, Object> map = new LinkedHashMap<>();
        // The raw blob is the lossless copy; amount is written explicitly, even when 1, and
        // material-hint only aids readers of the file.
        map.put("raw", Base64.getEncoder().encodeToString(item.serializeAsBytes()));
        map.put("amount", item.getAmount());
        map.put("material-hint", item.getType().name());
        return map;
    }

    /**
     * True when the item can be fully described by the keys this loader understands.
     * Persistent data (used by NBT-tag plugins) and attribute modifiers are not part of
     * those keys, so items carrying them must always be stored as a {@code raw} blob.
     */
    private boolean isDescribable(ItemMeta meta) {
        if (meta == null) {
            // A null meta has nothing that needs a blob, so it counts as describable.
            return true;
        }
        if (!meta.getPersistentDataContainer().isEmpty()) {
            return false;
        }
        return !meta.hasAttributeModifiers();
    }

    /** True when the meta holds nothing beyond name, lore, enchantments, unbreakable and model data. */
    private boolean hasOnlyKnownMeta(ItemStack item, ItemMeta meta) {
        ItemMeta known = Bukkit.getItemFactory().getItemMeta(item.getType());
        if (known == null) {
            return false;
        }
        known.displayName(meta.displayName());
        known.lore(meta.lore());
        for (Map.Entry<Enchantment, Integer> entry : meta.getEnchants().entrySet()) {
            known.addEnchant(entry.getKey(), entry.getValue(), true);
        }
        known.setUnbreakable(meta.isUnbreakable());
        known.setCustomModelData(meta.hasCustomModelData() ? meta.getCustomModelData() : null);
        return Bukkit.getItemFactory().equals(meta, known);
    }
}
