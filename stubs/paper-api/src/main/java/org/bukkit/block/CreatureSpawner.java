// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.block;

import org.bukkit.entity.EntityType;

public interface CreatureSpawner extends TileState {

    EntityType getSpawnedType();

    void setSpawnedType(EntityType type);
}
