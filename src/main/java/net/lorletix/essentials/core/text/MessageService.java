package net.lorletix.essentials.core.text;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.config.ConfigService;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Every player-facing text: looks a key up in the viewer's language (then its fallbacks, the
 * default locale, en_US and the jar's own copy), fills the {@code <placeholders>}, ICU plurals
 * and legacy codes, and delivers it on the entry's channel with its sound.
 */
public final class MessageService {

    /** A message key and its placeholder pairs, rendered later in the viewer's language. */
    public record Line(String key, Object... args) {
    }

    /** A placeholder value that is parsed as MiniMessage rather than inserted as text. */
    private record Formatted(String mini) {
    }

    /** One load of the languages, swapped whole so rendering never sees a half-loaded state. */
    private record Catalog(Map<String, LangFile> files, Map<String, LangFile> jar, String defaultTag,
                           Set<String> reference) {
    }

    /**
     * Keeps the file the text came from, so plurals use that file's locale even when the text came
     * from a fallback language.
     */
    private record Found(LangFile.Entry entry, LangFile file) {
    }

    private static final String ENGLISH = "en_US";
    /** Placeholders come first, so a name such as "key" or "color" is never taken by a standard tag. */
    private static final MiniMessage MESSAGES = MiniMessage.builder().tags(TagResolver.empty()).build();
    /** Player text: colours and styles only, no clicks, hovers or other tags. */
    private static final MiniMessage USER = MiniMessage.builder().tags(TagResolver.resolver(
            StandardTags.color(), StandardTags.decorations(), StandardTags.gradient(),
            StandardTags.rainbow(), StandardTags.reset())).build();
    private static final Pattern CONTROL = Pattern.compile("\\p{Cntrl}");
    private static final Pattern LINE_BREAK = Pattern.compile("<newline>|<br>|\n", Pattern.CASE_INSENSITIVE);

    private final ConfigService configs;
    /**
     * Until load() runs, nothing is found and every key shows as itself.
     */
    private volatile Catalog catalog = new Catalog(Map.of(), Map.of(), ENGLISH, Set.of());
    private volatile Function<CommandSender, String> resolver;

    public MessageService(ConfigService configs) {
        this.configs = configs;
    }

    // ----- loading -----

    /** Reads every lang/*.yml in the folder now, plus the jar's copies as the last fallback. */
    public void load() {
        configs.refresh("lang");
        Map<String, LangFile> files = new LinkedHashMap<>();
        for (ConfigFile config : configs.allIn("lang/")) {
            LangFile lang = new LangFile(config.file());
            // Tags that differ only in case or in '-' against '_' share one key, and the first
            // file listed keeps it.
            files.putIfAbsent(key(lang.tag()), lang);
        }
        Map<String, LangFile> jar = new LinkedHashMap<>();
        for (String name : ConfigService.bundledNames()) {
            if (!name.startsWith("lang/")) {
                continue;
            }
            try (InputStream in = configs.bundled(name)) {
                if (in != null) {
                    // Drops the five characters of "lang/" so the tag comes from the bare file
                    // name.
                    LangFile lang = new LangFile(name.substring(5), new InputStreamReader(in, StandardCharsets.UTF_8));
                    jar.putIfAbsent(key(lang.tag()), lang);
                }
            } catch (IOException ignored) {
                // Without the jar copy only the files on disk answer.
            }
        }
        // The keys every language is measured against: English on disk and in the jar.
        Set<String> reference = new LinkedHashSet<>();
        // The jar's keys are added first, so the reference order follows the bundled file.
        for (LangFile english : new LangFile[]{jar.get(key(ENGLISH)), files.get(key(ENGLISH))}) {
            if (english != null) {
                reference.addAll(english.keys());
            }
        }
        ConfigFile main = configs.main();
        String wanted = main == null ? ENGLISH : main.getString("messages.default-locale", ENGLISH).trim();
        LangFile chosen = files.get(key(wanted));
        // A configured tag with no file is still kept, so the chain tries it and then goes on to
        // en_US; a blank setting means en_US.
        String defaultTag = chosen != null ? chosen.tag() : wanted.isEmpty() ? ENGLISH : wanted;
        LegacyColors.mode(main == null ? null : main.getString("messages.obfuscated", null));
        // The whole load is published in one write, and readers take one snapshot of it.
        catalog = new Catalog(Collections.unmodifiableMap(files), Collections.unmodifiableMap(jar), defaultTag,
                Collections.unmodifiableSet(reference));
    }

