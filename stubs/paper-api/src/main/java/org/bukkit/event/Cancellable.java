// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
