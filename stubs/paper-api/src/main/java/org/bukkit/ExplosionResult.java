// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit;

public enum ExplosionResult {
    KEEP,
    DESTROY,
    DESTROY_WITH_DECAY,
    TRIGGER_BLOCK
}