    /** Logs each language that lacks some of the English messages. */
    public void reportOutdated() {
        // One snapshot, so every language in this loop comes from the same load.
        Catalog c = catalog;
        for (LangFile lang : c.files().values()) {
            int missing = missingKeys(lang.tag()).size();
            if (missing > 0) {
                Bukkit.getLogger().info("[ShadowEssentials] lang/" + lang.tag() + ".yml lacks " + missing + " of "
                        + c.reference().size() + " messages; they are shown from the fallback language."
                        + " /se lang check " + lang.tag() + " lists them.");
            }
        }
    }

    public void localeResolver(Function<CommandSender, String> resolver) {
        this.resolver = resolver;
    }

    public Collection<LangFile> languages() {
        return List.copyOf(catalog.files().values());
    }

    /** The loaded file for a tag, any case; null when unknown. */
    public LangFile language(String tag) {
        return tag == null ? null : catalog.files().get(key(tag));
    }

    public String defaultLocale() {
        return catalog.defaultTag();
    }

    /** Percent of the English keys this language has. */
    public int completeness(String tag) {
        int total = catalog.reference().size();
        if (total == 0) {
            return 100;
        }
        // Integer division rounds down, so 3 missing of 200 gives 197 * 100 / 200 = 98, not 99.
        return (total - missingKeys(tag).size()) * 100 / total;
    }

    /** English keys the language's file lacks; all of them for an unknown tag. */
    public List<String> missingKeys(String tag) {
        Catalog c = catalog;
        // An unknown or null tag has no file, so every reference key counts as missing.
        LangFile file = tag == null ? null : c.files().get(key(tag));
        List<String> missing = new ArrayList<>();
        for (String key : c.reference()) {
            if (file == null || file.get(key) == null) {
                missing.add(key);
            }
        }
        return missing;
    }

    // ----- locales -----

    public String localeTagOf(Player player) {
        return tagOf(player);
    }

    public Locale localeOf(Player player) {
        return LangFile.toLocale(tagOf(player));
    }

    /** The viewer's chosen tag, else the default locale. */
    private String tagOf(CommandSender viewer) {
        // Read once, so a resolver swapped in meanwhile is not half applied.
        Function<CommandSender, String> current = resolver;
        String chosen = null;
        if (viewer != null && current != null) {
            try {
                chosen = current.apply(viewer);
            } catch (RuntimeException ignored) {
                // A failing resolver counts as no choice.
            }
        }
        // A null or blank choice, or a resolver that throws, both fall back to the default locale.
        return chosen == null || chosen.isBlank() ? catalog.defaultTag() : chosen;
    }

    /** Tags to search, in order: the tag, its meta.fallback, its language, the default, en_US. */
    private static List<String> chain(Catalog c, String tag) {
        Set<String> order = new LinkedHashSet<>();
        order.add(key(tag));
        // The disk file's fallbacks win, and the jar copy's fallbacks are used only when there is
        // no file on disk.
        LangFile own = c.files().getOrDefault(key(tag), c.jar().get(key(tag)));
        if (own != null) {
            for (String fallback : own.fallbacks()) {
                order.add(key(fallback));
            }
        }
        // Every disk file of the same language joins next, in listing order, so a pt_BR viewer
        // also tries pt_PT.
        String language = LangFile.languageOf(tag);
        for (LangFile file : c.files().values()) {
            if (LangFile.languageOf(file.tag()).equalsIgnoreCase(language)) {
                order.add(key(file.tag()));
            }
        }
        order.add(key(c.defaultTag()));
        order.add(key(ENGLISH));
        // The set keeps each tag where it first appeared and drops later repeats.
        return new ArrayList<>(order);
    }

    private static Found find(Catalog c, String tag, String key) {
        List<String> tags = chain(c, tag);
        // Files on disk first, then the jar's own copies in the same order.
        for (Map<String, LangFile> source : List.of(c.files(), c.jar())) {
            for (String t : tags) {
                LangFile file = source.get(t);
                LangFile.Entry entry = file == null ? null : file.get(key);
                if (entry != null) {
                    return new Found(entry, file);
                }
            }
        }
        return null;
    }

    private static String key(String tag) {
        // For example, " pt-BR " becomes "pt_br". Null becomes "", which matches no file.
        return tag == null ? "" : tag.trim().replace('-', '_').toLowerCase(Locale.ROOT);
    }

    // ----- rendering -----

    /** True when the viewer's languages have a text for the key. */
    public boolean has(CommandSender viewer, String key) {
        return find(catalog, tagOf(viewer), key) != null;
    }

