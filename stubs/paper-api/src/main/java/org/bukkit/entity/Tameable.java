// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.entity;

public interface Tameable extends Entity {

    boolean isTamed();
}
