// Stand-in for the Paper API: only what ShadowEssentials calls.
package io.papermc.paper.entity;

import org.bukkit.entity.Entity;

public interface Shearable extends Entity {

    boolean readyToBeSheared();
}
