package net.lorletix.essentials.api.skin;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Read-only skin query API.
 */
public interface SkinService {

    /** API contract version. */
    int apiVersion();

    /** @return the skin source set for {@code playerId}. */
    String sourceOf(UUID playerId);

    /**
     * Resolves the textures for a player name.
     *
     * @return a future that completes with textures, or empty if the name cannot
     *         be resolved.
     */
    CompletableFuture<Optional<Textures>> resolve(String playerName);

    /** The "textures" property components: value, signature and whether the model is slim. */
    record Textures(String value, String signature, boolean slim) {}
}
