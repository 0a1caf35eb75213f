package net.lorletix.essentials.module.portal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.config.ConfigFile;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * The loaded portals and the chunk index over them, the wand selection, and
 * the create/link/delete/edit writes to the portal config.
 */
public final class PortalService {

    private final ShadowCore core;
    private ConfigFile config;

    /** id → portal, in config order. */
    private final Map<String, PortalModule.Portal> portals = new LinkedHashMap<>();

    /** Packed chunk key → the portals covering that chunk. */
    private final Map<Long, List<PortalModule.Portal>> byChunk = new HashMap<>();

    /** Wand selections, per player, dropped on quit. */
    private final Map<UUID, Location[]> selections = new ConcurrentHashMap<>();

    /** Marks the portal wand in its persistent data. */
    private final NamespacedKey wandKey;

    /** Persistent data key used for portal mirrors. */
    private final NamespacedKey mirrorKey;

    private PortalModule module;

    /**
     * Placeholder actions for a portal that does nothing yet; linking drops
     * them and unlinking puts the first back when nothing else is left.
     */
    static final String NOTHING_YET = "lang:portal.nothing-yet";
    private static final String NOTHING_YET_BEFORE =
            "message:<gray>This portal does nothing yet.";

    public PortalService(ShadowCore core) {
        this.core = core;
        this.wandKey = new NamespacedKey(core.plugin(), "portal-wand");
        this.mirrorKey = new NamespacedKey(core.plugin(), "portal-mirror");
    }

    // ── lifecycle ────────────────────────────────────────────────────

    void load(ConfigFile config) {
        this.config = config;
        portals.clear();
        byChunk.clear();
        // Rebuilds both maps from scratch, so every write below ends with load(config) to keep the
        // index in step with the saved file.
        portals.putAll(PortalModule.read(core, config));

        for (PortalModule.Portal p : portals.values()) {
            for (long chunk : PortalModule.chunkKeys(p)) {
                // A portal spanning several chunks is listed under each of them, so a lookup only
                // has to check one chunk's list.
                byChunk.computeIfAbsent(chunk, c -> new ArrayList<>()).add(p);
            }
        }
    }

    NamespacedKey mirrorKey() { return mirrorKey; }

    void module(PortalModule module) { this.module = module; }

    PortalModule module() { return module; }

    // ── queries ──────────────────────────────────────────────────────

    public boolean isEmpty() { return portals.isEmpty(); }

    public int count() { return portals.size(); }

    /** All portals, id → portal, in config order. */
    public Map<String, PortalModule.Portal> all() {
        // Returns the live map, not a copy; it is cleared and refilled on every load.
        return portals;
    }

    /**
     * The portal containing this location, or {@code null}. Looks up the
     * candidates indexed for the location's chunk, then checks each exactly.
     */
    public PortalModule.Portal at(Location to) {
        if (to == null || to.getWorld() == null) return null;
        // Only portals indexed for this chunk are tried; a location in a chunk no portal covers
        // returns null without scanning.
        List<PortalModule.Portal> candidates = byChunk.get(PortalModule.chunkKey(to));
        if (candidates == null) return null;

        String world = to.getWorld().getName();
        for (PortalModule.Portal p : candidates) {
            // Chunk keys carry no world, so portals in other worlds can share a list; the name
            // check, ignoring case, filters them out.
            if (!p.world().equalsIgnoreCase(world)) continue;
            if (p.contains(to)) return p;
        }
        return null;
    }

    // ── wand + selection ─────────────────────────────────────────────

    ItemStack wand(Player forPlayer) {
        ItemStack wand = new ItemStack(Material.BLAZE_ROD);
        ItemMeta meta = wand.getItemMeta();
        meta.displayName(core.messages().render(forPlayer, "portal.wand-name"));
        meta.lore(core.messages().renderLines(forPlayer, "portal.wand-lore"));
        // Tags the item so isWand can recognise it.
        meta.getPersistentDataContainer().set(wandKey, PersistentDataType.BYTE, (byte) 1);
        wand.setItemMeta(meta);
        return wand;
    }

    private boolean isWand(ItemStack item) {
        // Checking the material first skips reading item meta for anything that is not a blaze
        // rod.
        if (item == null || item.getType() != Material.BLAZE_ROD) return false;
        ItemMeta meta = item.getItemMeta();
        return meta != null
                && meta.getPersistentDataContainer().has(wandKey, PersistentDataType.BYTE);
    }

