package net.lorletix.essentials.module.autotool;

import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.ItemAttributeModifiers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.api.event.AutoToolSwapEvent;
import net.lorletix.essentials.module.core.PlayerProfile;
import net.lorletix.essentials.module.core.ProfileService;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.RayTraceResult;

/** Chooses and swaps to the best tool or weapon for a player, and remembers why. */
final class AutoToolService {

    static final String PERM_USE = "shadowessentials.command.autotool";
    static final String PERM_WEAPONS = "shadowessentials.autotool.weapons";
    static final String PERM_INVENTORY = "shadowessentials.autotool.inventory";
    static final String PERM_ADMIN = "shadowessentials.autotool.admin";

    /** Which kind of explanation {@code why}/{@code test} renders, so the keys stay distinct. */
    enum WhyKind { BLOCK, WEAPON, ACTION }

    /** The last decision made for a player, as {@code /autotool why} explains it. */
    record Why(WhyKind kind, Component tool, Component target, String reasonKey, boolean swapped) {}

    /** Bookkeeping for one restore-swap that has not come back yet, and which slot the item is believed to sit in. */
    private static final class Back {
        final int originalSlot;
        int expectedSlot;
        /** -1 before any inventory swap, -2 once more than one happened and the captured pair no longer describes a single swap. */
        int inventorySlot = -1;
        /** The held slot that took part in the recorded inventory exchange. */
        int exchangedSlot = -1;
        ItemStack inHand;
        ItemStack inInventory;
        volatile long lastActivity = System.currentTimeMillis();
        boolean scheduled;
        Back(int originalSlot) {
            this.originalSlot = originalSlot;
            this.expectedSlot = originalSlot;
        }
    }

    /** Durability changes as a tool is used, so it is ignored when checking that an item is still the same. */
    private static final Set<DataComponentType> WEAR = Set.of(DataComponentTypes.DAMAGE);

    private final ShadowCore core;
    /** PDC marker players write onto items to exempt them from autotool. */
    private final NamespacedKey ignoreKey;
    private final WandGuard wands = new WandGuard();

    private volatile AutoToolSettings settings = AutoToolSettings.off();
    private final Map<UUID, Why> lastWhy = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastWeaponSwap = new ConcurrentHashMap<>();
    private final Map<UUID, Back> backs = new ConcurrentHashMap<>();
    /** Keeps one in-flight job per player for the combat deferral. */
    private final Set<UUID> combatPending = ConcurrentHashMap.newKeySet();

    AutoToolService(ShadowCore core) {
        this.core = core;
        this.ignoreKey = new NamespacedKey(core.plugin(), "autotool_ignore");
    }

    AutoToolSettings settings() {
        return settings;
    }

    /** Replaces the settings and reloads the wand list. */
    void settings(AutoToolSettings next) {
        this.settings = next;
        this.wands.reload();
    }

    /** Drops a player's per-player state on quit. */
    void forget(UUID player) {
        lastWhy.remove(player);
        lastWeaponSwap.remove(player);
        backs.remove(player);
        combatPending.remove(player);
    }

    /** Drops all per-player state. */
    void clear() {
        lastWhy.clear();
        lastWeaponSwap.clear();
        backs.clear();
        combatPending.clear();
    }

    // -- prefs ------------------------------------------------------------------------------------

    AutoToolPrefs prefs(Player player) {
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        AutoToolPrefs.Bits bits;
        // Without a profile service every stored bit reads false, and the configured defaults
        // decide the result.
        if (profiles == null) {
            bits = new AutoToolPrefs.Bits(false, false, false, false, false, false);
        } else {
            PlayerProfile p = profiles.of(player);
            bits = new AutoToolPrefs.Bits(p.flag(PlayerProfile.Flag.AUTOTOOL),
                    p.flag(PlayerProfile.Flag.AUTOTOOL_WEAPONS),
                    p.flag(PlayerProfile.Flag.AUTOTOOL_INVENTORY),
                    p.flag(PlayerProfile.Flag.AUTOTOOL_SWAPBACK),
                    p.flag(PlayerProfile.Flag.AUTOTOOL_ORES_SILK),
                    p.flag(PlayerProfile.Flag.AUTOTOOL_ORES_ANY));
        }
        return AutoToolPrefs.read(bits, settings.defaults());
    }

