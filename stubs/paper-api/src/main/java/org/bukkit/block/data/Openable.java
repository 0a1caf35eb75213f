// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.block.data;

public interface Openable extends BlockData {

    boolean isOpen();

    void setOpen(boolean open);
}
