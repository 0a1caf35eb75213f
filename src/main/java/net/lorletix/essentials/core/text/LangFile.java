/*
 * Loads one language YAML file into an insertion-ordered map from dotted key to message entry,
 * plus metadata from the meta section: tag, locale, display name, text direction and fallback
 * tags. Both public constructors lead into one private constructor, which reads the metadata first
 * and then walks the tree recursively. A section with a text child becomes one entry carrying
 * channel and sound settings, and any other section is descended into. A list is joined into one
 * string, and any other non-null scalar becomes a CHAT entry through its string form.
 */
package net.lorletix.essentials.core.text;

import java.io.File;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One language file, flattened to {@code dotted.key -> Entry}. Entries whose YAML value is a
 * map with a {@code text} child keep the chat channel and sound configured next to the text.
 * Plain strings and string lists become CHAT entries.
 */
public final class LangFile {

    /** One message: the source string plus how it is delivered. */
    public record Entry(String text, String channel, String sound, float volume, float pitch) {
        /**
         * Default delivery is the chat channel, with no sound and a volume and pitch of 1.
         */
        public static Entry plain(String text) {
            return new Entry(text, "CHAT", null, 1F, 1F);
        }
    }

    private final String tag;
    private final Locale locale;
    private final String displayName;
    private final boolean rightToLeft;
    /**
     * The accessors return both collections directly, not copies.
     */
    private final List<String> fallbacks = new ArrayList<>();
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public LangFile(File file) {
        this(file.getName(), YamlConfiguration.loadConfiguration(file));
    }

    public LangFile(String fileName, Reader reader) {
        this(fileName, YamlConfiguration.loadConfiguration(reader));
    }

    private LangFile(String fileName, YamlConfiguration yaml) {
        // meta.locale picks the language tag; the file name without extension is the fallback.
        String fileTag = fileName;
        // The check dot > 0 keeps a name that starts with a dot whole. For example, en_US.yml
        // gives en_US and de.lang.yml gives de.lang.
        int dot = fileTag.lastIndexOf('.');
        if (dot > 0) {
            fileTag = fileTag.substring(0, dot);
        }
        this.tag = yaml.getString("meta.locale", fileTag);
        this.locale = toLocale(tag);
        this.displayName = yaml.getString("meta.name", tag);
        // Only the value RTL, in any case, sets right-to-left. Any other value, or no value, means
        // left-to-right.
        this.rightToLeft = "RTL".equalsIgnoreCase(yaml.getString("meta.direction", "LTR"));
        // A missing meta.fallback gives an empty list.
        this.fallbacks.addAll(yaml.getStringList("meta.fallback"));
        flatten(yaml, "");
    }

    /** Every flattened key, in file order. */
    public Set<String> keys() {
        return entries.keySet();
    }

    private void flatten(ConfigurationSection section, String prefix) {
        for (String key : section.getKeys(false)) {
            String path = prefix.isEmpty() ? key : prefix + "." + key;
            // The path is compared in full, so only the top-level meta section, its contents and a
            // top-level config-version key are skipped. A deeper key such as x.meta is kept.
            if (path.equals("meta") || path.startsWith("meta.") || path.equals("config-version")) {
                continue;
            }
            Object value = section.get(key);
            if (value instanceof ConfigurationSection child) {
                // A section that has a text key is one message, and its other keys are not
                // flattened further. The sound may be a plain string or a subsection with name,
                // volume and pitch. With a plain string, volume and pitch stay at 1.
                if (child.contains("text")) {
                    entries.put(path, new Entry(
                            child.getString("text", ""),
                            child.getString("channel", "CHAT"),
                            child.getString("sound.name", child.getString("sound")),
                            (float) child.getDouble("sound.volume", 1D),
                            (float) child.getDouble("sound.pitch", 1D)));
                } else {
                    flatten(child, path);
                }
            } else if (value instanceof List<?> list) {
                // List items are joined with the <newline> tag, so [a, b] becomes a<newline>b. An
                // empty list gives an empty string.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < list.size(); i++) {
                    if (i > 0) {
                        sb.append("<newline>");
                    }
                    sb.append(String.valueOf(list.get(i)));
                }
                entries.put(path, Entry.plain(sb.toString()));
            } else if (value != null) {
                // Numbers and booleans keep their string form, so 5 becomes "5".
                entries.put(path, Entry.plain(String.valueOf(value)));
            }
        }
    }

    public static Locale toLocale(String tag) {
        if (tag == null || tag.isBlank()) {
            return Locale.US;
        }
        // Underscores are rewritten to BCP 47 hyphens, so en_US becomes en-US. A tag that
        // forLanguageTag cannot parse gives an empty language and falls back to Locale.US.
        Locale parsed = Locale.forLanguageTag(tag.replace('_', '-'));
        return parsed.getLanguage().isEmpty() ? Locale.US : parsed;
    }

    /** The bare language code of a tag: en_US -> en. */
    public static String languageOf(String tag) {
        if (tag == null) {
            return "en";
        }
        // The underscore is checked first, then the hyphen. For example, pt-BR gives pt, and a tag
        // without a separator is returned unchanged.
        int sep = tag.indexOf('_');
        if (sep < 0) {
            sep = tag.indexOf('-');
        }
        return sep < 0 ? tag : tag.substring(0, sep);
    }

    public String tag() {
        return tag;
    }

    public Locale locale() {
        return locale;
    }

    public String displayName() {
        return displayName;
    }

    public boolean rightToLeft() {
        return rightToLeft;
    }

    public List<String> fallbacks() {
        return fallbacks;
    }

    public Map<String, Entry> entries() {
        return entries;
    }

    public Entry get(String key) {
        return entries.get(key);
    }

    public int size() {
        return entries.size();
    }
}
