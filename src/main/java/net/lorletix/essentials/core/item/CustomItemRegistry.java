/*
 * Turns text references of the form namespace:id into ItemStacks through adapters for installed
 * custom-item plugins, and maps stacks back to such references. detect() must run first: it clears
 * the adapter map and adds each adapter whose plugin the server reports as loaded, keyed by
 * lowercase namespace in registration order. resolve() splits a reference at its first colon and
 * hands the id to the matching adapter, while identify() asks each adapter in turn and takes the
 * first non-blank id. Adapters reach the plugins' APIs only through reflection and turn any
 * exception into null. Failed lookups are warned about once per reference string.
 */
package net.lorletix.essentials.core.item;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

public final class CustomItemRegistry {

    private final Logger logger;
    private final Map<String, Adapter> adapters = new LinkedHashMap<>();
    /**
     * References already warned about; detect() does not clear this list, so each failing
     * reference is logged once for the life of the registry.
     */
    private final List<String> reportedMisses = new ArrayList<>();

    public CustomItemRegistry(Logger logger) {
        this.logger = logger;
    }

    /**
     * Clearing first lets a repeated call drop adapters whose plugin is no longer present. The two
     * reflective adapters pass true, so a builder returned by their create method is built into a
     * stack.
     */
    public void detect() {
        adapters.clear();
        register(new ReflectiveAdapter("oraxen", "Oraxen", "io.th0rgal.oraxen.api.OraxenItems",
                "getItemById", "getIdByItem", true));
        register(new ReflectiveAdapter("nexo", "Nexo", "com.nexomc.nexo.api.NexoItems",
                "itemFromId", "idFromItem", true));
        register(new ItemsAdderAdapter());
        register(new MmoItemsAdapter());
        if (adapters.isEmpty()) {
            logger.info("No custom item plugin detected; kits use vanilla items only.");
        } else {
            logger.info("Custom item plugins detected: " + String.join(", ", adapters.keySet()));
        }
    }

    /**
     * Presence is decided by plugin name only; if the API class later fails to load, the adapter
     * just returns null.
     */
    private void register(Adapter adapter) {
        if (Bukkit.getPluginManager().getPlugin(adapter.pluginName()) == null) {
            return;
        }
        adapters.put(adapter.namespace(), adapter);
    }

    public boolean isEmpty() {
        return adapters.isEmpty();
    }

    public List<String> namespaces() {
        return new ArrayList<>(adapters.keySet());
    }

    /**
     * True only when a non-empty prefix comes before the first colon and that prefix, lowercased,
     * is a registered namespace. With an adapter under "foo", "FOO:sword" matches while ":sword"
     * and "stone" do not. The id part is not checked.
     */
    public boolean isCustomReference(String raw) {
        if (raw == null) {
            return false;
        }
        int colon = raw.indexOf(':');
        return colon > 0 && adapters.containsKey(raw.substring(0, colon).toLowerCase(Locale.ROOT));
    }

