/*
 * Turns one kit config file into an immutable-looking record that the kit module reads through
 * accessors. The constructor reads every scalar setting with a default, then hands the {@code
 * items} list to parseItems. parseItems sends string entries to parseShort and map entries to
 * parseLong, and parseLong uses enchantmentOf for enchantment names. Each parser returns null for
 * an entry it cannot use, and that entry is left out. The items list and money map are filled
 * during construction and returned as the same live collections, not copies.
 */
package net.lorletix.essentials.module.kit;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.item.CustomItemRegistry;
import net.lorletix.essentials.core.text.MessageService;
import net.lorletix.essentials.core.util.ItemBuilder;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

/**
 * Fully parsed view of one kit file. Every field falls back to a default, so a
 * file with only an {@code items} list is still a valid kit.
 */
public final class Kit {

    /** Cooldown interpretation, beyond the plain duration default. */
    public enum CooldownMode {
        DURATION,
        DAILY,
        WEEKLY,
        MONTHLY,
        /** Claimable exactly once, ever. */
        ONCE
    }

    /** What to do if the inventory is too full to receive the whole kit. */
    public enum FullInventory {
        DROP,
        QUEUE,
        CANCEL
    }

    // Identity.
    private final String id;
    private final boolean enabled;

    // Display.
    private final String displayName;
    private final String description;
    private final String category;
    private final Material icon;
    private final int weight;
    private final boolean hideWhenLocked;

    // Access.
    private final String permission;
    private final boolean open;
    private final Duration playtimeRequired;
    private final int levelRequired;
    private final String vipTierRequired;
    private final List<String> worlds;
    private final boolean firstJoinOnly;

    // Claiming.
    private final Duration cooldown;
    private final CooldownMode cooldownMode;
    private final int maxClaims;
    private final boolean respectVipMultiplier;
    private final BigDecimal cost;
    private final int costLevels;
    private final FullInventory fullInventory;

    // Rewards.
    private final List<ItemSpec> items = new ArrayList<>();
    private final Map<String, BigDecimal> money = new LinkedHashMap<>();
    private final int experience;
    private final List<String> commands;

    // Feedback.
    private final String feedbackMessage;
    private final String feedbackTitle;
    private final String feedbackSubtitle;
    private final String feedbackSound;
    private final String broadcast;

