// Stand-in for the suite's island plug-in: creates the island world "islands" and registers its IslandProvider.
package standin.plugins.skyblock;

import net.lorletix.skyblock.api.IslandProvider;

import org.bukkit.Bukkit;
import org.bukkit.WorldCreator;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class SkyBlockPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        String world = Bukkit.createWorld(new WorldCreator("islands")).getName();
        IslandProvider provider = () -> world;
        Bukkit.getServicesManager().register(IslandProvider.class, provider, this, ServicePriority.Normal);
    }
}
