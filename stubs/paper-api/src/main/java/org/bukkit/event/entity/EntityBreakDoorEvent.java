// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.LivingEntity;

public class EntityBreakDoorEvent extends EntityChangeBlockEvent {

    public EntityBreakDoorEvent(LivingEntity entity, Block targetBlock, BlockData to) {
        super(entity, targetBlock, to);
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }
}
