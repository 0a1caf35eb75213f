// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.plugin;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

/** A plug-in as the server and other plug-ins see it. */
public interface Plugin extends LifecycleEventOwner {

    File getDataFolder();

    InputStream getResource(String filename);

    Server getServer();

    boolean isEnabled();

    Logger getLogger();

    String getName();

    LifecycleEventManager<Plugin> getLifecycleManager();
}
