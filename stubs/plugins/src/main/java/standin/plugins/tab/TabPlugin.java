// Stand-in for TAB, a plug-in that draws its own sidebar: present, it does nothing.
package standin.plugins.tab;

import org.bukkit.plugin.java.JavaPlugin;

public final class TabPlugin extends JavaPlugin {
}
