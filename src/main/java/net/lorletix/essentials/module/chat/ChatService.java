/*
 * Keeps per-player chat state and the chat settings in memory, and other chat code reads them
 * through the accessors here. configure resets channels and formats and then fills them again from
 * the config, while the scalar settings keep their previous values when the config is null. filter
 * passes a message through cooldown, repeat, caps, advertising and word checks, stopping at the
 * first block, and returns a FilterResult. Per-player maps are keyed by UUID and cleared by
 * unload. Ignore sets are loaded from storage asynchronously, and addIgnore and removeIgnore
 * change the local set and storage together.
 */
package net.lorletix.essentials.module.chat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.storage.model.Records;
import net.lorletix.essentials.core.text.WordFilter;
import net.lorletix.essentials.core.text.WordFilterService;

import org.bukkit.entity.Player;

/** Chat plumbing shared by chat, private messages, ignore, channels and formatting. */
public final class ChatService {

    /** A chat channel. */
    public record Channel(String id, String display, String prefix, String command, int radius, boolean crossWorld, String permission, String emptyWarning, String format) {
    }

    private final ShadowCore core;
    /**
     * Keys are lowercased channel ids, and LinkedHashMap keeps the order the config lists them in.
     */
    private final Map<String, Channel> channels = new LinkedHashMap<>();
    /**
     * Holds the channel id a player picked, already lowercased by channel(). With no entry,
     * channelOf falls back to defaultChannel.
     */
    private final Map<UUID, String> activeChannel = new ConcurrentHashMap<>();
    /**
     * Holds reply partners in both directions, written by rememberReply and read by replyTarget.
     */
    private final Map<UUID, UUID> lastMessaged = new ConcurrentHashMap<>();
    /**
     * Holds each player's ignored UUIDs, filled by loadIgnores and changed by addIgnore and
     * removeIgnore.
     */
    private final Map<UUID, Set<UUID>> ignores = new ConcurrentHashMap<>();
    /**
     * Holds the last message each player got past the repeat filter, stored before any later
     * filter changed it.
     */
    private final Map<UUID, String> recentMessages = new ConcurrentHashMap<>();

    private String defaultChannel = "global";
    private String defaultFormat = "<rank_prefix><white><name><rank_suffix><dark_gray>: <gray><message>";
    /**
     * An ordered list of (permission, format) pairs, so formatFor can return the first permission
     * the player holds.
     */
    private List<Map.Entry<String, String>> formatsByPermission = new ArrayList<>();
    /**
     * Keys are lowercased group names, which formatFor looks up with a lowercased group.
     */
    private final Map<String, String> formatsByGroup = new LinkedHashMap<>();
    private String colorPermission = "shadowessentials.chat.colors";
    private boolean announceEnabled = true;
    private String announceJoin = "<gray>[<green><bold>+</bold></green><gray>] <name>";
    private String announceQuit = "<gray>[<red><bold>-</bold></red><gray>] <name>";
    private boolean nameInteractive = true;
    private List<String> nameHover = List.of();
    private String nameClick = "/msg <player> ";

    public ChatService(ShadowCore core) {
        this.core = core;
    }

