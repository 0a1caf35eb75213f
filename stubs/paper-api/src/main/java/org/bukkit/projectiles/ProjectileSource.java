// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
