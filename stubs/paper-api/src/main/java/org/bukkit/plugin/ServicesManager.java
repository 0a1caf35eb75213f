// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.plugin;

import java.util.List;

/** Registry of services plug-ins provide to each other. */
public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregister(Class<?> service, Object provider);

    /** The highest-priority provider of a service, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    List<RegisteredServiceProvider<?>> getRegistrations(Plugin plugin);
}
