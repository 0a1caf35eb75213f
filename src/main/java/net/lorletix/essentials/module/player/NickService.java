package net.lorletix.essentials.module.player;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.text.LegacyColors;
import net.lorletix.essentials.core.text.WordFilterService;
import net.lorletix.essentials.module.core.PlayerProfile;
import net.lorletix.essentials.module.core.ProfileService;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * What a nickname is allowed to be, and what it looks like once it is.
 *
 * <p>The storage is not this class's concern: {@link ProfileService} holds
 * the nickname for every player.</p>
 *
 * <p>What is left here:</p>
 * <ul>
 *   <li><b>validation</b> - length, allowed characters, the blacklist and
 *       word filter, somebody else's real name, and uniqueness; and</li>
 *   <li><b>presentation</b> - only the styling tags the sender was granted
 *       are parsed, and hex colours are snapped to named ones unless
 *       permitted.</li>
 * </ul>
 */
public final class NickService {

    private final ShadowCore core;

    private boolean enabled = true;
    private int minLength = 3;
    private int maxLength = 16;
    private boolean allowSpaces = false;
    /** Prepended to every nickname when it is shown. */
    private String prefix = "";
    private boolean blockRealNames = true;
    private boolean unique = true;
    private List<String> blacklist = List.of();

    /** Characters a nickname may consist of once its styling is stripped. */
    private static final Pattern PLAIN_ALLOWED = Pattern.compile("[A-Za-z0-9_]+");

    public NickService(ShadowCore core) {
        this.core = core;
    }

    /**
     * A null file leaves the current values, so at startup the field defaults apply.
     */
    void configure(ConfigFile cfg) {
        if (cfg == null) return;
        enabled = cfg.getBool("nick.enabled", true);
        minLength = cfg.getInt("nick.min-length", 3, 1, 32);
        maxLength = cfg.getInt("nick.max-length", 16, 1, 64);
        allowSpaces = cfg.getBool("nick.allow-spaces", false);
        prefix = cfg.getString("nick.prefix", "");
        blockRealNames = cfg.getBool("nick.block-real-names", true);
        unique = cfg.getBool("nick.unique", true);
        // Lowercased once here, because reject compares against a lowercased name.
        blacklist = cfg.getStringList("nick.blacklist").stream()
                .map(s -> s.toLowerCase(Locale.ROOT)).toList();
    }

    public boolean enabled() {
        return enabled;
    }

    public String prefix() {
        return prefix;
    }

    // ----- reading -----

    /** The stored nickname, or null when this player has none. */
    public String raw(Player player) {
        // Without a profile service there are no nicknames.
        var profiles = core.serviceOrNull(ProfileService.class);
        if (profiles == null) return null;
        String value = profiles.of(player).nickname();
        // A blank stored value counts as having no nickname.
        return (value == null || value.isBlank()) ? null : value;
    }

    /** The nickname with its styling stripped - what you compare and search. */
    public String plain(String nickname) {
        return core.messages().plain(core.messages().parseUserText(nickname));
    }

    // ----- validation -----

