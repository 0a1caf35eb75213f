// Stand-in for a plug-in built on ShadowEssentials' API: /apiuser lists the services it finds; it logs the API events it hears.
package standin.plugins.apiuser;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class ApiUserPlugin extends JavaPlugin implements Listener {

    private static final String API = "net.lorletix.essentials.api.";
    private static final List<String> SERVICES = List.of(
            "hologram.HologramService", "skin.SkinService", "particle.ParticleService", "lock.LockService");
    private static final List<String> EVENTS = List.of("LockCreateEvent", "LockChangeEvent", "LockRemoveEvent",
            "LockDeniedEvent", "AutoToolSwapEvent", "PlayerSkinChangeEvent");

    private ClassLoader api;

    @Override
    public void onEnable() {
        // stubs/ builds without the plug-in, so its API types are found through its class loader.
        api = Bukkit.getPluginManager().getPlugin("ShadowEssentials").getClass().getClassLoader();
        for (String name : EVENTS) {
            Bukkit.getPluginManager().registerEvent(type("event." + name).asSubclass(Event.class), this, EventPriority.MONITOR,
                    (listener, event) -> getLogger().info("heard " + event.getEventName()), this);
        }
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> event.registrar().register(
                "apiuser", "Lists the services found", List.of(), (source, args) -> {
                    for (String name : SERVICES) {
                        RegisteredServiceProvider<?> found = Bukkit.getServicesManager().getRegistration(type(name));
                        source.getSender().sendMessage(Component.text(name.substring(name.indexOf('.') + 1) + ": "
                                + (found == null ? "missing" : "found, from " + found.getPlugin().getName())));
                    }
                }));
    }

    private Class<?> type(String name) {
        try {
            return Class.forName(API + name, true, api);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
