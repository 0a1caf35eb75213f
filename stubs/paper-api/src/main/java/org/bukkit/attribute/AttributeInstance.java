// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.attribute;

public interface AttributeInstance {

    double getBaseValue();

    void setBaseValue(double value);

    /** The value with every modifier applied. */
    double getValue();
}
