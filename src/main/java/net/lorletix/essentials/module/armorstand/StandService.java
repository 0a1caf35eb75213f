/*
 * Drives a wand-based editor for armour stands and mannequins. It caches clamped configuration
 * values, tags entities and items with persistent-data keys, and picks stands by ray trace. Edits,
 * copies, clones and removals run on the stand's own scheduler after the guard's verdict.
 * Per-player state sits in concurrent maps keyed by player UUID (selection, clipboard, paste
 * layers); one further map, keyed by stand UUID, records who holds each stand's equipment. The
 * undo history receives a snapshot before each remembered change. forget clears one player's state
 * when they leave, and shutdown stops carrying and flushes saved poses.
 */
package net.lorletix.essentials.module.armorstand;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.api.skin.SkinService;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.gui.MenuLayout;
import net.lorletix.essentials.core.text.WordFilterService;
import net.lorletix.essentials.core.ui.ChatButtons;
import net.lorletix.essentials.module.skin.SkinProfiles;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * The armour-stand editor: one wand to spawn, select, edit, copy and paste
 * armour stands and mannequins.
 */
public final class StandService {

    private final ShadowCore core;
    /**
     * toolKey marks the wand, itemKey holds a preset item's encoded stand data, ownerKey stores a
     * lock owner's UUID as text, probeKey marks probe entities, and only the presence of npcKey is
     * ever tested.
     */
    private final NamespacedKey toolKey, itemKey, ownerKey, probeKey, npcKey;
    /**
     * Package-private so the menus and listeners sharing this service can reach the presets,
     * saved-pose library, guard and carry helper directly.
     */
    final PosePresets presets = new PosePresets();
    /**
     * Saved poses live in data/armorstand-poses.yml; the library is handed the core scheduler's
     * async runner for any background jobs it submits.
     */
    final PoseLibrary library;
    final StandGuard guard;
    final StandCarry carry;
    private final MenuLayout layout;
    /* player uuid → selected stand uuid */
    private final Map<UUID, UUID> selections = new ConcurrentHashMap<>();
    private final Map<UUID, StandSnapshot<ItemStack>> clipboard = new ConcurrentHashMap<>();
    private final Map<UUID, Set<StandPart>> pasteParts = new ConcurrentHashMap<>();
    /**
     * Stand UUID to the UUID of the one player allowed to edit that stand's equipment; entries are
     * added by claimEquipment and dropped by releaseEquipment, forget and shutdown.
     */
    private final Map<UUID, UUID> equipmentEditors = new ConcurrentHashMap<>();
    /**
     * Starts at 15 entries with a 3000 ms merge window; configure swaps in a new instance when
     * either value changes, which drops every recorded entry.
     */
    private EditHistory<StandSnapshot<ItemStack>> history = new EditHistory<>(15, 3000L);
    /**
     * Kept beside the history so configure can tell whether the merge window changed without
     * asking the history for it.
     */
    private long historyMerge = 3000L;

    /* cached config — read once per configure(), never on the hot path */
    private Material toolMaterial = Material.BREEZE_ROD;
    /**
     * The defaults below match the fallbacks configure uses, so behaviour is the same before the
     * first configure call as after one with an empty file.
     */
    private double selectRange = 8.0;
    private double editDistance = 16.0;
    private List<Double> moveSteps = List.of(0.05, 0.25, 1.0);
    private List<Double> rotateSteps = List.of(5.0, 15.0, 45.0, 90.0);
    private List<Double> poseSteps = List.of(1.0, 5.0, 15.0, 45.0);
    private double carryDistance = 3.0;
    private double carryReach = 6.0;
    private Duration carryTimeout = Duration.ofSeconds(60);
    private int defaultPoseLimit = 5;
    /**
     * A negative hard cap means no cap at all in poseLimit; it is the one numeric setting
     * configure does not clamp.
     */
    private int poseHardCap = 54;
    private double scaleMin = 0.5;
    private double scaleMax = 2.0;
    private double scaleStep = 0.1;
    private int nameMaxLength = 48;
    private boolean consumeStandItem = true;
    private boolean checkRegions = true;
    /**
     * Holds lower-cased world names, so worldDisabled matches regardless of case.
     */
    private Set<String> disabledWorlds = Set.of();
    private String commandName = "armorstand";

    /**
     * Builds every key under the plugin's namespace before the guard and carry helper receive this
     * service, so the keys are set by the time they use it.
     */
    StandService(ShadowCore core) {
        this.core = core;
        this.toolKey = new NamespacedKey(core.plugin(), "armorstand_tool");
        this.itemKey = new NamespacedKey(core.plugin(), "armorstand_preset");
        this.ownerKey = new NamespacedKey(core.plugin(), "armorstand_owner");
        this.probeKey = new NamespacedKey(core.plugin(), "armorstand_probe");
        this.npcKey = new NamespacedKey(core.plugin(), "npc_id");
                this.library = new PoseLibrary(new File(core.plugin().getDataFolder(),
                "data/armorstand-poses.yml"), core.logger(), job -> core.scheduler().async(job));
        this.guard = new StandGuard(this);
        this.carry = new StandCarry(core, this);
        // menus/armorstand.yml describes the GUI layout.
        this.layout = new MenuLayout(core.configs().get("menus/armorstand.yml"), core.messages());
    }