    void prefs(Player player, AutoToolPrefs prefs) {
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        if (profiles == null) return;
        AutoToolPrefs.Bits bits = AutoToolPrefs.write(prefs, settings.defaults());
        PlayerProfile p = profiles.of(player);
        p.flag(PlayerProfile.Flag.AUTOTOOL, bits.enabled());
        p.flag(PlayerProfile.Flag.AUTOTOOL_WEAPONS, bits.weapons());
        p.flag(PlayerProfile.Flag.AUTOTOOL_INVENTORY, bits.inventory());
        p.flag(PlayerProfile.Flag.AUTOTOOL_SWAPBACK, bits.swapBack());
        p.flag(PlayerProfile.Flag.AUTOTOOL_ORES_SILK, bits.oresSilk());
        p.flag(PlayerProfile.Flag.AUTOTOOL_ORES_ANY, bits.oresAny());
        profiles.save(p);
        // Turning swap-back off drops any pending record, so the scheduled check finds nothing and
        // leaves the inventory alone.
        if (!prefs.swapBack()) backs.remove(player.getUniqueId());
    }

    // -- gating -----------------------------------------------------------------------------------

    /** The checks every swap path shares. */
    private boolean canWork(Player player, AutoToolSettings s) {
        // Only survival players qualify, so creative, adventure and spectator players are never
        // swapped.
        if (player.getGameMode() != GameMode.SURVIVAL) return false;
        if (s.disableWhileSneaking() && player.isSneaking()) return false;
        if (s.disabledIn(player.getWorld().getName())) return false;
        if (!player.hasPermission(PERM_USE)) return false;
        return !s.disableInMinigames() || !core.hooks().inMinigame(player);
    }

    // -- markers ----------------------------------------------------------------------------------

    /** Whether the item carries the autotool ignore marker. */
    boolean marked(ItemStack stack) {
        // Items without meta cannot carry the marker, and getItemMeta is not called for them.
        if (stack == null || stack.getType().isAir() || !stack.hasItemMeta()) return false;
        ItemMeta meta = stack.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(ignoreKey, PersistentDataType.BYTE);
    }

    /** Flips the marker and returns the new state. */
    boolean toggleMark(ItemStack stack) {
        boolean now = !marked(stack);
        stack.editMeta(meta -> {
            if (now) meta.getPersistentDataContainer().set(ignoreKey, PersistentDataType.BYTE, (byte) 1);
            else meta.getPersistentDataContainer().remove(ignoreKey);
        });
        return now;
    }

    private boolean untouchable(ItemStack stack, AutoToolSettings s) {
        if (stack == null || stack.getType().isAir()) return false;
        if (s.neverMaterials().contains(stack.getType())) return true;
        if (marked(stack)) return true;
        if (!s.neverCustomizerItems().isEmpty()) {
            Optional<String> id = core.hooks().customItemId(stack);
            // Customizer ids are compared in lower case, so the configured list is expected to
            // hold lower-case ids.
            if (id.isPresent() && s.neverCustomizerItems().contains(id.get().toLowerCase(Locale.ROOT))) return true;
        }
        if (!s.neverLore().isEmpty() && stack.hasItemMeta()) {
            List<Component> lore = stack.lore();
            if (lore != null) {
                for (Component line : lore) {
                    String plain = core.messages().plain(line).toLowerCase(Locale.ROOT);
                    // Lore is matched as plain text in lower case by substring, so the needles are
                    // expected to be lower case as well.
                    for (String needle : s.neverLore()) if (plain.contains(needle)) return true;
                }
            }
        }
        return false;
    }

    // -- mining -----------------------------------------------------------------------------------

