// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command a plug-in declares in its plugin.yml. */
public final class PluginCommand {

    private final String name;
    private final Plugin owningPlugin;

    /**
     * Public here, protected in Bukkit.
     */
    public PluginCommand(String name, Plugin owner) {
        this.name = name;
        this.owningPlugin = owner;
    }

    public String getName() {
        return name;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }
}