    /**
     * A null config leaves every cached value as it was. Each number is clamped to a fixed range,
     * e.g. selection.range 50 becomes 32 and a non-finite value falls to the range minimum.
     */
    void configure(ConfigFile config) {
        if (config == null) return;
        Material tool = config.getMaterial("tool.material", Material.BREEZE_ROD);
        // Falls back to the breeze rod when the configured material is missing, air or not an
        // item.
        this.toolMaterial = tool == null || !tool.isItem() || tool.isAir() ? Material.BREEZE_ROD : tool;
        this.selectRange = clamp(config.getDouble("selection.range", 8.0), 2, 32);
        this.editDistance = clamp(config.getDouble("selection.edit-distance", 16.0), 4, 64);

        // The configured max-step caps the move steps: with max-step 0.5 and steps [0.05, 2] the
        // result is [0.05, 0.5].
        double maxStep = clamp(config.getDouble("move.max-step", 1.0), 0.01, 16);
        this.moveSteps = steps(config.raw().getDoubleList("move.steps"), List.of(0.05, 0.25, 1.0), 0.01, maxStep);
        this.rotateSteps = steps(config.raw().getDoubleList("move.rotate-steps"), List.of(5.0, 15.0, 45.0, 90.0), 1.0, 180);
        this.poseSteps = steps(config.raw().getDoubleList("pose.steps"), List.of(1.0, 5.0, 15.0, 45.0), 0.5, 180);

        this.carryDistance = clamp(config.getDouble("carry.distance", 3.0), 1.0, 8.0);
        this.carryReach = clamp(config.getDouble("carry.reach", 6.0), 2.0, 16.0);
        Duration timeout = config.getDuration("carry.timeout", Duration.ofSeconds(60));
        // A zero or negative timeout would end a carry at once, so it falls back to 60 seconds.
        this.carryTimeout = timeout == null || timeout.isZero() || timeout.isNegative()
                ? Duration.ofSeconds(60) : timeout;

        this.defaultPoseLimit = Math.max(0, config.getInt("saved-poses.default-limit", 5));
        this.poseHardCap = config.getInt("saved-poses.hard-cap", 54);

        // Size is held between 0 and 100; a missing merge-within falls back to 3000 ms.
        int historySize = Math.max(0, Math.min(100, config.getInt("history.size", 15)));
        Duration merge = config.getDuration("history.merge-within", Duration.ofSeconds(3));
        long mergeMs = merge == null ? 3_000L : merge.toMillis();
        // The history is rebuilt only on a real change, so reloading with the same size and window
        // keeps everyone's undo entries.
        if (historySize != this.history.capacity() || mergeMs != this.historyMerge) {
            this.history = new EditHistory<>(historySize, mergeMs);
            this.historyMerge = mergeMs;
        }

        this.scaleMin = clamp(config.getDouble("scale.min", 0.5), 0.0625, 16);
        // Using scaleMin as the lower bound keeps max at or above min: min 1.5 with max 1.0 gives
        // max 1.5.
        this.scaleMax = clamp(config.getDouble("scale.max", 2.0), this.scaleMin, 16);
        this.scaleStep = clamp(config.getDouble("scale.step", 0.1), 0.01, 4);

        // At least one character, so typedName can always accept some name.
        this.nameMaxLength = Math.max(1, config.getInt("names.max-length", 48));
        this.consumeStandItem = config.getBool("survival.consume-stand-item", true);
        this.checkRegions = config.getBool("protection.check-regions", true);

        // Blank entries are skipped and names are lower-cased to match worldDisabled's lookup; the
        // result is an immutable copy.
        Set<String> worlds = new HashSet<>();
        for (String name : config.getStringList("disabled-worlds")) {
            if (name == null || name.isBlank()) continue;
            worlds.add(name.toLowerCase(Locale.ROOT));
        }
        this.disabledWorlds = Set.copyOf(worlds);
    }

    /**
     * A missing poses file hands null to the presets; each problem the presets report becomes one
     * warning line prefixed with the file name.
     */
    void loadPresets() {
        ConfigFile config = core.configs().get("armorstand-poses.yml");
        presets.load(config == null ? null : config.section("poses"));
        for (String problem : presets.problems()) core.logger().warning("armorstand-poses.yml: " + problem);
    }

