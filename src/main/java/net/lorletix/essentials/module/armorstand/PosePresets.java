package net.lorletix.essentials.module.armorstand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The poses predefined for everybody in armorstand-poses.yml.
 *
 * It is only loaded, never written. Entries that do not fit are collected in {@link #problems()}.
 */
public final class PosePresets {

    /**
     * One predefined pose.
     *
     * @param id         the lower-case name under which it answers
     * @param name       the display name
     * @param icon       the icon material name
     * @param permission a permission needed for this preset, can be null
     */
    public record Preset(String id, String name, String icon, String permission, Pose pose) {}

    private final Map<String, Preset> presets = new LinkedHashMap<>();
    private final List<String> problems = new ArrayList<>();

    /** Overwrites the whole previous load with the contents of the section - or with nothing for a missing one. */
    public void load(ConfigurationSection root) {
        presets.clear();
        problems.clear();
        if (root == null) {
            return;
        }
        for (String rawId : root.getKeys(false)) {
            String id = rawId.toLowerCase(Locale.ROOT);
            // The limit here is 32 characters, while player pose names allow only 24.
            if (!id.matches("[a-z0-9_-]{1,32}")) {
                problems.add("poses." + rawId + ": the name may only use a-z, 0-9, _ and -");
                continue;
            }
            ConfigurationSection node = root.getConfigurationSection(rawId);
            if (node == null) {
                problems.add("poses." + rawId + ": expected a section with the parts of the pose");
                continue;
            }
            // A pose with problems is still stored with whatever the codec returns; the problems
            // are only reported.
            Pose pose = PoseCodec.read(node, problem -> problems.add("poses." + rawId + ": " + problem));
            String permission = node.getString("permission", null);
            // A blank permission counts as none, so writing permission: "" in the file does not
            // lock the preset.
            if (permission != null && permission.isBlank()) {
                permission = null;
            }
            // If the name is missing, the id is shown instead; if the icon is missing, ARMOR_STAND
            // is used.
            presets.put(id, new Preset(id, node.getString("name", id), node.getString("icon", "ARMOR_STAND"),
                    permission, pose));
        }
    }

    public Preset get(String id) {
        return id == null ? null : presets.get(id.toLowerCase(Locale.ROOT));
    }

    public Collection<Preset> all() {
        return Collections.unmodifiableCollection(presets.values());
    }

    public List<String> ids() {
        return new ArrayList<>(presets.keySet());
    }

    public int size() {
        return presets.size();
    }

    /** The entries that did not fit, with their path. */
    public List<String> problems() {
        // This is a view of the live list, so the next load() clears and refills what the caller
        // sees.
        return Collections.unmodifiableList(problems);
    }
}
