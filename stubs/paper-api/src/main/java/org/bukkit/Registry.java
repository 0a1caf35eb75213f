// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.enchantments.Enchantment;

/** Keyed values of one kind, looked up by key. */
public interface Registry<T extends Keyed> extends Iterable<T> {

    /** The server's enchantments (Bukkit.getRegistry), asked for on each use. */
    Registry<Enchantment> ENCHANTMENT = new ServerRegistry<>(Enchantment.class);
    Registry<Sound> SOUNDS = new EnumRegistry<>(Sound.class);

    /** The value with this key, or null. */
    T get(NamespacedKey key);
}

/** Hands on to the registry the server holds for a type. */
final class ServerRegistry<T extends Keyed> implements Registry<T> {

    private final Class<T> type;

    ServerRegistry(Class<T> type) {
        this.type = type;
    }

    @Override
    public T get(NamespacedKey key) {
        return Bukkit.getRegistry(type).get(key);
    }

    @Override
    public Iterator<T> iterator() {
        return Bukkit.getRegistry(type).iterator();
    }
}

/** The constants of an enum, by key. */
final class EnumRegistry<T extends Enum<T> & Keyed> implements Registry<T> {

    private final Map<NamespacedKey, T> byKey = new LinkedHashMap<>();

    EnumRegistry(Class<T> type) {
        for (T value : type.getEnumConstants()) byKey.put(value.getKey(), value);
    }

    @Override
    public T get(NamespacedKey key) {
        return byKey.get(key);
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableCollection(byKey.values()).iterator();
    }
}