    /**
     * Unlike Math.max/min, non-finite input goes to min, including +Infinity, so a broken value
     * lands at the safe low end; clamp(50, 2, 32) gives 32.
     */
    private static double clamp(double value, double min, double max) {
        if (!Double.isFinite(value)) return min;
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Drops null, non-finite and non-positive entries, clamps the rest, removes duplicates after
     * clamping, and sorts ascending. With range 1..180, [90, 0, 200, 45] becomes [45, 90, 180] and
     * [200, 300] collapses to [180]. The fallback, also clamped, is used only when nothing in the
     * raw list survives; the result is immutable.
     */
    private static List<Double> steps(List<Double> raw, List<Double> fallback, double min, double max) {
        List<Double> out = new ArrayList<>();
        for (Double value : raw == null ? List.<Double>of() : raw) {
            if (value == null || !Double.isFinite(value) || value <= 0) continue;
            double clamped = Math.max(min, Math.min(max, value));
            if (!out.contains(clamped)) out.add(clamped);
        }
        if (out.isEmpty()) for (double value : fallback) {
            double clamped = Math.max(min, Math.min(max, value));
            if (!out.contains(clamped)) out.add(clamped);
        }
        out.sort(Double::compare);
        return List.copyOf(out);
    }

    /**
     * The name builds the clickable "/<name> edit" link sent on selection; null or blank input
     * keeps the previous name.
     */
    void commandName(String value) {
        if (value != null && !value.isBlank()) this.commandName = value;
    }

    ShadowCore core() { return core; }
    Logger logger() { return core.logger(); }
    MenuLayout layout() { return layout; }
    double selectRange() { return selectRange; }
    double editDistance() { return editDistance; }
    List<Double> moveSteps() { return moveSteps; }
    List<Double> rotateSteps() { return rotateSteps; }
    List<Double> poseSteps() { return poseSteps; }
    double carryDistance() { return carryDistance; }
    double carryReach() { return carryReach; }
    Duration carryTimeout() { return carryTimeout; }
    double scaleMin() { return scaleMin; }
    double scaleMax() { return scaleMax; }
    double scaleStep() { return scaleStep; }
    boolean checkRegions() { return checkRegions; }
    /**
     * Returns the current instance; a reference held across a configure call may point at a
     * history that has since been replaced.
     */
    EditHistory<StandSnapshot<ItemStack>> history() { return history; }
    /**
     * A null world counts as enabled.
     */
    boolean worldDisabled(World world) {
        return world != null && disabledWorlds.contains(world.getName().toLowerCase(Locale.ROOT));
    }

    // ---- tags -------------------------------------------------------------

    boolean isNpc(Entity entity) { return entity.getPersistentDataContainer().has(npcKey, PersistentDataType.STRING); }

    /** Tag an entity as a probe, so selection ignores it. */
    void markProbe(Entity probe) {
        // Only the key's presence matters to isProbe; the byte value is never read.
        probe.getPersistentDataContainer().set(probeKey, PersistentDataType.BYTE, (byte) 1);
    }

    /**
     * While StandGuard.probing() is on, every entity counts as a probe, so target finds nothing
     * during that window even without the tag.
     */
    boolean isProbe(Entity entity) {
        return StandGuard.probing() || entity.getPersistentDataContainer().has(probeKey, PersistentDataType.BYTE);
    }

    /** Who locked this stand, or null when it is unlocked or the stored owner is unreadable. */
    UUID lockOwner(Entity entity) {
        // Text that is not a valid UUID yields null, so a damaged tag reads as unlocked.
        String raw = entity.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
        if (raw == null) return null;
        try { return UUID.fromString(raw); } catch (IllegalArgumentException e) { return null; }
    }

    /**
     * Passing null removes the tag, which unlocks the stand.
     */
    void lockOwner(Entity entity, UUID owner) {
        if (owner == null) entity.getPersistentDataContainer().remove(ownerKey);
        else entity.getPersistentDataContainer().set(ownerKey, PersistentDataType.STRING, owner.toString());
    }

    // ---- the wand ---------------------------------------------------------

    ItemStack tool(Player viewer) {
        // Name and lore are rendered for the viewer, with italics turned off unless the message
        // sets them.
        ItemStack wand = new ItemStack(toolMaterial);
        ItemMeta meta = wand.getItemMeta();
        meta.displayName(core.messages().render(viewer, "armorstand.tool-name")
                .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
        List<Component> lore = new ArrayList<>();
        for (Component line : core.messages().renderLines(viewer, "armorstand.tool-lore")) {
            lore.add(line.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
        }
        meta.lore(lore);
        meta.setEnchantmentGlintOverride(true);
        // isTool checks only this tag, so a renamed wand or one made before tool.material changed
        // still counts as the wand.
        meta.getPersistentDataContainer().set(toolKey, PersistentDataType.BYTE, (byte) 1);
        wand.setItemMeta(meta);
        return wand;
    }

    boolean isTool(ItemStack item) {
        // Null, air and items without meta are rejected before the meta is read.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(toolKey, PersistentDataType.BYTE);
    }

    /**
     * Whatever does not fit is dropped at the player's feet, and the dropped message is sent only
     * when something overflowed.
     */
    void give(Player player, ItemStack wand) {
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(wand);
        if (overflow.isEmpty()) return;
        for (ItemStack left : overflow.values()) player.getWorld().dropItemNaturally(player.getLocation(), left);
        core.messages().send(player, "armorstand.dropped");
    }

    // ---- selection --------------------------------------------------------

    /** The nearest stand under the player's crosshair, not looking through walls. */
    Entity target(Player player) {
        // Ignores fluids and passable blocks when finding the wall, then caps the pick at the
        // wall's distance.
        Location eye = player.getEyeLocation();
        Vector dir = eye.getDirection();
        Vector from = eye.toVector();
        double limit = selectRange;
        RayTraceResult wall = player.getWorld().rayTraceBlocks(eye, dir, selectRange, FluidCollisionMode.NEVER, true);
        if (wall != null) limit = from.distance(wall.getHitPosition());

        Entity best = null;
        // The 0.01 slack lets a stand flush with the wall win: wall at 4.0 and a box hit at 4.005
        // is accepted, a stand behind it at 5.0 is not.
        double bestDistance = limit + 0.01;
        // Candidates come from a cube of half-size selectRange around the eye, limited to stand
        // kinds and excluding probes.
        for (Entity entity : player.getWorld().getNearbyEntities(eye, selectRange, selectRange, selectRange, candidate ->
                StandAdapter.kindOf(candidate) != null && !isProbe(candidate))) {
            // The box ray trace uses the full range; the wall cut-off is applied through
            // bestDistance, and the nearest hit wins.
            var hit = box(entity).rayTrace(from, dir, selectRange);
            if (hit == null) continue;
            double distance = from.distance(hit.getHitPosition());
            if (distance < bestDistance) { best = entity; bestDistance = distance; }
        }
        return best;
    }

    /**
     * The box a ray is tested against: marker stands get a fixed column,
     * everything else its own box grown a little for forgiving aim.
     */
    private static BoundingBox box(Entity entity) {
        // Marker stands have almost no hitbox, so they get a column 0.7 wide and 1.975 tall (0.99
        // when small) rising from the feet.
        if (entity instanceof ArmorStand stand && stand.isMarker()) {
            Location at = stand.getLocation();
            double height = stand.isSmall() ? 0.99 : 1.975;
            return new BoundingBox(at.getX() - 0.35, at.getY(), at.getZ() - 0.35,
                    at.getX() + 0.35, at.getY() + height, at.getZ() + 0.35);
        }
        // Cloned before growing so the entity's own box is not modified; every side grows by 0.1.
        return entity.getBoundingBox().clone().expand(0.1);
    }

    /** The player's current selection, dropped if the stand is gone or out of reach. */
    Entity selected(Player player) {
        // The two-argument remove clears the entry only if it still points at this stand, so a
        // newer selection made in between survives.
        UUID id = selections.get(player.getUniqueId());
        if (id == null) return null;
        Entity found = near(player, id);
        if (found == null) selections.remove(player.getUniqueId(), id);
        return found;
    }

    /**
     * Searches a cube of editDistance around the player's feet for the UUID; a stand in another
     * world or farther away is not found, and invalid entities are skipped.
     */
    Entity near(Player player, UUID id) {
        if (id == null) return null;
        double r = editDistance;
        for (Entity entity : player.getWorld().getNearbyEntities(player.getLocation(), r, r, r,
                candidate -> candidate.getUniqueId().equals(id))) {
            if (entity.isValid()) return entity;
        }
        return null;
    }

    /**
     * Stores the selection, sends a message with a clickable edit link, and shows particles at
     * mid-height plus a sound to this player alone.
     */
    void select(Player player, Entity stand) {
        selections.put(player.getUniqueId(), stand.getUniqueId());
        Component edit = ChatButtons.link(core, player,
                core.messages().render(player, "armorstand.selected-edit"),
                "/" + commandName + " edit", "armorstand.selected-edit-hover");
        core.messages().send(player, "armorstand.selected",
                "name", displayName(player, stand), "kind", kindName(player, stand), "edit", edit);
        Location at = stand.getLocation().add(0, stand.getHeight() / 2, 0);
        player.spawnParticle(Particle.HAPPY_VILLAGER, at, 12, 0.3, stand.getHeight() / 2, 0.3, 0);
        player.playSound(stand.getLocation(), Sound.ENTITY_ITEM_FRAME_ROTATE_ITEM, 0.6f, 1.4f);
    }

    /**
     * Same bookkeeping as select without any feedback.
     */
    void remember(Player player, Entity stand) { selections.put(player.getUniqueId(), stand.getUniqueId()); }
    void deselect(UUID player) { selections.remove(player); }

    Component displayName(Player viewer, Entity stand) {
        Component custom = stand.customName();
        // The localised unnamed label stands in when the stand has no custom name.
        return custom != null ? custom : core.messages().render(viewer, "armorstand.unnamed");
    }

    Component kindName(Player viewer, Entity stand) {
        // Anything other than a mannequin is labelled as an armour stand.
        return core.messages().render(viewer, StandAdapter.kindOf(stand) == StandKind.MANNEQUIN
                ? "armorstand.kind-mannequin" : "armorstand.kind-armor-stand");
    }

    /**
     * A GUI title from menus/armorstand.yml: either literal MiniMessage, or
     * "lang:&lt;key&gt;" to use a translation.
     */
    Component title(Player viewer, String screen, Object... placeholders) {
        // Without a layout entry the default is the translation key armorstand.gui.title-<screen>.
        String raw = layout.string("titles." + screen, "lang:armorstand.gui.title-" + screen);
        // The prefix test ignores case and the rest is trimmed, so "LANG: a.b" renders the key
        // "a.b".
        if (raw.regionMatches(true, 0, "lang:", 0, 5)) {
            return core.messages().render(viewer, raw.substring(5).trim(), placeholders);
        }
        return core.messages().parse(raw, placeholders);
    }

    // ---- editing ----------------------------------------------------------

    /**
     * Run an edit on the stand's region, honouring the guard's rules; refusals
     * become a localised message.
     */
    void edit(Player player, Entity stand, String group, Consumer<Entity> change, Runnable after) {
        // Edits made through this overload are always recorded in the undo history.
        edit(player, stand, group, change, after, true);
    }

    /**
     * As above; with remember off the change is not recorded in the undo history.
     */
    void edit(Player player, Entity stand, String group, Consumer<Entity> change, Runnable after, boolean remember) {
        // Everything runs on the stand's scheduler, so the verdict and the change see the same
        // state.
        core.scheduler().entityNow(stand, () -> {
            StandGuard.Verdict verdict = guard.canEdit(player, stand);
            if (!verdict.ok()) {
                deny(player, verdict, stand);
            } else {
                // The before-snapshot leaves out equipment, so undo never restores items.
                StandSnapshot<ItemStack> before = remember ? StandAdapter.capture(stand, false) : null;
                change.accept(stand);
                // Reached only if the change returns normally; the group and current time go to
                // the history with the pre-change snapshot.
                if (before != null) history.record(player.getUniqueId(), stand.getUniqueId(), group, before,
                        System.currentTimeMillis());
            }
            // The follow-up runs on the player's scheduler whether the edit was allowed or denied.
            if (after != null) core.scheduler().entityNow(player, after);
        });
    }

    void deny(Player player, StandGuard.Verdict verdict, Entity stand) {
        // A null or passing verdict sends nothing, so callers may pass any verdict.
        if (verdict == null || verdict.ok()) return;
        // Every placeholder any denial key might use is supplied; distances are truncated, so 7.9
        // shows as "7".
        core.messages().send(player, verdict.key(),
                "max", String.valueOf((int) editDistance),
                "owner", StandGuard.ownerName(stand == null ? null : lockOwner(stand)),
                "range", String.valueOf((int) selectRange));
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.8f);
    }

    /** Parse stored MiniMessage after sanitising it as staff text. */
    Component storedText(String miniMessage) {
        // Used as the text parser when StandAdapter applies stored names, so stored text is
        // sanitised before parsing.
        return core.messages().parse(core.messages().sanitizeStaffText(miniMessage));
    }

    /** Undo the player's most recent edit, if that stand is still within reach and editable. */
    void undo(Player player, Runnable after) {
        // The entry is popped first, so an undo that fails because the stand is gone or the edit
        // is denied still uses it up.
        EditHistory.Entry<StandSnapshot<ItemStack>> entry = history.pop(player.getUniqueId());
        if (entry == null) {
            core.messages().send(player, "armorstand.undo-empty");
            // On these early exits the follow-up runs on the calling thread, not through the
            // scheduler.
            if (after != null) after.run();
            return;
        }
        Entity stand = near(player, entry.stand());
        if (stand == null) {
            core.messages().send(player, "armorstand.undo-gone");
            if (after != null) after.run();
            return;
        }
        core.scheduler().entityNow(stand, () -> {
            StandGuard.Verdict verdict = guard.canEdit(player, stand);
            if (!verdict.ok()) {
                deny(player, verdict, stand);
            } else {
                StandSnapshot<ItemStack> now = StandAdapter.capture(stand, false);
                // Only undoable layers that differ from the stand now are applied: if only the
                // pose changed since the snapshot, only the pose is restored.
                Set<StandPart> parts = entry.before().differences(now, StandPart.undoable());
                StandAdapter.apply(stand, entry.before(), parts, this::storedText);
                core.messages().send(player, "armorstand.undo-done",
                        "left", String.valueOf(history.size(player.getUniqueId())));
                player.playSound(player.getLocation(), Sound.ENTITY_ITEM_FRAME_ROTATE_ITEM, 0.6f, 0.8f);
            }
            if (after != null) core.scheduler().entityNow(player, after);
        });
    }

    /**
     * Player-typed names: capped in length and screened by the word filter's
     * nickname surface, both skipped with the bypass permission.
     */
    Component typedName(Player player, String raw) {
        // Length is measured on the trimmed plain text, so markup does not count: "<red>Bob</red>"
        // is 3 characters.
        Component parsed = core.messages().parseUserText(raw);
        String plain = core.messages().plain(parsed).trim();
        // A blank name returns null without any message; the other refusals send one first.
        if (plain.isEmpty()) return null;
        if (plain.length() > nameMaxLength && !player.hasPermission("shadowessentials.armorstand.bypass")) {
            core.messages().send(player, "armorstand.name-too-long", "max", String.valueOf(nameMaxLength));
            return null;
        }
        if (!player.hasPermission("shadowessentials.armorstand.bypass")
                && core.wordFilter().check(WordFilterService.Surface.NICKNAME, plain).matched() != null) {
            core.messages().send(player, "armorstand.name-blocked");
            return null;
        }
        // Callers get the parsed component, formatting included, not the plain text.
        return parsed;
    }

    // ---- saved poses ------------------------------------------------------

    /**
     * The effective pose cap: the configured default, raised by any numbered
     * limit node (max wins) or the unlimited node, clamped to the hard cap
     * unless that is negative.
     */
    int poseLimit(Player player) {
        // With default 5 and granted nodes limit.10, limit.3 and limit.abc, the limit is max(5,
        // 10, 3) = 10; the non-numeric node is skipped and 10 stays under a hard cap of 54.
        int limit = defaultPoseLimit;
        String prefix = StandPerms.limitPrefix();
        // The unlimited node returns the hard cap itself, or Integer.MAX_VALUE when the cap is
        // negative.
        if (player.hasPermission(prefix + "unlimited")) {
            return poseHardCap < 0 ? Integer.MAX_VALUE : poseHardCap;
        }
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            // Nodes set to false are ignored; since the maximum is taken, a node can only raise
            // the default.
            if (!info.getValue()) continue;
            String node = info.getPermission();
            if (!node.startsWith(prefix)) continue;
            try { limit = Math.max(limit, Integer.parseInt(node.substring(prefix.length()))); }
            catch (NumberFormatException ignored) {}
        }
        if (poseHardCap >= 0) limit = Math.min(limit, poseHardCap);
        return limit;
    }

    /**
     * Only armour stands have poses to save; mannequins get a refusal.
     */
    void savePose(Player player, Entity stand, String name) {
        if (!(stand instanceof ArmorStand target)) {
            core.messages().send(player, "armorstand.pose-mannequin");
            return;
        }
        int limit = poseLimit(player);
        PoseLibrary.SaveResult result = library.save(player.getUniqueId(), name, StandAdapter.pose(target), limit);
        // Names are shown lower-cased in messages; a null name shows as empty.
        String shown = name == null ? "" : name.toLowerCase(Locale.ROOT);
        switch (result) {
            case BAD_NAME -> core.messages().send(player, "armorstand.pose-bad-name");
            case LIMIT -> core.messages().send(player, "armorstand.pose-limit", "limit", String.valueOf(limit));
            case SAVED, REPLACED -> core.messages().send(player,
                    result == PoseLibrary.SaveResult.SAVED ? "armorstand.pose-saved" : "armorstand.pose-replaced",
                    "pose", shown,
                    "count", String.valueOf(library.count(player.getUniqueId())),
                    "limit", limit == Integer.MAX_VALUE ? "∞" : String.valueOf(limit));
            default -> { }
        }
    }

    /**
     * A preset's display name: "lang:&lt;key&gt;" uses a translation, anything
     * else is literal MiniMessage.
     */
    Component presetName(Player viewer, PosePresets.Preset preset) {
        // A null name falls back to the preset's id, parsed as MiniMessage.
        String raw = preset.name();
        if (raw != null && raw.regionMatches(true, 0, "lang:", 0, 5)) {
            return core.messages().render(viewer, raw.substring(5).trim());
        }
        return core.messages().parse(raw == null ? preset.id() : raw);
    }

    boolean mayUse(Player player, PosePresets.Preset preset) {
        // A preset without a permission is open to everyone.
        return preset.permission() == null || player.hasPermission(preset.permission());
    }

    /** Apply a whole pose to an armour stand; mannequins are refused. */
    void applyPose(Player player, Entity stand, Pose pose, Component label, Runnable after) {
        // Refused before scheduling, so the follow-up runs on the calling thread.
        if (!(stand instanceof ArmorStand)) {
            core.messages().send(player, "armorstand.pose-mannequin");
            if (after != null) after.run();
            return;
        }
        // The confirmation is sent inside the change, so it appears only when the guard allowed
        // the edit.
        edit(player, stand, "pose:all", entity -> {
            StandAdapter.pose((ArmorStand) entity, pose);
            core.messages().send(player, "armorstand.pose-applied", "pose", label);
        }, after);
    }

    /** The paste layers this player will take from their clipboard, as chosen in the Paste menu. */
    Set<StandPart> pasteParts(Player player) {
        // Each player gets their own mutable copy of the defaults, so toggling never alters the
        // shared default set.
        return pasteParts.computeIfAbsent(player.getUniqueId(), key -> EnumSet.copyOf(StandPart.defaultPaste()));
    }

    void togglePastePart(Player player, StandPart part) {
        Set<StandPart> parts = pasteParts(player);
        // remove returns false when the part was absent, in which case it is added, so each call
        // flips one layer.
        if (!parts.remove(part)) parts.add(part);
    }

    StandSnapshot<ItemStack> clipboard(Player player) { return clipboard.get(player.getUniqueId()); }

    /**
     * Copy a stand's layers to the player's clipboard. Equipment is only
     * copied with the copy.equipment permission.
     */
    void copy(Player player, Entity stand, Runnable after) {
        // Copying needs edit rights on the stand, since the guard's edit verdict is checked first.
        core.scheduler().entityNow(stand, () -> {
            StandGuard.Verdict verdict = guard.canEdit(player, stand);
            if (!verdict.ok()) {
                deny(player, verdict, stand);
            } else {
                // Without the copy.equipment permission the snapshot holds no items.
                boolean items = player.hasPermission("shadowessentials.armorstand.copy.equipment");
                StandSnapshot<ItemStack> snapshot = StandAdapter.capture(stand, items);
                if (snapshot != null) {
                    // Placement is stripped, so a paste never carries the source's position; a
                    // null snapshot leaves the clipboard unchanged and sends nothing.
                    clipboard.put(player.getUniqueId(), snapshot.withPlacement(null));
                    core.messages().send(player, items ? "armorstand.copied-equipment" : "armorstand.copied",
                            "kind", kindName(player, stand));
                }
            }
            if (after != null) core.scheduler().entityNow(player, after);
        });
    }

    /** Paste the clipboard layers the player's Paste menu selected. */
    void paste(Player player, Entity stand, Runnable after) {
        StandSnapshot<ItemStack> source = clipboard(player);
        if (source == null) {
            core.messages().send(player, "armorstand.clipboard-empty");
            if (after != null) after.run();
            return;
        }
        // Working on a copy keeps the player's menu choices intact when POSITION and EQUIPMENT are
        // removed here.
        Set<StandPart> wanted = EnumSet.copyOf(pasteParts(player));
        wanted.remove(StandPart.POSITION); // the target keeps its spot
        if (!player.hasPermission("shadowessentials.armorstand.copy.equipment")) wanted.remove(StandPart.EQUIPMENT);
        edit(player, stand, null, entity -> {
            // The current state includes equipment only when equipment will be pasted.
            StandSnapshot<ItemStack> now = StandAdapter.capture(entity, wanted.contains(StandPart.EQUIPMENT));
            StandSnapshot<ItemStack> result = source.pasteOnto(now, wanted);
            Set<StandPart> changed = result.differences(now, wanted);
            // When nothing would change, the player is told so and no layer is applied.
            if (changed.isEmpty()) {
                core.messages().send(player, "armorstand.paste-nothing", "kind", kindName(player, entity));
                return;
            }
            if (changed.contains(StandPart.EQUIPMENT)) {
                // Anything this paste displaces must not simply vanish.
                Location at = entity.getLocation();
                for (EquipSlot slot : EquipSlot.values()) {
                    ItemStack old = StandAdapter.item(entity, slot);
                    // A slot's old item drops unless the paste puts an equal item back: helmet A
                    // replaced by helmet B drops A, while keeping A drops nothing.
                    if (old != null && !old.equals(result.equipment().get(slot))) {
                        at.getWorld().dropItemNaturally(at, old);
                    }
                }
            }
            // Only changed layers are applied, after the drops above.
            StandAdapter.apply(entity, result, changed, this::storedText);
            List<String> names = new ArrayList<>();
            for (StandPart part : changed) {
                names.add(core.messages().plain(core.messages().render(player, "armorstand.part-" + part.key())));
            }
            core.messages().send(player, "armorstand.pasted", "parts", String.join(", ", names));
        }, after);
    }

    /**
     * Claim a stand's equipment for one player at a time. A claim whose holder
     * no longer has the equipment menu open is taken over.
     */
    boolean claimEquipment(Player player, Entity stand) {
        // putIfAbsent claims atomically; a free stand or one this player already holds is granted
        // at once.
        UUID current = equipmentEditors.putIfAbsent(stand.getUniqueId(), player.getUniqueId());
        if (current == null || current.equals(player.getUniqueId())) return true;
        Player other = Bukkit.getPlayer(current);
        // The holder keeps the claim only while online with this stand-equipment menu type open at
        // the top.
        if (other != null && other.isOnline()
                && other.getOpenInventory().getTopInventory().getHolder() instanceof StandEquipmentMenu) {
            core.messages().send(player, "armorstand.equipment-busy", "player", other.getName());
            return false;
        }
        // A holder who closed the menu without releasing loses the claim to this player.
        equipmentEditors.put(stand.getUniqueId(), player.getUniqueId());
        return true;
    }

    void releaseEquipment(Player player, Entity stand) {
        // The two-argument remove frees the claim only if this player holds it.
        if (stand != null) equipmentEditors.remove(stand.getUniqueId(), player.getUniqueId());
    }

    boolean equipmentBusy(Entity stand, Player notThisOne) {
        UUID editor = equipmentEditors.get(stand.getUniqueId());
        // True only when someone other than this player holds the claim.
        return editor != null && !editor.equals(notThisOne.getUniqueId());
    }

    // ---- spawn / clone / remove / item ------------------------------------

    /**
     * Where a placed stand goes: the passable cell on the targeted face,
     * centred and turned to face the player in 45° steps. The underside of a
     * block is refused.
     */
    record Placement(Location at, Block against, BlockFace face) {}

    Placement placement(Player player) {
        // Fluids are ignored and the trace is limited to selectRange.
        RayTraceResult hit = player.rayTraceBlocks(selectRange, FluidCollisionMode.NEVER);
        if (hit == null || hit.getHitBlock() == null || hit.getHitBlockFace() == null) return null;
        BlockFace face = hit.getHitBlockFace();
        // The cell under a block has no floor, so clicks on a block's bottom face are refused.
        if (face == BlockFace.DOWN) return null; // underside of a block: no floor there
        Block against = hit.getHitBlock();
        Block cell = against.getRelative(face);
        if (!cell.isPassable()) return null;
        // Turns the stand toward the player in 45° steps: player yaw 30 gives round(-150 / 45) =
        // -3, so -135°.
        float yaw = Math.round((player.getLocation().getYaw() - 180f) / 45f) * 45f;
        // Centred on the block cell with level pitch.
        Location at = cell.getLocation().add(0.5, 0.0, 0.5);
        at.setYaw(yaw);
        at.setPitch(0);
        return new Placement(at, against, face);
    }

    /**
     * The survival stand cost: one real, non-preset armour-stand item from the
     * storage area.
     */
    boolean payStand(Player player) {
        // Free players pass without any charge; the failure message is sent here, so callers need
        // only return.
        if (!mustPay(player)) return true;
        ItemStack[] contents = player.getInventory().getStorageContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            // Only plain armour-stand items from the storage slots count; preset items are never
            // spent as payment.
            if (item == null || item.getType() != Material.ARMOR_STAND || isPresetItem(item)) continue;
            // The first matching stack loses one item: 3 become 2, and a single item clears its
            // slot.
            if (item.getAmount() <= 1) player.getInventory().setItem(i, null);
            else item.setAmount(item.getAmount() - 1);
            return true;
        }
        core.messages().send(player, "armorstand.need-stand-item");
        return false;
    }