    /** A null viewer reads the default locale. */
    public Component render(CommandSender viewer, String key, Object... pairs) {
        return renderIn(tagOf(viewer), key, pairs);
    }

    /** The message split on {@code <newline>}, one component per line; empty text gives none. */
    public List<Component> renderLines(CommandSender viewer, String key, Object... pairs) {
        String tag = tagOf(viewer);
        Found found = find(catalog, tag, key);
        // A missing key renders the key itself, in the viewer's own locale.
        String text = found == null ? key : found.entry().text();
        Locale locale = found == null ? LangFile.toLocale(tag) : found.file().locale();
        List<Component> lines = new ArrayList<>();
        // Empty text gives an empty list, while render() gives one empty component.
        if (text == null || text.isEmpty()) {
            return lines;
        }
        // Plurals first, since a branch may hold several lines.
        text = icu(text, tag, locale, pairs);
        // The limit of -1 keeps trailing empty lines, so "a<br>" gives two lines, the second one
        // empty.
        for (String line : LINE_BREAK.split(text, -1)) {
            lines.add(parseIn(line, tag, pairs));
        }
        return lines;
    }

    public Component parse(String mini) {
        return parse(mini, new Object[0]);
    }

    /** Raw MiniMessage with placeholders, in the default locale. */
    public Component parse(String mini, Object... pairs) {
        return build(mini, catalog.defaultTag(), null, pairs);
    }

    /** Raw MiniMessage with placeholders, in the given locale. */
    public Component renderRaw(String mini, String localeTag, Object... pairs) {
        String tag = localeTag == null || localeTag.isBlank() ? catalog.defaultTag() : localeTag;
        return build(mini, tag, null, pairs);
    }

    public String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    private Component renderIn(String tag, String key, Object[] pairs) {
        Found found = find(catalog, tag, key);
        if (found == null) {
            // A key found nowhere shows itself, so the missing text is easy to spot.
            return Component.text(String.valueOf(key));
        }
        // The text is parsed in the viewer's tag, but plurals use the locale of the file where the
        // text was found.
        return build(found.entry().text(), tag, found.file().locale(), pairs);
    }

    /** ICU plurals, legacy codes, then MiniMessage with the placeholders. */
    private Component build(String text, String tag, Locale locale, Object[] pairs) {
        if (text == null || text.isEmpty()) {
            return Component.empty();
        }
        return parseIn(icu(text, tag, locale == null ? LangFile.toLocale(tag) : locale, pairs), tag, pairs);
    }

    private String icu(String text, String tag, Locale locale, Object[] pairs) {
        if (!IcuFormatter.needsFormatting(text)) {
            return text;
        }
        Map<String, String> values = new HashMap<>();
        // Pairs are read two at a time, and a trailing name without a value is ignored.
        for (int i = 0; pairs != null && i + 1 < pairs.length; i += 2) {
            // Plural arguments get plain text only, so any styling in a value is lost there.
            values.put(String.valueOf(pairs[i]), plain(value(pairs[i + 1], tag)));
        }
        return IcuFormatter.format(text, locale, values);
    }

    private Component parseIn(String text, String tag, Object[] pairs) {
        if (text.isEmpty()) {
            return Component.empty();
        }
        Map<String, Tag> tags = new HashMap<>();
        for (int i = 0; pairs != null && i + 1 < pairs.length; i += 2) {
            // A later pair with the same name wins, so extra pairs override base ones.
            tags.put(String.valueOf(pairs[i]).toLowerCase(Locale.ROOT),
                    Tag.selfClosingInserting(value(pairs[i + 1], tag)));
        }
        // Names were lower-cased when stored, so <Player> and <player> find the same value.
        TagResolver placeholders = (TagResolver.WithoutArguments) name -> tags.get(name.toLowerCase(Locale.ROOT));
        Component parsed = MESSAGES.deserialize(LegacyColors.asWritten(text),
                TagResolver.resolver(placeholders, TagResolver.standard()));
        return LegacyColors.applyMode(parsed);
    }

    /** A placeholder value as a component: text unparsed, lines in the same language. */
    private Component value(Object value, String tag) {
        if (value == null) {
            return Component.empty();
        }
        if (value instanceof Component component) {
            return component;
        }
        if (value instanceof Line line) {
            // A nested line uses only its own arguments, not the outer pairs.
            return renderIn(tag, line.key(), line.args());
        }
        if (value instanceof Formatted formatted) {
            // Parsed without pairs, so placeholder tags inside the value stay unfilled.
            return parseIn(formatted.mini(), tag, null);
        }
        return Component.text(String.valueOf(value));
    }

