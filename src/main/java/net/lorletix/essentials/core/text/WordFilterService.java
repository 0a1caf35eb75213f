package net.lorletix.essentials.core.text;

import java.util.Map;
import java.util.logging.Logger;

import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.config.ConfigService;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The configured {@link WordFilter} plus the per-surface toggles, so callers ask
 * one question — "does the content filter cover this text?" — without each
 * module re-reading the rules. Words, replacements, patterns and surfaces all
 * live in {@code blocked-words.yml}.
 */
public final class WordFilterService {

    /** The places content can pass through the filter. */
    public enum Surface { CHAT, PRIVATE_MESSAGE, NICKNAME, SIGN, ANVIL, BOOK, TEAM_CHAT, STAFF_CHAT }

    private final ConfigService configs;
    private final Logger logger;
    private final WordFilter filter = new WordFilter();

    private boolean enabled = true;
    private boolean chat = true;
    private boolean privateMessages = true;
    private boolean nicknames = true;
    private boolean signs = true;
    private boolean anvil = true;
    private boolean books = false;
    private boolean teamChat = true;
    private boolean staffChat = false;

    public WordFilterService(ConfigService configs, Logger logger) {
        this.configs = configs;
        this.logger = logger;
    }

    public WordFilter filter() {
        return filter;
    }

    public boolean enabled() {
        // An empty word list turns the filter off even when the file enables it.
        return enabled && !filter.isEmpty();
    }

    public int size() {
        return filter.size();
    }

    /** Does the filter cover this surface? */
    public boolean covers(Surface surface) {
        if (!enabled()) {
            return false;
        }
        return switch (surface) {
            case CHAT -> chat;
            case PRIVATE_MESSAGE -> privateMessages;
            case NICKNAME -> nicknames;
            case SIGN -> signs;
            case ANVIL -> anvil;
            case BOOK -> books;
            case TEAM_CHAT -> teamChat;
            case STAFF_CHAT -> staffChat;
        };
    }

    /** Checks {@code text} when the surface is covered; a no-op result otherwise. */
    public WordFilter.Result check(Surface surface, String text) {
        if (!covers(surface)) {
            // When the surface is not covered, the text goes back unchanged with no flags set.
            return new WordFilter.Result(false, false, text, null);
        }
        return filter.check(text);
    }

    public void load() {
        // Clearing first means a reload replaces every rule instead of adding to the old ones.
        filter.clear();
        ConfigFile config = configs.get("blocked-words.yml");
        if (config == null) {
            // No file available: the filter stands down.
            enabled = false;
            return;
        }

        enabled = config.getBool("enabled", true);
        String mask = config.getString("censor-char", "*");
        // An empty censor-char falls back to '*'. Only the first character of a longer value is
        // used.
        filter.configure(mask.isEmpty() ? '*' : mask.charAt(0),
                config.getBool("smart.leet", true),
                config.getBool("smart.lookalikes", true),
                config.getBool("smart.accents", true),
                config.getBool("smart.separators", true),
                config.getBool("smart.repeats", true));

        WordFilter.Action defaultAction = WordFilter.action(
                config.getString("action", "CENSOR"), WordFilter.Action.CENSOR);

        // Bare words take the default action, matched with a word-start boundary.
        for (String word : config.getStringList("words")) {
            filter.add(word, WordFilter.Boundary.PREFIX, defaultAction, null);
        }
        // Whole words only: "ass" must not punish "classic".
        for (String word : config.getStringList("whole-word")) {
            filter.add(word, WordFilter.Boundary.WORD, defaultAction, null);
        }
        // Anywhere, no boundary at all.
        for (String word : config.getStringList("anywhere")) {
            filter.add(word, WordFilter.Boundary.ANY, defaultAction, null);
        }
        // Blocked outright.
        for (String word : config.getStringList("blocked")) {
            // These are added after the other lists. How duplicate words are resolved is left to
            // WordFilter.
            filter.add(word, WordFilter.Boundary.PREFIX, WordFilter.Action.BLOCK, null);
        }
        ConfigurationSection replacements = config.section("replacements");
        if (replacements != null) {
            for (String word : replacements.getKeys(false)) {
                filter.add(word, WordFilter.Boundary.PREFIX, WordFilter.Action.REPLACE,
                        replacements.getString(word, "***"));
            }
        }
        for (Map<?, ?> entry : config.raw().getMapList("patterns")) {
            Object pattern = entry.get("pattern");
            if (pattern == null) {
                continue;
            }
            // A missing action gives the string "null", which goes through the same fallback as
            // any unknown name, here CENSOR.
            WordFilter.Action action = WordFilter.action(String.valueOf(entry.get("action")),
                    WordFilter.Action.CENSOR);
            Object with = entry.get("with");
            // A pattern that WordFilter rejects is logged and skipped, so the rest of the file
            // still loads.
            if (!filter.addPattern(String.valueOf(pattern), action,
                    with == null ? null : String.valueOf(with))) {
                logger.warning("blocked-words.yml: this pattern is not valid and was skipped: " + pattern);
            }
        }

        // Per-surface toggles; books and staff chat default off.
        chat = config.getBool("apply-to.chat", true);
        privateMessages = config.getBool("apply-to.private-messages", true);
        nicknames = config.getBool("apply-to.nicknames", true);
        signs = config.getBool("apply-to.signs", true);
        anvil = config.getBool("apply-to.anvil", true);
        books = config.getBool("apply-to.books", false);
        teamChat = config.getBool("apply-to.team-chat", true);
        staffChat = config.getBool("apply-to.staff-chat", false);
    }
}
