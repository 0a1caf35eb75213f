package net.lorletix.essentials.core.text;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Blocked words and patterns. Words are matched on a smart-normalised copy of the text (case,
 * leet, lookalike letters, accents, separators, repeated letters) that keeps every character in
 * place, so a hit is censored or replaced at the same spot in what the player wrote.
 */
public final class WordFilter {

    /** Where a word may match: at a word start, as a whole word, or anywhere. */
    public enum Boundary { PREFIX, WORD, ANY }

    /** What a hit does: mask it, refuse the text, or swap in a replacement. */
    public enum Action { CENSOR, BLOCK, REPLACE }

    /** The verdict; {@code matched} is the first rule hit, null when the text is clean. */
    public record Result(boolean blocked, boolean changed, String message, String matched) {
    }

    /** A word (compiled for the current settings) or an admin's regex. */
    private record Rule(String word, Boundary boundary, Action action, String with, Pattern pattern, boolean regex) {
    }

    private record Hit(int start, int end, Rule rule) {
    }

    // Cyrillic and Greek letters that look Latin, after lower-casing.
    private static final String LOOKALIKE_FROM = "\u0430\u0432\u0435\u0451\u043a\u043c\u043d\u043e\u0440\u0441"
            + "\u0442\u0443\u0445\u0456\u0457\u0458\u0455\u0501\u051b\u051d"
            + "\u03b1\u03b2\u03b5\u03b7\u03b9\u03ba\u03bd\u03bf\u03c1\u03c4\u03c5\u03c7\u03c9";
    /**
     * Indexed against LOOKALIKE_FROM position for position, so the two strings must stay the same
     * length.
     */
    private static final String LOOKALIKE_TO = "abeekmhopctyxiijsdqw" + "abenikvoptuxw";
    private static final String LEET_FROM = "0134579@$!8";
    /**
     * Indexed against LEET_FROM, so '4' becomes 'a' and '$' becomes 's'.
     */
    private static final String LEET_TO = "oieastgasib";
    /**
     * Matches any character that is not a letter or digit, whitespace included.
     */
    private static final String SEPARATOR = "[^\\p{L}\\p{N}]";
    private static final String EDGE = "(?<![\\p{L}\\p{N}])";
    private static final String END = "(?![\\p{L}\\p{N}])";
    /**
     * Whitespace is not removed, so "f.o.o" becomes "foo" while "foo bar" keeps its space.
     */
    private static final Pattern INNER_SEPARATORS =
            Pattern.compile("(?<=[\\p{L}\\p{N}])[^\\p{L}\\p{N}\\s]+(?=[\\p{L}\\p{N}])");
    /**
     * Runs of three or more collapse to one ("niiice" gives "nice"), so a double letter as in
     * "book" stays.
     */
    private static final Pattern RUNS = Pattern.compile("(\\p{L})\\1{2,}");

    /**
     * Writers replace the list whole under the lock, and check() reads it without locking.
     */
    private volatile List<Rule> rules = List.of();
    private volatile char mask = '*';
    private volatile boolean leet = true;
    private volatile boolean lookalikes = true;
    private volatile boolean accents = true;
    private volatile boolean separators = true;
    private volatile boolean repeats = true;

    public WordFilter() {
    }

    public boolean isEmpty() {
        return rules.isEmpty();
    }

    public int size() {
        return rules.size();
    }

    public synchronized void clear() {
        rules = List.of();
    }

    /** Sets the mask and the smart matching; words already added are compiled again. */
    public synchronized void configure(char mask, boolean leet, boolean lookalikes, boolean accents,
                                       boolean separators, boolean repeats) {
        this.mask = mask;
        this.leet = leet;
        this.lookalikes = lookalikes;
        this.accents = accents;
        this.separators = separators;
        this.repeats = repeats;
        List<Rule> rebuilt = new ArrayList<>(rules.size());
        for (Rule rule : rules) {
            // Word patterns depend on every setting, so they are rebuilt from the word as written.
            // Regex rules match raw text and are kept.
            rebuilt.add(rule.regex() ? rule : word(rule.word(), rule.boundary(), rule.action(), rule.with()));
        }
        rules = List.copyOf(rebuilt);
    }

