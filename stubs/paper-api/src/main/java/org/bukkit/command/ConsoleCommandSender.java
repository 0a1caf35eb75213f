// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.command;

/** The server console as a command sender. */
public interface ConsoleCommandSender extends CommandSender {
}
