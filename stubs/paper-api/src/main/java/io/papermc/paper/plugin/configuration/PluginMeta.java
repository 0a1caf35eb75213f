// Stand-in for the Paper API: only what ShadowEssentials calls.
package io.papermc.paper.plugin.configuration;

/** What a plug-in's plugin.yml declares. */
public interface PluginMeta {

    String getName();

    String getVersion();
}
