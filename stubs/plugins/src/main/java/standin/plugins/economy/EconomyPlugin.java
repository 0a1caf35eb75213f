// Stand-in for the suite's economy plug-in: an EconomyProvider with balances in memory; /eco <player> [amount] shows or sets one.
package standin.plugins.economy;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class EconomyPlugin extends JavaPlugin {

    private static final String API = "net.lorletix.essentials.api.economy.";

    private final Map<UUID, BigDecimal> balances = new ConcurrentHashMap<>();
    private ClassLoader api;

    @Override
    @SuppressWarnings("unchecked")
    public void onEnable() {
        // stubs/ builds without the plug-in, so the provider is a proxy of its EconomyProvider, found through its class loader.
        api = Bukkit.getPluginManager().getPlugin("ShadowEssentials").getClass().getClassLoader();
        try {
            Class<Object> type = (Class<Object>) Class.forName(API + "EconomyProvider", true, api);
            Object provider = Proxy.newProxyInstance(api, new Class<?>[] {type}, this::call);
            Bukkit.getServicesManager().register(type, provider, this, ServicePriority.Normal);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> event.registrar().register(
                "eco", "Shows or sets a balance", List.of(), (source, args) -> {
                    Player player = args.length == 0 ? null : Bukkit.getPlayerExact(args[0]);
                    if (player == null) {
                        source.getSender().sendMessage(Component.text("Usage: /eco <online player> [amount]"));
                        return;
                    }
                    if (args.length > 1) balances.put(player.getUniqueId(), new BigDecimal(args[1]));
                    source.getSender().sendMessage(Component.text(player.getName() + ": " + balance(player.getUniqueId())));
                }));
    }

    // The provider's methods ShadowEssentials calls; (player, currency, amount, reason) for withdraw and deposit.
    private Object call(Object proxy, Method method, Object[] args) throws Exception {
        return switch (method.getName()) {
            case "id" -> getName();
            case "balance" -> CompletableFuture.completedFuture(balance((UUID) args[0]));
            case "cachedBalance" -> Optional.of(balance((UUID) args[0]));
            case "withdraw" -> CompletableFuture.completedFuture(change((UUID) args[0], ((BigDecimal) args[2]).negate()));
            case "deposit" -> CompletableFuture.completedFuture(change((UUID) args[0], (BigDecimal) args[2]));
            case "format" -> "$" + ((BigDecimal) args[0]).setScale(2, RoundingMode.HALF_UP);
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> proxy == args[0];
            case "toString" -> getName();
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    private BigDecimal balance(UUID player) {
        return balances.getOrDefault(player, BigDecimal.ZERO);
    }

    private synchronized Object change(UUID player, BigDecimal amount) throws Exception {
        BigDecimal after = balance(player).add(amount);
        if (after.signum() < 0) return result("InsufficientFunds", after.negate());
        balances.put(player, after);
        return result("Success", after, 0L);
    }

    private Object result(String kind, Object... values) throws Exception {
        return Class.forName(API + "EconomyResult$" + kind, true, api).getConstructors()[0].newInstance(values);
    }
}
