/*
 * Exposes the particle catalogue and block effects to other plugins through the public API
 * interface by delegating to ParticleService. attach and burst refuse to work unless the module is
 * enabled and the catalogue is non-empty. Attached anchors get lowercased keys and ids and are
 * flagged as not coming from the file. burst draws an effect once instead of storing it.
 */
package net.lorletix.essentials.module.particle;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Color;
import org.bukkit.Location;

/**
 * The adapter other plugins reach the particle system through.
 */
final class ParticleServiceImpl implements net.lorletix.essentials.api.particle.ParticleService {

    private final ParticleService particles;
    private final ParticleModule module;

    ParticleServiceImpl(ParticleService particles, ParticleModule module) {
        this.particles = particles;
        this.module = module;
    }

    @Override
    public boolean isAvailable() { return module.isEnabled() && particles.enabled(); }

    @Override
    public boolean attach(String key, Location where, String effectId) {
        return attach(key, where, effectId, null);
    }

    @Override
    public boolean attach(String key, Location where, String effectId, String colour) {
        // A null effectId fails the byId check below, because byId(null) returns null, so the
        // toLowerCase call on it is never reached. The location is cloned so that later changes to
        // the caller's Location do not move the anchor.
        if (!isAvailable() || key == null || where == null) return false;
        if (particles.byId(effectId) == null) return false;

        // Marked as not coming from the config file.
        particles.anchors().put(new ParticleAnchors.Anchor(key.toLowerCase(Locale.ROOT),
                where.clone(), effectId.toLowerCase(Locale.ROOT), parse(colour), false));
        return true;
    }

    @Override
    public boolean detach(String key) {
        // Unlike attach, this does not check availability, so anchors can still be removed while
        // the module is off.
        return key != null && particles.anchors().remove(key);
    }

    @Override
    public int detachAll(String keyPrefix) {
        return keyPrefix == null ? 0 : particles.anchors().removePrefix(keyPrefix);
    }

    @Override
    public boolean isAttached(String key) { return key != null && particles.anchors().has(key); }

    @Override
    public boolean burst(Location where, String effectId) {
        return burst(where, effectId, null);
    }

    @Override
    public boolean burst(Location where, String effectId, String colour) {
        if (!isAvailable() || where == null || where.getWorld() == null) return false;
        ParticleEffect effect = particles.byId(effectId);
        // The counter is milliseconds divided by 50, the length of a tick, so 1,000 ms gives 20.
        if (effect == null) return false;

        // The current time in ticks serves as the animation counter.
        ParticleRenderer.drawAt(where, ParticleService.recolour(effect, parse(colour)),
                System.currentTimeMillis() / 50L);
        return true;
    }

    /**
     * Returns a copy in catalogue order, so callers cannot change the catalogue through it.
     */
    @Override
    public Set<String> effectIds() { return new LinkedHashSet<>(particles.effects().keySet()); }

    /** A malformed colour is read as no colour rather than as an error. */
    private static Color parse(String colour) {
        return colour == null || colour.isBlank() ? null : ParticleService.parseColour(colour);
    }
}
