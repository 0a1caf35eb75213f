package net.lorletix.essentials.api.economy;

import java.math.BigDecimal;
import java.util.concurrent.CompletableFuture;

/**
 * A non-blocking handle to funds held on an account.
 *
 * <p>The typical flow:</p>
 * <ol>
 *   <li>{@link EconomyProvider#hold(java.util.UUID, String, BigDecimal)} reserves
 *       the amount on the holder's account without committing it.</li>
 *   <li>{@link #commit(String)} commits the hold as a regular withdraw, or
 *       {@link #release()} hands the funds back.</li>
 * </ol>
 */
public interface EconomyHold {

    /**
     * @return true if the hold succeeded, false if the account had insufficient
     *         funds.
     */
    boolean isSuccess();

    /** @return the amount this hold represents; for a failed hold, the missing amount. */
    BigDecimal amount();

    /** Commits the hold as a withdrawal with the given reason. */
    CompletableFuture<EconomyResult> commit(String reason);

    /** Releases the hold, returning the amount to the holder's available balance. */
    CompletableFuture<Void> release();

    /** Convenience factory for the common "fulfilled and free of charge" case. */
    static EconomyHold free() {
        // Every call returns a fresh instance that holds no state, so commit and release never
        // touch a ledger and can be called any number of times in any order.
        return new EconomyHold() {
            @Override public boolean isSuccess() { return true; }
            @Override public BigDecimal amount() { return BigDecimal.ZERO; }
            @Override public CompletableFuture<net.lorletix.essentials.api.economy.EconomyResult> commit(String reason) {
                // Reports a Success with a zero balance and transaction id 0, so a caller cannot
                // read a real post-commit balance from this result.
                return CompletableFuture.completedFuture(net.lorletix.essentials.api.economy.EconomyResult.success());
            }
            @Override public CompletableFuture<Void> release() {
                return CompletableFuture.completedFuture(null);
            }
        };
    }

    /** Factory for a failed hold; committing it reports the missing amount. */
    static EconomyHold failed(BigDecimal missing) {
        // The missing amount is captured as given and not checked, so a null or negative value
        // passes straight through to amount() and to the InsufficientFunds result.
        return new EconomyHold() {
            @Override public boolean isSuccess() { return false; }
            @Override public BigDecimal amount() { return missing; }
            @Override public CompletableFuture<net.lorletix.essentials.api.economy.EconomyResult> commit(String reason) {
                return CompletableFuture.completedFuture(new net.lorletix.essentials.api.economy.EconomyResult.InsufficientFunds(missing));
            }
            // Nothing was reserved, so release completes at once without doing any work.
            @Override public CompletableFuture<Void> release() {
                return CompletableFuture.completedFuture(null);
            }
        };
    }
}