    /** True when this player's placements consume a real armour-stand item. */
    boolean mustPay(Player player) {
        // An item is owed only when consumption is on, the player is not in creative mode and
        // lacks the free permission.
        return consumeStandItem
                && player.getGameMode() != GameMode.CREATIVE
                && !player.hasPermission("shadowessentials.armorstand.free");
    }

    /** Hand over an item stand again when the paid spawn could not land. */
    void refundStand(Player player) {
        // Goes through give, so the refund drops at the player's feet if the inventory is full.
        give(player, new ItemStack(Material.ARMOR_STAND));
    }

    /**
     * Order matters: placement, then the guard's place check, then payment, then the spawn, so
     * nothing is charged for a refused spot.
     */
    Entity spawn(Player player, StandKind kind) {
        Placement placement = placement(player);
        if (placement == null) {
            core.messages().send(player, "armorstand.no-block", "range", String.valueOf((int) selectRange));
            return null;
        }
        StandGuard.Verdict verdict = guard.canPlace(player, placement.at(), placement.against(), placement.face(), kind);
        if (!verdict.ok()) { deny(player, verdict, null); return null; }
        // Only armour stands cost an item, and only once the place is allowed.
        boolean paid = kind == StandKind.ARMOR_STAND && mustPay(player);
        if (kind == StandKind.ARMOR_STAND && !payStand(player)) return null;

        Entity spawned;
        try {
            spawned = placement.at().getWorld().spawn(placement.at(), StandAdapter.type(kind));
        } catch (RuntimeException e) {
            // The spawn failed: charge nothing.
            if (paid) refundStand(player);
            core.logger().warning("Could not place a " + kind + ": " + e.getMessage());
            return null;
        }
        // The spawn returned but the entity was not kept; the item goes back and the player sees
        // the protected message.
        if (!spawned.isValid()) {
            // The spawn was cancelled, e.g. by a protection plugin.
            if (paid) refundStand(player);
            core.messages().send(player, "armorstand.protected");
            return null;
        }
        player.playSound(spawned.getLocation(), Sound.ENTITY_ARMOR_STAND_PLACE, 1.0f, 1.0f);
        core.messages().send(player, "armorstand.spawned", "kind", kindName(player, spawned));
        select(player, spawned);
        return spawned;
    }

