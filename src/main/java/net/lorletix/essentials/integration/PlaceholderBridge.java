/*
 * Exposes this plugin's data as placeholders by registering two PlaceholderAPI expansions, one
 * under the current identifier and one under the old, built reflectively from a ShadowExpansion
 * class. resolve maps a lower-cased placeholder body to text: server-wide keys are answered first,
 * then per-player keys through whichever optional services the core can supply. It returns null
 * when it has no answer. apply expands this plugin's own tokens through resolve, then passes any
 * leftover '%' text to PlaceholderAPI's setPlaceholders. That method is looked up once and cached
 * in fields shared across calls.
 */
package net.lorletix.essentials.integration;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.api.skin.SkinService;
import net.lorletix.essentials.core.util.NumberUtil;
import net.lorletix.essentials.core.util.TimeUtil;
import net.lorletix.essentials.module.core.PlayerProfile;
import net.lorletix.essentials.module.core.ProfileService;
import net.lorletix.essentials.module.home.HomeService;
import net.lorletix.essentials.module.kit.KitService;
import net.lorletix.essentials.module.leaderboard.LeaderboardModule;
import net.lorletix.essentials.module.lock.LockManager;
import net.lorletix.essentials.module.moderation.ModerationService;
import net.lorletix.essentials.module.moderation.VanishService;
import net.lorletix.essentials.module.vip.VipService;
import net.lorletix.essentials.module.vip.VipTier;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * PlaceholderAPI expansion for this plugin.
 *
 * <p>Placeholders here read from local, already-loaded state only.
 *
 * <p>The expansion is registered under both the {@code %shadowessentials_...%}
 * identifier and the old {@code %shadowbasics_...%} one. Anything this class
 * cannot answer itself is passed through to PlaceholderAPI.
 */
public final class PlaceholderBridge {

    private final ShadowCore core;
    /**
     * True only when the primary expansion's register call returned Boolean.TRUE; the legacy
     * registration never changes it.
     */
    private boolean registered;
    /**
     * The cached PlaceholderAPI.setPlaceholders method, or null when the lookup failed; it is
     * meaningful only once apiChecked is true.
     */
    private Method setPlaceholders;
    private boolean apiChecked;

    /** Current identifier, {@code %shadowessentials_...%}. */
    static final String IDENTIFIER = "shadowessentials";
    /** Old identifier, still honoured. */
    static final String LEGACY_IDENTIFIER = "shadowbasics";

    public PlaceholderBridge(ShadowCore core) {
        this.core = core;
    }

    public boolean isRegistered() {
        return registered;
    }

    /**
     * Online players minus anyone vanished, when the vanish service is present.
     */
    private int visibleOnline() {
        // When no VanishService is available, this falls back to the raw online count, so "online"
        // and "online_real" then agree.
        VanishService vanish = core.serviceOrNull(VanishService.class);
        return vanish == null ? Bukkit.getOnlinePlayers().size() : vanish.visibleCount();
    }

