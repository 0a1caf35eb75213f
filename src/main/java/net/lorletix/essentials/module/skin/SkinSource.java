package net.lorletix.essentials.module.skin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.regex.Pattern;

/** One configured skin source, normalised to a comparable key. */
public record SkinSource(Kind kind, String value, String variant) {

    public enum Kind { NAME, URL, FILE, PRESET }

    /**
     * Player names: 1 to 16 letters, digits or underscores.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
    /**
     * File and preset ids: lower case, 1 to 32 characters, letters, digits, _ and -.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_-]{1,32}");

    /**
     * Parses what the owner typed: a name ({@code name:Alice}), a link, a skins file,
     * a preset, or a bare name. A bare link counts as a link, a bare single word as a name.
     */
    public static SkinSource parse(String raw) {
        if (raw == null) {
            return null;
        }
        String text = raw.trim();
        if (text.isEmpty()) {
            return null;
        }
        // Only the first colon splits, so a link after "url:" keeps its own colons.
        int colon = text.indexOf(':');
        if (colon < 0) {
            // A bare word is a name.
            return NAME.matcher(text).matches() ? new SkinSource(Kind.NAME, text, "") : null;
        }
        String prefix = text.substring(0, colon).toLowerCase(Locale.ROOT);
        String rest = text.substring(colon + 1).trim();
        return switch (prefix) {
            case "name" -> NAME.matcher(rest).matches() ? new SkinSource(Kind.NAME, rest, "") : null;
            case "url" -> rest.isEmpty() ? null : new SkinSource(Kind.URL, rest, "");
            case "file" -> {
                String id = rest.toLowerCase(Locale.ROOT);
                if (id.endsWith(".png")) {
                    // A ".png" ending is dropped so "file:steve.png" and "file:steve" are the same
                    // id.
                    id = id.substring(0, id.length() - 4);
                }
                yield ID.matcher(id).matches() ? new SkinSource(Kind.FILE, id, "") : null;
            }
            case "preset" -> {
                String id = rest.toLowerCase(Locale.ROOT);
                yield ID.matcher(id).matches() ? new SkinSource(Kind.PRESET, id, "") : null;
            }
            // A bare link keeps its colon ("https://...").
            case "https", "http" -> new SkinSource(Kind.URL, text, "");
            default -> null;
        };
    }

    /** The same source with a model type. Variants of one link cache separately on purpose. */
    public SkinSource withVariant(String variant) {
        String value = variant == null ? "" : variant.toLowerCase(Locale.ROOT);
        // Anything other than slim or classic, including null, becomes the empty default variant.
        if (!value.equals("slim") && !value.equals("classic")) {
            value = "";
        }
        return new SkinSource(kind, this.value, value);
    }

    public String text() {
        // FILE and PRESET values are already lower case; NAME keeps its case here.
        return kind.name().toLowerCase(Locale.ROOT) + ":" + value;
    }

    /** The key the cache stores this source under. Links are hashed together with the variant. */
    public String cacheKey() {
        return switch (kind) {
            // Names compare without case, so "Alice" and "alice" share one entry.
            case NAME -> "name:" + value.toLowerCase(Locale.ROOT);
            // Links are hashed, which keeps keys short and the separator keeps the variant apart
            // from the link.
            case URL -> "url:" + sha256(value + "|" + variant);
            case FILE -> "file:" + value;
            case PRESET -> "preset:" + value;
        };
    }

    /** Cache key for a file by its content, so renamed copies share one entry. */
    public static String fileKey(byte[] content, String variant) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(content);
            // A null variant hashes like an empty one.
            digest.update(("|" + (variant == null ? "" : variant)).getBytes(StandardCharsets.UTF_8));
            return "file:" + HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    static String sha256(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** True when the name could belong to a player. */
    public static boolean validName(String name) {
        return name != null && NAME.matcher(name).matches();
    }
}
