// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.flattener.ComponentFlattener;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.Server;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.util.CachedServerIcon;
import org.yaml.snakeyaml.Yaml;

/** The one running server: players, worlds, plug-ins, the tick and the permission rules. */
public final class StandInServer implements Server {

    public static final String MC_VERSION = "1.21.10";
    private static final java.util.logging.Formatter FORMAT = new java.util.logging.SimpleFormatter();
    // Plain text as a client shows it; a translated name (block.minecraft.oak_log) reads "Oak Log".
    static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.builder()
            .flattener(ComponentFlattener.basic().toBuilder().mapper(TranslatableComponent.class, StandInServer::translate).build())
            .build();
    // The vanilla enchantments; the registry makes each on first use.
    private static final List<String> ENCHANTMENTS = List.of("protection", "fire_protection", "feather_falling",
            "blast_protection", "projectile_protection", "respiration", "aqua_affinity", "thorns", "depth_strider",
            "frost_walker", "binding_curse", "soul_speed", "swift_sneak", "sharpness", "smite", "bane_of_arthropods",
            "knockback", "fire_aspect", "looting", "sweeping_edge", "efficiency", "silk_touch", "unbreaking", "fortune",
            "power", "punch", "flame", "infinity", "luck_of_the_sea", "lure", "loyalty", "impaling", "riptide",
            "channeling", "multishot", "quick_charge", "piercing", "mending", "vanishing_curse", "density", "breach",
            "wind_burst");

    private static volatile StandInServer instance;

    /** Where every output line goes; tests replace it. */
    public volatile Consumer<String> output = System.out::println;
    private final Object outputLock = new Object();

