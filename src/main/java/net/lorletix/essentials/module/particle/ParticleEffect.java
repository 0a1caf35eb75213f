package net.lorletix.essentials.module.particle;

import java.util.List;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Particle;

/**
 * A named way of drawing particles around a player: a {@code Shape} combined
 * with the {@code Particle} it is drawn out of.
 *
 * <p>Colours: only {@link Particle#DUST} and {@link Particle#ENTITY_EFFECT}
 * count as colourable here; for every other particle {@link #colourable()} is
 * {@code false}.
 */
public record ParticleEffect(String id, Shape shape, Particle particle,
                             Color colour, int count, double speed, double size,
                             String permission, String group,
                             String displayName, List<String> lore, Material icon) {

    public enum Shape {
        HALO,
        AURA,
        TRAIL,
        FEET,
        WINGS,
        ORBIT,
        BEAM,
        RAIN,
        HELIX
    }

    /** Whether this particle can be painted. */
    public boolean colourable() {
        // Only these two take a colour. The colour command refuses every other particle, so adding
        // one here makes it colourable there.
        return particle == Particle.DUST || particle == Particle.ENTITY_EFFECT;
    }
}
