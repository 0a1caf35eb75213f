// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {

    void setTransformation(Transformation transformation);

    void setViewRange(float range);

    void setBillboard(Billboard billboard);

    enum Billboard {
        FIXED,
        VERTICAL,
        HORIZONTAL,
        CENTER
    }
}