    /** Applies the chat, format, channel and filter settings from the config. */
    public void configure(ConfigFile config) {
        // Clearing first means a reload drops channels and formats that were removed from the
        // config. With a null config these stay empty and every scalar setting keeps its current
        // value.
        channels.clear();
        formatsByGroup.clear();
        formatsByPermission = new ArrayList<>();
        if (config == null) {
            return;
        }
        defaultFormat = config.getString("format.default", defaultFormat);
        colorPermission = config.getString("format.allow-formatting-permission", colorPermission);
        // Unlike the other settings, this one falls back to the literal "global" and not to the
        // current value.
        defaultChannel = config.getString("default-channel", "global");

        // Reads the raw list because each entry is a map. Entries that are not maps, or that lack
        // a permission or a format, are skipped.
        List<?> byPermission = config.raw().getList("format.by-permission");
        if (byPermission != null) {
            for (Object entry : byPermission) {
                if (entry instanceof Map<?, ?> map) {
                    Object permission = map.get("permission");
                    Object format = map.get("format");
                    if (permission != null && format != null) {
                        formatsByPermission.add(Map.entry(String.valueOf(permission), String.valueOf(format)));
                    }
                }
            }
        }
        var groupSection = config.section("format.by-group");
        if (groupSection != null) {
            for (String group : groupSection.getKeys(false)) {
                String format = groupSection.getString(group);
                // Empty formats are left out so formatFor can go on to the next fallback for that
                // group.
                if (format != null && !format.isEmpty()) {
                    formatsByGroup.put(group.toLowerCase(Locale.ROOT), format);
                }
            }
        }
        announceEnabled = config.getBool("announce.enabled", true);
        announceJoin = config.getString("announce.join", announceJoin);
        announceQuit = config.getString("announce.quit", announceQuit);
        nameInteractive = config.getBool("name.interactive", true);
        nameHover = config.getStringList("name.hover");
        nameClick = config.getString("name.click", nameClick);

        var channelSection = config.section("channels");
        if (channelSection != null) {
            for (String id : channelSection.getKeys(false)) {
                var s = channelSection.getConfigurationSection(id);
                if (s == null) {
                    continue;
                }
                // The id is lowercased both for the key and in the record. A missing display name
                // or command uses the id in its original case, a missing radius becomes -1, and
                // permission, empty-warning and format may be null.
                channels.put(id.toLowerCase(Locale.ROOT), new Channel(id.toLowerCase(Locale.ROOT),
                        s.getString("display-name", id), s.getString("prefix", ""),
                        s.getString("command", id), s.getInt("radius", -1),
                        s.getBoolean("cross-world", true), s.getString("permission"),
                        s.getString("empty-warning"), s.getString("format")));
            }
        }
        cooldown = config.getDuration("filters.cooldown.duration", Duration.ZERO);
        // Turning the cooldown off forces it to zero, and filter treats zero as no cooldown.
        if (!config.getBool("filters.cooldown.enabled", true)) {
            cooldown = Duration.ZERO;
        }
        blockRepeats = config.getBool("filters.repeat.enabled", true);
        repeatSimilarity = config.getDouble("filters.repeat.similarity", 0.85D);
        capsEnabled = config.getBool("filters.caps.enabled", true);
        capsThreshold = config.getDouble("filters.caps.threshold", 0.6D);
        capsMinLength = config.getInt("filters.caps.min-length", 8, 1, 100);
        adsEnabled = config.getBool("filters.advertising.enabled", true);
        adWhitelist = config.getStringList("filters.advertising.whitelist");
        adAction = config.getEnum("filters.advertising.action", FilterAction.class, FilterAction.BLOCK);
        mentionsEnabled = config.getBool("mentions.enabled", true);
        mentionFormat = config.getString("mentions.format", mentionFormat);
    }

    /**
     * Returns the live map, so callers see what a later configure changes.
     */
    public Map<String, Channel> channels() {
        return channels;
    }

    public Channel channelOf(Player player) {
        // Falls back in two steps: the stored id, then the default. A stored id dropped by a
        // reload resolves to the default channel, and the result is null if the default is not
        // configured either.
        String id = activeChannel.getOrDefault(player.getUniqueId(), defaultChannel);
        Channel channel = channels.get(id);
        return channel != null ? channel : channels.get(defaultChannel);
    }

    public void channel(Player player, String id) {
        // The id is not checked against channels here. An unknown id only falls back when
        // channelOf reads it.
        activeChannel.put(player.getUniqueId(), id.toLowerCase(Locale.ROOT));
    }

    /** Mention configuration ({@code @name} highlighting). */
    private boolean mentionsEnabled = true;
    private String mentionFormat = "<yellow><bold>@<name></bold></yellow>";

    public boolean mentionsEnabled() {
        return mentionsEnabled;
    }

    public String mentionFormat() {
        return mentionFormat;
    }

    public String colorPermission() {
        return colorPermission;
    }

    /** Join/quit announce lines, or null when disabled. */
    public String announceJoin() {
        // Returns null when announcements are off or the line is blank, so callers can skip the
        // broadcast.
        return announceEnabled && !announceJoin.isBlank() ? announceJoin : null;
    }

    public String announceQuit() {
        return announceEnabled && !announceQuit.isBlank() ? announceQuit : null;
    }

    public boolean nameInteractive() {
        return nameInteractive;
    }

    public List<String> nameHover() {
        return nameHover;
    }

    public String nameClick() {
        return nameClick;
    }