    /**
     * Duplicate a stand at its own spot and start carrying the copy. Cloning a
     * mannequin places a new one, so it needs the mannequin spawn permission.
     */
    void cloneStand(Player player, Entity source) {
        // Runs on the source's scheduler. Checks run in order: edit rights, the mannequin spawn
        // permission, one carry at a time, then the right to place at the source's spot.
        core.scheduler().entityNow(source, () -> {
            StandGuard.Verdict verdict = guard.canEdit(player, source);
            if (!verdict.ok()) { deny(player, verdict, source); return; }
            StandKind kind = StandAdapter.kindOf(source);
            if (kind == StandKind.MANNEQUIN && !player.hasPermission("shadowessentials.armorstand.spawn.mannequin")) {
                core.messages().send(player, "command.no-permission", "perm", "shadowessentials.armorstand.spawn.mannequin");
                return;
            }
            // One carried stand per player at a time.
            if (carry.carrying(player.getUniqueId())) {
                core.messages().send(player, "armorstand.carry-busy");
                return;
            }
            Location at = source.getLocation();
            // The copy stands on the source's block, so the place check uses the block below and
            // its top face.
            verdict = guard.canPlace(player, at, at.getBlock().getRelative(BlockFace.DOWN), BlockFace.UP, kind);
            if (!verdict.ok()) { deny(player, verdict, null); return; }
            // A clone may cost an item, but only once its own place is allowed.
            boolean paid = kind == StandKind.ARMOR_STAND && mustPay(player);
            if (kind == StandKind.ARMOR_STAND && !payStand(player)) return;

            boolean items = player.hasPermission("shadowessentials.armorstand.copy.equipment");
            StandSnapshot<ItemStack> state = StandAdapter.capture(source, items);
            // POSITION is left out because the copy already spawns at the source's location.
            Set<StandPart> parts = EnumSet.of(StandPart.POSE, StandPart.FLAGS, StandPart.NAME,
                    StandPart.LOCKS, StandPart.SCALE, StandPart.LOOK);
            if (items) parts.add(StandPart.EQUIPMENT);
            Entity copy;
            try {
                // Layers are applied inside the spawn callback, so the copy appears already
                // styled.
                copy = at.getWorld().spawn(at, StandAdapter.type(kind), entity ->
                        StandAdapter.apply(entity, state, parts, this::storedText));
            } catch (RuntimeException e) {
                if (paid) refundStand(player);
                core.logger().warning("Could not clone a " + kind + ": " + e.getMessage());
                return;
            }
            if (!copy.isValid()) {
                if (paid) refundStand(player);
                core.messages().send(player, "armorstand.protected");
                return;
            }
            // Selected silently, then carried at once; the paid flag goes to the carry.
            selections.put(player.getUniqueId(), copy.getUniqueId());
            core.messages().send(player, "armorstand.cloned");
            // Pick the copy up straight away.
            carry.start(player, copy, true, paid);
        });
    }

