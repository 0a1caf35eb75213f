// Stand-in for the Paper API: only what ShadowEssentials calls.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

/** The lifecycle event types. */
public final class LifecycleEvents {

    /** Fired when the server (re)builds its commands; handlers register theirs on the registrar. */
    public static final LifecycleEventType<LifecycleEventOwner, ReloadableRegistrarEvent<Commands>, ?> COMMANDS =
            () -> "commands";

    private LifecycleEvents() {
    }
}