    /** A word added again replaces its earlier rule, so the last list that names it wins. */
    public synchronized void add(String word, Boundary boundary, Action action, String replacement) {
        if (word == null || word.isBlank()) {
            return;
        }
        Rule rule = word(word.trim(), boundary, action, replacement == null ? "***" : replacement);
        String same = map(rule.word());
        List<Rule> next = new ArrayList<>(rules);
        // Words equal after mapping are one rule, so "B4D" replaces an earlier "bad". Regex rules
        // are never merged.
        next.removeIf(old -> !old.regex() && map(old.word()).equals(same));
        next.add(rule);
        rules = List.copyOf(next);
    }

    /** An admin's regex, matched case-insensitively on the text as written; false when it is not valid. */
    public synchronized boolean addPattern(String regex, Action action, String with) {
        Pattern pattern;
        try {
            // A null or invalid regex returns false and adds nothing.
            pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        } catch (PatternSyntaxException | NullPointerException invalid) {
            return false;
        }
        List<Rule> next = new ArrayList<>(rules);
        next.add(new Rule(regex, Boundary.ANY, action, with == null ? "***" : with, pattern, true));
        rules = List.copyOf(next);
        return true;
    }

    public Result check(String text) {
        List<Rule> current = rules;
        if (text == null || text.isEmpty() || current.isEmpty()) {
            return new Result(false, false, text, null);
        }
        String mapped = map(text);
        List<Hit> hits = new ArrayList<>();
        for (Rule rule : current) {
            // Regex rules see raw text and words see the mapped text, which has the same length,
            // so offsets fit both.
            Matcher matcher = rule.pattern().matcher(rule.regex() ? text : mapped);
            while (matcher.find()) {
                // Empty matches, such as from "a*", would censor nothing.
                if (matcher.end() == matcher.start()) {
                    continue;
                }
                if (rule.action() == Action.BLOCK) {
                    // The first blocking rule in list order refuses the text, even when censor
                    // hits were already found.
                    return new Result(true, false, text, rule.word());
                }
                hits.add(new Hit(matcher.start(), matcher.end(), rule));
            }
        }
        if (hits.isEmpty()) {
            return new Result(false, false, text, null);
        }
        // Earliest first, and the longest of hits that start together; overlaps are skipped.
        hits.sort(Comparator.comparingInt(Hit::start).thenComparingInt(hit -> hit.start() - hit.end()));
        StringBuilder out = new StringBuilder(text.length());
        int at = 0;
        for (Hit hit : hits) {
            if (hit.start() < at) {
                // A hit that partly overlaps a kept one is dropped whole, not trimmed.
                continue;
            }
            out.append(text, at, hit.start());
            if (hit.rule().action() == Action.REPLACE) {
                out.append(hit.rule().with());
            } else {
                for (int i = hit.start(); i < hit.end(); i++) {
                    char c = text.charAt(i);
                    // Whitespace stays, so the masked text keeps its spacing and length.
                    out.append(Character.isWhitespace(c) ? c : mask);
                }
            }
            at = hit.end();
        }
        out.append(text, at, text.length());
        // The reported rule belongs to the earliest hit in the text, not the first rule in the
        // list.
        return new Result(false, true, out.toString(), hits.get(0).rule().word());
    }

    /** The text as the filter reads it, for {@code /se filter}. */
    public String normalise(String text) {
        if (text == null) {
            return "";
        }
        String out = map(text);
        // Matching covers separators and repeats in the pattern itself, so these two steps only
        // shape this display.
        if (separators) {
            out = INNER_SEPARATORS.matcher(out).replaceAll("");
        }
        if (repeats) {
            out = RUNS.matcher(out).replaceAll("$1");
        }
        return out;
    }