    /** Picks the best tool for a block the player is digging and swaps to it. */
    void onDig(Player player, Block block, boolean instant) {
        AutoToolSettings s = settings;
        if (!s.miningEnabled()) return;
        AutoToolPrefs prefs = prefs(player);
        if (!prefs.enabled() || !canWork(player, s)) return;
        PlayerInventory inv = player.getInventory();
        ItemStack hand = inv.getItemInMainHand();
        if (untouchable(hand, s) || wands.isWand(hand)) return;

        touch(player);

        // A custom block on a note block is scored as a vanilla stand-in of its tool family; an unknown family skips the swap.
        Material type = block.getType();
        BlockData data = block.getBlockData();
        ToolScorer.Kind customFamily = null;
        if (type == Material.NOTE_BLOCK && core.hooks().customizerPresent()) {
            Optional<String> custom = core.hooks().customBlockAt(block.getLocation());
            if (custom.isPresent()) {
                customFamily = customFamily(core.hooks().customBlockTool(custom.get()).orElse(null));
                // A custom block whose tool is missing or unknown gets no swap, and no reason is
                // recorded.
                if (customFamily == null) return;
                data = representative(customFamily).createBlockData();
            }
        }
        float hardness = customFamily != null ? representative(customFamily).getHardness() : type.getHardness();
        // A negative hardness marks a block that cannot be broken.
        if (hardness < 0.0F) return; // Unbreakable blocks such as bedrock.

        // Custom blocks ignore the per-material rules, since their type is only the note block
        // carrying them.
        ToolScorer.Rule rule = customFamily != null ? ToolScorer.Rule.NONE : s.rules().ruleFor(type);
        ToolScorer.Enchant preference = rule.fromPlayer() ? prefs.ores().enchant() : rule.prefer();

        // Scale the estimate by the server's real break speed for the held item, so effects such as haste count.
        // Custom blocks are estimated against their stand-in, so they get no such factor.
        double factor = 1.0;
        if (customFamily == null) {
            ItemStack progressTool = hand.getType().isAir() ? ItemStack.empty() : hand;
            // This is the nominal break time for the held item under the same formula used for the
            // candidates. Dividing the server's real speed by it gives a factor that carries
            // effects such as haste over to every candidate. Infinite or zero values leave the
            // factor at 1.0.
            double nominal = ToolScorer.progress(speedOf(data, progressTool), hardness, data.isPreferredTool(progressTool), 1.0);
            float real = block.getBreakSpeed(player);
            if (nominal > 0 && !Double.isInfinite(nominal) && real > 0) factor = real / nominal;
        }

        List<ToolScorer.Candidate> candidates = toolCandidates(player, prefs, data, hardness, factor, customFamily, s);
        ToolScorer.Decision d = ToolScorer.choose(candidates, rule, preference, instant && customFamily == null, s.toolSettings());

        boolean swapped = d.swap() && swap(player, d.chosen().slot(), AutoToolSwapEvent.Reason.MINING, prefs);
        // After a swap the held slot holds the chosen item, whether it came from the hotbar or
        // from an exchange with storage. Without a swap the chosen slot is shown as it stands.
        ItemStack shown = d.chosen() == null ? hand
                : inv.getItem(swapped ? inv.getHeldItemSlot() : d.chosen().slot());
        lastWhy.put(player.getUniqueId(), new Why(WhyKind.BLOCK, itemName(player, shown), Component.translatable(type.translationKey()), d.reason().key(), swapped));
    }

    /** Maps a custom block's tool name onto a mining family. Null when it names no usable tool. */
    static ToolScorer.Kind customFamily(String tool) {
        if (tool == null) return null;
        return switch (tool.trim().toLowerCase(Locale.ROOT)) {
            case "pickaxe" -> ToolScorer.Kind.PICKAXE;
            case "axe" -> ToolScorer.Kind.AXE;
            case "shovel" -> ToolScorer.Kind.SHOVEL;
            case "hoe" -> ToolScorer.Kind.HOE;
            default -> null;
        };
    }

    /** A vanilla block mined by the given family. */
    static Material representative(ToolScorer.Kind family) {
        return switch (family) {
            case AXE -> Material.OAK_LOG;
            case SHOVEL -> Material.DIRT;
            case HOE -> Material.HAY_BLOCK;
            default -> Material.STONE;
        };
    }

    private List<ToolScorer.Candidate> toolCandidates(Player player, AutoToolPrefs prefs, BlockData data, float hardness, double factor, ToolScorer.Kind custom, AutoToolSettings s) {
        PlayerInventory inv = player.getInventory();
        int current = inv.getHeldItemSlot();
        // 36 covers the hotbar (0-8) and main storage (9-35); otherwise only the hotbar is
        // searched.
        int end = searchesInventory(player, prefs) ? 36 : 9;
        List<ToolScorer.Candidate> out = new ArrayList<>();
        for (int slot = 0; slot < end; slot++) {
            ItemStack stack = inv.getItem(slot);
            // The held slot stays in the list even when it is empty or untouchable, so the scorer
            // always has the current item to compare against.
            boolean active = slot == current;
            // Only items with tool data are candidates; the held slot is always listed.
            if (!active && (stack == null || stack.getType().isAir() || !stack.hasData(DataComponentTypes.TOOL))) continue;
            if (!active && untouchable(stack, s)) continue;
            if (!active && wands.materials().contains(stack.getType())) continue;
            // A custom block only considers tools of its own family.
            if (!active && custom != null && kindOf(stack) != custom) continue;

            ItemStack used = stack == null || stack.getType().isAir() ? ItemStack.empty() : stack;
            float speed = speedOf(data, used);
            boolean harvests = data.isPreferredTool(used);
            double secs = ToolScorer.progress(speed, hardness, harvests, factor);
            boolean hasSilk = used.getEnchantmentLevel(Enchantment.SILK_TOUCH) > 0;
            int fortune = used.getEnchantmentLevel(Enchantment.FORTUNE);
            int remaining = usesLeft(used);
            out.add(new ToolScorer.Candidate(slot, active, kindOf(used), speed, harvests, secs,
                    hasSilk, fortune, remaining, ToolScorer.cost(used.getType().name(), used.getEnchantments().size())));
        }
        return out;
    }

