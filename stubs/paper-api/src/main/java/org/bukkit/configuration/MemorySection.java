// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section held in memory, keys kept in insertion order. */
public class MemorySection implements ConfigurationSection {

    /** One key's value with the comments written around it. */
    private static final class PathData {
        Object data;
        List<String> comments = List.of();
        List<String> inlineComments = List.of();

        PathData(Object data) {
            this.data = data;
        }
    }

    private final Map<String, PathData> map = new LinkedHashMap<>();

    /**
     * Bukkit throws IllegalStateException when this constructor builds anything but a
     * Configuration. Here it builds the nested sections too, and those sections keep no parent,
     * root or path of their own.
     */
    protected MemorySection() {
    }

    /** Drops every key, for a configuration that is about to be loaded again. */
    protected void clear() {
        map.clear();
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, PathData> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue().data instanceof MemorySection child) {
                for (String sub : child.getKeys(true)) keys.add(entry.getKey() + "." + sub);
            }
        }
        return keys;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, PathData> entry : map.entrySet()) {
            values.put(entry.getKey(), entry.getValue().data);
            if (deep && entry.getValue().data instanceof MemorySection child) {
                child.getValues(true).forEach((sub, value) -> values.put(entry.getKey() + "." + sub, value));
            }
        }
        return values;
    }

    /** The entry at a path, or null when a step of the path is missing or not a section. */
    private PathData data(String path) {
        MemorySection section = this;
        int start = 0;
        int dot;
        // The path separator is always '.' in this stub, while Bukkit reads it from the root
        // configuration's options.
        while ((dot = path.indexOf('.', start)) != -1) {
            PathData step = section.map.get(path.substring(start, dot));
            if (step == null || !(step.data instanceof MemorySection next)) return null;
            section = next;
            start = dot + 1;
        }
        return section.map.get(path.substring(start));
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        // No default values are consulted, so a missing path gives null and every getter falls
        // back only to its own argument, zero, false or null. Bukkit's get falls back to the root
        // configuration's default for that path.
        if (path.isEmpty()) return this;
        PathData found = data(path);
        return found == null ? null : found.data;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        MemorySection section = this;
        if (dot != -1) {
            String parent = path.substring(0, dot);
            // Removing a value never creates the sections on its way.
            if (value == null) {
                if (!(get(parent) instanceof MemorySection existing)) return;
                section = existing;
            } else {
                section = sectionAt(parent);
            }
        }
        String key = path.substring(dot + 1);
        if (value == null) {
            section.map.remove(key);
            return;
        }
        PathData entry = section.map.get(key);
        if (entry == null) section.map.put(key, new PathData(value));
        else entry.data = value;
    }

    /** The section at a path, creating the missing ones. */
    private MemorySection sectionAt(String path) {
        MemorySection section = this;
        for (String step : path.split("\\.", -1)) {
            PathData entry = section.map.get(step);
            if (entry != null && entry.data instanceof MemorySection next) {
                section = next;
            } else {
                section = (MemorySection) section.createSection(step);
            }
        }
        return section;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        MemorySection section = dot == -1 ? this : sectionAt(path.substring(0, dot));
        MemorySection created = new MemorySection();
        section.map.put(path.substring(dot + 1), new PathData(created));
        return created;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean isDouble(String path) {
        return get(path) instanceof Double;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return result;
        for (Object value : list) {
            // Strings and boxed primitives are kept as text; maps, lists and nulls are skipped.
            if (value instanceof String || value instanceof Number || value instanceof Boolean
                    || value instanceof Character) {
                result.add(String.valueOf(value));
            }
        }
        return result;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return result;
        for (Object value : list) {
            if (value instanceof Number number) {
                result.add(number.intValue());
            } else if (value instanceof String text) {
                try {
                    result.add(Integer.valueOf(text));
                } catch (NumberFormatException ignored) {
                }
            } else if (value instanceof Character c) {
                result.add((int) c.charValue());
            }
        }
        return result;
    }

    @Override
    public List<Double> getDoubleList(String path) {
        List<Double> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return result;
        for (Object value : list) {
            if (value instanceof Number number) {
                result.add(number.doubleValue());
            } else if (value instanceof String text) {
                try {
                    result.add(Double.valueOf(text));
                } catch (NumberFormatException ignored) {
                }
            } else if (value instanceof Character c) {
                result.add((double) c);
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return result;
        for (Object value : list) {
            if (value instanceof Map<?, ?> entry) result.add(entry);
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public List<String> getComments(String path) {
        PathData found = data(path);
        return found == null ? List.of() : found.comments;
    }

    @Override
    public List<String> getInlineComments(String path) {
        PathData found = data(path);
        return found == null ? List.of() : found.inlineComments;
    }

    @Override
    public void setComments(String path, List<String> comments) {
        PathData found = data(path);
        if (found != null) found.comments = comments == null ? List.of() : Collections.unmodifiableList(comments);
    }

    @Override
    public void setInlineComments(String path, List<String> comments) {
        PathData found = data(path);
        if (found != null) found.inlineComments = comments == null ? List.of() : Collections.unmodifiableList(comments);
    }
}
