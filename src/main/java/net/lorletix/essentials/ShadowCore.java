/*
 * Holds one instance of each shared service for the plugin and hands them out through plain
 * accessors. The package-private constructor builds them in dependency order from the plugin:
 * configuration first, then the services that read it, then the services that take the core
 * itself. A concurrent map lets modules publish objects by class and look them up at runtime.
 * Helpers build rank placeholder argument arrays and merge argument arrays. The startup time is
 * written back by the plugin once enabling finishes.
 */
package net.lorletix.essentials;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.lorletix.essentials.api.suite.SuiteRegistry;
import net.lorletix.essentials.core.action.ActionRunner;
import net.lorletix.essentials.core.command.CommandRegistry;
import net.lorletix.essentials.core.config.ConfigService;
import net.lorletix.essentials.core.diag.AuditLog;
import net.lorletix.essentials.core.diag.ErrorReporter;
import net.lorletix.essentials.core.diag.Profiler;
import net.lorletix.essentials.core.economy.EconomyBridge;
import net.lorletix.essentials.core.item.CustomItemRegistry;
import net.lorletix.essentials.core.module.ModuleManager;
import net.lorletix.essentials.core.protect.BuildProbe;
import net.lorletix.essentials.core.storage.StorageService;
import net.lorletix.essentials.core.task.Scheduler;
import net.lorletix.essentials.core.text.MessageService;
import net.lorletix.essentials.core.text.WordFilterService;
import net.lorletix.essentials.core.ui.ConfirmService;
import net.lorletix.essentials.core.ui.InputService;
import net.lorletix.essentials.core.ui.SpyService;
import net.lorletix.essentials.core.util.Cooldowns;
import net.lorletix.essentials.integration.LoginBridge;
import net.lorletix.essentials.integration.PlaceholderBridge;
import net.lorletix.essentials.integration.RankBridge;
import net.lorletix.essentials.integration.SuiteHooks;
import net.lorletix.essentials.integration.web.WebApiServer;
import net.lorletix.essentials.integration.web.WebhookService;

import org.bukkit.plugin.Plugin;

/** Everything modules need, created once and shared. */
public final class ShadowCore {

    private final Plugin plugin;
    private final Logger logger;
    private final ConfigService configs;
    private final WordFilterService wordFilter;
    private final SpyService spy;
    private final MessageService messages;
    private final StorageService storage;
    private final Scheduler scheduler;
    private final Cooldowns cooldowns = new Cooldowns();
    private final ErrorReporter errors;
    private final Profiler profiler = new Profiler();
    private final AuditLog audit;
    private final SuiteRegistry suite = new SuiteRegistry();
    private final EconomyBridge economy;
    private final CustomItemRegistry customItems;
    private final RankBridge ranks;
    private final LoginBridge login;
    private final PlaceholderBridge placeholders;
    private final WebhookService webhooks;
    private final WebApiServer webApi;
    private final CommandRegistry commands = new CommandRegistry();
    private final ConfirmService confirmations;
    private final InputService inputs;
    private final ModuleManager modules;
    private final BuildProbe buildProbe;
    private final SuiteHooks hooks = new SuiteHooks();
    private final ActionRunner actions;
    /**
     * Keyed by class so lookups need no shared interface. ConcurrentHashMap allows puts and gets
     * from several threads without outside locking, and it rejects null keys and values.
     */
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    /**
     * Stays 0 until the package-private setter is called at the end of enabling.
     */
    private long startupMillis;

    /**
     * Order matters: MessageService needs configs, AuditLog needs storage, and EconomyBridge needs
     * suite, which a field initializer has already set. Services given this receive a core that is
     * still being built, so anything they read from it in their own constructors must be assigned
     * above them or they see null.
     */
    ShadowCore(Plugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.configs = new ConfigService(plugin);
        this.messages = new MessageService(configs);
        this.storage = new StorageService(logger, plugin.getDataFolder());
        this.scheduler = new Scheduler(plugin);
        this.errors = new ErrorReporter(logger);
        this.audit = new AuditLog(storage);
        this.economy = new EconomyBridge(logger, suite);
        this.customItems = new CustomItemRegistry(logger);
        this.ranks = new RankBridge(logger);
        this.login = new LoginBridge(logger);
        // Receives the core before placeholders, webApi, confirmations, wordFilter, spy, inputs,
        // buildProbe and modules are assigned.
        this.actions = new ActionRunner(this);
        this.placeholders = new PlaceholderBridge(this);
        this.webhooks = new WebhookService(logger);
        this.webApi = new WebApiServer(this);
        this.confirmations = new ConfirmService(this);
        this.wordFilter = new WordFilterService(configs, logger);
        this.spy = new SpyService(this);
        this.inputs = new InputService(this);
        this.buildProbe = new BuildProbe(plugin, logger);
        this.modules = new ModuleManager(this);
    }

