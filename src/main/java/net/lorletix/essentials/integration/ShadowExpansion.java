package net.lorletix.essentials.integration;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.lorletix.essentials.ShadowCore;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI expansion that resolves this plugin's placeholders through
 * {@link PlaceholderBridge}.
 *
 * <p>{@code persist} is {@code true} so the expansion stays registered across
 * {@code /papi reload}.
 */
public final class ShadowExpansion extends PlaceholderExpansion {

    private final ShadowCore core;
    private final PlaceholderBridge bridge;
    private final String identifier;

    public ShadowExpansion(ShadowCore core, PlaceholderBridge bridge, String identifier) {
        this.core = core;
        this.bridge = bridge;
        this.identifier = identifier;
    }

    @Override public String getIdentifier() { return identifier; }
    @Override public String getAuthor() { return "Shadow"; }
    @Override public String getVersion() { return core.version(); }
    /**
     * Without persist, PlaceholderAPI would drop the expansion on reload, and this plugin does not
     * register it again.
     */
    @Override public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // The player may be null or offline. Handling is left to the bridge.
        return bridge.resolve(player, params);
    }
}
