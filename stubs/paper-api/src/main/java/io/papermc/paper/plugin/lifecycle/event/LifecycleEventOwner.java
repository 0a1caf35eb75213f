// Stand-in for the Paper API: only what ShadowEssentials calls.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.configuration.PluginMeta;

/** Something that may register lifecycle event handlers. */
public interface LifecycleEventOwner {

    PluginMeta getPluginMeta();
}
