package net.lorletix.essentials.api.economy;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Multi-currency economy backend.
 *
 * <p>All write operations complete asynchronously; callers that need an up-to-date
 * balance should use {@link #balance(java.util.UUID, String)}. For use-sites
 * where an optimistic read is acceptable (e.g. "can the player afford this"),
 * {@link #cachedBalance(java.util.UUID, String)} returns a synchronously-available
 * value.</p>
 */
public interface EconomyProvider {

    /** @return a stable identifier of this backend. */
    String id();

    /** Whether this backend is currently reachable. */
    boolean available();

    /** The backend's preferred "default" currency id. */
    String defaultCurrency();

    /** Asynchronously reads an account's current balance. */
    CompletableFuture<BigDecimal> balance(UUID playerId, String currency);

    /**
     * Best-effort, synchronous balance read. Returns empty if no cached value is
     * available. Intended for fast gate checks.
     */
    Optional<BigDecimal> cachedBalance(UUID playerId, String currency);

    /**
     * The result reports failure as an EconomyResult value rather than an exception, for example
     * InsufficientFunds carrying the amount lacking.
     */
    CompletableFuture<EconomyResult> withdraw(UUID playerId, String currency, BigDecimal amount, String reason);

    /**
     * Like withdraw, this completes asynchronously, so a cachedBalance read made right after it
     * may still show the earlier value.
     */
    CompletableFuture<EconomyResult> deposit(UUID playerId, String currency, BigDecimal amount, String reason);

    /**
     * Reserves {@code amount} on the holder's account without committing it.
     * Implementations that don't support holds may return {@link EconomyHold#free()}
     * which always reports success and does no ledger work.
     */
    CompletableFuture<EconomyHold> hold(UUID playerId, String currency, BigDecimal amount);

    /** Formats an amount for the given currency id and locale. */
    String format(BigDecimal amount, String currency, Locale locale);
}
