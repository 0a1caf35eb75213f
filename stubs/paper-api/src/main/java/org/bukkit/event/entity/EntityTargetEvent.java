// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityTargetEvent extends EntityEvent implements Cancellable {

    private static final HandlerList handlers = new HandlerList();

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }

    private final TargetReason reason;
    private Entity target;
    private boolean cancel;

    public EntityTargetEvent(Entity entity, Entity target, TargetReason reason) {
        super(entity);
        this.target = target;
        this.reason = reason;
    }

    public TargetReason getReason() { return reason; }

    public Entity getTarget() { return target; }

    public void setTarget(Entity target) { this.target = target; }

    @Override
    public boolean isCancelled() { return cancel; }

    @Override
    public void setCancelled(boolean cancel) { this.cancel = cancel; }

    /**
     * Only one reason exists in this stub; Bukkit's TargetReason lists many more.
     */
    public enum TargetReason {
        CLOSEST_PLAYER
    }
}
