// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.util;

/** A server-list icon the server loaded once. */
public interface CachedServerIcon {

    /** The icon as a data URI ("data:image/png;base64,..."), or null. */
    String getData();
}