    public void register() {
        // Without the PlaceholderAPI plugin, nothing is built; tokens are still expanded by
        // expandOwn, just not for other plugins.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
            core.logger().info("PlaceholderAPI not found; %" + IDENTIFIER + "_...% is available inside ShadowEssentials only.");
            return;
        }
        try {
            Class<?> expansionClass = Class.forName("me.clip.placeholderapi.expansion.PlaceholderExpansion");
            // A null result means building failed and create has already logged why, so this
            // returns quietly.
            Object expansion = ExpansionFactory.create(expansionClass, core, this, IDENTIFIER);
            if (expansion == null) {
                return;
            }
            // The Method comes from the base expansion class, so it can be invoked on both the
            // primary and legacy instances.
            Method register = expansionClass.getMethod("register");
            Object ok = register.invoke(expansion);
            registered = Boolean.TRUE.equals(ok);
            if (registered) {
                core.logger().info("PlaceholderAPI expansion registered: %" + IDENTIFIER + "_...%");
            }

            // The old name, so nothing built against it has to change.
            Object legacy = ExpansionFactory.create(expansionClass, core, this, LEGACY_IDENTIFIER);
            // The legacy instance is registered even if the primary one failed; a false result
            // here logs nothing.
            if (legacy != null && Boolean.TRUE.equals(register.invoke(legacy))) {
                core.logger().info("The old %" + LEGACY_IDENTIFIER + "_...% placeholders keep working too.");
            }
        } catch (ClassNotFoundException e) {
            core.logger().info("PlaceholderAPI classes not on the classpath, skipping.");
        } catch (Exception e) {
            core.logger().warning("Could not register the PlaceholderAPI expansion: " + e.getMessage());
        }
    }

    /** Resolves one placeholder body, without the identifier prefix. */
    public String resolve(OfflinePlayer player, String identifier) {
        // A null identifier yields null, which expandOwn treats as unknown and copies through.
        if (identifier == null) {
            return null;
        }
        // The body is matched case-insensitively, which also lower-cases board names, kit names
        // and perk names before they reach the services.
        String key = identifier.toLowerCase(Locale.ROOT);
        // online is null for an offline player; the home, lock-limit and kit sections below need
        // it and are skipped without it.
        Player online = player == null ? null : player.getPlayer();

        // These keys are answered even when player is null.
        switch (key) {
            case "version": return core.version();
            case "online": return String.valueOf(visibleOnline());
            case "online_real": return String.valueOf(Bukkit.getOnlinePlayers().size());
            case "max_players": return String.valueOf(Bukkit.getMaxPlayers());
            case "storage": return core.storage().mode().name();
            case "tps":
                // Takes the first entry of getTPS and caps it at 20. For example, 20.3 shows as
                // "20.0" and 18.44 as "18.4". Locale.US keeps the decimal point a dot.
                double recent = Math.min(20.0D, Bukkit.getTPS()[0]);
                return String.format(Locale.US, "%.1f", recent);
            default:
                break;
        }
        // Every key below is per-player, so without a player nothing more can be answered.
        if (player == null) {
            return null;
        }
        UUID id = player.getUniqueId();

        // top_<board>_name_<rank> and top_<board>_value_<rank>.
        if (key.startsWith("top_")) {
            // Parts are taken by position, so "top_kills_name_3" gives board "kills", field "name"
            // and rank 3. Parts past the fourth are ignored, and a board name must not contain an
            // underscore. Fewer than four parts falls through to the later sections.
            String[] parts = key.split("_");
            if (parts.length >= 4) {
                String board = parts[1];
                String what = parts[2];
                int rank;
                try {
                    rank = Integer.parseInt(parts[3]);
                } catch (NumberFormatException e) {
                    // A non-numeric rank yields null, so the token is left as written.
                    return null;
                }
                var leaderboard = core.serviceOrNull(LeaderboardModule.class);
                // A missing service or an empty rank gives "" rather than null, so the token
                // disappears instead of showing raw.
                if (leaderboard == null) return "";
                var entry = leaderboard.entry(board, rank);
                if (entry == null) return "";
                // Any field other than "name" returns the value with no decimals, for example
                // 1234.0 as formatted by NumberUtil in US style.
                return what.equals("name") ? entry.name()
                        : NumberUtil.format(BigDecimal.valueOf(entry.value()), 0, Locale.US);
            }
        }

        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        if (profiles != null) {
            // The profile may be empty; each case below supplies its own fallback text.
            Optional<PlayerProfile> profile = profiles.of(id);
            switch (key) {
                case "playtime":
                    return profile.map(p -> TimeUtil.format(p.playtime(), 2)).orElse("0s");
                case "playtime_hours":
                    return profile.map(p -> String.valueOf(p.playtime().toHours())).orElse("0");
                case "first_join":
                    // Keeps the first ten characters of the first-join value's string form.
                    return profile.map(p -> p.firstJoin().toString().substring(0, 10)).orElse("-");
                case "nickname":
                    return profile.map(PlayerProfile::displayName)
                            .map(name -> name.equals(player.getName()) ? name
                                    : LegacyComponentSerializer.legacySection()
                                    .serialize(core.messages().parse(name)))
                            .orElse(player.getName());
                case "locale":
                    return profile.map(PlayerProfile::locale).orElse("-");
                case "rank_prefix":
                    // The rank keys do not use the profile, but they are only reachable while
                    // ProfileService is present.
                    return core.ranks().prefix(player.getUniqueId());
                case "rank_suffix":
                    return core.ranks().suffix(player.getUniqueId());
                case "rank_group":
                    return core.ranks().group(player.getUniqueId());
                case "afk":
                    return profile.map(p -> String.valueOf(p.flag(PlayerProfile.Flag.AFK))).orElse("false");
                case "vanished":
                    return profile.map(p -> String.valueOf(p.flag(PlayerProfile.Flag.VANISH))).orElse("false");
                default:
                    break;
            }
        }

        var vip = core.serviceOrNull(VipService.class);
        if (vip != null) {
            switch (key) {
                case "vip_tier":
                    return vip.primaryTier(id).map(VipTier::id).orElse("");
                case "vip_tier_name":
                    return vip.primaryTier(id).map(VipTier::displayName).orElse("");
                case "vip_short":
                    return vip.primaryTier(id).map(VipTier::shortName).orElse("");
                case "vip_is_active":
                    return String.valueOf(vip.hasAnyTier(id));
                case "vip_expires_in":
                    // First temporary grant; otherwise the permanent message.
                    for (VipService.Grant grant : vip.grantsOf(id)) {
                        // Returns the remaining time of the first non-permanent grant, in the
                        // order grantsOf lists them.
                        if (!grant.permanent()) {
                            return TimeUtil.format(grant.remaining());
                        }
                    }
                    // Reached when there is no temporary grant, including when there are no grants
                    // at all. online may be null here for an offline player.
                    return core.messages().plain(core.messages().render(online, "vip.permanent"));
                default:
                    break;
            }
            // perk_<perkname>, with underscores standing in for dots.
            if (key.startsWith("perk_")) {
                // For example, "perk_fly_speed" asks for perk "fly.speed". A perk whose real name
                // contains an underscore cannot be addressed this way, and 1.0 is passed as the
                // default multiplier.
                String perk = key.substring("perk_".length()).replace('_', '.');
                return String.valueOf(vip.multiplier(id, perk, 1.0));
            }
        }

        // Limits are resolved from the online Player, not the offline view.
        HomeService homes = core.serviceOrNull(HomeService.class);
        // For an offline player these keys fall through and, unless a later section matches, end
        // as null.
        if (homes != null && online != null) {
            switch (key) {
                case "homes_used":
                    return String.valueOf(homes.homesOf(id).size());
                case "homes_limit":
                    return String.valueOf(homes.limitOf(online));
                case "homes_free":
                    // Clamped at zero: a limit of 3 with 5 homes gives 0, not -2.
                    return String.valueOf(Math.max(0, homes.limitOf(online) - homes.homesOf(id).size()));
                default:
                    break;
            }
        }

        LockManager lockManager = core.serviceOrNull(LockManager.class);
        if (lockManager != null) {
            if (key.equals("locks")) {
                return String.valueOf(lockManager.countOf(id));
            }
            // The lock count works offline, but the limit needs the online Player.
            if (key.equals("locks_limit") && online != null) {
                int limit = lockManager.limitFor(online);
                // A negative limit is shown as the infinity sign, meaning no cap.
                return limit < 0 ? "∞" : String.valueOf(limit);
            }
        }

        SkinService skins = core.serviceOrNull(SkinService.class);
        if (skins != null && key.equals("skin")) {
            return skins.sourceOf(id);
        }

        KitService kits = core.serviceOrNull(KitService.class);
        if (kits != null && online != null) {
            if (key.equals("kits_available")) {
                return String.valueOf(kits.namesFor(online).size());
            }
            if (key.startsWith("kit_cooldown_")) {
                String name = key.substring("kit_cooldown_".length());
                // An unknown kit name gives "" rather than leaving the token.
                return kits.kit(name)
                        .map(kit -> TimeUtil.format(kits.cooldownLeft(online, kit))).orElse("");
            }
            if (key.startsWith("kit_available_")) {
                String name = key.substring("kit_available_".length());
                return kits.kit(name)
                        .map(kit -> String.valueOf(kits.availability(online, kit)
                                instanceof KitService.Availability.Available))
                        .orElse("false");
            }
        }

        ModerationService moderation = core.serviceOrNull(ModerationService.class);
        if (moderation != null) {
            if (key.equals("is_muted")) {
                return String.valueOf(moderation.muteOf(id).isPresent());
            }
            if (key.equals("is_jailed")) {
                return String.valueOf(moderation.jailOf(id).isPresent());
            }
        }

        if (key.equals("balance") || key.equals("balance_formatted")) {
            // Only the cached balance is read, and a missing entry shows as zero. "balance" uses
            // toPlainString, so 1.5E+3 prints as 1500, while "balance_formatted" uses the
            // economy's own format.
            Optional<BigDecimal> balance = core.economy().cachedBalance(id);
            BigDecimal value = balance.orElse(BigDecimal.ZERO);
            return key.equals("balance") ? value.toPlainString() : core.economy().format(value, Locale.US);
        }
        // Null tells expandOwn that the key is unknown, so it keeps the original token.
        return null;
    }

    /**
     * Resolves every {@code %shadowessentials_...%} token in {@code input} that
     * this plugin can answer, and passes the rest through to PlaceholderAPI.
     */
    public String apply(Player player, String input) {
        // Text without any '%' cannot hold a token and is returned as is.
        if (input == null || input.indexOf('%') < 0) {
            return input;
        }
        String ours = expandOwn(player, input);
        // Once our expansion leaves no '%', the reflective call to PlaceholderAPI is skipped.
        if (ours.indexOf('%') < 0) {
            return ours;
        }
        // The leftovers may be other plugins' tokens, our own unknown ones, or legacy-identifier
        // tokens, which PlaceholderAPI handles through the legacy expansion.
        return expandThroughApi(player, ours);
    }

    /**
     * Replaces only our own {@code %shadowessentials_...%} tokens and leaves
     * everything else alone. Tokens that {@link #resolve} does not know are
     * copied through as they were.
     */
    private String expandOwn(Player player, String input) {
        StringBuilder out = new StringBuilder(input.length());
        // Only the current identifier is expanded locally; legacy tokens are left for
        // PlaceholderAPI.
        String prefix = "%" + IDENTIFIER + "_";
        int index = 0;
        while (index < input.length()) {
            int at = input.indexOf(prefix, index);
            if (at < 0) {
                out.append(input, index, input.length());
                break;
            }
            // The token ends at the next '%'. For "Hi %shadowessentials_online% now", at is 3, the
            // 18-character prefix puts the body start at 21, and close is 27, giving "online".
            int close = input.indexOf('%', at + 1);
            if (close < 0) {
                // An unterminated token is nobody's to finish.
                out.append(input, index, input.length());
                break;
            }
            // Copies the plain text between the previous token and this one.
            out.append(input, index, at);
            String identifier = input.substring(at + prefix.length(), close);
            String value = resolve(player, identifier);
            // Unknown ones are copied through whole, so PlaceholderAPI still gets a chance.
            out.append(value == null ? input.substring(at, close + 1) : value);
            // Scanning resumes after the closing '%', so a resolved value is never rescanned for
            // tokens.
            index = close + 1;
        }
        return out.toString();
    }

    /** Hands the remainder to PlaceholderAPI through reflection, so there is no compile-time dependency. */
    private String expandThroughApi(Player player, String input) {
        // The lookup runs on the first call only; a failed lookup is not retried on later calls.
        if (!apiChecked) {
            apiChecked = true;
            try {
                Class<?> api = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
                setPlaceholders = api.getMethod("setPlaceholders", OfflinePlayer.class, String.class);
            } catch (Throwable ignored) {
                setPlaceholders = null;
            }
        }
        if (setPlaceholders == null) {
            return input;
        }
        try {
            // setPlaceholders is static, so the target is null.
            Object resolved = setPlaceholders.invoke(null, player, input);
            // A null result is treated as no change rather than the text "null".
            return resolved == null ? input : String.valueOf(resolved);
        } catch (Exception e) {
            return input;
        }
    }

    /**
     * Builds the real PlaceholderExpansion by loading the concrete expansion
     * class reflectively, so this integration has no compile-time tie to
     * PlaceholderAPI.
     */
    private static final class ExpansionFactory {

        static Object create(Class<?> expansionClass, ShadowCore core, PlaceholderBridge bridge, String identifier) {
            try {
                // The concrete expansion lives in this package and is only loaded
                // once PlaceholderAPI is known to be present.
                Class<?> impl = Class.forName("net.lorletix.essentials.integration.ShadowExpansion");
                // ShadowExpansion must expose a public constructor taking the core, this bridge
                // and the identifier string.
                return impl.getConstructor(ShadowCore.class, PlaceholderBridge.class, String.class)
                        .newInstance(core, bridge, identifier);
            } catch (Throwable t) {
                core.logger().warning("Could not build the PlaceholderAPI expansion: " + t);
                return null;
            }
        }

        static Object proxy(Class<?> iface, InvocationHandler handler) {
            return Proxy.newProxyInstance(iface.getClassLoader(), new Class[]{iface}, handler);
        }
    }
}