    void remove(Player player, Entity stand) {
        core.scheduler().entityNow(stand, () -> {
            StandGuard.Verdict verdict = guard.canEdit(player, stand);
            if (!verdict.ok()) { deny(player, verdict, stand); return; }
            // Refused while another player holds the equipment claim; the holder shows as "?" if
            // offline.
            if (equipmentBusy(stand, player)) {
                Player other = Bukkit.getPlayer(equipmentEditors.get(stand.getUniqueId()));
                core.messages().send(player, "armorstand.equipment-busy",
                        "player", other == null ? "?" : other.getName());
                return;
            }
            Location at = stand.getLocation();
            // Held gear is the player's to keep — drop it rather than vaporise it.
            for (EquipSlot slot : EquipSlot.values()) {
                ItemStack item = StandAdapter.item(stand, slot);
                if (item != null) {
                    // Each slot is emptied before its item is dropped, so the item leaves the
                    // stand only through the drop.
                    StandAdapter.item(stand, slot, null);
                    at.getWorld().dropItemNaturally(at, item);
                }
            }
            // A player whose placements cost an item gets an armour stand's item back.
            if (stand instanceof ArmorStand && mustPay(player)) {
                at.getWorld().dropItemNaturally(at, new ItemStack(Material.ARMOR_STAND));
            }
            UUID id = stand.getUniqueId();
            stand.remove();
            // Forgets this stand's undo entries and clears it from every player's selection, not
            // just the remover's.
            history.forget(id);
            selections.values().removeIf(id::equals);
            player.playSound(at, Sound.ENTITY_ARMOR_STAND_BREAK, 1.0f, 1.0f);
            core.messages().send(player, "armorstand.removed");
        });
    }

