// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/** Base class of a plug-in's main class. */
public abstract class JavaPlugin implements Plugin {

    private boolean enabled;
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private File file;
    private ClassLoader classLoader;
    private LifecycleEventManager<Plugin> lifecycleManager;
    private Logger logger;

    /**
     * Bukkit's constructor throws unless a plug-in class loader loaded the class.
     */
    public JavaPlugin() {
    }

    /** The host's call: hands the plug-in what it runs with, before onLoad. */
    public final void init(Server server, PluginMeta meta, File dataFolder, File file, ClassLoader classLoader,
                           LifecycleEventManager<Plugin> lifecycleManager) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.file = file;
        this.classLoader = classLoader;
        this.lifecycleManager = lifecycleManager;
        this.logger = Logger.getLogger(meta.getName());
    }

    /** The host's call: enables or disables the plug-in, running onEnable or onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    /** The plug-in's jar. */
    protected File getFile() {
        return file;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final PluginMeta getPluginMeta() {
        return meta;
    }

    @Override
    public final String getName() {
        return meta.getName();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** A file bundled in the plug-in's jar, or null. */
    @Override
    public InputStream getResource(String filename) {
        // A null filename gives NullPointerException here; Bukkit throws IllegalArgumentException.
        return classLoader.getResourceAsStream(filename);
    }

    @Override
    public final LifecycleEventManager<Plugin> getLifecycleManager() {
        return lifecycleManager;
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
