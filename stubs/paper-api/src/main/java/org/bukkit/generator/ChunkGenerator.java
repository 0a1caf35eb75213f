// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.generator;

/** Shapes new chunks of a world. Each step runs only when its hook says so; none does by default. */
public abstract class ChunkGenerator {

    public boolean shouldGenerateNoise() {
        return false;
    }

    public boolean shouldGenerateSurface() {
        return false;
    }

    public boolean shouldGenerateCaves() {
        return false;
    }

    public boolean shouldGenerateDecorations() {
        return false;
    }

    public boolean shouldGenerateMobs() {
        return false;
    }

    public boolean shouldGenerateStructures() {
        return false;
    }
}