    /** The block's destroy speed with the item, with its hand-held mining attribute modifiers folded in. */
    private static float speedOf(BlockData data, ItemStack stack) {
        float base = data.getDestroySpeed(stack, true);
        // An item no faster than a bare hand gains nothing from its modifiers.
        if (stack.getType().isAir() || base <= 1.0F) return base;
        ItemAttributeModifiers attrs = stack.getData(DataComponentTypes.ATTRIBUTE_MODIFIERS);
        if (attrs == null) return base;
        double flat = 0.0;
        double scale = 0.0;
        for (ItemAttributeModifiers.Entry entry : attrs.modifiers()) {
            if (!entry.getGroup().test(EquipmentSlot.HAND)) continue;
            AttributeModifier mod = entry.modifier();
            if (entry.attribute() == Attribute.MINING_EFFICIENCY && mod.getOperation() == AttributeModifier.Operation.ADD_NUMBER) flat += mod.getAmount();
            else if (entry.attribute() == Attribute.BLOCK_BREAK_SPEED && mod.getOperation() != AttributeModifier.Operation.ADD_NUMBER) scale += mod.getAmount();
        }
        // Flat efficiency is added first, then the summed multipliers are applied. For example,
        // base 8 with +2 efficiency and +0.5 break speed gives (8 + 2) × 1.5 = 15.
        return (float) ((base + flat) * (1.0 + scale));
    }

    /** Whether to search the whole inventory rather than only the hotbar. */
    private boolean searchesInventory(Player player, AutoToolPrefs prefs) {
        if (!prefs.inventory() || !player.hasPermission(PERM_INVENTORY)) return false;
        // Only while no other inventory is open.
        return player.getOpenInventory().getTopInventory().getType() == InventoryType.CRAFTING;
    }

    static ToolScorer.Kind kindOf(ItemStack stack) {
        if (stack == null) return ToolScorer.Kind.OTHER;
        Material type = stack.getType();
        if (type.isAir()) return ToolScorer.Kind.OTHER;
        if (Tag.ITEMS_PICKAXES.isTagged(type)) return ToolScorer.Kind.PICKAXE;
        if (Tag.ITEMS_AXES.isTagged(type)) return ToolScorer.Kind.AXE;
        if (Tag.ITEMS_SHOVELS.isTagged(type)) return ToolScorer.Kind.SHOVEL;
        if (Tag.ITEMS_HOES.isTagged(type)) return ToolScorer.Kind.HOE;
        if (Tag.ITEMS_SWORDS.isTagged(type)) return ToolScorer.Kind.SWORD;
        if (type == Material.SHEARS) return ToolScorer.Kind.SHEARS;
        if (type == Material.MACE) return ToolScorer.Kind.MACE;
        if (type == Material.BRUSH) return ToolScorer.Kind.BRUSH;
        // Spears are matched by name suffix, since they have no tag checked here.
        if (type.name().endsWith("_SPEAR")) return ToolScorer.Kind.SPEAR;
        return ToolScorer.Kind.OTHER;
    }

    /** Remaining durability, MAX_DAMAGE minus DAMAGE; -1 when the item does not wear. */
    static int usesLeft(ItemStack stack) {
        if (stack == null || stack.getType().isAir() || stack.hasData(DataComponentTypes.UNBREAKABLE)) return -1;
        Integer max = stack.getData(DataComponentTypes.MAX_DAMAGE);
        if (max == null || max <= 0) return -1;
        Integer used = stack.getData(DataComponentTypes.DAMAGE);
        // This is clamped at 0 so that damage above the maximum never gives a negative count,
        // which would be read as "does not wear".
        return Math.max(0, max - (used == null ? 0 : used));
    }

    // -- weapons ----------------------------------------------------------------------------------

    /** Defers the weapon choice for a hit by one tick. The job re-validates when it runs. */
    void onHit(Player player, LivingEntity target) {
        AutoToolSettings s = settings;
        if (!s.weaponsEnabled()) return;
        if (target instanceof Player && !s.againstPlayers()) return;
        AutoToolPrefs prefs = prefs(player);
        if (!prefs.enabled() || !prefs.weapons()) return;
        touch(player);
        UUID id = player.getUniqueId();
        // Only one deferred swap per player at a time.
        if (!combatPending.add(id)) return;
        core.scheduler().entityLater(player, () -> {
            combatPending.remove(id);
            // By the time the deferred job runs the player or target may be gone; weaponSwap
            // checks both and repeats every gate.
            weaponSwap(player, target);
        }, 1L);
    }