    /**
     * Parses a kit from an already-loaded {@link ConfigFile}. Missing values fall
     * back to defaults and malformed item entries are skipped.
     */
    public Kit(final String id, final ConfigFile kit, final MessageService messages,
            final CustomItemRegistry custom) {
        this.id = id;
        this.enabled = kit.getBool("enabled", true);

        // The default display name is built from the id, e.g. id "starter" gives "<white>starter".
        this.displayName = kit.getString("display-name", "<white>" + id);
        this.description = kit.getString("description", "");
        this.category = kit.getString("category", "base");
        this.icon = kit.getMaterial("icon", Material.CHEST);
        this.weight = kit.getInt("weight", 100);
        this.hideWhenLocked = kit.getBool("hide-when-locked", false);

        // Without an explicit node, the permission is derived from the id, e.g.
        // "shadowessentials.kit.starter".
        this.permission = kit.getString("permission", "shadowessentials.kit." + id);
        this.open = kit.getBool("public", false);
        this.playtimeRequired = kit.getDuration("requirements.playtime", Duration.ZERO);
        this.levelRequired = kit.getInt("requirements.level", 0);
        final String tier = kit.getString("requirements.vip-tier", null);
        // A blank value or the literal text "null" becomes a real null, so callers only need a
        // null check for "no tier required".
        this.vipTierRequired = tier == null || tier.isBlank() || tier.equalsIgnoreCase("null") ? null : tier;
        this.worlds = kit.getStringList("requirements.worlds");
        this.firstJoinOnly = kit.getBool("requirements.first-join-only", false);

        // Read once and tested twice below, so "once" in any case (e.g. "Once") yields mode ONCE
        // with cooldown TimeUtil.PERMANENT, and cooldown-mode is never consulted.
        final String rawCooldown = kit.getString("cooldown", "24h");
        this.cooldownMode = rawCooldown.equalsIgnoreCase("once") ? CooldownMode.ONCE
                : kit.getEnum("cooldown-mode", CooldownMode.class, CooldownMode.DURATION);
        // Text that TimeUtil cannot parse falls back to the same 24 hours as a missing key.
        this.cooldown = rawCooldown.equalsIgnoreCase("once") ? TimeUtil.PERMANENT
                : TimeUtil.parseOr(rawCooldown, Duration.ofHours(24));
        this.maxClaims = kit.getInt("max-claims", -1);
        this.respectVipMultiplier = kit.getBool("respect-vip-multiplier", true);
        this.cost = kit.getDecimal("cost.amount", BigDecimal.ZERO);
        // The 0 and 10000 arguments give the allowed range for the experience-level cost.
        this.costLevels = kit.getInt("cost.experience-levels", 0, 0, 10000);
        this.fullInventory = kit.getEnum("full-inventory", FullInventory.class, FullInventory.QUEUE);

        this.experience = kit.getInt("rewards.experience", 0);
        this.commands = kit.getStringList("rewards.commands");
        final ConfigurationSection moneySection = kit.section("rewards.money");
        if (moneySection != null) {
            for (final String currency : moneySection.getKeys(false)) {
                // Bukkit's getDouble yields 0 for a non-numeric value, so such a currency becomes
                // a zero reward rather than an error; BigDecimal.valueOf keeps the double's short
                // decimal form, e.g. 2.5 stays 2.5.
                this.money.put(currency, BigDecimal.valueOf(moneySection.getDouble(currency)));
            }
        }

        this.feedbackMessage = kit.getString("feedback.message", null);
        this.feedbackTitle = kit.getString("feedback.title", null);
        this.feedbackSubtitle = kit.getString("feedback.subtitle", null);
        this.feedbackSound = kit.getString("feedback.sound.name", null);
        final String announce = kit.getString("feedback.broadcast", null);
        // A blank broadcast is stored as null, so callers can treat null alone as "no broadcast".
        this.broadcast = announce == null || announce.isBlank() ? null : announce;

        // Runs after all scalar fields are set; it only appends to the already-initialised items
        // list.
        parseItems(kit, messages, custom);
    }

    // --- items ------------------------------------------------------------

    /** One configured reward item with its target slot and chance. */
    public record ItemSpec(ItemStack stack, int slot, double chance) {
    }

    /**
     * Parses the {@code items:} list in both its short string and long map
     * forms. A bad entry is skipped, never fatal.
     */
    private void parseItems(final ConfigFile kit, final MessageService messages,
            final CustomItemRegistry custom) {
        // A missing {@code items} key gives null and an empty kit item list; entries that are
        // neither strings nor maps are passed over without error.
        final List<?> raw = kit.raw().getList("items");
        if (raw == null) {
            return;
        }
        for (final Object entry : raw) {
            try {
                if (entry instanceof final String shortForm) {
                    final ItemSpec spec = parseShort(shortForm, custom);
                    if (spec != null) {
                        this.items.add(spec);
                    }
                } else if (entry instanceof final Map<?, ?> map) {
                    final ItemSpec spec = parseLong(map, messages, custom);
                    if (spec != null) {
                        this.items.add(spec);
                    }
                }
            } catch (final Exception ignored) {
                // One malformed item must not take the whole kit down.
            }
        }
    }

