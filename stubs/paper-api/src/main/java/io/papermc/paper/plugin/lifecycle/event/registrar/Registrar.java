// Stand-in for the Paper API: only what ShadowEssentials calls.
package io.papermc.paper.plugin.lifecycle.event.registrar;

/** Something handlers register things into during a lifecycle event. */
public interface Registrar {
}