    /** Swaps to a weapon as soon as the player aims at a living entity within reach. */
    void onAim(Player player) {
        AutoToolSettings s = settings;
        if (!s.preSwapOnAim() || !s.weaponsEnabled()) return;
        AutoToolPrefs prefs = prefs(player);
        if (!prefs.enabled() || !prefs.weapons()) return;
        AttributeInstance reach = player.getAttribute(Attribute.ENTITY_INTERACTION_RANGE);
        // 3.0 is used when the player has no interaction-range attribute.
        double range = reach == null ? 3.0 : reach.getValue();
        RayTraceResult hit = player.getWorld().rayTraceEntities(player.getEyeLocation(), player.getEyeLocation().getDirection(), range, 0.2,
                (entity) -> entity != player && entity instanceof LivingEntity);
        if (hit == null || !(hit.getHitEntity() instanceof LivingEntity target)) return;
        if (target instanceof Player && !s.againstPlayers()) return;
        touch(player);
        weaponSwap(player, target);
    }

    private void weaponSwap(Player player, LivingEntity target) {
        if (!player.isOnline() || !target.isValid()) return;
        AutoToolSettings s = settings;
        AutoToolPrefs prefs = prefs(player);
        if (!prefs.enabled() || !prefs.weapons() || !canWork(player, s)) return;
        if (!player.hasPermission(PERM_WEAPONS)) return;
        PlayerInventory inv = player.getInventory();
        ItemStack hand = inv.getItemInMainHand();
        if (untouchable(hand, s) || wands.isWand(hand)) return;

        List<WeaponScorer.Weapon> candidates = weaponCandidates(player, prefs, s);
        WeaponScorer.Target traits = traitsOf(target.getType(), target instanceof Player p && p.isBlocking());
        // With no earlier swap the default of 0 makes the elapsed time span the whole epoch, so
        // any cooldown in the scorer is already over.
        long sinceLast = System.currentTimeMillis() - lastWeaponSwap.getOrDefault(player.getUniqueId(), 0L);
        WeaponScorer.Decision d = WeaponScorer.choose(candidates, traits, player.getFallDistance(), sinceLast, s.weaponSettings());

        boolean swapped = d.swap() && swap(player, d.chosen().slot(), AutoToolSwapEvent.Reason.COMBAT, prefs);
        if (swapped) lastWeaponSwap.put(player.getUniqueId(), System.currentTimeMillis());
        ItemStack shown = swapped ? inv.getItemInMainHand() : hand;
        lastWhy.put(player.getUniqueId(), new Why(WhyKind.WEAPON, itemName(player, shown), Component.translatable(target.getType().translationKey()), d.reason().key(), swapped));
    }

    static WeaponScorer.Target traitsOf(EntityType type, boolean blocking) {
        return new WeaponScorer.Target(Tag.ENTITY_TYPES_UNDEAD.isTagged(type), Tag.ENTITY_TYPES_SENSITIVE_TO_BANE_OF_ARTHROPODS.isTagged(type), blocking);
    }

    private List<WeaponScorer.Weapon> weaponCandidates(Player player, AutoToolPrefs prefs, AutoToolSettings s) {
        PlayerInventory inv = player.getInventory();
        int current = inv.getHeldItemSlot();
        int end = searchesInventory(player, prefs) ? 36 : 9;
        List<WeaponScorer.Weapon> out = new ArrayList<>();
        for (int slot = 0; slot < end; slot++) {
            ItemStack stack = inv.getItem(slot);
            boolean active = slot == current;
            ItemStack used = stack == null || stack.getType().isAir() ? ItemStack.empty() : stack;
            WeaponScorer.Kind kind = weaponKind(used);
            // A non-weapon never becomes a swap target; the held slot is always listed.
            if (!active && kind == null) continue;
            if (!active && untouchable(used, s)) continue;
            if (!active && wands.materials().contains(used.getType())) continue;

            double[] damage = attackStats(used);
            // Base damage is 1.0, so any item that adds no attack damage is left out unless it is
            // held.
            if (!active && damage[0] <= 1.0) continue; // Bare-hand damage: nothing to gain from a swap.
            out.add(new WeaponScorer.Weapon(slot, active, kind == null ? WeaponScorer.Kind.OTHER : kind,
                    damage[0], damage[1],
                    used.getEnchantmentLevel(Enchantment.SHARPNESS),
                    used.getEnchantmentLevel(Enchantment.SMITE),
                    used.getEnchantmentLevel(Enchantment.BANE_OF_ARTHROPODS),
                    usesLeft(used)));
        }
        return out;
    }