    /** Resolves a chat format from permission, then group, then channel, then the default. */
    public String formatFor(Player player, String group) {
        // Permission formats take priority, in config order. A player holding two listed
        // permissions gets whichever is listed first.
        for (Map.Entry<String, String> entry : formatsByPermission) {
            if (player.hasPermission(entry.getKey())) {
                return entry.getValue();
            }
        }
        if (group != null && !group.isEmpty()) {
            String byGroup = formatsByGroup.get(group.toLowerCase(Locale.ROOT));
            if (byGroup != null) {
                return byGroup;
            }
        }
        // The channel's own format is used only when no permission or group format matched.
        Channel channel = channelOf(player);
        if (channel != null && channel.format() != null && !channel.format().isEmpty()) {
            return channel.format();
        }
        return defaultFormat;
    }

    public void rememberReply(UUID from, UUID to) {
        // Both directions are stored so either side can reply to the other.
        lastMessaged.put(from, to);
        lastMessaged.put(to, from);
    }

    public UUID replyTarget(UUID player) {
        return lastMessaged.get(player);
    }

    public void loadIgnores(UUID player) {
        // The set only appears when the storage future completes. Until then ignoresPlayer returns
        // false for this owner, and put replaces any set already there.
        core.storage().social().ignores(player).thenAccept(records -> {
            Set<UUID> set = ConcurrentHashMap.newKeySet();
            records.forEach(record -> set.add(record.ignored()));
            ignores.put(player, set);
        });
    }

    public void unload(UUID player) {
        // Removes only this player's own entries. Other players' lastMessaged entries that point
        // at this UUID stay.
        ignores.remove(player);
        activeChannel.remove(player);
        recentMessages.remove(player);
        lastMessaged.remove(player);
    }

    public boolean ignoresPlayer(UUID owner, UUID other) {
        Set<UUID> set = ignores.get(owner);
        return set != null && set.contains(other);
    }

    public void addIgnore(UUID owner, UUID other, String name) {
        // The in-memory set changes at once, and the storage write is not awaited.
        ignores.computeIfAbsent(owner, k -> ConcurrentHashMap.newKeySet()).add(other);
        core.storage().social().addIgnore(new Records.IgnoreRecord(owner, other, name, System.currentTimeMillis()));
    }

    public void removeIgnore(UUID owner, UUID other) {
        Set<UUID> set = ignores.get(owner);
        if (set != null) {
            set.remove(other);
        }
        core.storage().social().removeIgnore(owner, other);
    }

    public Set<UUID> ignoresOf(UUID owner) {
        // An owner with no loaded set gets an immutable empty set.
        return ignores.getOrDefault(owner, Set.of());
    }

    /** Outcome of running a chat message through the filters. */
    public record FilterResult(boolean blocked, String message, String reasonKey) {

        /**
         * A pass carries the message and no reason key, and a block carries the key and a null
         * message.
         */
        static FilterResult pass(String message) {
            return new FilterResult(false, message, null);
        }

        static FilterResult block(String reasonKey) {
            return new FilterResult(true, null, reasonKey);
        }
    }

    /**
     * Applies the chat filters. Order is cooldown → repetition → caps → advertising → word filter.
     */
    public FilterResult filter(Player player, String raw) {
        // The bypass skips every filter, including cooldown tracking and repeat tracking.
        if (player.hasPermission("shadowessentials.chat.bypass-filter")) {
            return FilterResult.pass(raw);
        }
        String message = raw;
        // The cooldown starts only after this check passes, so a too-fast attempt does not restart
        // the timer. A message that a later filter blocks still uses up the cooldown.
        if (!cooldown.isZero()) {
            long left = core.cooldowns().remaining("chat", player.getUniqueId());
            if (left > 0) {
                return FilterResult.block("chat.too-fast");
            }
            core.cooldowns().set("chat", player.getUniqueId(), cooldown);
        }
        if (blockRepeats) {
            String previous = recentMessages.get(player.getUniqueId());
            // A blocked repeat is not stored, so the comparison stays against the last accepted
            // message. For example, "hello" then "hellp" scores 4/5 = 0.8, below 0.85, so it
            // passes.
            if (previous != null && similarity(previous, message) >= repeatSimilarity) {
                return FilterResult.block("chat.repeat");
            }
            recentMessages.put(player.getUniqueId(), message);
        }
        if (capsEnabled && message.length() >= capsMinLength) {
            // For "HELLO WORLD" (length 11), upper is 10 and letters is 10, a ratio of 1.0 that is
            // at least 0.6. "HELLO world!!" gives 5/10 = 0.5 and stays unchanged.
            long upper = message.chars().filter(Character::isUpperCase).count();
            long letters = message.chars().filter(Character::isLetter).count();
            if (letters > 0 && (double) upper / letters >= capsThreshold) {
                // Keeps the first character as typed and lowercases the rest, so "HELLO WORLD"
                // becomes "Hello world".
                message = message.substring(0, 1) + message.substring(1).toLowerCase(Locale.ROOT);
            }
        }
        // ALLOW matches none of the branches, so the message goes on unchanged. WARN tells the
        // sender and still lets the message through.
        if (adsEnabled && looksLikeAdvertising(message)) {
            if (adAction == FilterAction.BLOCK) {
                return FilterResult.block("chat.no-advertising");
            }
            if (adAction == FilterAction.WARN) {
                core.messages().send(player, "chat.no-advertising");
            }
            if (adAction == FilterAction.CENSOR) {
                message = censorAdvertising(message);
            }
        }
        // The word filter runs last, on the text as the caps and advertising steps left it.
        WordFilter.Result words = core.wordFilter().check(WordFilterService.Surface.CHAT, message);
        if (words.blocked()) {
            return FilterResult.block("chat.blocked-word");
        }
        if (words.changed()) {
            message = words.message();
        }
        return FilterResult.pass(message);
    }

