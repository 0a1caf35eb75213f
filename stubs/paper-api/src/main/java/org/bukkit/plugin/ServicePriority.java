// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.plugin;

/** How strongly a service provider claims its service. */
public enum ServicePriority {
    /**
     * Bukkit also has Lowest, Low, High and Highest; this stub has only Normal.
     */
    Normal
}
