/*
 * Reads modules/skin.yml into an immutable record. With no config, read() returns built-in
 * defaults. Otherwise it parses each key separately and, on bad input, falls back to that key's
 * default and adds a readable warning instead of throwing. The warnings travel inside the record
 * for the caller to log. endpoint() normalises the MineSkin address, and duration() turns written
 * times into Durations. Lists, sets and the preset map are copied into unmodifiable collections.
 */
package net.lorletix.essentials.module.skin;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.configuration.ConfigurationSection;

/** The parsed view of modules/skin.yml. All validation happens here, once. */
record SkinSettings(
        DefaultSkin defaultSkin,
        List<String> defaultList,
        boolean nameSource,
        boolean urlSource,
        boolean fileSource,
        Map<String, String> presets,
        String mineSkinKey,
        String mineSkinEndpoint,
        String visibility,
        Duration mineSkinTimeout,
        int maxQueue,
        List<String> allowedHosts,
        Duration nameRefresh,
        Duration keepUnused,
        Duration cooldown,
        boolean applyLive,
        Set<String> blockedNames,
        Duration joinWait,
        List<String> warnings) {

    /**
     * Starts every warning, so each message names the file and key it came from.
     */
    static final String FILE = "modules/skin.yml";

    /** What players without a saved skin get. */
    enum DefaultSkin { AUTO, KEEP, OWN_NAME, LIST }

    /** True when handing out skins by link or by file can work at all. */
    boolean mineSkinReady() {
        // endpoint() returns an empty string for an address it rejects, so an invalid endpoint
        // makes this false just like a missing one.
        return mineSkinKey != null && !mineSkinKey.isBlank()
                && mineSkinEndpoint != null && !mineSkinEndpoint.isBlank();
    }

    boolean blocked(String name) {
        // Names are stored lowercased below, so the lookup lowercases too; null is never blocked.
        return name != null && blockedNames.contains(name.toLowerCase(java.util.Locale.ROOT));
    }

    static SkinSettings read(ConfigFile config) {
        List<String> warnings = new ArrayList<>();
        if (config == null) {
            // These defaults match the fallbacks used when parsing a real config; a change to one
            // should be made to the other.
            return new SkinSettings(DefaultSkin.AUTO, List.of(), true, true, true, Map.of(),
                    "", "", "UNLISTED", Duration.ofSeconds(30), 5, List.of(),
                    Duration.ofDays(3), Duration.ofDays(30), Duration.ofSeconds(30), true,
                    Set.of(), Duration.ofSeconds(1), List.of());
        }

        // Trimmed, uppercased and with dashes turned into underscores, so " own-name " becomes
        // OWN_NAME.
        String rawDefault = config.getString("default-skin", "AUTO")
                .trim().toUpperCase(java.util.Locale.ROOT).replace('-', '_');
        DefaultSkin defaultSkin;
        try {
            // valueOf throws IllegalArgumentException for any unknown name; the value then falls
            // back to AUTO with a warning.
            defaultSkin = DefaultSkin.valueOf(rawDefault);
        } catch (IllegalArgumentException e) {
            warnings.add(FILE + " -> default-skin: \"" + rawDefault
                    + "\" (expected AUTO, KEEP, OWN_NAME or LIST). Using AUTO.");
            defaultSkin = DefaultSkin.AUTO;
        }

        List<String> defaultList = new ArrayList<>();
        // Each entry must parse as a skin source. The trimmed text is kept as written, not the
        // parsed form.
        for (String raw : config.getStringList("default-list")) {
            if (SkinSource.parse(raw) == null) {
                warnings.add(FILE + " -> default-list: \"" + raw + "\" is not a skin source. Skipped.");
                continue;
            }
            defaultList.add(raw.trim());
        }
        // Only a warning: LIST with an empty list is accepted.
        if (defaultSkin == DefaultSkin.LIST && defaultList.isEmpty()) {
            warnings.add(FILE + " -> default-skin is LIST but default-list is empty: "
                    + "nobody gets a default skin.");
        }

        Map<String, String> presets = new LinkedHashMap<>();
        ConfigurationSection presetSection = config.section("presets");
        if (presetSection != null) {
            // Only top-level keys are read. Keys are lowercased and must be 1 to 32 of a-z, 0-9, _
            // or -, so "Steve_1" becomes "steve_1" while "my preset" is skipped. Two keys
            // differing only in case collapse into one, and the later one wins.
            for (String id : presetSection.getKeys(false)) {
                String raw = presetSection.getString(id, "");
                SkinSource source = SkinSource.parse(raw);
                String key = id.toLowerCase(java.util.Locale.ROOT);
                if (!key.matches("[a-z0-9_-]{1,32}")) {
                    warnings.add(FILE + " -> presets." + id + ": ids take letters, digits, _ and - only. Skipped.");
                    continue;
                }
                // A preset that points at another preset is rejected, so presets never chain.
                if (source == null || source.kind() == SkinSource.Kind.PRESET) {
                    warnings.add(FILE + " -> presets." + id + ": \"" + raw
                            + "\" is not a name:, url: or file: source. Skipped.");
                    continue;
                }
                presets.put(key, raw.trim());
            }
        }

        String visibility = config.getString("mineskin.visibility", "UNLISTED")
                .trim().toUpperCase(java.util.Locale.ROOT);
        // Unknown values fall back to UNLISTED with a warning.
        if (!List.of("UNLISTED", "PUBLIC", "PRIVATE").contains(visibility)) {
            warnings.add(FILE + " -> mineskin.visibility: \"" + visibility
                    + "\" (expected UNLISTED, PUBLIC or PRIVATE). Using UNLISTED.");
            visibility = "UNLISTED";
        }

        List<String> hosts = new ArrayList<>();
        for (String host : config.getStringList("mineskin.allowed-hosts")) {
            if (host == null || host.isBlank()) {
                continue;
            }
            // Hosts are only trimmed and lowercased, and blank entries dropped.
            hosts.add(host.trim().toLowerCase(java.util.Locale.ROOT));
        }

        String key = config.getString("mineskin.api-key", "").trim();
        String rawEndpoint = config.getString("mineskin.endpoint", "");
        String endpoint = endpoint(rawEndpoint, warnings);
        // The key and the endpoint belong together: when only one is set, name the missing one.
        boolean endpointMissing = rawEndpoint == null || rawEndpoint.isBlank();
        // Warns only when exactly one of the two is set. For example, a key with a blank endpoint
        // names "endpoint" as missing. A written but invalid endpoint counts as present here,
        // since endpoint() already warned about it.
        if (key.isEmpty() != endpointMissing) {
            String missing = key.isEmpty() ? "api-key" : "endpoint";
            warnings.add(FILE + " -> mineskin." + missing
                    + " is empty. Skins from links and files need both the MineSkin API address "
                    + "(endpoint) and the key (api-key): until then they stay off. See the manual.");
        }

        Set<String> blocked = new HashSet<>();
        for (String name : config.getStringList("blocked-names")) {
            if (name != null && !name.isBlank()) {
                blocked.add(name.trim().toLowerCase(java.util.Locale.ROOT));
            }
        }

        // max-queue is raised to at least 1, so 0 or a negative number becomes 1.
        return new SkinSettings(defaultSkin, List.copyOf(defaultList),
                config.getBool("sources.name", true),
                config.getBool("sources.url", true),
                config.getBool("sources.file", true),
                Map.copyOf(presets),
                key, endpoint, visibility,
                duration(config, "mineskin.timeout", Duration.ofSeconds(30), warnings),
                Math.max(1, config.getInt("mineskin.max-queue", 5)),
                List.copyOf(hosts),
                duration(config, "cache.name-refresh", Duration.ofDays(3), warnings),
                duration(config, "cache.keep-unused", Duration.ofDays(30), warnings),
                duration(config, "cooldown", Duration.ofSeconds(30), warnings),
                config.getBool("apply-live", true),
                Set.copyOf(blocked),
                duration(config, "join-wait", Duration.ofSeconds(1), warnings),
                List.copyOf(warnings));
    }

    /**
     * Normalises what the owner typed as the MineSkin address. Anything usable becomes a
     * clean https address with no trailing slash and no "/v2" suffix; anything else is
     * rejected with a warning and gives an empty string.
     */
    static String endpoint(String raw, List<String> warnings) {
        String base = raw == null ? "" : raw.trim();
        // A trailing slash, then a trailing "/v2" (any case), then any new trailing slash are
        // stripped, so an address ending in "/v2/" keeps only what came before "/v2".
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        if (base.toLowerCase(Locale.ROOT).endsWith("/v2")) {
            base = base.substring(0, base.length() - 3);
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        // An empty result returns silently; read() reports a missing endpoint itself.
        if (base.isEmpty()) {
            return "";
        }
        try {
            URI uri = URI.create(base);
            // Only https with a host and no query or fragment passes; a path is allowed.
            // URI.create throws IllegalArgumentException on bad syntax, which falls through to the
            // warning.
            if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && uri.getQuery() == null && uri.getFragment() == null) {
                return base;
            }
        } catch (IllegalArgumentException ignored) {
        }
        warnings.add(FILE + " -> mineskin.endpoint: \"" + raw.trim()
                + "\" is not an https address. Skins from links and files stay off until it is.");
        return "";
    }

    private static Duration duration(ConfigFile config, String path, Duration fallback,
                                     List<String> warnings) {
        String written = config.getString(path, null);
        // A key that is not written at all takes the fallback without a warning.
        if (written == null) {
            return fallback;
        }
        Duration parsed = TimeUtil.parse(written);
        // Unparsable text, and a value TimeUtil treats as permanent, are both rejected; the
        // warning names the fallback that will be used.
        if (parsed == null || TimeUtil.isPermanent(parsed)) {
            warnings.add(FILE + " -> " + path + ": \"" + written
                    + "\" is not a time (examples: 30s, 3d). Using "
                    + TimeUtil.format(fallback) + ".");
            return fallback;
        }
        return parsed;
    }
}
