package net.lorletix.essentials.module.armorstand;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Converts between configuration sections and Pose. read walks the top-level keys, maps each to a
 * PosePart and parses its angles, passing any problem text to a consumer and going on; write
 * stores every part as a three-number list. Parts that are missing or fail to parse keep their
 * defaults.
 */
public final class PoseCodec {

    private PoseCodec() {
    }

    public static Pose read(ConfigurationSection section) {
        // Problems are discarded in this overload.
        return read(section, problem -> {
        });
    }
    
    public static Pose read(ConfigurationSection section, Consumer<String> problems) {
        // A missing section yields null rather than a default pose.
        if (section == null) {
            return null;
        }
        EnumMap<PosePart, Angles> parts = new EnumMap<>(PosePart.class);
        for (String key : section.getKeys(false)) {
            PosePart part = PosePart.byKey(key);
            if (part == null) {
                // Metadata keys sit next to the parts in the same section and are skipped without
                // a problem.
                if (!NOT_PARTS.contains(key)) {
                    problems.accept("unknown part '" + key + "'");
                }
                continue;
            }
            Angles angles = angles(section.get(key));
            if (angles == null) {
                problems.accept("'" + key + "' needs three numbers, like [-90, 0, 10]");
                continue;
            }
            parts.put(part, angles);
        }
        return Pose.of(parts);
    }

    private static final Set<String> NOT_PARTS = Set.of("name", "icon", "permission", "description");

    /**
     * Accepts a list of three numbers, a section or map with x, y and z keys, or text such as
     * "-90, 0, 10"; commas become spaces and the split takes runs of whitespace, giving three
     * parts. Returns null for any other shape.
     */
    public static Angles angles(Object raw) {
        if (raw == null) {
            return null;
        }

        if (raw instanceof List<?> list) {
            if (list.size() != 3) {
                return null;
            }
            Double x = number(list.get(0));
            Double y = number(list.get(1));
            Double z = number(list.get(2));
            return x == null || y == null || z == null ? null : new Angles(x, y, z);
        }

        if (raw instanceof ConfigurationSection section) {
            return fromMap(section.getValues(false));
        }

        if (raw instanceof Map<?, ?> map) {
            return fromMap(map);
        }

        String text = String.valueOf(raw).trim().replace(",", " ");
        String[] parts = text.split("\\s+");
        if (parts.length != 3) {
            return null;
        }
        Double x = number(parts[0]);
        Double y = number(parts[1]);
        Double z = number(parts[2]);
        return x == null || y == null || z == null ? null : new Angles(x, y, z);
    }

    private static Angles fromMap(Map<?, ?> map) {
        Double x = number(map.get("x"));
        Double y = number(map.get("y"));
        Double z = number(map.get("z"));
        // Missing axes in a map default to 0, but a map with none of x, y or z counts as
        // unreadable.
        if (x == null && y == null && z == null) {
            return null;
        }
        return new Angles(x == null ? 0 : x, y == null ? 0 : y, z == null ? 0 : z);
    }

    private static Double number(Object raw) {
        if (raw instanceof Number number) {
            return number.doubleValue();
        }

        if (raw == null) {
            return null;
        }

        try {
            String text = String.valueOf(raw).trim();
            // A trailing f or F is stripped first, so "12.5f" reads as 12.5.
            if (text.endsWith("f") || text.endsWith("F")) {
                text = text.substring(0, text.length() - 1);
            }
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static void write(ConfigurationSection section, Pose pose) {
        for (PosePart part : PosePart.values()) {
            section.set(part.key(), list(pose.get(part)));
        }
    }

    public static List<Object> list(Angles angles) {
        List<Object> out = new ArrayList<>(3);
        for (Axis axis : Axis.values()) {
            double value = angles.get(axis);
            
            // Whole values are stored as ints so the saved list reads [-90, 0, 10] rather than
            // [-90.0, 0.0, 10.0].
            if (value == Math.rint(value)) {
                out.add((int) value);
            } else {
                out.add(value);
            }
        }
        return out;
    }
}
