// Stand-in for the Paper API: only what ShadowEssentials calls.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

/**
 * A kind of lifecycle event. The third type parameter stands for the handler configuration, which
 * the stand-in leaves out.
 */
@FunctionalInterface
public interface LifecycleEventType<O extends LifecycleEventOwner, E extends LifecycleEvent, C> {

    String name();
}
