// Stand-in for the suite's login plug-in: registers its API; a player's /login logs them in.
package standin.plugins.login;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.login.api.ShadowLoginAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class LoginPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        ShadowLoginAPI api = new ShadowLoginAPI();
        Bukkit.getServicesManager().register(ShadowLoginAPI.class, api, this, ServicePriority.Normal);
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> event.registrar().register(
                "login", "Logs you in", List.of(), (source, args) -> {
                    if (!(source.getSender() instanceof Player player)) return;
                    player.sendMessage(Component.text("Logged in."));
                    api.login(player);
                }));
    }
}
