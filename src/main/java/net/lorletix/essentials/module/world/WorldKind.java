package net.lorletix.essentials.module.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.World;
import org.bukkit.WorldType;
import org.bukkit.generator.ChunkGenerator;

/**
 * The world shapes that can be created: stock Minecraft generators, plus an empty void world.
 */
public enum WorldKind {

    /** The normal terrain world. */
    NORMAL(World.Environment.NORMAL, WorldType.NORMAL, false),

    /** A flat world. */
    FLAT(World.Environment.NORMAL, WorldType.FLAT, false),

    /** Biomes drawn at far larger scale. */
    LARGE_BIOMES(World.Environment.NORMAL, WorldType.LARGE_BIOMES, false),

    /** The overworld terrain with oversized, exaggerated relief. */
    AMPLIFIED(World.Environment.NORMAL, WorldType.AMPLIFIED, false),

    /** Nothing at all. */
    VOID(World.Environment.NORMAL, WorldType.NORMAL, true),

    /** The Nether dimension. */
    NETHER(World.Environment.NETHER, WorldType.NORMAL, false),

    /** The End dimension. */
    END(World.Environment.THE_END, WorldType.NORMAL, false);

    private final World.Environment environment;
    private final WorldType type;
    private final boolean empty;

    WorldKind(World.Environment environment, WorldType type, boolean empty) {
        this.environment = environment;
        this.type = type;
        this.empty = empty;
    }

    public World.Environment environment() {
        return environment;
    }

    public WorldType type() {
        return type;
    }

    /** Whether this world is generated empty. */
    public boolean empty() {
        return empty;
    }

    /**
     * The generator that enforces the shape, or {@code null} when Bukkit's own {@link WorldType}
     * does the job.
     */
    public ChunkGenerator generator() {
        // A new generator is returned on every call.
        return empty ? new VoidGenerator() : null;
    }

    /** Stable lower-case id used in commands and messages. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static WorldKind byName(String raw) {
        if (raw == null || raw.isBlank()) return null;
        // Accepts "large-biomes" and " Large_Biomes " alike; the name must match in full.
        String wanted = raw.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        for (WorldKind kind : values()) {
            // Matched against the enum constant name, which is the id in upper case.
            if (kind.name().equals(wanted)) return kind;
        }
        return null;
    }

    public static List<String> names() {
        List<String> out = new ArrayList<>(values().length);
        for (WorldKind kind : values()) out.add(kind.id());
        return out;
    }
}
