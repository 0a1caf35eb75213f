package net.lorletix.essentials.core.economy;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import net.lorletix.essentials.api.economy.EconomyHold;
import net.lorletix.essentials.api.economy.EconomyProvider;
import net.lorletix.essentials.api.economy.EconomyResult;
import net.lorletix.essentials.api.suite.SuiteRegistry;
import net.lorletix.essentials.core.util.NumberUtil;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * One entry point to money, whatever is installed underneath.
 *
 * <p>Callers ask the bridge to withdraw, deposit or hold, and never learn which
 * plugin answered. Three sources are known:</p>
 * <ul>
 *   <li>the Shadow Suite's own {@link EconomyProvider}, found on the suite
 *       registry;</li>
 *   <li>Vault, if present and allowed by the configured mode;</li>
 *   <li>nothing, which makes every cost free unless configured otherwise.</li>
 * </ul>
 *
 * <p>The bridge caches whichever provider it found and notices when the suite
 * provider goes away, falling back to Vault or to nothing.</p>
 */
public final class EconomyBridge {
    /** Where the current provider came from. */
    public enum Source { SHADOW, VAULT, NONE }

    private final Logger logger;
    private final SuiteRegistry suite;

    private EconomyProvider shadowProvider;
    private Object vaultEconomy;
    private Source source = Source.NONE;
    private String currency = "default";
    private boolean freeWhenMissing = true;
    private boolean warned;

    /**
     * @param logger plugin logger
     * @param suite  suite registry to find providers on
     */
    public EconomyBridge(Logger logger, SuiteRegistry suite) {
        this.logger = logger;
        this.suite = suite;
    }

    /**
     * Applies configuration and looks for a provider.
     *
     * @param preferred       {@code AUTO}, {@code SHADOW}, {@code VAULT} or {@code NONE}
     * @param currency        currency identifier for multi-currency providers
     * @param freeWhenMissing whether to waive costs when no provider is present
     */
    public void configure(String preferred, String currency, boolean freeWhenMissing) {
        this.currency = currency == null || currency.isBlank() ? "default" : currency;
        this.freeWhenMissing = freeWhenMissing;
        // A null mode counts as AUTO; an unknown mode hooks nothing and leaves the source NONE.
        String mode = preferred == null ? "AUTO" : preferred.toUpperCase(java.util.Locale.ROOT);

        if (mode.equals("NONE")) {
            this.source = Source.NONE;
            return;
        }
        if (mode.equals("AUTO") || mode.equals("SHADOW")) {
            // The first callback runs when a suite provider attaches and the second when it
            // leaves; detaching falls back to Vault only if Vault was hooked earlier.
            suite.require(EconomyProvider.class,
                    provider -> {
                        shadowProvider = provider;
                        source = Source.SHADOW;
                        logger.info("Economy provider attached: " + provider.id());
                    },
                    () -> {
                        shadowProvider = null;
                        source = vaultEconomy != null ? Source.VAULT : Source.NONE;
                        if (org.bukkit.Bukkit.isStopping()) {
                            // A clean stop, not a fault.
                            logger.info("Economy provider detached while the server stops.");
                        } else {
                            logger.warning("Economy provider detached, falling back to "
                                    + source);
                        }
                    });
        }
        // Only hook Vault when the suite provider has not attached yet.
        if (source == Source.NONE && (mode.equals("AUTO") || mode.equals("VAULT"))) {
            hookVault();
        }
        if (source == Source.NONE) {
            logger.info("No economy provider yet - costs stay free until one attaches.");
        }
    }

    /** Finds Vault's service provider without a compile time dependency on it. */
    private void hookVault() {
        try {
            // Looked up by name so the plugin loads without Vault on the classpath.
            Class<?> economyClass = Class.forName("net.milkbowl.vault.economy.Economy");
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(economyClass);
            if (registration != null && registration.getProvider() != null) {
                vaultEconomy = registration.getProvider();
                source = Source.VAULT;
                logger.info("Economy provider attached: Vault");
            }
        } catch (ClassNotFoundException notInstalled) {
            // Vault simply is not here.
        } catch (Exception ex) {
            logger.warning("Could not hook Vault: " + ex.getMessage());
        }
    }

    /** @return which source is currently in use */
    public Source source() {
        return source;
    }

    /** @return whether an actual provider is present */
    public boolean available() {
        return source != Source.NONE;
    }

    /** @return the configured currency identifier */
    public String currency() {
        return currency;
    }

    /**
     * @param amount the cost in question
     * @return whether this cost should be waived outright
     */
    public boolean isFree(BigDecimal amount) {
        // Null, zero and negative amounts always count as free.
        if (amount == null || amount.signum() <= 0) {
            return true;
        }
        if (source == Source.NONE) {
            // The notice is logged once per bridge, not once per cost.
            if (!warned) {
                warned = true;
                logger.info("A cost was requested but no economy plugin is"
                        + " installed; treating it as free.");
            }
            // With freeWhenMissing off, a cost is not waived and withdraw returns Unavailable.
            return freeWhenMissing;
        }
        return false;
    }

    /** @return the player's balance, fresh from the source */
    public CompletableFuture<BigDecimal> balance(UUID player) {
        return switch (source) {
            case SHADOW -> shadowProvider.balance(player, currency);
            case VAULT -> CompletableFuture.completedFuture(vaultBalance(player));
            case NONE -> CompletableFuture.completedFuture(BigDecimal.ZERO);
        };
    }

    /** @return the last known balance, or empty */
    public Optional<BigDecimal> cachedBalance(UUID player) {
        return switch (source) {
            case SHADOW -> shadowProvider.cachedBalance(player, currency);
            case VAULT -> Optional.of(vaultBalance(player));
            case NONE -> Optional.empty();
        };
    }

