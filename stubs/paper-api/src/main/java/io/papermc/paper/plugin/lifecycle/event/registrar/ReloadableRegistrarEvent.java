// Stand-in for the Paper API: only what ShadowEssentials calls.
package io.papermc.paper.plugin.lifecycle.event.registrar;

/** A registrar event that may fire again when the server reloads. */
public interface ReloadableRegistrarEvent<R extends Registrar> extends RegistrarEvent<R> {
}