    /** Parses a {@code "MATERIAL amount"} short string. */
    private static ItemSpec parseShort(final String value, final CustomItemRegistry custom) {
        final String trimmed = value.trim();
        // The last space splits off the amount so references with spaces survive, e.g. "diamond
        // sword 3" gives reference "diamond sword" and amount 3.
        final int space = trimmed.lastIndexOf(' ');
        int amount = 1;
        String reference = trimmed;
        if (space > 0) {
            final String tail = trimmed.substring(space + 1);
            try {
                // Zero or negative amounts are raised to 1, e.g. "stone 0" gives one stone.
                amount = Math.max(1, Integer.parseInt(tail));
                reference = trimmed.substring(0, space).trim();
            } catch (final NumberFormatException treatAsPartOfName) {
                // The last word was not a number; it belongs to the reference.
            }
        }
        // Custom references are checked before vanilla materials, and an unresolvable one drops
        // the entry instead of falling through to Material.
        if (custom != null && custom.isCustomReference(reference)) {
            final ItemStack resolved = custom.resolve(reference).orElse(null);
            if (resolved == null) {
                return null;
            }
            resolved.setAmount(amount);
            return new ItemSpec(resolved, -1, 1.0);
        }
        // Bukkit's matchMaterial upper-cases and turns whitespace into underscores, so "diamond
        // sword" matches DIAMOND_SWORD.
        final Material material = Material.matchMaterial(reference.toLowerCase(Locale.ROOT));
        // Materials that exist but are not items are rejected like unknown names.
        if (material == null || !material.isItem()) {
            return null;
        }
        return new ItemSpec(new ItemStack(material, amount), -1, 1.0);
    }

    /** Parses the long map form, honouring raw, enchanted and custom items. */
    private static ItemSpec parseLong(final Map<?, ?> map, final MessageService messages,
            final CustomItemRegistry custom) {
        // Values of the wrong type fall back silently, e.g. a chance written as the string "50%"
        // becomes 1.0.
        final int slot = map.get("slot") instanceof final Number value ? value.intValue() : -1;
        final double chance = map.get("chance") instanceof final Number value ? value.doubleValue() : 1.0;
        final int amount = map.get("amount") instanceof final Number value ? value.intValue() : 1;

        // Raw form: a Base64 byte-serialized ItemStack.
        final Object raw = map.get("raw");
        // A {@code raw} key takes precedence over {@code material}; a bad Base64 string, failed
        // deserialisation or an air stack all drop the entry.
        if (raw != null) {
            try {
                final byte[] bytes = Base64.getDecoder().decode(String.valueOf(raw));
                final ItemStack stack = ItemStack.deserializeBytes(bytes);
                if (stack == null || stack.getType().isAir()) {
                    return null;
                }
                // Only an explicit amount overrides the count stored in the serialized stack; the
                // default of 1 is not applied here.
                if (map.get("amount") instanceof final Number configuredAmount) {
                    stack.setAmount(configuredAmount.intValue());
                }
                return new ItemSpec(stack, slot, chance);
            } catch (final Exception e) {
                return null;
            }
        }

        final Object materialKey = map.get("material");
        if (materialKey == null) {
            return null;
        }
        final String materialName = String.valueOf(materialKey);
        // Custom items take the amount (at least 1) but none of the name, lore, enchantment or
        // cosmetic keys below.
        if (custom != null && custom.isCustomReference(materialName)) {
            final ItemStack resolved = custom.resolve(materialName).orElse(null);
            if (resolved == null) {
                return null;
            }
            resolved.setAmount(Math.max(1, amount));
            return new ItemSpec(resolved, slot, chance);
        }

        final Material material = Material.matchMaterial(materialName.toLowerCase(Locale.ROOT));
        if (material == null || !material.isItem()) {
            return null;
        }
        final ItemBuilder builder = ItemBuilder.of(material, amount);
        final Object name = map.get("name");
        if (name != null) {
            // Names and lore lines go through MessageService.parse, so they use the same markup as
            // other configured text.
            builder.name(messages.parse(String.valueOf(name)));
        }
        final Object lore = map.get("lore");
        if (lore instanceof final List<?> loreList) {
            final List<Component> lines = new ArrayList<>();
            for (final Object line : loreList) {
                lines.add(messages.parse(String.valueOf(line)));
            }
            builder.lore(lines);
        }
        final Object enchantments = map.get("enchantments");
        if (enchantments instanceof final Map<?, ?> enchantMap) {
            for (final Map.Entry<?, ?> enchant : enchantMap.entrySet()) {
                final Enchantment enchantment = enchantmentOf(String.valueOf(enchant.getKey()));
                // A non-numeric level becomes 1, and unknown enchantment names are skipped without
                // affecting the rest of the item.
                final int level = enchant.getValue() instanceof final Number levelNumber ? levelNumber.intValue() : 1;
                if (enchantment != null) {
                    builder.enchant(enchantment, level);
                }
            }
        }
        final Object color = map.get("color");
        if (color != null) {
            try {
                // "#ff0000" loses the "#", parses as hex 16711680 and becomes red; non-hex text
                // and values beyond 0xFFFFFF, which Color.fromRGB rejects, both leave the colour
                // unset.
                builder.color(Color.fromRGB(Integer.parseInt(String.valueOf(color).replace("#", ""), 16)));
            } catch (final Exception ignored) {
                // Not a hex colour; leave the item un-dyed.
            }
        }
        // Only a real boolean true counts, so the quoted string "true" does not make the item
        // unbreakable.
        if (Boolean.TRUE.equals(map.get("unbreakable"))) {
            builder.unbreakable(true);
        }
        if (Boolean.TRUE.equals(map.get("glow"))) {
            builder.glow(true);
        }
        final Object modelData = map.get("custom-model-data");
        if (modelData instanceof final Number modelNumber) {
            builder.customModelData(modelNumber.intValue());
        }
        return new ItemSpec(builder.build(), slot, chance);
    }