    private final File worldContainer;
    private final File stateFile;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInServices services = new StandInServices();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInCommands commands = new StandInCommands(this);
    private final StandInConsole console = new StandInConsole();
    private final Console verbs = new Console(this);
    private final Permissions permissions = new Permissions();
    private final ExecutorService asyncThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "standin-async");
        thread.setDaemon(true);
        return thread;
    });
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<File, PluginLoader> loaders = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<NamespacedKey, Enchantment> enchantments = new LinkedHashMap<>();
    private final Map<String, Tag<?>> tags = new LinkedHashMap<>();
    // Saved between runs like a real server's player data, ops and permissions.
    private final Map<UUID, Map<String, Object>> known = new LinkedHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Map<String, Boolean>> grants = new ConcurrentHashMap<>();
    private final Set<UUID> playedBefore = ConcurrentHashMap.newKeySet();
    private ItemFactory itemFactory;
    private ScoreboardManager scoreboardManager;
    private final Thread tickThread;
    private volatile boolean stopping;
    private volatile long ticks;
    volatile boolean paced;
    private double tickMillis;
    // When each tick of the last 15 minutes began, for the TPS.
    private final java.util.ArrayDeque<Long> tickStarts = new java.util.ArrayDeque<>();

    public StandInServer(File worldContainer) {
        this.worldContainer = worldContainer.getAbsoluteFile();
        this.stateFile = new File(this.worldContainer, "standin-server.yml");
        this.tickThread = Thread.currentThread();
        // One server at a time: one left running (a test that failed before stopping it) stops first, so its
        // plug-ins' listeners don't hear this server's events.
        if (instance != null) instance.shutdown();
        instance = this;
        Bukkit.setServer(null);
        Bukkit.setServer(this);
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String name = record.getLoggerName();
                String text = "[" + record.getLevel() + "] "
                        + (name == null || name.isEmpty() || name.equals("Minecraft") ? "" : "[" + name + "] ")
                        + FORMAT.formatMessage(record);
                if (record.getThrown() != null) text += "\n" + trace(record.getThrown());
                out(text);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        itemFactory = new StandInItemFactory();
        scoreboardManager = new StandInScoreboardManager();
        readState();
        StandInWorld world = new StandInWorld("world", World.Environment.NORMAL, null);
        new File(this.worldContainer, "world").mkdirs();
        world.load(new File(this.worldContainer, "world"));
        worlds.put("world", world);
    }

    public static StandInServer get() {
        return instance;
    }

    /** Runs one console line, as typed. */
    public void console(String line) {
        verbs.run(line);
    }

    /** Runs n ticks: at once, or 20 a second when paced (the console server; the plug-in reads the wall clock). */
    public void tick(int n) {
        long next = System.nanoTime();
        for (int i = 0; i < n; i++) {
            if (paced) {
                next += 50_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) java.util.concurrent.locks.LockSupport.parkNanos(wait);
            }
            tick();
        }
    }

    public void shutdown() {
        disable();
        asyncThread.shutdownNow();
        Bukkit.setServer(null);
        if (instance == this) instance = null;
    }

    /** Prints one output line. */
    public void out(String line) {
        synchronized (outputLock) {
            output.accept(line);
        }
    }

    /** Prints {@code [who] text}, each line of a multi-line text with the prefix. */
    public void show(String who, String text) {
        for (String line : text.split("\n", -1)) out("[" + who + "] " + line);
    }

    static String plain(Component component) {
        return component == null ? "" : PLAIN.serialize(component);
    }

    private static String translate(TranslatableComponent component) {
        if (component.fallback() != null) return component.fallback();
        String key = component.key();
        StringBuilder out = new StringBuilder();
        // Only the last dotted segment is title-cased, so block.minecraft.tnt reads "Tnt" where
        // the English client shows "TNT".
        for (String word : key.substring(key.lastIndexOf('.') + 1).split("_")) {
            if (!word.isEmpty()) out.append(out.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    static String trace(Throwable thrown) {
        java.io.StringWriter writer = new java.io.StringWriter();
        thrown.printStackTrace(new java.io.PrintWriter(writer));
        return writer.toString().stripTrailing();
    }

    // -- plug-ins --

    /** A jar or folder with plugin.yml at its root, or {@code x.jar!/dir}: the plug-in whose plugin.yml is in dir (stubs/plugins). */
    public JavaPlugin loadPlugin(File jar) {
        try {
            String path = jar.getPath();
            int cut = path.indexOf(".jar!/") + 4;
            File file = (cut < 4 ? jar : new File(path.substring(0, cut))).getAbsoluteFile();
            // The plug-ins of one jar share its class loader.
            PluginLoader loader = loaders.get(file);
            if (loader == null) loaders.put(file, loader = new PluginLoader(file.toURI().toURL()));
            Map<String, Object> yml = readPluginYml(cut < 4 ? loader : new URLClassLoader(new URL[] {
                    java.net.URI.create("jar:" + file.toURI() + path.substring(cut) + "/").toURL()}, null));
            File data = new File(new File(worldContainer, "plugins"), String.valueOf(yml.get("name")));
            return load(loader, yml, data, file);
        } catch (Exception e) {
            throw new IllegalStateException("Could not load " + jar + ": " + e, e);
        }
    }

    /** A plug-in jar's class loader: as on a real server, it also finds the classes of the other plug-ins. */
    private final class PluginLoader extends URLClassLoader {

        PluginLoader(URL url) {
            super(new URL[] {url}, StandInServer.class.getClassLoader());
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return own(name);
            } catch (ClassNotFoundException e) {
                for (PluginLoader other : List.copyOf(loaders.values())) {
                    if (other == this) continue;
                    try {
                        return other.own(name);
                    } catch (ClassNotFoundException ignored) {
                        // not that jar's
                    }
                }
                throw e;
            }
        }

        private Class<?> own(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : super.findClass(name);
            }
        }
    }

    public JavaPlugin loadPlugin(ClassLoader loader, File dataFolder) {
        try {
            return load(loader, readPluginYml(loader), dataFolder, null);
        } catch (Exception e) {
            throw new IllegalStateException("Could not load the plug-in: " + e, e);
        }
    }

    private static Map<String, Object> readPluginYml(ClassLoader loader) throws Exception {
        URL url = loader instanceof URLClassLoader own ? own.findResource("plugin.yml") : null;
        if (url == null) url = loader.getResource("plugin.yml");
        if (url == null) throw new IllegalStateException("no plugin.yml");
        try (InputStream in = url.openStream()) {
            return new Yaml().load(in);
        }
    }

    private JavaPlugin load(ClassLoader loader, Map<String, Object> yml, File dataFolder, File jar) throws Exception {
        StandInMeta meta = new StandInMeta(yml);
        permissions.declare(meta.permissions());
        Class<?> main = Class.forName(meta.getMainClass(), true, loader);
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        plugin.init(this, meta, dataFolder, jar, loader, commands.lifecycle(plugin));
        plugins.add(plugin);
        plugin.getLogger().info("Loading server plugin " + meta.getName() + " v" + meta.getVersion());
        plugin.onLoad();
        return plugin;
    }

    /**
     * Enables every loaded plug-in after the loaded ones its depend and softdepend name (disabling goes the other
     * way), then fires COMMANDS so their registrars receive the commands.
     */
    public void enable() {
        List<JavaPlugin> order = new ArrayList<>();
        Set<JavaPlugin> seen = new java.util.HashSet<>();
        for (JavaPlugin plugin : plugins) after(plugin, order, seen);
        plugins.clear();
        plugins.addAll(order);
        for (JavaPlugin plugin : order) enable(plugin);
        commands.fireCommands();
    }

    // Puts the plug-ins it names, then the plug-in, in order; a cycle is cut where it closes.
    private void after(JavaPlugin plugin, List<JavaPlugin> order, Set<JavaPlugin> seen) {
        if (!seen.add(plugin)) return;
        for (String name : ((StandInMeta) plugin.getPluginMeta()).named("depend", "softdepend")) {
            if (pluginManager.getPlugin(name) instanceof JavaPlugin named) after(named, order, seen);
        }
        order.add(plugin);
    }

    void enable(JavaPlugin plugin) {
        if (plugin.isEnabled()) return;
        // A plug-in whose depend is not loaded stays loaded here, with its onLoad already run, and
        // is only left disabled; a real server refuses to load such a plug-in at all.
        List<String> missing = ((StandInMeta) plugin.getPluginMeta()).named("depend").stream()
                .filter(name -> pluginManager.getPlugin(name) == null).toList();
        if (!missing.isEmpty()) {
            logger.severe("Could not enable " + plugin.getName() + ": unknown dependencies " + missing);
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName() + " (Is it up to date?)", t);
            disable(plugin);
            return;
        }
        if (plugin.isEnabled()) pluginManager.callEvent(new PluginEnableEvent(plugin));
    }

    public void disable() {
        stopping = true;
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        for (JavaPlugin plugin : reversed) disable(plugin);
        saveState();
        for (World world : getWorlds()) ((StandInWorld) world).save(new File(worldContainer, world.getName()));
    }

    void disable(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || !java.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        pluginManager.callEvent(new PluginDisableEvent(plugin));
        try {
            java.setEnabled(false);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        scheduler.cancelAll(plugin);
        services.unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    List<JavaPlugin> plugins() {
        return plugins;
    }

    // -- ticking and threads --

    /** Advances one tick: due tasks run, each world's clock moves on. */
    public void tick() {
        long start = System.nanoTime();
        ticks++;
        synchronized (tickStarts) {
            tickStarts.addLast(start);
            while (start - tickStarts.peekFirst() > 900_000_000_000L) tickStarts.removeFirst();
        }
        scheduler.runDue(ticks);
        for (World world : getWorlds()) ((StandInWorld) world).tick();
        if (ticks % 8 == 0) for (World world : getWorlds()) ((StandInWorld) world).hoppers();
        tickMillis = tickMillis * 0.9 + (System.nanoTime() - start) / 1e6 * 0.1;
    }

    public long currentTick() {
        return ticks;
    }

    /** Runs work off the tick thread, as async events and tasks run, and waits for it. */
    void offThread(Runnable work) {
        if (Thread.currentThread().getName().equals("standin-async")) {
            work.run();
            return;
        }
        Future<?> future = asyncThread.submit(work);
        try {
            future.get();
        } catch (java.util.concurrent.ExecutionException e) {
            logger.log(Level.SEVERE, "Async work failed", e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Fires an event the way the server fires it: async events off the tick thread. */
    public <E extends Event> E fire(E event) {
        // An async event is handed to the async thread and the caller waits for its listeners to
        // finish; a real server fires such events from other threads to begin with, and firing one
        // from the main thread throws IllegalStateException.
        if (event.isAsynchronous()) offThread(() -> pluginManager.callEvent(event));
        else pluginManager.callEvent(event);
        return event;
    }

    // -- players, ops and permissions --

    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    synchronized void addPlayer(StandInPlayer player) {
        UUID id = player.getUniqueId();
        if (known.containsKey(id)) playedBefore.add(id);
        Map<String, Object> entry = known.computeIfAbsent(id, k -> new LinkedHashMap<>());
        entry.put("name", player.getName());
        online.put(id, player);
        saveState();
    }

    synchronized void removePlayer(StandInPlayer player) {
        online.remove(player.getUniqueId());
        rememberLocation(player);
        saveState();
    }

    private void rememberLocation(Player player) {
        Location at = player.getLocation();
        Map<String, Object> entry = known.computeIfAbsent(player.getUniqueId(), k -> new LinkedHashMap<>());
        entry.put("name", player.getName());
        if (at != null && at.getWorld() != null) {
            entry.put("location", List.of(at.getWorld().getName(), at.getX(), at.getY(), at.getZ(),
                    (double) at.getYaw(), (double) at.getPitch()));
        }
    }

    /** Where a returning player logged out, or null. */
    synchronized Location lastLocation(UUID id) {
        Map<String, Object> entry = known.get(id);
        if (entry == null || !(entry.get("location") instanceof List<?> l) || l.size() < 6) return null;
        World world = getWorld(String.valueOf(l.get(0)));
        if (world == null) return null;
        return new Location(world, num(l.get(1)), num(l.get(2)), num(l.get(3)), (float) num(l.get(4)), (float) num(l.get(5)));
    }

    private static double num(Object o) {
        return o instanceof Number n ? n.doubleValue() : 0;
    }

    /** Whether the player had joined before the current session began. */
    public synchronized boolean hasPlayedBefore(UUID id) {
        return online.containsKey(id) ? playedBefore.contains(id) : known.containsKey(id);
    }

    synchronized String knownName(UUID id) {
        Map<String, Object> entry = known.get(id);
        return entry == null ? null : (String) entry.get("name");
    }

    public boolean isOp(UUID id) {
        return ops.contains(id);
    }

    public void setOp(UUID id, boolean op) {
        if (op ? ops.add(id) : ops.remove(id)) saveState();
    }

    /** Grants or denies a node to a player, as a permissions plug-in would. */
    public void setPermission(UUID id, String node, boolean value) {
        grants.computeIfAbsent(id, k -> new ConcurrentHashMap<>()).put(node.toLowerCase(Locale.ROOT), value);
        saveState();
    }

    /** The permission rules: explicit grants, then ops hold every node, then plugin.yml defaults. */
    public boolean hasPermission(UUID id, String node) {
        return permissions.has(isOp(id), grants.getOrDefault(id, Map.of()), node);
    }

    /** Every node the player holds or is denied, with its value. */
    public Map<String, Boolean> permissions(UUID id) {
        return permissions.effective(isOp(id), grants.getOrDefault(id, Map.of()));
    }

    Permissions permissionRules() {
        return permissions;
    }

    @SuppressWarnings("unchecked")
    private void readState() {
        if (!stateFile.isFile()) return;
        try (Reader reader = Files.newBufferedReader(stateFile.toPath())) {
            Map<String, Object> state = new Yaml().load(reader);
            if (state == null) return;
            ((Map<String, Map<String, Object>>) state.getOrDefault("players", Map.of()))
                    .forEach((id, entry) -> known.put(UUID.fromString(id), new LinkedHashMap<>(entry)));
            for (Object id : (List<Object>) state.getOrDefault("ops", List.of())) ops.add(UUID.fromString(id.toString()));
            ((Map<String, Map<String, Boolean>>) state.getOrDefault("permissions", Map.of()))
                    .forEach((id, nodes) -> grants.put(UUID.fromString(id), new ConcurrentHashMap<>(nodes)));
        } catch (Exception e) {
            logger.warning("Could not read " + stateFile + ": " + e);
        }
    }

    private synchronized void saveState() {
        synchronized (online) {
            for (StandInPlayer player : online.values()) rememberLocation(player);
        }
        Map<String, Object> state = new LinkedHashMap<>();
        Map<String, Object> players = new LinkedHashMap<>();
        known.forEach((id, entry) -> players.put(id.toString(), entry));
        state.put("players", players);
        state.put("ops", ops.stream().map(UUID::toString).toList());
        Map<String, Object> perms = new LinkedHashMap<>();
        grants.forEach((id, nodes) -> perms.put(id.toString(), nodes));
        state.put("permissions", perms);
        try (Writer writer = Files.newBufferedWriter(stateFile.toPath())) {
            new Yaml().dump(state, writer);
        } catch (Exception e) {
            logger.warning("Could not write " + stateFile + ": " + e);
        }
    }

    public StandInPlayer player(String name) {
        return (StandInPlayer) getPlayerExact(name);
    }

    // -- Server --

    @Override
    public String getVersion() {
        return "standin (MC: " + MC_VERSION + ")";
    }

    @Override
    public String getMinecraftVersion() {
        return MC_VERSION;
    }

    @Override
    public int getMaxPlayers() {
        // Fixed at 20, where a real server reads max-players from server.properties.
        return 20;
    }

    @Override
    public boolean getOnlineMode() {
        // Always false, where a real server reads online-mode from server.properties and defaults
        // it to true.
        return false;
    }

    @Override
    public boolean isStopping() {
        return stopping;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** Ticks done per second over the last 1, 5 and 15 minutes (or since the first tick, if later), capped at 20. */
    @Override
    public double[] getTPS() {
        long now = System.nanoTime();
        double[] tps = new double[3];
        int[] minutes = {1, 5, 15};
        synchronized (tickStarts) {
            for (int i = 0; i < 3 && !tickStarts.isEmpty(); i++) {
                long from = Math.max(now - minutes[i] * 60_000_000_000L, tickStarts.peekFirst());
                long done = tickStarts.stream().filter(t -> t >= from).count();
                tps[i] = Math.min(20, done * 1e9 / (now - from));
            }
        }
        return tps;
    }

    @Override
    public double getAverageTickTime() {
        return tickMillis;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            // A snapshot copy, so players who join or leave later don't show in it, where Bukkit
            // returns a live unmodifiable view.
            return List.copyOf(online.values());
        }
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (Player player : getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(lower)
                    && player.getName().length() - lower.length() < delta) {
                found = player;
                delta = player.getName().length() - lower.length();
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers()) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        // A fresh StandInOfflinePlayer is made on every call for an offline id, where Bukkit keeps
        // and returns one cached object per id.
        return player != null ? player : new StandInOfflinePlayer(id, knownName(id));
    }

    @Override
    public synchronized OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player player = getPlayerExact(name);
        if (player != null) return player;
        for (Map.Entry<UUID, Map<String, Object>> entry : known.entrySet()) {
            if (name.equalsIgnoreCase(String.valueOf(entry.getValue().get("name")))) {
                return new StandInOfflinePlayer(entry.getKey(), (String) entry.getValue().get("name"));
            }
        }
        return null;
    }

    @Override
    public PlayerProfile createProfile(String name) {
        return new StandInProfile(null, name);
    }

    @Override
    public PlayerProfile createProfile(UUID uuid, String name) {
        return new StandInProfile(uuid, name);
    }

    @Override
    public Entity getEntity(UUID uuid) {
        Player player = getPlayer(uuid);
        if (player != null) return player;
        for (World world : getWorlds()) {
            for (Entity entity : world.getEntities()) if (entity.getUniqueId().equals(uuid)) return entity;
        }
        return null;
    }

    @Override
    public List<World> getWorlds() {
        synchronized (worlds) {
            return new ArrayList<>(worlds.values());
        }
    }

    @Override
    public World getWorld(String name) {
        // Bukkit's getWorld only looks up loaded worlds and gives null otherwise; this one creates
        // and loads world_nether or world_the_end on first request, firing WorldLoadEvent, and
        // gives null for any other missing name.
        World world;
        synchronized (worlds) {
            world = worlds.get(name);
        }
        // The nether and the end exist once something asks for them.
        if (world == null && name.equals("world_nether")) return createWorld(new WorldCreator(name).environment(World.Environment.NETHER));
        if (world == null && name.equals("world_the_end")) return createWorld(new WorldCreator(name).environment(World.Environment.THE_END));
        return world;
    }

    @Override
    public World getWorld(UUID uid) {
        for (World world : getWorlds()) if (world.getUID().equals(uid)) return world;
        return null;
    }

    @Override
    public World createWorld(WorldCreator creator) {
        World world;
        synchronized (worlds) {
            world = worlds.get(creator.name());
            if (world != null) return world;
            // A world folder keeps its seed in level.dat, as a real one does.
            File level = new File(worldContainer, creator.name() + "/level.dat");
            long seed = creator.seed();
            try {
                if (level.isFile()) seed = Long.parseLong(Files.readString(level.toPath()).strip());
                else {
                    level.getParentFile().mkdirs();
                    Files.writeString(level.toPath(), Long.toString(seed));
                }
            } catch (java.io.IOException | NumberFormatException ignored) {
            }
            world = new StandInWorld(creator.name(), creator.environment(), creator.generator(), seed);
            ((StandInWorld) world).load(level.getParentFile());
            worlds.put(creator.name(), world);
        }
        // Only WorldLoadEvent fires here; a real server fires WorldInitEvent before it.
        fire(new WorldLoadEvent(world));
        return world;
    }

    @Override
    public boolean unloadWorld(World world, boolean save) {
        if (world == null || world == getWorlds().get(0) || !world.getPlayers().isEmpty()) return false;
        if (fire(new WorldUnloadEvent(world)).isCancelled()) return false;
        if (save) ((StandInWorld) world).save(new File(worldContainer, world.getName()));
        synchronized (worlds) {
            return worlds.remove(world.getName(), world);
        }
    }

    @Override
    public File getWorldContainer() {
        return worldContainer;
    }

    @Override
    public BlockData createBlockData(Material material) {
        return StandInBlockData.of(material);
    }

    @Override
    public ItemFactory getItemFactory() {
        return itemFactory;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Keyed> Registry<T> getRegistry(Class<T> type) {
        // Every registry but Enchantment's is null here, while the real server has registries for
        // many other keyed types.
        if (type != Enchantment.class) return null;
        return (Registry<T>) new Registry<Enchantment>() {
            @Override
            public Enchantment get(NamespacedKey key) {
                // Only the minecraft namespace and the names in ENCHANTMENTS resolve; anything
                // else, such as a data-pack enchantment, gives null.
                if (key == null || !key.getNamespace().equals(NamespacedKey.MINECRAFT) || !ENCHANTMENTS.contains(key.getKey())) {
                    return null;
                }
                // No computeIfAbsent: making the first one runs Enchantment's static fields, which get() again.
                synchronized (enchantments) {
                    Enchantment made = enchantments.get(key);
                    if (made != null) return made;
                }
                Enchantment fresh = new StandInEnchantment(key);
                synchronized (enchantments) {
                    return enchantments.computeIfAbsent(key, k -> fresh);
                }
            }

            @Override
            public Iterator<Enchantment> iterator() {
                List<Enchantment> all = new ArrayList<>();
                for (String name : ENCHANTMENTS) all.add(get(NamespacedKey.minecraft(name)));
                return all.iterator();
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Keyed> Tag<T> getTag(String registry, NamespacedKey tag, Class<T> clazz) {
        synchronized (tags) {
            // Tags come only from Tag's static constants plus the ore tags built below, where a
            // real server loads every tag its data packs define; each block tag is also filed as
            // an item tag of the same key, and a tag that is empty or whose first value is not a
            // Material is filed under entity_types.
            if (tags.isEmpty()) {
                for (Field field : Tag.class.getFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) continue;
                    try {
                        Tag<?> value = (Tag<?>) field.get(null);
                        Object sample = value.getValues().stream().findFirst().orElse(null);
                        String kind = sample instanceof Material m ? (m.isBlock() ? "blocks" : "items") : "entity_types";
                        tags.put(kind + "|" + value.getKey(), value);
                        if (kind.equals("blocks")) tags.put("items|" + value.getKey(), value);
                    } catch (IllegalAccessException ignored) {
                    }
                }
            }
            Tag<?> found = tags.get(registry + "|" + tag);
            // The vanilla ore tags: minecraft:<ore>_ores, with the deepslate and nether variants.
            if (found == null && clazz == Material.class && tag.getNamespace().equals(NamespacedKey.MINECRAFT)
                    && tag.getKey().endsWith("_ores") && !registry.equals("entity_types")) {
                // For minecraft:gold_ores, ore is GOLD_ORE, so GOLD_ORE and every Material ending
                // in _GOLD_ORE, such as DEEPSLATE_GOLD_ORE and NETHER_GOLD_ORE, are tagged.
                String ore = tag.getKey().substring(0, tag.getKey().length() - 5).toUpperCase(Locale.ROOT) + "_ORE";
                Set<Material> values = new LinkedHashSet<>();
                for (Material m : Material.values()) if (m.name().equals(ore) || m.name().endsWith("_" + ore)) values.add(m);
                if (!values.isEmpty()) found = new MaterialTag(tag, Set.copyOf(values));
            }
            return (Tag<T>) found;
        }
    }

    private record MaterialTag(NamespacedKey getKey, Set<Material> getValues) implements Tag<Material> {
        @Override
        public boolean isTagged(Material item) {
            return getValues.contains(item);
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        for (JavaPlugin plugin : plugins) {
            if (((StandInMeta) plugin.getPluginMeta()).commands().contains(name.toLowerCase(Locale.ROOT))) {
                // A new PluginCommand is made on each call, where Bukkit returns the one instance
                // registered for that command.
                return new PluginCommand(name, plugin);
            }
        }
        return null;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return commands.dispatch(sender, commandLine);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size) {
        return new StandInInventory(owner, size, null, InventoryType.CHEST);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new StandInInventory(owner, size, title, InventoryType.CHEST);
    }

    @Override
    public CachedServerIcon loadServerIcon(File file) throws Exception {
        return loadServerIcon(ImageIO.read(file));
    }

    @Override
    public CachedServerIcon loadServerIcon(BufferedImage image) throws Exception {
        if (image == null) throw new IllegalArgumentException("Not an image");
        if (image.getWidth() != 64 || image.getHeight() != 64) throw new IllegalArgumentException("Must be 64 pixels wide and high");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "PNG", bytes);
        String data = "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes.toByteArray());
        return () -> data;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return scheduler;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler;
    }

    @Override
    public boolean isGlobalTickThread() {
        return Thread.currentThread() == tickThread;
    }

    @Override
    public boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ) {
        // The world and chunk are ignored; Folia answers by which region thread owns them.
        return isGlobalTickThread();
    }

    @Override
    public boolean isOwnedByCurrentRegion(Location location) {
        return isGlobalTickThread();
    }

    @Override
    public boolean isOwnedByCurrentRegion(Entity entity) {
        return isGlobalTickThread();
    }

    // -- the parts, for the other stand-in classes --

    public StandInScheduler scheduler() {
        return scheduler;
    }

    public StandInCommands commands() {
        return commands;
    }

    public StandInPluginManager pluginManager() {
        return pluginManager;
    }

    public StandInConsole console() {
        return console;
    }
}
