/*
 * Exposes hologram creation and editing to other plugins, keeping records in the module's store
 * and handing display work to its renderer. Ids are trimmed and lowercased before any lookup.
 * Every mutating call first checks that the module is not standing down and has a renderer.
 * Runtime holograms are tagged with the calling plugin's name, found from the stack. The plain
 * methods reach only those tagged entries, while the persistent methods reach only untagged,
 * config-backed ones.
 */
package net.lorletix.essentials.module.hologram;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.api.hologram.HologramService;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * The shared implementation behind {@link HologramService}.
 *
 * <p>Holograms made through {@code create} live only in memory and are owned by
 * the calling plugin; {@code createPersistent} and {@code deletePersistent} work
 * on the config-backed ones instead.
 */
final class HologramServiceImpl implements HologramService {

    private final ShadowCore core;
    private final HologramModule module;

    HologramServiceImpl(ShadowCore core, HologramModule module) {
        this.core = core;
        this.module = module;
    }

    @Override
    public int apiVersion() {
        return 1;
    }

    @Override
    public boolean isAvailable() {
        // When this is false, each mutating method returns false, or 0 for removeAll.
        return !module.standDown() && module.renderer() != null;
    }

    @Override
    public String provider() {
        // While standing down, the name reported is whatever module.rival() gives instead of this
        // plugin's.
        return module.standDown() ? module.rival() : "ShadowEssentials";
    }

    @Override
    public boolean create(String id, Location location, List<String> lines) {
        if (!isAvailable() || !valid(id) || location == null || location.getWorld() == null) return false;
        if (lines == null || lines.isEmpty()) return false;

        String key = key(id);
        Hologram existing = module.store().get(key);
        // A config-backed entry may not be shadowed, but an existing runtime entry under the same
        // key is simply replaced by the put below.
        if (existing != null && !existing.owned()) {
            core.logger().warning("A plugin asked for hologram '" + key
                    + "', but that id is already used by one defined in modules/hologram.yml.");
            return false;
        }

        // The new hologram is registered in the store before spawnNow is asked to show it by key.
        Hologram hologram = module.store().createOwned(key, location, lines, callerName());
        module.store().put(hologram);
        module.renderer().spawnNow(key);
        return true;
    }

    @Override
    public boolean update(String id, List<String> lines) {
        if (!isAvailable() || lines == null || lines.isEmpty()) return false;
        Hologram hologram = owned(id);
        if (hologram == null) return false;
        // Copying keeps later edits to the caller's list from reaching the hologram.
        hologram.lines(new ArrayList<>(lines));
        module.renderer().refreshNow(hologram.id());
        return true;
    }

    @Override
    public boolean move(String id, Location location) {
        if (!isAvailable() || location == null || location.getWorld() == null) return false;
        Hologram hologram = owned(id);
        if (hologram == null) return false;
        // Coordinates are rounded to three decimals the same way createOwned does it, so 10.12345
        // becomes 10.123.
        hologram.position(location.getWorld().getName(),
                HologramStore.round(location.getX()),
                HologramStore.round(location.getY()),
                HologramStore.round(location.getZ()));
        module.renderer().spawnNow(hologram.id());
        return true;
    }

    @Override
    public boolean remove(String id) {
        Hologram hologram = owned(id);
        if (hologram == null) return false;
        module.renderer().despawn(hologram.id());
        module.store().delete(hologram.id());
        return true;
    }

    @Override
    public boolean exists(String id) {
        return owned(id) != null;
    }

    @Override
    public int removeAll(String idPrefix) {
        if (!isAvailable() || idPrefix == null || idPrefix.isBlank()) return 0;
        // The prefix is normalised like an id and given a colon, so " Shop" becomes "shop:", which
        // matches "shop:sign" but not "shopx".
        String prefix = key(idPrefix) + ":";
        int removed = 0;
        // store.owned() returns a fresh list, so deleting entries inside this loop does not
        // disturb the iteration.
        for (Hologram hologram : module.store().owned()) {
            if (!hologram.id().startsWith(prefix)) continue;
            module.renderer().despawn(hologram.id());
            module.store().delete(hologram.id());
            removed++;
        }
        return removed;
    }

    @Override
    public List<String> ownedIds() {
        List<String> ids = new ArrayList<>();
        for (Hologram hologram : module.store().owned()) ids.add(hologram.id());
        return ids;
    }

    @Override
    public boolean createPersistent(String id, Location location, List<String> lines) {
        if (!isAvailable() || !valid(id) || location == null || location.getWorld() == null) return false;
        if (lines == null || lines.isEmpty()) return false;

        String key = key(id);
        // Never overwrite an existing hologram.
        if (module.store().get(key) != null) return false;

        // store.create sets the position 1.8 blocks above the given location, so a persistent
        // hologram sits higher than one made by create at the same spot.
        Hologram hologram = module.store().create(key, location, lines.get(0));
        if (lines.size() > 1) {
            // The starter method writes one line; set the full list and persist it.
            hologram.set("lines", new ArrayList<>(lines));
            hologram.lines(new ArrayList<>(lines));
        }
        // save writes the raw data to the file and then reloads the store, so refresh works from
        // the freshly read entry under this key.
        module.store().save(hologram);
        module.refresh(key);
        return true;
    }

    @Override
    public boolean deletePersistent(String id) {
        if (!isAvailable() || !valid(id)) return false;
        String key = key(id);
        Hologram hologram = module.store().get(key);
        // Only config-backed holograms; runtime ones belong to the plugin that made them.
        if (hologram == null || hologram.owned()) return false;
        // The entity is despawned first because store.delete only clears the model and the file.
        module.renderer().despawn(key);
        module.store().delete(key);
        return true;
    }

    @Override
    public List<String> persistentIds() {
        List<String> ids = new ArrayList<>();
        for (Hologram hologram : module.store().all().values()) {
            if (!hologram.owned()) ids.add(hologram.id());
        }
        return ids;
    }

    /** A hologram this service may touch, or null. Config-backed ones are off limits. */
    private Hologram owned(String id) {
        // A blank id or an unavailable module yields null, so remove and exists report false.
        if (!isAvailable() || !valid(id)) return null;
        Hologram hologram = module.store().get(key(id));
        return hologram != null && hologram.owned() ? hologram : null;
    }

    private static boolean valid(String id) {
        return id != null && !id.isBlank();
    }

    private static String key(String id) {
        return id.trim().toLowerCase(Locale.ROOT);
    }

    /** Finds which plugin is calling across the API boundary, to record it as the owner. */
    private String callerName() {
        // Frames from this plugin and from JDK packages are skipped. The first remaining frame
        // whose class sits under a plugin's main-class package names the owner, so
        // com.example.shop.Listener matches a plugin whose main class is
        // com.example.shop.ShopPlugin.
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            String owner = frame.getClassName();
            if (owner.startsWith("net.lorletix.essentials") || owner.startsWith("java.")
                    || owner.startsWith("jdk.") || owner.startsWith("sun.")) continue;
            for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
                if (owner.startsWith(plugin.getClass().getPackageName())) return plugin.getName();
            }
        }
        // When no frame matches any plugin, the owner becomes the plain-text
        // "hologram.unknown-plugin" message.
        return core.messages().plain(core.messages().render(null, "hologram.unknown-plugin"));
    }
}
