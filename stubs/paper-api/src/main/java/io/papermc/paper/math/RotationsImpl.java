// Stand-in for the Paper API: only what ShadowEssentials calls.
package io.papermc.paper.math;

record RotationsImpl(double x, double y, double z) implements Rotations {
}