    /** The two corners a player has selected, or {@code null} if none. */
    Location[] selectionOf(Player player) {
        return selections.get(player.getUniqueId());
    }

    Listener wandListener() {
        return new WandListener();
    }

    private final class WandListener implements Listener {

        /**
         * Left-click sets corner 1, right-click corner 2, at the clicked block.
         */
        @EventHandler(priority = EventPriority.NORMAL)
        public void onInteract(PlayerInteractEvent event) {
            if (event.getClickedBlock() == null) return;
            if (!isWand(event.getItem())) return;

            Player player = event.getPlayer();
            if (!player.hasPermission("shadowessentials.command.portal")) return;

            // The array always has two slots; either corner stays null until its click happens, so
            // callers of selectionOf must check both.
            Location[] sel = selections.computeIfAbsent(
                    player.getUniqueId(), u -> new Location[2]);
            Location block = event.getClickedBlock().getLocation();

            if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
                sel[0] = block;
                // Cancelling stops the click from breaking or using the block while selecting.
                event.setCancelled(true);
                core.messages().send(player, "portal.corner-set",
                        "corner", "1", "position", pretty(block));
            } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                sel[1] = block;
                event.setCancelled(true);
                core.messages().send(player, "portal.corner-set",
                        "corner", "2", "position", pretty(block));
            }
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            // Selections live only for the session; without this the map would keep an entry per
            // player who ever used the wand.
            selections.remove(event.getPlayer().getUniqueId());
        }
    }

    static String pretty(Location l) {
        return l.getBlockX() + ", " + l.getBlockY() + ", " + l.getBlockZ();
    }

    /** The configured fill material, NETHER_PORTAL when unset or unknown. */
    Material defaultFill() {
        // A missing key yields "NETHER_PORTAL"; a blank or unmatched name also falls back below.
        String raw = config == null ? null : config.getString("creation.block", "NETHER_PORTAL");
        Material m = raw == null || raw.isBlank()
                ? null : Material.matchMaterial(raw.toLowerCase(java.util.Locale.ROOT));
        return m != null ? m : Material.NETHER_PORTAL;
    }

    /** Whether the material is solid. */
    static boolean isSolid(Material m) {
        return m != null && m.isSolid();
    }

    /** The configured frame material, OBSIDIAN when unset or unknown. */
    Material frameBlock() {
        String raw = config == null ? null : config.getString("creation.frame-block", "OBSIDIAN");
        Material m = raw == null || raw.isBlank()
                ? null : Material.matchMaterial(raw.toLowerCase(java.util.Locale.ROOT));
        return m != null ? m : Material.OBSIDIAN;
    }

    boolean fillsOnCreate() {
        // With no config loaded, filling defaults to on.
        return config == null || config.getBool("creation.fill", true);
    }

    /**
     * Set a portal's blocks to this material.
     *
     * @param onlyAir fill only air blocks, leaving existing blocks untouched
     * @return the number of blocks changed
     */
    int fill(PortalModule.Portal portal, Material material, boolean onlyAir) {
        org.bukkit.World world = Bukkit.getWorld(portal.world());
        if (world == null || material == null) return 0;

        int changed = 0;
        for (long cell : portal.allCells()) {
            org.bukkit.block.Block block = world.getBlockAt(
                    PortalShapes.x(cell), PortalShapes.y(cell), PortalShapes.z(cell));

            // With onlyAir, existing non-air blocks are left as they are and not counted.
            if (onlyAir && !block.getType().isAir()) continue;
            if (block.getType() == material) continue;

            // The false flag skips physics updates, so placed portal or fluid blocks are not
            // immediately removed or spread by neighbours.
            block.setType(material, false);
            changed++;
        }
        return changed;
    }

    /** Lay the frame; returns the number of blocks changed. */
    int placeFrame(org.bukkit.World world, Set<Long> frame, Material material) {
        int changed = 0;
        for (long cell : frame) {
            org.bukkit.block.Block block = world.getBlockAt(
                    PortalShapes.x(cell), PortalShapes.y(cell), PortalShapes.z(cell));
            // Blocks already of the target material are skipped, so the count reflects only real
            // changes.
            if (block.getType() == material) continue;
            block.setType(material, false);
            changed++;
        }
        return changed;
    }

    // ── writes ───────────────────────────────────────────────────────

    boolean create(String id, Location corner1, Location corner2, String action, BlockFace facing) {
        if (config == null || corner1 == null || corner2 == null) return false;

        // Ids are stored lower-cased; link, unlink, delete and edit lower-case their argument the
        // same way to find it.
        String key = id.toLowerCase(java.util.Locale.ROOT);
        String p = "portals." + key;

        // corner1 supplies the world name; corner2 is assumed to be in the same world.
        config.set(p + ".world", corner1.getWorld().getName());
        config.set(p + ".corner1.x", corner1.getBlockX());
        config.set(p + ".corner1.y", corner1.getBlockY());
        config.set(p + ".corner1.z", corner1.getBlockZ());
        config.set(p + ".corner2.x", corner2.getBlockX());
        config.set(p + ".corner2.y", corner2.getBlockY());
        config.set(p + ".corner2.z", corner2.getBlockZ());
        config.set(p + ".facing", facing == null ? null : facing.name());
        // A new portal starts with exactly one action, replacing any list already stored under
        // this id.
        config.set(p + ".actions", List.of(action));

        config.save();
        load(config);
        return true;
    }

    /**
     * Store a drawn shape: its bounding corners plus the explicit
     * {@code cells} list.
     */
    boolean createShaped(String id, org.bukkit.World world, Set<Long> cells,
                         BlockFace facing, String action) {
        if (config == null || world == null || cells == null || cells.isEmpty()) {
            return false;
        }

        // Order is minX, minY, minZ, maxX, maxY, maxZ, matching the corner1 and corner2 fields
        // below.
        int[] b = PortalShapes.bounds(cells);
        String p = "portals." + id.toLowerCase(java.util.Locale.ROOT);

        config.set(p + ".world", world.getName());
        config.set(p + ".corner1.x", b[0]);
        config.set(p + ".corner1.y", b[1]);
        config.set(p + ".corner1.z", b[2]);
        config.set(p + ".corner2.x", b[3]);
        config.set(p + ".corner2.y", b[4]);
        config.set(p + ".corner2.z", b[5]);
        config.set(p + ".facing", facing == null ? null : facing.name());

        List<String> written = new ArrayList<>(cells.size());
        // Cells are written as "x,y,z" text, which PortalShapes.parse reads back.
        for (long cell : cells) written.add(PortalShapes.text(cell));
        config.set(p + ".cells", written);

        config.set(p + ".actions", List.of(action));

        config.save();
        load(config);
        return true;
    }

    /**
     * The id this portal travels to, or {@code null} when it has no
     * {@code portal:} action.
     */
    static String linkOf(PortalModule.Portal p) {
        if (p == null) return null;
        for (String action : p.actions()) {
            // Only the first portal: action counts; the id after it is trimmed and lower-cased to
            // match stored keys.
            if (action.toLowerCase(java.util.Locale.ROOT).startsWith("portal:")) {
                return action.substring("portal:".length()).trim().toLowerCase(java.util.Locale.ROOT);
            }
        }
        return null;
    }

    /** The portal's actions minus travel and placeholder actions. */
    private static List<String> withoutTravel(PortalModule.Portal p) {
        List<String> kept = new ArrayList<>();
        for (String action : p.actions()) {
            String lower = action.toLowerCase(java.util.Locale.ROOT);
            if (lower.startsWith("portal:")) continue;
            // Placeholders are matched exactly, not ignoring case as for the travel prefix.
            if (action.equals(NOTHING_YET)) continue;
            if (action.equals(NOTHING_YET_BEFORE)) continue;
            kept.add(action);
        }
        return kept;
    }

    /**
     * Make {@code from} travel to {@code to}, keeping its other actions and
     * appending the travel action last.
     */
    boolean link(String from, String to) {
        if (config == null) return false;

        String key = from.toLowerCase(java.util.Locale.ROOT);
        String dest = to.toLowerCase(java.util.Locale.ROOT);
        PortalModule.Portal p = portals.get(key);
        // Both ends must already exist, and a portal may not link to itself.
        if (p == null || !portals.containsKey(dest) || key.equals(dest)) return false;

        // Any earlier travel action is dropped first, so a portal never holds two.
        List<String> actions = withoutTravel(p);
        actions.add("portal:" + dest);

        config.set("portals." + key + ".actions", actions);
        config.save();
        load(config);
        return true;
    }

    /**
     * Take the link back off, keeping whatever else the portal does. When no
     * other actions are left, the placeholder goes back in.
     */
    boolean unlink(String id) {
        if (config == null) return false;

        String key = id.toLowerCase(java.util.Locale.ROOT);
        PortalModule.Portal p = portals.get(key);
        // A portal with no travel action is left alone and reports false.
        if (p == null || linkOf(p) == null) return false;

        List<String> actions = withoutTravel(p);
        // Keeps the action list from being saved empty.
        if (actions.isEmpty()) actions.add(NOTHING_YET);

        config.set("portals." + key + ".actions", actions);
        config.save();
        load(config);
        return true;
    }

    boolean delete(String id) {
        if (config == null) return false;
        String key = id.toLowerCase(java.util.Locale.ROOT);
        if (!portals.containsKey(key)) return false;

        // Setting the section to null removes the whole portal entry from the config.
        config.set("portals." + key, null);
        config.save();
        load(config);
        return true;
    }

    /** The fields an edit may change. */
    static final List<String> FIELDS = List.of("permission", "cooldown", "cost", "vip",
            "playtime", "title", "denied-message", "trigger-block", "action",
            "fill-block", "facing",
            "ambient", "ambient-count", "ambient-distance", "ambient-interval",
            "mirror", "mirror-target", "mirror-distance", "mirror-depth",
            "mirror-refresh", "mirror-players");

    /**
     * Change one field of one portal.
     *
     * @param field one of {@link #FIELDS}
     * @param value the new value; for fields other than {@code action},
     *              {@code null}, "null" or "none" clears it
     */
    boolean edit(String id, String field, String value) {
        if (config == null) return false;

        String key = id.toLowerCase(java.util.Locale.ROOT);
        if (!portals.containsKey(key)) return false;

        String path = switch (field.toLowerCase(java.util.Locale.ROOT)) {
            case "permission" -> "permission";
            case "cooldown" -> "cooldown";
            case "cost" -> "cost.amount";
            case "vip" -> "requirements.vip-tier";
            case "playtime" -> "requirements.playtime";
            case "title" -> "effects.title";
            case "denied-message" -> "denied-message";
            case "trigger-block" -> "trigger-block";
            case "fill-block" -> "fill-block";
            case "facing" -> "facing";
            case "ambient" -> "effects.ambient.type";
            case "ambient-count" -> "effects.ambient.count";
            case "ambient-distance" -> "effects.ambient.distance";
            case "ambient-interval" -> "effects.ambient.interval";
            case "mirror" -> "mirror.enabled";
            case "mirror-target" -> "mirror.target";
            case "mirror-distance" -> "mirror.distance";
            case "mirror-depth" -> "mirror.depth";
            case "mirror-refresh" -> "mirror.refresh-ticks";
            case "mirror-players" -> "mirror.show-players";
            case "action" -> null; // replaces the whole list below
            // Empty string marks an unknown field, since null already means the action list.
            default -> "";          // sentinel: unknown field
        };
        if (path != null && path.isEmpty()) return false;

        if (path == null) {
            // The action list is replaced by this single value; "none" is not treated as a clear
            // here.
            config.set("portals." + key + ".actions", List.of(value));
        } else {
            config.set("portals." + key + "." + path, typed(path, value));
        }

        config.save();
        load(config);
        return true;
    }

    private static Object typed(String path, String value) {
        if (value == null
                || value.equalsIgnoreCase("null")
                || value.equalsIgnoreCase("none")) {
            return null;
        }
        // The cleared check above runs before trimming, so " none " with spaces is stored as text.
        String v = value.trim().toLowerCase(java.util.Locale.ROOT);
        if (path.endsWith("enabled") || path.endsWith("show-players")) {
            // Any other word, including a typo, stores false.
            return v.equals("true") || v.equals("on") || v.equals("yes") || v.equals("si");
        }
        // Numeric fields are stored as integers when they parse, as text otherwise.
        if (path.endsWith("count") || path.endsWith("distance") || path.endsWith("depth")
                || path.endsWith("interval") || path.endsWith("refresh-ticks")) {
            // The fallback is the untrimmed original, so a non-number is kept as the user typed
            // it.
            try { return Integer.parseInt(v); } catch (NumberFormatException e) { return value; }
        }
        return value;
    }
}
