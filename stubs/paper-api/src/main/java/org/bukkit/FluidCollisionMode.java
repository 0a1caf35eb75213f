// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit;

public enum FluidCollisionMode {
    NEVER,
    SOURCE_ONLY,
    ALWAYS
}
