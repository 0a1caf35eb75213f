// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.potion;

public abstract class PotionEffectType {
}
