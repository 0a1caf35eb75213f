// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.permissions;

public interface ServerOperator {

    boolean isOp();

    void setOp(boolean value);
}