    /** The weapon kind of an item, or null when the scorer must not weigh it. */
    static WeaponScorer.Kind weaponKind(ItemStack stack) {
        Material type = stack.getType();
        // Ranged weapons return null here, so they are never chosen for melee.
        if (type.isAir() || type == Material.BOW || type == Material.CROSSBOW || type == Material.TRIDENT) return null;
        return switch (kindOf(stack)) {
            case SWORD -> WeaponScorer.Kind.SWORD;
            case AXE -> WeaponScorer.Kind.AXE;
            case MACE -> WeaponScorer.Kind.MACE;
            case SPEAR -> WeaponScorer.Kind.SPEAR;
            // Other items count only when they are not tools.
            case OTHER -> stack.hasData(DataComponentTypes.TOOL) ? null : WeaponScorer.Kind.OTHER;
            default -> null;
        };
    }

    /** {damage, attack speed} from the item's hand attribute modifiers, on top of the player's base values. */
    static double[] attackStats(ItemStack stack) {
        double damage = 1.0;
        // 1.0 and 4.0 are the player's base attack damage and attack speed; only flat (ADD_NUMBER)
        // hand modifiers are added on top of them.
        double speed = 4.0;
        if (stack == null || stack.getType().isAir()) return new double[]{damage, speed};
        ItemAttributeModifiers attrs = stack.getData(DataComponentTypes.ATTRIBUTE_MODIFIERS);
        if (attrs == null) return new double[]{damage, speed};
        for (ItemAttributeModifiers.Entry entry : attrs.modifiers()) {
            if (!entry.getGroup().test(EquipmentSlot.HAND)) continue;
            AttributeModifier mod = entry.modifier();
            if (mod.getOperation() != AttributeModifier.Operation.ADD_NUMBER) continue;
            if (entry.attribute() == Attribute.ATTACK_DAMAGE) damage += mod.getAmount();
            else if (entry.attribute() == Attribute.ATTACK_SPEED) speed += mod.getAmount();
        }
        return new double[]{damage, speed};
    }

    // -- tool actions -----------------------------------------------------------------------------

    /** Shears out for a right-click on a shearable entity. */
    void onShearable(Player player) {
        AutoToolSettings s = settings;
        if (!s.shearsOnEntities()) return;
        actionSwap(player, Material.SHEARS, s);
    }

    /** Brush out for a right-click on a suspicious block. */
    void onSuspicious(Player player) {
        AutoToolSettings s = settings;
        if (!s.brushOnSuspicious()) return;
        actionSwap(player, Material.BRUSH, s);
    }

    private void actionSwap(Player player, Material wanted, AutoToolSettings s) {
        AutoToolPrefs prefs = prefs(player);
        if (!prefs.enabled() || !canWork(player, s)) return;
        PlayerInventory inv = player.getInventory();
        ItemStack hand = inv.getItemInMainHand();
        // Already holding the wanted item leaves the hand alone and records no reason.
        if (hand.getType() == wanted) return;
        // Only swap away from an empty hand, a tool or a weapon.
        boolean neutral = hand.getType().isAir() || hand.hasData(DataComponentTypes.TOOL) || weaponKind(hand) != null;
        if (!neutral || untouchable(hand, s) || wands.isWand(hand)) return;
        int end = searchesInventory(player, prefs) ? 36 : 9;
        for (int slot = 0; slot < end; slot++) {
            ItemStack stack = inv.getItem(slot);
            // The first matching slot in slot order is taken, with hotbar slots before storage
            // slots.
            if (stack == null || stack.getType() != wanted || untouchable(stack, s)) continue;
            int remaining = usesLeft(stack);
            // Skip items below the minimum durability.
            if (remaining >= 0 && remaining < s.minDurability()) continue;
            touch(player);
            boolean swapped = swap(player, slot, AutoToolSwapEvent.Reason.ACTION, prefs);
            // The reason is recorded even when the event cancelled the swap, so the explanation
            // reports it as not swapped.
            lastWhy.put(player.getUniqueId(), new Why(WhyKind.ACTION, itemName(player, stack), Component.translatable(wanted.translationKey()), "autotool.reason.action", swapped));
            return;
        }
    }

    // -- apply + revert ---------------------------------------------------------------------------

