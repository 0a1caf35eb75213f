// Stand-in for the Paper API: only what ShadowEssentials calls.
package io.papermc.paper.math;

/** Rotations around the x, y and z axes, in degrees. */
public interface Rotations {

    static Rotations ofDegrees(double x, double y, double z) {
        return new RotationsImpl(x, y, z);
    }

    double x();

    double y();

    double z();
}
