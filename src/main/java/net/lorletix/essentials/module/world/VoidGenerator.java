package net.lorletix.essentials.module.world;

import org.bukkit.generator.ChunkGenerator;

/**
 * Generates nothing: no terrain, caves, decorations, mobs or structures. The world module lays the
 * spawn platform itself.
 */
public final class VoidGenerator extends ChunkGenerator {

    @Override public boolean shouldGenerateNoise() { return false; }
    @Override public boolean shouldGenerateSurface() { return false; }
    @Override public boolean shouldGenerateCaves() { return false; }
    @Override public boolean shouldGenerateDecorations() { return false; }
    @Override public boolean shouldGenerateMobs() { return false; }
    @Override public boolean shouldGenerateStructures() { return false; }
}
