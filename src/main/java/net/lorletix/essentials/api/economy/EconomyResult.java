package net.lorletix.essentials.api.economy;

import java.math.BigDecimal;

/**
 * Sealed result for economy operations. Callers are expected to pattern-match
 * on the outcome rather than catching exceptions.
 */
public sealed interface EconomyResult {

    /** The operation succeeded. {@code newBalance} is the balance after the operation. */
    record Success(BigDecimal newBalance, long transactionId) implements EconomyResult {}

    /** The withdrawal couldn't be honored. {@code missing} is the amount lacking. */
    record InsufficientFunds(BigDecimal missing) implements EconomyResult {}

    /** The backend is unavailable. */
    record Unavailable(String reason) implements EconomyResult {}

    /** Catch-all for unexpected errors from the backend. */
    record Error(String message) implements EconomyResult {}

    /**
     * Only Success counts as ok; InsufficientFunds, Unavailable and Error all return false.
     */
    default boolean ok() { return this instanceof Success; }

    /** Convenience factory for a successful operation with no balance info. */
    static EconomyResult success() {
        // Zero balance and transaction id 0 are placeholders, so callers must not treat them as
        // the real balance or a real ledger entry.
        return new Success(BigDecimal.ZERO, 0L);
    }
}