    /**
     * Brings the given slot into the main hand after firing an {@link AutoToolSwapEvent}, and arms the swap-back when the player wants it.
     * A cancelled event leaves the player untouched.
     *
     * @return whether anything actually changed.
     */
    private boolean swap(Player player, int slot, AutoToolSwapEvent.Reason reason, AutoToolPrefs prefs) {
        PlayerInventory inv = player.getInventory();
        int held = inv.getHeldItemSlot();
        // Only slots 0-35 of the player inventory are accepted: 0-8 are the hotbar and 9-35 the
        // main storage, so armour and offhand slots can never be swapped into the hand. Asking for
        // the held slot changes nothing and reports false.
        if (slot == held || slot < 0 || slot > 35) return false;
        AutoToolSwapEvent event = new AutoToolSwapEvent(player, held, slot, reason);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;

        // The first swap in a window creates the record and captures the slot held before any
        // autotool swap; later swaps reuse it, so the swap-back always returns to that first slot,
        // not to an intermediate one.
        Back back = prefs.swapBack() ? backs.computeIfAbsent(player.getUniqueId(), u -> new Back(held)) : null;
        if (slot < 9) {
            inv.setHeldItemSlot(slot);
            if (back != null) back.expectedSlot = slot;
        } else {
            // Items outside the hotbar are exchanged with the held slot.
            ItemStack inHand = inv.getItem(held);
            ItemStack inInv = inv.getItem(slot);
            inv.setItem(held, inInv);
            inv.setItem(slot, inHand);
            if (back != null) {
                if (back.inventorySlot >= 0) {
                    // A second inventory exchange makes the captured pair stale. Any value below
                    // -1 also stops later exchanges from overwriting it, so the record stays at -2
                    // until it is removed.
                    back.inventorySlot = -2; // Two inventory swaps describe no single swap; only the held slot is restored.
                } else if (back.inventorySlot == -1) {
                    back.inventorySlot = slot;
                    back.exchangedSlot = held;
                    // The exchanged items are cloned so that later changes to the live stacks
                    // (wear, stacking) cannot alter the snapshot that checkBack compares against.
                    back.inHand = inInv == null ? null : inInv.clone();
                    back.inInventory = inHand == null ? null : inHand.clone();
                }
                // After an exchange the wanted item sits in the held slot, so the hand is expected
                // to stay on the same slot number.
                back.expectedSlot = held;
            }
        }
        if (back != null) scheduleBack(player, back);
        return true;
    }

    private void touch(Player player) {
        Back back = backs.get(player.getUniqueId());
        if (back != null) back.lastActivity = System.currentTimeMillis();
    }

    private void scheduleBack(Player player, Back back) {
        back.lastActivity = System.currentTimeMillis();
        // At most one check task per record. Later swaps only push lastActivity forward, and the
        // running task re-arms itself from that.
        if (back.scheduled) return;
        back.scheduled = true;
        // Durations are turned into server ticks at 50 ms each, for example 3000 ms gives 60
        // ticks. The result is at least one tick, so a zero or sub-tick setting still waits one
        // tick.
        long ticks = Math.max(1L, settings.swapBackAfter().toMillis() / 50L);
        core.scheduler().entityLater(player, () -> checkBack(player), ticks);
    }

    private void checkBack(Player player) {
        UUID id = player.getUniqueId();
        Back back = backs.get(id);
        // A record removed by forget, clear or turning swap-back off makes the pending task end
        // here without touching the inventory.
        if (back == null || !player.isOnline()) {
            backs.remove(id);
            return;
        }
        long idleFor = System.currentTimeMillis() - back.lastActivity;
        // Swap-back fires only after a full swapBackAfter window with no touch. For example, with
        // a 3000 ms window and the last activity 1200 ms ago, the task re-arms for 1800 ms, which
        // is 36 ticks.
        if (idleFor < settings.swapBackAfter().toMillis()) {
            // Activity moved the deadline while the task was in flight: check again when the window actually runs out.
            long more = settings.swapBackAfter().toMillis() - idleFor;
            core.scheduler().entityLater(player, () -> checkBack(player), Math.max(1L, more / 50L));
            return;
        }
        // The record is removed before the restore, so the next swap starts a fresh record that
        // captures the slot held at that time.
        backs.remove(id);
        PlayerInventory inv = player.getInventory();
        // The player changed slots since: the swap-away stands.
        if (inv.getHeldItemSlot() != back.expectedSlot) return;
        if (back.inventorySlot >= 0) {
            // Exchanged back only while both slots still hold the swapped items.
            ItemStack hand = inv.getItem(back.exchangedSlot);
            ItemStack current = inv.getItem(back.inventorySlot);
            // An item that was used up, moved or restacked fails the comparison, and then nothing
            // is exchanged back. Wear from mining does not count as a change because WEAR is
            // ignored.
            if (same(hand, back.inHand) && same(current, back.inInventory)) {
                inv.setItem(back.exchangedSlot, current);
                inv.setItem(back.inventorySlot, hand);
            }
        }
        // With a single inventory exchange the expected slot equals the original slot, so only the
        // items go back. A hotbar swap moves only the held slot back.
        if (back.originalSlot != back.expectedSlot) inv.setHeldItemSlot(back.originalSlot);
    }

