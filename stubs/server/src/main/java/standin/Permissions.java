// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The permission nodes plugin.yml declares, with Bukkit's rules for defaults and children. */
final class Permissions {

    private record Node(String byDefault, Map<String, Boolean> children) {
    }

    private final Map<String, Node> declared = new HashMap<>();
    private Map<String, Boolean> opDefaults;
    private Map<String, Boolean> playerDefaults;

    @SuppressWarnings("unchecked")
    synchronized void declare(Map<String, Object> permissions) {
        permissions.forEach((name, raw) -> {
            Map<String, Object> spec = raw instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
            Map<String, Boolean> children = new LinkedHashMap<>();
            Object kids = spec.get("children");
            // Any child value other than the text false counts as true here, while Bukkit accepts
            // only booleans for children and throws on anything else.
            if (kids instanceof Map<?, ?> map) map.forEach((k, v) -> children.put(lower(k), !"false".equals(String.valueOf(v))));
            if (kids instanceof List<?> list) list.forEach(k -> children.put(lower(k), true));
            declared.put(lower(name), new Node(lower(spec.getOrDefault("default", "op")), children));
        });
        opDefaults = null;
        playerDefaults = null;
    }

    /** A granted or denied node wins; then the defaults; a node nobody declared is the ops'. */
    boolean has(boolean op, Map<String, Boolean> grants, String node) {
        String name = lower(node);
        if (!grants.isEmpty()) {
            Boolean granted = apply(new HashMap<>(), grants).get(name);
            if (granted != null) return granted;
        }
        Boolean byDefault = defaults(op).get(name);
        return byDefault != null ? byDefault : op && !declared.containsKey(name);
    }

    Map<String, Boolean> effective(boolean op, Map<String, Boolean> grants) {
        return apply(new LinkedHashMap<>(defaults(op)), grants);
    }

    private synchronized Map<String, Boolean> defaults(boolean op) {
        Map<String, Boolean> cached = op ? opDefaults : playerDefaults;
        if (cached != null) return cached;
        Map<String, Boolean> map = new LinkedHashMap<>();
        declared.forEach((name, node) -> {
            boolean given = switch (node.byDefault()) {
                case "true" -> true;
                case "false" -> false;
                case "!op", "notop", "not op", "!operator", "notoperator", "!admin", "notadmin" -> !op;
                // Any other default string, a misspelt one included, counts as op here, whereas
                // Bukkit rejects an unknown default in plugin.yml with an error.
                default -> op;
            };
            if (given) set(map, name, true, 0);
        });
        if (op) opDefaults = map;
        else playerDefaults = map;
        return map;
    }

    private Map<String, Boolean> apply(Map<String, Boolean> map, Map<String, Boolean> grants) {
        grants.forEach((name, value) -> set(map, lower(name), value, 0));
        return map;
    }

    // A node set true gives its children their listed value; set false, the opposite.
    private void set(Map<String, Boolean> map, String name, boolean value, int depth) {
        map.put(name, value);
        Node node = declared.get(name);
        if (node == null || depth > 32) return;
        node.children().forEach((child, childValue) -> set(map, child, childValue == value, depth + 1));
    }

    private static String lower(Object o) {
        return String.valueOf(o).toLowerCase(Locale.ROOT);
    }
}
