/*
 * The three rotation axes that Angles reads and writes by name.
 */
package net.lorletix.essentials.module.armorstand;

public enum Axis {
    X,
    Y,
    Z
}
