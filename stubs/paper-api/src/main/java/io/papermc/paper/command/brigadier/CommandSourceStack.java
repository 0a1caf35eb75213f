// Stand-in for the Paper API: only what ShadowEssentials calls.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

/** Who runs a command. */
public interface CommandSourceStack {

    CommandSender getSender();
}
