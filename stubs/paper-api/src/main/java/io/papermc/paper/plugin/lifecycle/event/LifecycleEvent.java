// Stand-in for the Paper API: only what ShadowEssentials calls.
package io.papermc.paper.plugin.lifecycle.event;

/** An event of the server's lifecycle. */
public interface LifecycleEvent {
}