    /** An action by name, any case; an unknown name (or "null") gives the fallback. */
    public static Action action(String name, Action fallback) {
        if (name == null) {
            return fallback;
        }
        try {
            // The text "null" is no constant and so returns the fallback.
            return Action.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return fallback;
        }
    }

    /**
     * Compiles a word over the normalised text: each run of one letter may repeat, separators may
     * sit between letters, and the boundary guards the ends.
     */
    private Rule word(String word, Boundary boundary, Action action, String with) {
        // Mapped with the same settings as the text, so "$h1t" compiles like "shit".
        String w = map(word);
        StringBuilder regex = new StringBuilder();
        if (boundary != Boundary.ANY) {
            // PREFIX and WORD both need no letter or digit before the match. Only WORD also checks
            // the end.
            regex.append(EDGE);
        }
        int i = 0;
        while (i < w.length()) {
            char c = w.charAt(i);
            int j = i;
            while (j < w.length() && w.charAt(j) == c) {
                j++;
            }
            int run = j - i;
            if (Character.isWhitespace(c)) {
                // A space in a phrase stands for any gap between its words.
                regex.append(SEPARATOR).append('+');
            } else {
                if (i > 0 && separators && !Character.isWhitespace(w.charAt(i - 1))) {
                    regex.append(SEPARATOR).append("*");
                }
                // Quoted so letters such as '.' match themselves.
                String letter = Pattern.quote(String.valueOf(c));
                regex.append(letter);
                if (run > 1 && separators) {
                    // Separators may stand between the letters of a run too ("f.o.r.b.i.d.d.e.n").
                    regex.append("(?:").append(SEPARATOR).append('*').append(letter).append(')')
                            .append('{').append(run - 1).append(repeats ? ",}" : "}");
                } else if (repeats) {
                    // With repeats on, "bad" also matches "baaad", and "book" needs at least two
                    // o's.
                    regex.append(run == 1 ? "+" : "{" + run + ",}");
                } else if (run > 1) {
                    regex.append('{').append(run).append('}');
                }
            }
            i = j;
        }
        if (boundary == Boundary.WORD) {
            regex.append(END);
        }
        return new Rule(word, boundary, action, with, Pattern.compile(regex.toString()), false);
    }

    /** Lower case, lookalikes, accents and leet, one character for one, so positions stay put. */
    private String map(String text) {
        char[] out = new char[text.length()];
        for (int i = 0; i < text.length(); i++) {
            // The char form maps one char to one, so the mapped text keeps the same length.
            char c = Character.toLowerCase(text.charAt(i));
            if (c >= 128 && lookalikes) {
                int at = LOOKALIKE_FROM.indexOf(c);
                c = at >= 0 ? LOOKALIKE_TO.charAt(at) : single(Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFKC), c);
            }
            if (c >= 128 && accents) {
                c = single(Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD), c);
            }
            int leetAt = leet ? LEET_FROM.indexOf(c) : -1;
            // Neighbours are read from the text as written: in "h3ll0" both digits touch letters,
            // but no digit in "1000" does.
            if (leetAt >= 0 && leetHere(text, i, Character.isDigit(c))) {
                c = LEET_TO.charAt(leetAt);
            }
            out[i] = c;
        }
        return new String(out);
    }

    /** The first character of a decomposition, lower-cased; the original when there is none. */
    private static char single(String decomposed, char original) {
        // A surrogate cannot stand alone in one char, so the original char is kept.
        return decomposed.isEmpty() || Character.isSurrogate(decomposed.charAt(0))
                ? original : Character.toLowerCase(decomposed.charAt(0));
    }

    /**
     * A digit counts as a letter next to a letter ("b4d", "h3ll0"); a symbol only before a letter
     * ("sh!t", "$hit"), so "1000" and "wow!" stay as they are.
     */
    private static boolean leetHere(String text, int i, boolean digit) {
        boolean after = i + 1 < text.length() && Character.isLetter(text.charAt(i + 1));
        if (!digit) {
            return after;
        }
        return after || (i > 0 && Character.isLetter(text.charAt(i - 1)));
    }
}
