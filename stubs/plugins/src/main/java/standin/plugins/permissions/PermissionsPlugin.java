// Stand-in for the suite's permissions plug-in: /rank <player> <prefix|suffix|group|weight> <value> sets a rank value.
package standin.plugins.permissions;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.lorletix.permissions.api.ShadowPermissionsAPI;
import net.lorletix.permissions.api.ShadowPermissionsProvider;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class PermissionsPlugin extends JavaPlugin {

    private final ShadowPermissionsAPI api = new ShadowPermissionsAPI();

    // Set at load, so plug-ins that enable first find it.
    @Override
    public void onLoad() {
        ShadowPermissionsProvider.set(api);
    }

    @Override
    public void onEnable() {
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> event.registrar().register(
                "rank", "Sets a rank value", List.of(), (source, args) -> {
                    Player player = args.length < 3 ? null : Bukkit.getPlayerExact(args[0]);
                    if (player == null || !Set.of("prefix", "suffix", "group", "weight").contains(args[1])) {
                        source.getSender().sendMessage(Component.text("Usage: /rank <online player> <prefix|suffix|group|weight> <value>"));
                        return;
                    }
                    String value = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                    api.set(player.getUniqueId(), args[1], value);
                    source.getSender().sendMessage(Component.text(player.getName() + " " + args[1] + ": " + value));
                }));
    }

    @Override
    public void onDisable() {
        ShadowPermissionsProvider.set(null);
    }
}
