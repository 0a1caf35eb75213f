// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.event;

public interface Listener {
}
