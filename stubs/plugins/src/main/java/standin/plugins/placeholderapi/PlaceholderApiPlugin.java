// Stand-in for PlaceholderAPI: the plug-in itself (its classes are in stubs/paper-api); /papi parse <player> <text>.
package standin.plugins.placeholderapi;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderApiPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> event.registrar().register(
                "papi", "Parses placeholders", List.of(), (source, args) -> {
                    Player player = args.length < 3 || !args[0].equals("parse") ? null : Bukkit.getPlayerExact(args[1]);
                    if (player == null) {
                        source.getSender().sendMessage(Component.text("Usage: /papi parse <online player> <text>"));
                        return;
                    }
                    String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                    source.getSender().sendMessage(Component.text(PlaceholderAPI.setPlaceholders(player, text)));
                }));
    }

    // Its expansions go with it, as PlaceholderAPI's do (they sit in the stand-in class's static map).
    @Override
    public void onDisable() {
        try {
            Field expansions = PlaceholderAPI.class.getDeclaredField("EXPANSIONS");
            expansions.setAccessible(true);
            ((Map<?, ?>) expansions.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
