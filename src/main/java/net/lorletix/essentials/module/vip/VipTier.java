/*
 * Reads one tier's settings from its config file at construction and exposes them to VipService.
 * The perk sections are flattened into dotted leaf paths and lowercased, so nested entries become
 * keys like "homes.max"; flags keep only booleans, multipliers keep only numbers as doubles, and
 * values keep any leaf. The lookup methods lowercase their key the same way, which makes perk
 * lookups case-insensitive.
 */
package net.lorletix.essentials.module.vip;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.configuration.ConfigurationSection;

/** A configured VIP/rank tier with its perks and metadata. */
public final class VipTier {

    private final String id;
    private final String displayName;
    private final String shortName;
    private final List<String> description;
    private final org.bukkit.Material icon;
    private final int weight;
    private final String inherits;
    private final String next;
    private final String permission;
    private final Duration defaultDuration;
    private final String storePrice;
    private final List<String> grantCommands;
    private final List<String> revokeCommands;
    private final List<String> onGrantCommands;
    private final String grantMessage;
    private final String grantBroadcast;
    private final String expireMessage;
    private final Map<String, Boolean> flags = new java.util.LinkedHashMap<>();
    private final Map<String, Object> values = new java.util.LinkedHashMap<>();
    private final Map<String, Double> multipliers = new java.util.LinkedHashMap<>();
    private final List<Duration> reminders = new ArrayList<>();

    public VipTier(String id, net.lorletix.essentials.core.config.ConfigFile config) {
        this.id = id;
        // The display name defaults to "<white>" plus the id, and the short name defaults to the
        // display name.
        this.displayName = config.getString("display-name", "<white>" + id);
        this.shortName = config.getString("short-name", this.displayName);
        this.description = config.getStringList("description");
        this.icon = config.getMaterial("icon", org.bukkit.Material.NETHER_STAR);
        // Weight defaults to 100; heavier tiers are resolved first by VipService.
        this.weight = config.getInt("weight", 100);
        // Blank strings become null so inherits, next, store price and broadcast read as absent;
        // the grant and expire messages skip this, so a blank configured message stays non-null.
        this.inherits = emptyToNull(config.getString("inherits", null));
        this.next = emptyToNull(config.getString("next", null));
        // Without a permission entry the node defaults to "shadowessentials.vip." plus the id.
        this.permission = config.getString("permission", "shadowessentials.vip." + id);
        // A tier without a default duration grants permanently when no duration is given.
        this.defaultDuration = config.getDuration("default-duration", TimeUtil.PERMANENT);
        this.storePrice = emptyToNull(config.getString("store.price", null));
        this.grantCommands = config.getStringList("grant.commands");
        this.revokeCommands = config.getStringList("revoke.commands");
        this.onGrantCommands = config.getStringList("on-grant.commands");
        this.grantMessage = config.getString("on-grant.message", null);
        this.grantBroadcast = emptyToNull(config.getString("on-grant.broadcast", null));
        this.expireMessage = config.getString("expiry.on-expire.message", null);
        readFlags(config.section("perks.flags"));
        readValues(config.section("perks.values"));
        readMultipliers(config.section("perks.multipliers"));
        for (String raw : config.getStringList("expiry.reminders")) {
            Duration parsed = TimeUtil.parse(raw);
            // Reminder entries that fail to parse come back null and are dropped.
            if (parsed != null) this.reminders.add(parsed);
        }
    }

    private static String emptyToNull(String value) {
        return (value == null || value.isBlank()) ? null : value;
    }

    private void readFlags(ConfigurationSection section) {
        if (section == null) return;
        for (String key : flatKeys(section)) {
            Object value = section.get(key);
            // Non-boolean entries under perks.flags are ignored, so a string such as "yes" never
            // becomes a flag.
            if (value instanceof Boolean bool) this.flags.put(key.toLowerCase(Locale.ROOT), bool);
        }
    }

    private void readValues(ConfigurationSection section) {
        if (section == null) return;
        for (String key : flatKeys(section)) this.values.put(key.toLowerCase(Locale.ROOT), section.get(key));
    }

    private void readMultipliers(ConfigurationSection section) {
        if (section == null) return;
        for (String key : flatKeys(section)) {
            Object value = section.get(key);
            if (value instanceof Number number) this.multipliers.put(key.toLowerCase(Locale.ROOT), number.doubleValue());
        }
    }

    /**
     * Only leaf paths are returned: a nested a: {b: 1} yields "a.b" but not "a".
     */
    private static List<String> flatKeys(ConfigurationSection section) {
        List<String> keys = new ArrayList<>();
        for (String key : section.getKeys(true)) if (!section.isConfigurationSection(key)) keys.add(key);
        return keys;
    }

    public String id() { return this.id; }
    public String displayName() { return this.displayName; }
    public String shortName() { return this.shortName; }
    public List<String> description() { return this.description; }
    public org.bukkit.Material icon() { return this.icon; }
    public int weight() { return this.weight; }
    public String inherits() { return this.inherits; }
    public String next() { return this.next; }
    public String permission() { return this.permission; }
    public Duration defaultDuration() { return this.defaultDuration; }
    public String storePrice() { return this.storePrice; }
    public List<String> grantCommands() { return this.grantCommands; }
    public List<String> revokeCommands() { return this.revokeCommands; }
    public List<String> onGrantCommands() { return this.onGrantCommands; }
    public String grantMessage() { return this.grantMessage; }
    public String grantBroadcast() { return this.grantBroadcast; }
    public String expireMessage() { return this.expireMessage; }
    public List<Duration> reminders() { return this.reminders; }
    /**
     * The perk maps and lists are returned live, not copied.
     */
    public Map<String, Boolean> flags() { return this.flags; }
    public Map<String, Object> values() { return this.values; }
    public Map<String, Double> multipliers() { return this.multipliers; }

    public Boolean flag(String key) { return this.flags.get(key.toLowerCase(Locale.ROOT)); }
    public Object value(String key) { return this.values.get(key.toLowerCase(Locale.ROOT)); }
    public Double multiplier(String key) { return this.multipliers.get(key.toLowerCase(Locale.ROOT)); }
}