    public Plugin plugin() { return plugin; }
    public Logger logger() { return logger; }
    public ConfigService configs() { return configs; }
    public MessageService messages() { return messages; }
    public StorageService storage() { return storage; }
    public Scheduler scheduler() { return scheduler; }
    public Cooldowns cooldowns() { return cooldowns; }
    public RankBridge ranks() { return ranks; }
    public LoginBridge login() { return login; }
    public ActionRunner actions() { return actions; }
    public ErrorReporter errors() { return errors; }
    public Profiler profiler() { return profiler; }
    public AuditLog audit() { return audit; }
    public SuiteRegistry suite() { return suite; }
    public EconomyBridge economy() { return economy; }
    public CustomItemRegistry customItems() { return customItems; }
    public PlaceholderBridge placeholders() { return placeholders; }
    public WebhookService webhooks() { return webhooks; }
    public WebApiServer webApi() { return webApi; }
    public CommandRegistry commands() { return commands; }
    public ConfirmService confirmations() { return confirmations; }
    public WordFilterService wordFilter() { return wordFilter; }
    public SpyService spy() { return spy; }
    public InputService inputs() { return inputs; }
    public BuildProbe buildProbe() { return buildProbe; }
    public SuiteHooks hooks() { return hooks; }
    public ModuleManager modules() { return modules; }

    /** Rank prefix, suffix and group as message placeholder pairs. */
    public Object[] rankArgs(UUID player, String namePrefix) {
        // A null or empty prefix falls back to "rank". For example, prefix "owner" yields the keys
        // owner_prefix, owner_suffix and owner_group.
        String n = namePrefix == null || namePrefix.isEmpty() ? "rank" : namePrefix;
        // Six entries alternating key and value. Prefix and suffix go through
        // MessageService.formatted, while the group is passed as it is.
        return new Object[]{
                n + "_prefix", MessageService.formatted(ranks.prefix(player)),
                n + "_suffix", MessageService.formatted(ranks.suffix(player)),
                n + "_group", ranks.group(player)
        };
    }

    public Object[] rankArgs(UUID player) { return rankArgs(player, "rank"); }

    /** Merges extra argument pairs onto another argument array. */
    public static Object[] args(Object[] base, Object... extra) {
        // Arrays.copyOf pads the tail with nulls, and arraycopy then fills it. For example, a base
        // of length 6 plus 2 extras gives length 8 with the extras at index 6 and 7. A null base
        // throws NullPointerException.
        Object[] out = Arrays.copyOf(base, base.length + extra.length);
        System.arraycopy(extra, 0, out, base.length, extra.length);
        return out;
    }

    public String version() { return plugin.getPluginMeta().getVersion(); }
    public long startupMillis() { return startupMillis; }
    /**
     * Package-private so only code in this package can record the startup time.
     */
    void startupMillis(long ms) { this.startupMillis = ms; }

    /** Cross-module singletons so modules can find each other without coupling. */
    public <T> void publish(Class<T> type, T instance) { services.put(type, instance); }
    /**
     * Later lookups for the type return empty or null.
     */
    public void unpublish(Class<?> type) { services.remove(type); }
    @SuppressWarnings("unchecked")
    public <T> Optional<T> service(Class<T> type) {
        // The unchecked cast holds as long as entries only go in through publish, which ties the
        // value to its key type. The result is empty when nothing is published under that exact
        // class.
        return Optional.ofNullable((T) services.get(type));
    }
    @SuppressWarnings("unchecked")
    public <T> T serviceOrNull(Class<T> type) {
        // Same lookup as service, but it returns null instead of an empty Optional.
        return (T) services.get(type);
    }
}