    /**
     * Only the namespace is lowercased; the id after the first colon keeps its case and may
     * contain further colons, as the type:id form of the last registered adapter needs.
     */
    public Optional<ItemStack> resolve(String reference) {
        if (reference == null) {
            return Optional.empty();
        }
        // A missing or leading colon gives empty without any warning, unlike the failures below.
        int colon = reference.indexOf(':');
        if (colon <= 0) {
            return Optional.empty();
        }
        String namespace = reference.substring(0, colon).toLowerCase(Locale.ROOT);
        String id = reference.substring(colon + 1);
        Adapter adapter = adapters.get(namespace);
        if (adapter == null) {
            reportOnce(reference, "no plugin is installed for namespace '" + namespace + "'");
            return Optional.empty();
        }
        // A null result and a thrown exception both end as empty, each with one warning for this
        // reference.
        try {
            ItemStack stack = adapter.create(id);
            if (stack == null) {
                reportOnce(reference, adapter.pluginName() + " has no item with that id");
                return Optional.empty();
            }
            return Optional.of(stack);
        } catch (Exception e) {
            reportOnce(reference, adapter.pluginName() + " failed: " + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Air and null give empty at once. Adapters are tried in registration order and the first
     * non-blank id wins, prefixed with that adapter's namespace; an exception from one adapter
     * just moves on to the next.
     */
    public Optional<String> identify(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) {
            return Optional.empty();
        }
        for (Adapter adapter : adapters.values()) {
            try {
                String id = adapter.identify(stack);
                if (id != null && !id.isBlank()) {
                    return Optional.of(adapter.namespace() + ":" + id);
                }
            } catch (Exception ignored) {
            }
        }
        return Optional.empty();
    }

    /**
     * Lookup in the list is linear in the number of distinct references that have failed.
     */
    private void reportOnce(String reference, String reason) {
        if (reportedMisses.contains(reference)) {
            return;
        }
        reportedMisses.add(reference);
        logger.warning("Custom item '" + reference + "' could not be resolved: " + reason);
    }

    /**
     * The registry reads a null from create as an unknown id, and a null or blank from identify as
     * no match.
     */
    public interface Adapter {
        String namespace();

        String pluginName();

        ItemStack create(String id);

        String identify(ItemStack stack);
    }

    private static final class ReflectiveAdapter implements Adapter {
        private final String namespace;
        private final String pluginName;
        private final String className;
        private final String createMethod;
        private final String identifyMethod;
        /**
         * When true, a result that is not an ItemStack is treated as a builder, and its public
         * no-argument build() is invoked.
         */
        private final boolean createReturnsBuilder;
        /**
         * API class, loaded on first use and then reused; it stays null while the class cannot be
         * found, so each call retries the lookup.
         */
        private Class<?> type;

        ReflectiveAdapter(String namespace, String pluginName, String className, String createMethod,
                          String identifyMethod, boolean createReturnsBuilder) {
            this.namespace = namespace;
            this.pluginName = pluginName;
            this.className = className;
            this.createMethod = createMethod;
            this.identifyMethod = identifyMethod;
            this.createReturnsBuilder = createReturnsBuilder;
        }

        private Class<?> type() throws ClassNotFoundException {
            if (type == null) {
                type = Class.forName(className);
            }
            return type;
        }

        @Override
        public String namespace() {
            return namespace;
        }

        @Override
        public String pluginName() {
            return pluginName;
        }

        @Override
        public ItemStack create(String id) {
            try {
                Method method = type().getMethod(createMethod, String.class);
                Object result = method.invoke(null, id);
                if (result == null) {
                    return null;
                }
                if (result instanceof ItemStack stack) {
                    return stack.clone();
                }
                if (!createReturnsBuilder) {
                    return null;
                }
                Method build = result.getClass().getMethod("build");
                Object built = build.invoke(result);
                if (!(built instanceof ItemStack item)) {
                    return null;
                }
                return item.clone();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String identify(ItemStack stack) {
            try {
                Method method = type().getMethod(identifyMethod, ItemStack.class);
                Object result = method.invoke(null, stack);
                return result == null ? null : String.valueOf(result);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Creation calls the static getInstance(id) for a custom stack object and then its
     * getItemStack(); identification goes through byItemStack and getNamespacedID.
     */
    private static final class ItemsAdderAdapter implements Adapter {
        private Class<?> type;

        private Class<?> type() throws ClassNotFoundException {
            if (type == null) {
                type = Class.forName("dev.lone.itemsadder.api.CustomStack");
            }
            return type;
        }

        @Override
        public String namespace() {
            return "itemsadder";
        }

        @Override
        public String pluginName() {
            return "ItemsAdder";
        }

        @Override
        public ItemStack create(String id) {
            try {
                Object custom = type().getMethod("getInstance", String.class).invoke(null, id);
                if (custom == null) {
                    return null;
                }
                Object stack = custom.getClass().getMethod("getItemStack").invoke(custom);
                return stack instanceof ItemStack item ? item.clone() : null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String identify(ItemStack stack) {
            try {
                Object custom = type().getMethod("byItemStack", ItemStack.class).invoke(null, stack);
                if (custom == null) {
                    return null;
                }
                Object id = custom.getClass().getMethod("getNamespacedID").invoke(custom);
                return id == null ? null : String.valueOf(id);
            } catch (Exception e) {
                return null;
            }
        }
    }

    private static final class MmoItemsAdapter implements Adapter {

        @Override
        public String namespace() {
            return "mmoitems";
        }

        @Override
        public String pluginName() {
            return "MMOItems";
        }

        /**
         * Ids must be type:itemId, e.g. the reference "mmoitems:SWORD:blade" reaches here as
         * "SWORD:blade" and splits into type "SWORD" and item "blade"; an id without a type prefix
         * gives null.
         */
        @Override
        public ItemStack create(String id) {
            int colon = id.indexOf(':');
            if (colon <= 0) {
                return null;
            }
            String typeName = id.substring(0, colon);
            String itemId = id.substring(colon + 1);
            try {
                Class<?> apiType = Class.forName("net.Indyuce.mmoitems.MMOItems");
                // Reads the plugin instance from a static field, looks the type up by name through
                // getTypes().get, and returns null for an unknown type name.
                Object plugin = apiType.getField("plugin").get(null);
                Object types = plugin.getClass().getMethod("getTypes").invoke(plugin);
                Object type = types.getClass().getMethod("get", String.class).invoke(types, typeName);
                if (type == null) {
                    return null;
                }
                // getItem is looked up with the exact runtime class of the type object, so a
                // method declared with a supertype parameter would not be found.
                Method getItem = plugin.getClass().getMethod("getItem", type.getClass(), String.class);
                Object stack = getItem.invoke(plugin, type, itemId);
                return stack instanceof ItemStack item ? item.clone() : null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String identify(ItemStack stack) {
            // MMOItems items are never identified.
            return null;
        }
    }
}
