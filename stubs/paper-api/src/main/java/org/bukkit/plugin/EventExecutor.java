// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

/** Runs one listener for one event. */
public interface EventExecutor {

    void execute(Listener listener, Event event) throws EventException;
}
