// Stand-in for a protection plug-in: /protect <x1> <z1> <x2> <z2> marks an area where touching entities (what BuildProbe asks) is refused.
package standin.plugins.protect;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class ProtectPlugin extends JavaPlugin implements Listener {

    private final List<int[]> areas = new CopyOnWriteArrayList<>();

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> event.registrar().register(
                "protect", "Protects an area", List.of(), (source, args) -> {
                    try {
                        int[] c = new int[4];
                        for (int i = 0; i < 4; i++) c[i] = Integer.parseInt(args[i]);
                        areas.add(new int[] {Math.min(c[0], c[2]), Math.min(c[1], c[3]), Math.max(c[0], c[2]), Math.max(c[1], c[3])});
                        source.getSender().sendMessage(Component.text("Protected " + String.join(" ", args)));
                    } catch (RuntimeException e) {
                        source.getSender().sendMessage(Component.text("Usage: /protect <x1> <z1> <x2> <z2>"));
                    }
                }));
    }

    @EventHandler
    public void onTouch(PlayerInteractAtEntityEvent event) {
        Location at = event.getRightClicked().getLocation();
        for (int[] a : areas) {
            if (at.getBlockX() >= a[0] && at.getBlockZ() >= a[1] && at.getBlockX() <= a[2] && at.getBlockZ() <= a[3]) {
                event.setCancelled(true);
            }
        }
    }
}
