// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.scoreboard;

import java.util.Set;

import net.kyori.adventure.text.Component;

/** A group of entries sharing a prefix and suffix. */
public interface Team {

    String getName();

    void prefix(Component prefix);

    void suffix(Component suffix);

    Set<String> getEntries();

    void addEntry(String entry);

    void unregister();

    boolean hasEntry(String entry);
}
