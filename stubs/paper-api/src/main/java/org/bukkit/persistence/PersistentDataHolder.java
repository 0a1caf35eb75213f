// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.persistence;

public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
