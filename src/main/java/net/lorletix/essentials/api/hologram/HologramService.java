package net.lorletix.essentials.api.hologram;

import java.util.List;

import org.bukkit.Location;

/**
 * Abstracts spawning of floating/hologram text labels so other modules don't depend on
 * a specific plugin (HolographicDisplays, DecentHolograms, ...). An implementation
 * may return {@code false} from every mutator if no backing plugin is detected; callers
 * are expected to treat holograms as best-effort.
 *
 * <p>Identifiers are opaque strings — use a {@code <owner>:<key>} form like
 * {@code "spot:abc123"} so {@link #removeAll(String)} can tear down all the
 * holograms a given owner spawned.</p>
 */
public interface HologramService {

    /** API contract version. */
    int apiVersion();

    /** @return true if a compatible hologram backend is available. */
    boolean isAvailable();

    /** Identifier of the backing implementation. */
    String provider();

    /** Creates a standalone floating text hologram. Lines are rendered in order, top-down. */
    boolean create(String id, Location location, List<String> lines);

    /** Replaces a hologram's text lines. */
    boolean update(String id, List<String> lines);

    /** Moves a hologram to a new location. */
    boolean move(String id, Location location);

    /** @return true if a hologram with this id existed and was removed. */
    boolean remove(String id);

    /** @return true if a hologram with this id exists in the backend. */
    boolean exists(String id);

    /**
     * Removes every hologram whose id starts with {@code idPrefix + ":"}.
     *
     * @return number of holograms actually removed.
     */
    int removeAll(String idPrefix);

    /** Returns the ids of every hologram this service currently owns in the backend. */
    List<String> ownedIds();

    /** Creates a hologram that is kept across reloads. */
    boolean createPersistent(String id, Location location, List<String> lines);

    /** Deletes a persistent hologram. */
    boolean deletePersistent(String id);

    /** Ids of every persistent hologram. */
    List<String> persistentIds();
}
