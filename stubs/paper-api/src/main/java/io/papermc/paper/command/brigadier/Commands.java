// Stand-in for the Paper API: only what ShadowEssentials calls.
package io.papermc.paper.command.brigadier;

import io.papermc.paper.plugin.lifecycle.event.registrar.Registrar;

import java.util.Collection;
import java.util.Set;

/** The command registrar handed out by the COMMANDS lifecycle event. */
public interface Commands extends Registrar {

    /** Registers a command with its aliases; returns the labels actually registered. */
    Set<String> register(String label, String description, Collection<String> aliases, BasicCommand basicCommand);
}