    /**
     * Withdraws {@code amount}, waiving it when there is no provider and the
     * configuration says costs should be free.
     */
    public CompletableFuture<EconomyResult> withdraw(UUID player, BigDecimal amount,
                                                     String reason) {
        if (isFree(amount)) {
            return CompletableFuture.completedFuture(EconomyResult.success());
        }
        return switch (source) {
            case SHADOW -> shadowProvider.withdraw(player, currency, amount, reason);
            case VAULT -> CompletableFuture.completedFuture(vaultWithdraw(player, amount));
            case NONE -> CompletableFuture.completedFuture(
                    new EconomyResult.Unavailable("no economy provider"));
        };
    }

    /** Deposits {@code amount}. */
    public CompletableFuture<EconomyResult> deposit(UUID player, BigDecimal amount,
                                                    String reason) {
        // Deposits with no provider report success even though no money moves.
        if (amount == null || amount.signum() <= 0 || source == Source.NONE) {
            return CompletableFuture.completedFuture(EconomyResult.success());
        }
        return switch (source) {
            case SHADOW -> shadowProvider.deposit(player, currency, amount, reason);
            case VAULT -> CompletableFuture.completedFuture(vaultDeposit(player, amount));
            case NONE -> CompletableFuture.completedFuture(EconomyResult.success());
        };
    }

    /**
     * Holds {@code amount} so a two step purchase can be undone.
     *
     * <p>Without a native hold, the money is withdrawn immediately: commit does
     * nothing more and release deposits it back.</p>
     */
    public CompletableFuture<EconomyHold> hold(UUID player, BigDecimal amount) {
        if (isFree(amount)) {
            return CompletableFuture.completedFuture(EconomyHold.free());
        }
        if (source == Source.SHADOW) {
            return shadowProvider.hold(player, currency, amount);
        }
        // No native hold: emulate one by withdrawing now.
        return withdraw(player, amount, "hold").thenApply(result -> {
            if (!(result instanceof EconomyResult.Success)) {
                // On a short balance the hold reports the shortfall; on any other failure the full
                // amount is reported as missing.
                BigDecimal missing = result instanceof EconomyResult.InsufficientFunds
                        insufficient ? insufficient.missing() : amount;
                return EconomyHold.failed(missing);
            }
            return new EconomyHold() {
                @Override public boolean isSuccess() {
                    return true;
                }
                @Override public BigDecimal amount() {
                    return amount;
                }
                @Override public CompletableFuture<EconomyResult> commit(String reason) {
                    // Already paid; nothing left to send.
                    return CompletableFuture.completedFuture(EconomyResult.success());
                }
                @Override public CompletableFuture<Void> release() {
                    return EconomyBridge.this.deposit(player, amount, "hold-release")
                            .thenApply(ignored -> null);
                }
            };
        });
    }

    /** Formats an amount using whatever the provider reports. */
    public String format(BigDecimal amount, Locale locale) {
        if (amount == null) {
            return "0";
        }
        return switch (source) {
            case SHADOW -> shadowProvider.format(amount, currency, locale);
            case VAULT -> vaultFormat(amount);
            case NONE -> NumberUtil.format(amount, 2, locale);
        };
    }

    // ---------------------------------------------------------------- Vault

    private OfflinePlayer offline(UUID uuid) {
        return Bukkit.getOfflinePlayer(uuid);
    }

    private BigDecimal vaultBalance(UUID player) {
        try {
            Method method = vaultEconomy.getClass().getMethod("getBalance", OfflinePlayer.class);
            Object value = method.invoke(vaultEconomy, offline(player));
            // Vault returns a double, so the balance keeps that precision rather than exact
            // decimal digits.
            return BigDecimal.valueOf(((Number) value).doubleValue());
        } catch (Exception ex) {
            // Any reflection or provider failure reads as a zero balance, so a later withdraw then
            // reports insufficient funds.
            return BigDecimal.ZERO;
        }
    }

    private EconomyResult vaultWithdraw(UUID player, BigDecimal amount) {
        try {
            BigDecimal balance = vaultBalance(player);
            // Checked here since the result of withdrawPlayer is not inspected.
            if (balance.compareTo(amount) < 0) {
                return new EconomyResult.InsufficientFunds(amount.subtract(balance));
            }
            Method method = vaultEconomy.getClass()
                    .getMethod("withdrawPlayer", OfflinePlayer.class, double.class);
            method.invoke(vaultEconomy, offline(player), amount.doubleValue());
            // The reported balance comes from the pre-withdraw read, not from a fresh Vault query.
            return new EconomyResult.Success(balance.subtract(amount), 0L);
        } catch (Exception ex) {
            return new EconomyResult.Error(ex.getMessage());
        }
    }

    private EconomyResult vaultDeposit(UUID player, BigDecimal amount) {
        try {
            Method method = vaultEconomy.getClass()
                    .getMethod("depositPlayer", OfflinePlayer.class, double.class);
            method.invoke(vaultEconomy, offline(player), amount.doubleValue());
            return new EconomyResult.Success(vaultBalance(player), 0L);
        } catch (Exception ex) {
            return new EconomyResult.Error(ex.getMessage());
        }
    }

    private String vaultFormat(BigDecimal amount) {
        try {
            Method method = vaultEconomy.getClass().getMethod("format", double.class);
            return String.valueOf(method.invoke(vaultEconomy, amount.doubleValue()));
        } catch (Exception ex) {
            return amount.toPlainString();
        }
    }
}
