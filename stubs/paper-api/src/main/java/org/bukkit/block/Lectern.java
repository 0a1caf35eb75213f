// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.block;

public interface Lectern extends TileState {
}