    /** Marks a value to be parsed as MiniMessage; blank gives an empty string. */
    public static Object formatted(String mini) {
        // A plain "" is returned instead of a wrapper, so value() inserts empty text.
        return mini == null || mini.isEmpty() ? "" : new Formatted(mini);
    }

    // ----- player and staff text -----

    /** Staff MiniMessage made safe to store and parse: legacy codes converted, control characters gone. */
    public String sanitizeStaffText(String text) {
        if (text == null) {
            return "";
        }
        // Control characters go before the legacy conversion, and trimming comes last.
        return LegacyColors.asWritten(CONTROL.matcher(text).replaceAll("")).trim();
    }

    /** Player-typed names: only colours and styles survive as tags, anything else is escaped. */
    public String sanitizeUserText(String text) {
        if (text == null) {
            return "";
        }
        // Stored text goes through the restricted parser and back, so it holds only tags that USER
        // knows.
        return MiniMessage.miniMessage().serialize(parseUserText(text.trim()));
    }

    /** Player text with colour tags and {@code &} codes. */
    public Component parseUserText(String text) {
        if (text == null || text.isEmpty()) {
            return Component.empty();
        }
        return USER.deserialize(LegacyColors.asWritten(CONTROL.matcher(text).replaceAll("")));
    }

    /** Player text as chat and names show it, with the obfuscated mode applied. */
    public Component parseUserFont(String text) {
        return LegacyColors.applyMode(parseUserText(text));
    }

    // ----- delivery -----

    public void send(CommandSender to, Line line) {
        send(to, line.key(), line.args());
    }

    /** Sends on the entry's channel with its sound; empty text sends nothing. */
    public void send(CommandSender to, String key, Object... pairs) {
        if (to == null) {
            return;
        }
        String tag = tagOf(to);
        Found found = find(catalog, tag, key);
        if (found == null) {
            // A missing key goes out as chat with no sound.
            deliver(to, Component.text(String.valueOf(key)), null);
            return;
        }
        // A blank entry mutes the message: nothing is sent and no sound plays.
        if (found.entry().text() == null || found.entry().text().isBlank()) {
            return;
        }
        deliver(to, build(found.entry().text(), tag, found.file().locale(), pairs), found.entry());
    }

    public void sendRaw(CommandSender to, String mini, Object... pairs) {
        if (to == null || mini == null || mini.isBlank()) {
            return;
        }
        deliver(to, build(mini, tagOf(to), null, pairs), null);
    }

    private void deliver(CommandSender to, Component message, LangFile.Entry entry) {
        // A message with no visible text is skipped, and its sound with it.
        if (plain(message).isEmpty()) {
            return;
        }
        // "action-bar" becomes "ACTION_BAR". Unknown channels fall through to chat.
        String channel = entry == null || entry.channel() == null ? "CHAT"
                : entry.channel().trim().toUpperCase(Locale.ROOT).replace('-', '_');
        // Only players see action bars and titles; everyone else reads it as chat.
        if (!(to instanceof Player player)) {
            to.sendMessage(message);
            return;
        }
        switch (channel) {
            case "ACTION_BAR", "ACTIONBAR" -> player.sendActionBar(message);
            case "TITLE" -> player.showTitle(Title.title(message, Component.empty()));
            case "SUBTITLE" -> player.showTitle(Title.title(Component.empty(), message));
            default -> player.sendMessage(message);
        }
        // Sounds play only for players; other senders returned above.
        Sound sound = entry == null ? null : soundOf(entry.sound());
        if (sound != null) {
            player.playSound(player.getLocation(), sound, entry.volume(), entry.pitch());
        }
    }

    /** A sound by name (UI_BUTTON_CLICK) or key (minecraft:ui.button.click); null when blank or unknown. */
    public static Sound soundOf(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String trimmed = name.trim();
        try {
            // A colon or dot means a registry key, and a key without a namespace is read as
            // minecraft.
            if (trimmed.indexOf(':') >= 0 || trimmed.indexOf('.') >= 0) {
                NamespacedKey key = NamespacedKey.fromString(trimmed.toLowerCase(Locale.ROOT));
                return key == null ? null : Registry.SOUNDS.get(key);
            }
            // Enum names accept '-' for '_' in any case. An unknown name throws, which gives null.
            return Sound.valueOf(trimmed.toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
