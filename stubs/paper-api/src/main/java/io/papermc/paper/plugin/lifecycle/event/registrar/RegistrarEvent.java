// Stand-in for the Paper API: only what ShadowEssentials calls.
package io.papermc.paper.plugin.lifecycle.event.registrar;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

/** A lifecycle event that carries a registrar. */
public interface RegistrarEvent<R extends Registrar> extends LifecycleEvent {

    R registrar();
}
