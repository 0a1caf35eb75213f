// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.event.server.ServiceUnregisterEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** The services plug-ins register for each other, first registered first. */
final class StandInServices implements ServicesManager {

    private final List<RegisteredServiceProvider<?>> providers = new ArrayList<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        RegisteredServiceProvider<T> registered = new RegisteredServiceProvider<>(service, provider, priority, plugin);
        synchronized (providers) {
            providers.add(registered);
        }
        StandInServer.get().fire(new ServiceRegisterEvent(registered));
    }

    @Override
    public void unregister(Class<?> service, Object provider) {
        remove(p -> p.getService() == service && p.getProvider() == provider);
    }

    void unregisterAll(Plugin plugin) {
        remove(p -> p.getPlugin() == plugin);
    }

    private void remove(java.util.function.Predicate<RegisteredServiceProvider<?>> which) {
        List<RegisteredServiceProvider<?>> gone = new ArrayList<>();
        synchronized (providers) {
            for (RegisteredServiceProvider<?> p : providers) if (which.test(p)) gone.add(p);
            providers.removeAll(gone);
        }
        for (RegisteredServiceProvider<?> p : gone) StandInServer.get().fire(new ServiceUnregisterEvent(p));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        synchronized (providers) {
            for (RegisteredServiceProvider<?> p : providers) if (p.getService() == service) return (RegisteredServiceProvider<T>) p;
        }
        return null;
    }

    @Override
    public List<RegisteredServiceProvider<?>> getRegistrations(Plugin plugin) {
        List<RegisteredServiceProvider<?>> out = new ArrayList<>();
        synchronized (providers) {
            for (RegisteredServiceProvider<?> p : providers) if (p.getPlugin() == plugin) out.add(p);
        }
        return out;
    }
}
