// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.permissions.Permissible;

/** Anyone who can run commands and receive messages. */
public interface CommandSender extends Audience, Permissible {

    String getName();
}
