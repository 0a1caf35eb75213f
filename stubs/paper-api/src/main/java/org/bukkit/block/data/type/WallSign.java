// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface WallSign extends Directional {
}