    /** A domain/IP that is not whitelisted counts as advertising. */
    private static final Pattern IP_OR_DOMAIN = Pattern.compile(
            "((\\d{1,3}\\.){3}\\d{1,3}(:\\d+)?)|([a-zA-Z0-9-]+\\.(com|net|org|it|gg|io|me|xyz|tk|ml|club|shop|online|site|fun|top|live))",
            Pattern.CASE_INSENSITIVE);

    /**
     * Returns true at the first match that contains no whitelist entry as a substring, so one
     * whitelist entry covers any match that includes it.
     */
    private boolean looksLikeAdvertising(String message) {
        Matcher matcher = IP_OR_DOMAIN.matcher(message);
        while (matcher.find()) {
            String found = matcher.group().toLowerCase(Locale.ROOT);
            boolean allowed = false;
            for (String white : adWhitelist) {
                if (found.contains(white.toLowerCase(Locale.ROOT))) {
                    allowed = true;
                    break;
                }
            }
            if (!allowed) {
                return true;
            }
        }
        return false;
    }

    /** Replaces every non-whitelisted domain with asterisks. */
    String censorAdvertising(String message) {
        // Copies the text between matches and replaces each match that is not whitelisted with the
        // same number of asterisks, so the length of the message never changes.
        Matcher matcher = IP_OR_DOMAIN.matcher(message);
        StringBuilder out = new StringBuilder(message.length());
        int last = 0;
        while (matcher.find()) {
            String found = matcher.group();
            boolean allowed = false;
            for (String white : adWhitelist) {
                if (found.toLowerCase(Locale.ROOT).contains(white.toLowerCase(Locale.ROOT))) {
                    allowed = true;
                    break;
                }
            }
            out.append(message, last, matcher.start());
            if (allowed) {
                out.append(found);
            } else {
                out.append("*".repeat(found.length()));
            }
            last = matcher.end();
        }
        out.append(message, last, message.length());
        return out.toString();
    }

    /** Same-position character similarity, cheap and good enough for spam-repeat detection. */
    static double similarity(String a, String b) {
        // Compares characters only at the same index, so "hello" against "hello!!" gives 5/7 ≈
        // 0.71, and "hello" against "xhello" gives 0/6.
        if (a.equals(b)) {
            return 1.0;
        }
        int max = Math.max(a.length(), b.length());
        if (max == 0) {
            return 1.0;
        }
        int same = 0;
        int min = Math.min(a.length(), b.length());
        for (int i = 0; i < min; i++) {
            if (a.charAt(i) == b.charAt(i)) {
                same++;
            }
        }
        return (double) same / max;
    }

    /**
     * Filter settings keep these defaults until configure replaces them.
     */
    private Duration cooldown = Duration.ZERO;
    private boolean blockRepeats = true;
    private double repeatSimilarity = 0.85D;
    private boolean capsEnabled = true;
    private double capsThreshold = 0.6D;
    private int capsMinLength = 8;
    private boolean adsEnabled = true;
    private List<String> adWhitelist = List.of();
    private FilterAction adAction = FilterAction.BLOCK;

    /**
     * filter reads this for advertising: BLOCK rejects, WARN notifies, CENSOR masks, and ALLOW
     * lets the message through.
     */
    public enum FilterAction { ALLOW, CENSOR, BLOCK, WARN }
}