    boolean isPresetItem(ItemStack item) {
        // Preset items are recognised only by the itemKey string tag.
        return item != null && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(itemKey, PersistentDataType.STRING);
    }

    void giveItem(Player player, Entity stand) {
        // Refused before scheduling; only armour stands become preset items.
        if (!(stand instanceof ArmorStand)) {
            core.messages().send(player, "armorstand.item-mannequin");
            return;
        }
        core.scheduler().entityNow(stand, () -> {
            StandGuard.Verdict verdict = guard.canEdit(player, stand);
            if (!verdict.ok()) { deny(player, verdict, stand); return; }
            boolean items = player.hasPermission("shadowessentials.armorstand.copy.equipment");
            // Equipment is captured only with the copy.equipment permission; the stand itself
            // stays in place.
            StandSnapshot<ItemStack> state = StandAdapter.capture(stand, items);
            if (state == null) return;
            // The preset item is a real stand in hand: it spends a real stand.
            if (!payStand(player)) return;
            // Placement is stripped and each item is encoded with encodeItem, so the item holds
            // the stand's layers without its location.
            String data = StandCodec.write(state.withPlacement(null), StandService::encodeItem);
            ItemStack out = new ItemStack(Material.ARMOR_STAND);
            ItemMeta meta = out.getItemMeta();
            Component name = displayName(player, stand);
            meta.displayName(core.messages().render(player, "armorstand.item-name", "name", name)
                    .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
            List<Component> lore = new ArrayList<>();
            // The equipment lore is chosen only when equipment was captured and is non-empty.
            for (Component line : core.messages().renderLines(player,
                    items && state.equipment() != null && !state.equipment().isEmpty()
                            ? "armorstand.item-lore-equipment" : "armorstand.item-lore")) {
                lore.add(line.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
            }
            meta.lore(lore);
            meta.setEnchantmentGlintOverride(true);
            meta.getPersistentDataContainer().set(itemKey, PersistentDataType.STRING, data);
            out.setItemMeta(meta);
            give(player, out);
            core.messages().send(player, "armorstand.item-given");
        });
    }

    /** Re-apply a preset item to a freshly placed stand. */
    void placedFromItem(Entity stand, ItemStack item) {
        // Does nothing unless the item is a preset item whose data decodes to an armour-stand
        // snapshot.
        if (!isPresetItem(item)) return;
        String data = item.getItemMeta().getPersistentDataContainer()
                .get(itemKey, PersistentDataType.STRING);
        StandSnapshot<ItemStack> state = StandCodec.read(data, StandService::decodeItem);
        if (state == null || state.kind() != StandKind.ARMOR_STAND) return;
        // LOOK and POSITION are not applied; the new stand keeps its own spot.
        Set<StandPart> parts = EnumSet.of(StandPart.POSE, StandPart.FLAGS, StandPart.NAME,
                StandPart.LOCKS, StandPart.SCALE);
        // Equipment is applied only when the stored state carries it.
        if (state.equipment() != null) parts.add(StandPart.EQUIPMENT);
        // The item is just stored data — clamp a hand-edited scale to a valid
        // range before it touches an entity.
        if (state.scale() != null) state = state.withScale(clamp(state.scale(), 0.0625, 16));
        StandAdapter.apply(stand, state, parts, this::storedText);
    }

    private static String encodeItem(ItemStack item) {
        // Serialised item bytes in standard Base64 text, the counterpart of decodeItem.
        return Base64.getEncoder().encodeToString(item.serializeAsBytes());
    }

    private static ItemStack decodeItem(String data) {
        try {
            // Bad Base64 or bad item bytes raise a RuntimeException and give null, as do air
            // items.
            ItemStack item = ItemStack.deserializeBytes(Base64.getDecoder().decode(data));
            return item == null || item.getType().isAir() ? null : item;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- mannequin skins ----------------------------------------------------

    void applySkin(Player player, Entity stand, String input, Runnable after) {
        // Any entity that is not a mannequin is ignored without a message, and the follow-up does
        // not run.
        if (!(stand instanceof Mannequin)) return;
        SkinService skins = core.serviceOrNull(SkinService.class);
        // Inputs the skin service recognises as a source are resolved through it; everything else
        // is treated as a player name.
        if (skins != null && input != null && SkinProfiles.isSource(input)) {
            core.messages().send(player, "armorstand.skin-set", "skin", input);
            skins.resolve(input).whenComplete((profile, error) -> {
                if (error != null || profile == null || profile.isEmpty()) {
                    core.messages().send(player, "armorstand.skin-failed", "skin", input);
                    return;
                }
                ResolvableProfile resolvable = SkinProfiles.resolvable(profile.get());
                // Results are dropped for a player who went offline; otherwise the work hops to
                // the player's scheduler, and edit then hops to the stand's.
                if (!player.isOnline()) return;
                core.scheduler().entity(player, () -> edit(player, stand, "look:skin",
                        entity -> ((Mannequin) entity).setProfile(resolvable), after));
            });
            return;
        }
        // Names must be 1 to 16 letters, digits or underscores: "Steve_01" passes, "ab-cd" is
        // refused.
        if (input == null || !input.matches("[A-Za-z0-9_]{1,16}")) {
            core.messages().send(player, "armorstand.skin-bad");
            if (after != null) after.run();
            return;
        }
        core.messages().send(player, "armorstand.skin-set", "skin", input);
        // Completing a profile by name blocks, so do it off the region and hop
        // back only to touch the stand.
        core.scheduler().async(() -> {
            PlayerProfile profile = Bukkit.createProfile(input);
            boolean ok;
            // Any exception during completion counts as failure.
            try { ok = profile.complete(true); } catch (Exception e) { ok = false; }
            // A profile without a textures property has no skin to show, so it counts as failure
            // too.
            if (!ok || !profile.hasProperty("textures")) {
                core.messages().send(player, "armorstand.skin-failed", "skin", input);
                return;
            }
            ResolvableProfile resolvable = ResolvableProfile.resolvableProfile(profile);
            if (!player.isOnline()) return;
            core.scheduler().entity(player, () -> edit(player, stand, "look:skin",
                    entity -> ((Mannequin) entity).setProfile(resolvable), after));
        });
    }

    void forget(Player player) {
        // Clears every per-player entry, including the undo history and guard state.
        UUID id = player.getUniqueId();
        selections.remove(id);
        clipboard.remove(id);
        pasteParts.remove(id);
        history.clear(id);
        guard.forget(id);
        // Frees every equipment claim this player held, on any stand.
        equipmentEditors.values().removeIf(id::equals);
    }

    void shutdown() {
        // Stops every carry, writes saved poses at once, and drops all equipment claims;
        // selections and clipboards stay in their maps.
        carry.stopAll();
        library.flushNow();
        equipmentEditors.clear();
    }

}
