// Stand-in for the suite's permissions plug-in: the rank values ShadowEssentials reads, as /rank sets them.
package net.lorletix.permissions.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ShadowPermissionsAPI {

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public String prefix(UUID player) {
        return get(player, "prefix");
    }

    public String suffix(UUID player) {
        return get(player, "suffix");
    }

    public String primaryGroup(UUID player) {
        return get(player, "group");
    }

    public int weight(UUID player) {
        String weight = get(player, "weight");
        return weight.isEmpty() ? 0 : Integer.parseInt(weight);
    }

    /** key: prefix, suffix, group or weight. */
    public void set(UUID player, String key, String value) {
        values.put(player + key, value);
    }

    private String get(UUID player, String key) {
        return values.getOrDefault(player + key, "");
    }
}
