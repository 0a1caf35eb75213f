// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit;

import java.util.Locale;

public enum Particle implements Keyed {
    CLOUD,
    DUST(DustOptions.class),
    ENCHANT,
    END_ROD,
    ENTITY_EFFECT(Color.class),
    FLAME,
    HAPPY_VILLAGER,
    HEART,
    NOTE,
    PORTAL,
    REVERSE_PORTAL,
    SOUL_FIRE_FLAME,
    WITCH;

    private final Class<?> dataType;

    Particle() {
        this(Void.class);
    }

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    /** The type of data spawnParticle takes for this particle; Void when none. */
    public Class<?> getDataType() {
        return dataType;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /** Colour and size of a DUST particle. */
    public static class DustOptions {

        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            if (color == null) throw new IllegalArgumentException("color");
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public float getSize() {
            return size;
        }
    }
}
