// Stand-in for PlaceholderAPI: only what ShadowEssentials calls.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/** Replaces %identifier_params% placeholders through the registered expansions. */
public final class PlaceholderAPI {

    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    /** Where an expansion's register() lands; false when its identifier is taken. */
    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        return EXPANSIONS.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) return null;
        StringBuilder out = new StringBuilder();
        int index = 0;
        while (true) {
            int open = text.indexOf('%', index);
            int close = open < 0 ? -1 : text.indexOf('%', open + 1);
            if (close < 0) break;
            String body = text.substring(open + 1, close);
            int split = body.indexOf('_');
            PlaceholderExpansion expansion = split <= 0 ? null
                    : EXPANSIONS.get(body.substring(0, split).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, body.substring(split + 1));
            if (value == null) {
                // Unknown: keep the opening % as text and try again from the closing one.
                out.append(text, index, close);
                index = close;
            } else {
                out.append(text, index, open).append(value);
                index = close + 1;
            }
        }
        return out.append(text, index, text.length()).toString();
    }
}