    /** Resolves a loose enchantment name or key to a registered enchantment. */
    private static Enchantment enchantmentOf(final String name) {
        // E.g. "Fire Aspect" becomes "fire_aspect" and then "minecraft:fire_aspect", while a name
        // with its own namespace such as "custom:foo" keeps it.
        final String normalized = name.toLowerCase(Locale.ROOT).replace(' ', '_');
        final NamespacedKey key = NamespacedKey
                .fromString(normalized.contains(":") ? normalized : "minecraft:" + normalized);
        // fromString returns null for text that is not a valid key.
        if (key == null) {
            return null;
        }
        try {
            // Unknown keys give null from the registry, and any exception is also mapped to null
            // so the caller just skips the enchantment.
            return Registry.ENCHANTMENT.get(key);
        } catch (final Exception e) {
            return null;
        }
    }

    // --- accessors --------------------------------------------------------

    public String id() {
        return this.id;
    }

    public boolean enabled() {
        return this.enabled;
    }

    public String displayName() {
        return this.displayName;
    }

    public String description() {
        return this.description;
    }

    public String category() {
        return this.category;
    }

    public Material icon() {
        return this.icon;
    }

    public int weight() {
        return this.weight;
    }

    public boolean hideWhenLocked() {
        return this.hideWhenLocked;
    }

    public String permission() {
        return this.permission;
    }

    public boolean open() {
        return this.open;
    }

    public Duration playtimeRequired() {
        return this.playtimeRequired;
    }

    public int levelRequired() {
        return this.levelRequired;
    }

    public String vipTierRequired() {
        // Null means no VIP tier is required.
        return this.vipTierRequired;
    }

    public List<String> worlds() {
        return this.worlds;
    }

    public boolean firstJoinOnly() {
        return this.firstJoinOnly;
    }

    public Duration cooldown() {
        // TimeUtil.PERMANENT when the mode is ONCE.
        return this.cooldown;
    }

    public CooldownMode cooldownMode() {
        return this.cooldownMode;
    }

    public int maxClaims() {
        return this.maxClaims;
    }

    public boolean respectVipMultiplier() {
        return this.respectVipMultiplier;
    }

    public BigDecimal cost() {
        return this.cost;
    }

    public int costLevels() {
        return this.costLevels;
    }

    public FullInventory fullInventory() {
        return this.fullInventory;
    }

    public List<ItemSpec> items() {
        // The live list built during construction, not a copy.
        return this.items;
    }

    public Map<String, BigDecimal> money() {
        return this.money;
    }

    public int experience() {
        return this.experience;
    }

    public List<String> commands() {
        return this.commands;
    }

    public String feedbackMessage() {
        return this.feedbackMessage;
    }

    public String feedbackTitle() {
        return this.feedbackTitle;
    }

    public String feedbackSubtitle() {
        return this.feedbackSubtitle;
    }

    public String feedbackSound() {
        return this.feedbackSound;
    }

    public String broadcast() {
        // Null when no broadcast, or only a blank one, is configured.
        return this.broadcast;
    }
}
