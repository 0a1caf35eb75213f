package net.lorletix.essentials.api.particle;

import java.util.Set;

import org.bukkit.Location;

/**
 * Particle effect service.
 *
 * <p>Two distinct lanes are exposed:</p>
 * <ul>
 *   <li><strong>Attached</strong> — keyed by an owner-chosen {@code attachedId}.
 *       Caller must explicitly detach (or call {@link #detachAll(String)}).</li>
 *   <li><strong>Burst</strong> — fire-and-forget.</li>
 * </ul>
 *
 * <p>Use {@link #isAvailable()} if you need a synchronous guard, or treat
 * {@code attach(...)} returning {@code false} as "effect did not run".</p>
 */
public interface ParticleService {

    /** @return true if the particle backend is available. */
    boolean isAvailable();

    /**
     * Starts a persistent effect rooted at {@code location}.
     *
     * @param attachedId   caller-owned unique id, e.g. {@code "beacon:overworld"}.
     * @param location     anchor point.
     * @param effectId  effect id.
     * @return true on success.
     */
    boolean attach(String attachedId, Location location, String effectId);

    /**
     * Same as {@link #attach(String, Location, String)} but applies {@code optionsSpec}
     * before the instance starts.
     */
    boolean attach(String attachedId, Location location, String effectId, String optionsSpec);

    /** @return true if there was an attached instance to stop. */
    boolean detach(String attachedId);

    /**
     * Stops every attached effect whose id starts with {@code idPrefix + ":"}.
     *
     * @return number of instances actually stopped.
     */
    int detachAll(String idPrefix);

    /**
     * Lets a caller see whether an id is taken before attaching it again or before detaching it.
     */
    boolean isAttached(String attachedId);

    /** Plays a fire-and-forget effect at {@code location}. */
    boolean burst(Location location, String effectId);

    /**
     * The optionsSpec is applied to this single burst only; nothing is kept after it has played.
     */
    boolean burst(Location location, String effectId, String optionsSpec);

    /** Enumerates the registered effect ids. */
    Set<String> effectIds();
}
