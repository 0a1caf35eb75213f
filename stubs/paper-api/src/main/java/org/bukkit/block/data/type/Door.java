// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Openable;

public interface Door extends Bisected, Directional, Openable {

    Hinge getHinge();

    enum Hinge {
        LEFT, RIGHT
    }
}
