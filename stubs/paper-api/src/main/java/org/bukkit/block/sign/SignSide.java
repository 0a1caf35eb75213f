// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.block.sign;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface SignSide {

    /** The four lines. */
    List<Component> lines();

    Component line(int index);

    void line(int index, Component line);
}