    /**
     * Why this candidate cannot be used, or null when it can. Returned as a
     * message key rather than thrown.
     */
    public String reject(CommandSender sender, Player owner, String candidate) {
        // Strip the styling first, and test what is left: length and
        // uniqueness judge the name a player will actually see.
        String plain = plain(LegacyColors.asWritten(candidate));
        if (plain.isBlank()) {
            return "player.nick-empty";
        }

        if (!sender.hasPermission("shadowessentials.nick.bypass.length")) {
            if (plain.length() < minLength) return "player.nick-too-short";
            if (plain.length() > maxLength) return "player.nick-too-long";
        }

        if (!sender.hasPermission("shadowessentials.nick.bypass.characters")) {
            // Spaces are removed only for the character test; they still count toward the length.
            String headChars = allowSpaces ? plain.replace(" ", "") : plain;
            if (!PLAIN_ALLOWED.matcher(headChars).matches()) {
                return "player.nick-bad-characters";
            }
        }

        // Both the configured blacklist (substring match) and the shared
        // word filter's nickname surface apply.
        if (!sender.hasPermission("shadowessentials.nick.bypass.blacklist")) {
            String lower = plain.toLowerCase(Locale.ROOT);
            for (String banned : blacklist) {
                // An empty entry would match every name, so it is skipped.
                if (!banned.isEmpty() && lower.contains(banned)) {
                    return "player.nick-blacklisted";
                }
            }
            if (core.wordFilter().check(
                    WordFilterService.Surface.NICKNAME,
                    plain).matched() != null) {
                return "player.nick-blacklisted";
            }
        }

        // Someone else's real name, as known to the server's player cache.
        if (blockRealNames
                && !sender.hasPermission("shadowessentials.nick.bypass.impersonate")) {
            // A player may use their own real name in any letter case.
            if (!plain.equalsIgnoreCase(owner.getName())
                    && Bukkit.getOfflinePlayerIfCached(plain) != null) {
                return "player.nick-taken-real";
            }
        }

        if (unique && !sender.hasPermission("shadowessentials.nick.bypass.unique")) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                // The owner is skipped so that re-setting the current nickname is not rejected as
                // taken.
                if (online.equals(owner)) continue;
                String theirs = raw(online);
                // Both sides are compared plain and ignoring case, so a styled "<red>Bob" collides
                // with "bob".
                if (theirs != null && plain(theirs).equalsIgnoreCase(plain)) {
                    return "player.nick-taken";
                }
            }
        }
        return null;
    }

    // ----- styling -----

    /**
     * The nickname parsed with only the tags this sender was granted, and
     * serialized back to MiniMessage. Tags the parser does not know stay
     * literal text.
     */
    public String filterStyle(CommandSender sender, String candidate) {
        // Tags the sender may not use are left as literal text instead of being dropped.
        Component tree = parserFor(sender).deserialize(LegacyColors.asWritten(candidate));

        // Without the hex permission, every colour is collapsed to the
        // nearest named colour.
        if (!sender.hasPermission("shadowessentials.nick.hex")) {
            tree = snapToNamed(tree);
        }

        return MiniMessage.miniMessage().serialize(tree);
    }

    /** A parser that understands only the tags this sender was granted. */
    private final Map<Integer, MiniMessage> parsers = new ConcurrentHashMap<>();

    private MiniMessage parserFor(CommandSender sender) {
        // Each permission is one bit, so the 16 possible combinations each cache one parser; color
        // plus format gives mask 5.
        int mask = 0;
        if (sender.hasPermission("shadowessentials.nick.color")) mask |= 1;
        if (sender.hasPermission("shadowessentials.nick.gradient")) mask |= 2;
        if (sender.hasPermission("shadowessentials.nick.format")) mask |= 4;
        if (sender.hasPermission("shadowessentials.nick.magic")) mask |= 8;
        return parsers.computeIfAbsent(mask, NickService::build);
    }

    private static MiniMessage build(int mask) {
        TagResolver.Builder tags = TagResolver.builder();
        // Reset is always allowed, whatever the mask.
        tags.resolver(StandardTags.reset());
        if ((mask & 1) != 0) {
            tags.resolver(StandardTags.color());
        }
        if ((mask & 2) != 0) {
            tags.resolver(StandardTags.gradient());
            tags.resolver(StandardTags.rainbow());
            tags.resolver(StandardTags.transition());
        }
        if ((mask & 4) != 0) {
            tags.resolver(StandardTags.decorations(TextDecoration.BOLD));
            tags.resolver(StandardTags.decorations(TextDecoration.ITALIC));
            tags.resolver(StandardTags.decorations(TextDecoration.UNDERLINED));
            tags.resolver(StandardTags.decorations(TextDecoration.STRIKETHROUGH));
        }
        if ((mask & 8) != 0) {
            tags.resolver(StandardTags.decorations(TextDecoration.OBFUSCATED));
        }
        return MiniMessage.builder()
                .tags(tags.build())
                .build();
    }

    /**
     * Replace every colour that is not a named colour with the nearest
     * named one, across the whole tree.
     */
    private static Component snapToNamed(Component node) {
        Component out = node;

        TextColor color = node.style().color();
        if (color != null && !(color instanceof NamedTextColor)) {
            // Only this node's own colour is changed; colours inherited from parents are handled
            // where they are set.
            out = out.color(NamedTextColor.nearestTo(color));
        }
        List<Component> children = node.children();
        if (children.isEmpty()) {
            return out;
        }
        List<Component> mapped = new ArrayList<>(children.size());
        for (Component child : children) {
            // Recurses through the whole tree, so the depth follows the nesting of the parsed
            // tags.
            mapped.add(snapToNamed(child));
        }
        return out.children(mapped);
    }

    // ----- state -----

    public void set(Player player, String rendered) {
        var profiles = core.serviceOrNull(ProfileService.class);
        // Without a profile service, set and clear do nothing and the display name is left
        // unchanged.
        if (profiles == null) return;
        PlayerProfile profile = profiles.of(player);
        profile.nickname(rendered);
        apply(player);
    }

    public void clear(Player player) {
        var profiles = core.serviceOrNull(ProfileService.class);
        if (profiles == null) return;
        profiles.of(player).nickname(null);
        apply(player);
    }

    /** Push the stored nickname onto the display name. */
    public void apply(Player player) {
        // Runs on the player's own scheduler thread, because the display name belongs to the
        // entity.
        core.scheduler().entityNow(player, () -> applyNow(player));
    }

    private void applyNow(Player player) {
        String nickname = raw(player);
        if (nickname == null) {
            player.displayName(Component.text(player.getName()));
            return;
        }
        // The prefix is parsed along with the nickname, so tags in the prefix style the name.
        player.displayName(core.messages().parseUserFont(prefix + nickname));
    }

    /**
     * Find an online player by nickname, falling back to the exact real
     * name. A nickname match wins.
     */
    public Player find(String query) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            String nick = raw(online);
            if (nick != null && plain(nick).equalsIgnoreCase(query)) {
                return online;
            }
        }
        // The fallback requires the exact real name, while nicknames match ignoring case.
        return Bukkit.getPlayerExact(query);
    }
}