    /** Same item with the same amount, ignoring durability. */
    private static boolean same(ItemStack now, ItemStack then) {
        boolean nowEmpty = now == null || now.getType().isAir();
        boolean thenEmpty = then == null || then.getType().isAir();
        if (nowEmpty || thenEmpty) return nowEmpty == thenEmpty;
        // The amount is compared separately because matchesWithoutData compares item data only.
        // Two empty stacks count as the same; an empty stack and a filled one do not.
        return now.getAmount() == then.getAmount() && now.matchesWithoutData(then, WEAR, true);
    }

    // -- commands ---------------------------------------------------------------------------------

    Why why(UUID player) {
        return lastWhy.get(player);
    }

    void explain(CommandSender to, Why why, boolean test) {
        String key;
        if (!why.swapped()) key = test ? "autotool.test-keep" : "autotool.why-skipped";
        else if (test) key = "autotool.test-result";
        else key = switch (why.kind()) {
            case BLOCK -> "autotool.why-block";
            case WEAPON -> "autotool.why-weapon";
            case ACTION -> "autotool.why-action";
        };
        // The target is passed as both "block" and "target" so that the block and weapon message
        // templates can each use their own name for it.
        core.messages().send(to, key, "tool", why.tool(), "block", why.target(), "target", why.target(), "reason", core.messages().render(to, why.reasonKey()));
    }

    Component itemName(Player viewer, ItemStack stack) {
        return stack == null || stack.getType().isAir() ? core.messages().render(viewer, "autotool.bare-hand") : stack.effectiveName();
    }

    /** Dry run of the block choice: never touches the inventory and remembers nothing. */
    Why testBlock(Player player, Material type) {
        AutoToolSettings s = settings;
        AutoToolPrefs prefs = prefs(player);
        BlockData data = type.createBlockData();
        float hardness = type.getHardness();
        ToolScorer.Rule rule = s.rules().ruleFor(type);
        ToolScorer.Enchant preference = rule.fromPlayer() ? prefs.ores().enchant() : rule.prefer();
        List<ToolScorer.Candidate> candidates = toolCandidates(player, prefs, data, hardness, 1.0, null, s);
        boolean preferCurrent = false;
        // The held item's own instant flag decides whether the current item is preferred, standing
        // in for the live dig's instant argument.
        for (ToolScorer.Candidate c : candidates) if (c.current()) preferCurrent = c.instant();
        ToolScorer.Decision d = ToolScorer.choose(candidates, rule, preference, preferCurrent, s.toolSettings());
        ItemStack shown = d.chosen() == null ? player.getInventory().getItemInMainHand()
                : player.getInventory().getItem(d.chosen().slot());
        return new Why(WhyKind.BLOCK, itemName(player, shown), Component.translatable(type.translationKey()), d.reason().key(), d.swap());
    }

    /** Same, for `test <mob>`. */
    Why testEntity(Player player, EntityType type) {
        AutoToolSettings s = settings;
        AutoToolPrefs prefs = prefs(player);
        List<WeaponScorer.Weapon> candidates = weaponCandidates(player, prefs, s);
        // No fall distance, not blocking, and the longest possible time since the last swap, so
        // the test is never held back by a cooldown.
        WeaponScorer.Decision d = WeaponScorer.choose(candidates, traitsOf(type, false), 0.0, Long.MAX_VALUE, s.weaponSettings());
        ItemStack shown = d.chosen() == null ? player.getInventory().getItemInMainHand()
                : player.getInventory().getItem(d.chosen().slot());
        return new Why(WhyKind.WEAPON, itemName(player, shown), Component.translatable(type.translationKey()), d.reason().key(), d.swap());
    }

    /** Resolves a block tag by key; null when the key is not a namespaced key or names no block tag. */
    static Collection<Material> blockTag(String key) {
        NamespacedKey id = NamespacedKey.fromString(key);
        if (id == null) return null;
        Tag<Material> tag = Bukkit.getTag("blocks", id, Material.class);
        return tag == null ? null : tag.getValues();
    }
}
