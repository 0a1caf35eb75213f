package net.lorletix.essentials.module.hologram;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.action.Conditions;
import net.lorletix.essentials.core.storage.model.Records;
import net.lorletix.essentials.module.leaderboard.LeaderboardModule;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Puts holograms into the world as display entities: one text or item display per line, stacked
 * downwards from the hologram's location, plus an interaction box when it is clickable.
 *
 * <p>Per-player holograms get one set of entities per viewer, shown to that viewer alone; holograms
 * with a {@code show-if} rule are hidden by default and shown to the players who pass it. Entities
 * exist only while a player is within the spawn distance and the chunk is loaded.
 */
final class HologramRenderer {

    /** Height of an item line, before scale. */
    private static final double ITEM_HEIGHT = 0.6;
    /** Degrees an item line turns per spin call (every 4 ticks). */
    private static final float SPIN_STEP = 12f;
    /**
     * 24-hour clock, used for %time%.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    /** One rendered line: MiniMessage text, or an item. */
    private record Row(String text, Material item) {
    }

    private final ShadowCore core;
    private final HologramStore store;
    /** Marks every entity this renderer spawns, with the hologram id, for cleanupOrphans. */
    private final NamespacedKey key;
    /** Holograms everybody shares, by id. */
    private final Map<String, Stack> shared = new HashMap<>();
    /** Per-player holograms: id -> viewer -> that viewer's entities. */
    private final Map<String, Map<UUID, Stack>> personal = new HashMap<>();
    /** Entity uuid -> hologram id, for clicks. */
    private final Map<UUID, String> owners = new HashMap<>();
    /** Id -> time the dynamic lines are next redrawn. */
    private final Map<String, Long> nextUpdate = new HashMap<>();
    /**
     * Used until spawnDistance(int) is called.
     */
    private int spawnDistance = 32;
    /**
     * One shared angle, so every spinning item line faces the same way.
     */
    private float angle;

    HologramRenderer(ShadowCore core, HologramStore store) {
        this.core = core;
        this.store = store;
        this.key = new NamespacedKey(core.plugin(), "hologram");
    }

    /** Players farther than this see nothing and keep nothing spawned; 0 means the whole world. */
    void spawnDistance(int blocks) {
        this.spawnDistance = blocks;
    }

    /** Removes tagged entities that no live hologram owns, e.g. left by a crash. */
    int cleanupOrphans() {
        int removed = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                // The owner lookup is a cheap map check and runs before reading the entity's data
                // container.
                if (owners.containsKey(entity.getUniqueId())) continue;
                if (!entity.getPersistentDataContainer().has(key, PersistentDataType.STRING)) continue;
                entity.remove();
                removed++;
            }
        }
        return removed;
    }

    /** Spawns every hologram that is not spawned yet; spawned ones are left alone. */
    void spawnAll() {
        long now = System.currentTimeMillis();
        // Iterates over a copy of the store's values.
        for (Hologram hologram : new ArrayList<>(store.all().values())) place(hologram, now);
    }

    /** Respawns one hologram from scratch, e.g. after a move. */
    void spawnNow(String id) {
        // Despawning first leaves no stack behind, so place builds everything fresh.
        despawn(id);
        Hologram hologram = store.get(id);
        if (hologram != null) place(hologram, System.currentTimeMillis());
    }

    /** Redraws the lines of a spawned hologram in place; new entities only if the line layout changed. */
    void refreshNow(String id) {
        Hologram hologram = store.get(id);
        Location at = hologram == null ? null : hologram.location();
        if (at == null || !loaded(at)) {
            despawn(id);
            return;
        }
        Stack stack = shared.get(hologram.id());
        // Existing stacks are redrawn first. place then spawns stacks for newly near viewers and
        // redraws only when due.
        if (stack != null) stack.update(hologram, at);
        Map<UUID, Stack> mine = personal.get(hologram.id());
        if (mine != null) for (Stack each : mine.values()) each.update(hologram, at);
        place(hologram, System.currentTimeMillis());
    }

    void despawn(String id) {
        String lower = id.toLowerCase(Locale.ROOT);
        Stack stack = shared.remove(lower);
        if (stack != null) stack.remove();
        Map<UUID, Stack> mine = personal.remove(lower);
        if (mine != null) for (Stack each : mine.values()) each.remove();
        nextUpdate.remove(lower);
    }

    void despawnAll() {
        // Copies, because despawn removes entries from these maps during the loop.
        for (String id : new ArrayList<>(shared.keySet())) despawn(id);
        for (String id : new ArrayList<>(personal.keySet())) despawn(id);
    }

    /** Every 10 ticks: drops what was deleted, spawns what is missing, redraws dynamic lines when due. */
    void tick() {
        // Deleted holograms are dropped before spawnAll, so they are not placed again.
        for (String id : new ArrayList<>(shared.keySet())) if (store.get(id) == null) despawn(id);
        for (String id : new ArrayList<>(personal.keySet())) if (store.get(id) == null) despawn(id);
        spawnAll();
    }

    /** Every 4 ticks: turns item lines of holograms with item-spin on. */
    void spin() {
        // The modulo keeps the angle in [0, 360). At 12° every 4 ticks, a full turn takes 30
        // calls, or 120 ticks.
        angle = (angle + SPIN_STEP) % 360f;
        for (Stack stack : shared.values()) stack.spin();
        for (Map<UUID, Stack> mine : personal.values()) for (Stack stack : mine.values()) stack.spin();
    }

    /** Shows or hides every private hologram for one player, spawning their per-player ones. */
    void applyVisibility(Player player) {
        for (Hologram hologram : new ArrayList<>(store.all().values())) {
            Location at = hologram.location();
            if (at == null || !loaded(at)) continue;
            if (hologram.perPlayer()) {
                // Passing due=false spawns or removes this player's entities but redraws nothing.
                personalFor(hologram, at, player, false);
                continue;
            }
            Stack stack = shared.get(hologram.id());
            // Holograms without a rule are visible by default.
            if (stack != null && hologram.showIf() != null) stack.show(player, visibleTo(hologram, player));
        }
    }

    /** Hides holograms with a show-if rule, so a newcomer starts from hidden. */
    void hidePrivateFrom(Player player) {
        for (Map.Entry<String, Stack> entry : shared.entrySet()) {
            Hologram hologram = store.get(entry.getKey());
            // Only shared stacks are handled; per-player entities are spawned hidden from
            // everybody anyway.
            if (hologram != null && hologram.showIf() != null) entry.getValue().show(player, false);
        }
    }

    /** Drops a leaving player's own entities. */
    void forget(Player player) {
        for (Map<UUID, Stack> mine : personal.values()) {
            // Only the player's entry is removed; a hologram whose viewer map becomes empty keeps
            // that map.
            Stack stack = mine.remove(player.getUniqueId());
            if (stack != null) stack.remove();
        }
    }

    /** The hologram an entity belongs to, or null. */
    Hologram hologramOf(Entity entity) {
        String id = entity == null ? null : owners.get(entity.getUniqueId());
        return id == null ? null : store.get(id);
    }

    /** Same world, and the show-if rule (if any) holds for the player. */
    boolean visibleTo(Hologram hologram, Player player) {
        Location at = hologram.location();
        return at != null && at.getWorld().equals(player.getWorld())
                && Conditions.test(core, player, hologram.showIf());
    }

    // --- placing ---------------------------------------------------------------

    private void place(Hologram hologram, long now) {
        String id = hologram.id();
        Location at = hologram.location();
        // Unloaded worlds and chunks hold no entities; non-persistent ones went with the chunk.
        if (at == null || !loaded(at)) {
            despawn(id);
            return;
        }
        // A hologram with no entry yet is due at once (0L).
        boolean due = hologram.dynamic() && now >= nextUpdate.getOrDefault(id, 0L);
        // One tick (50 ms) of slack: the timer comes back on ticks, a hair early as often as late.
        if (due) nextUpdate.put(id, now + interval(hologram) - 50);

        if (hologram.perPlayer()) {
            // A hologram switched to per-player loses any shared stack left over from before.
            Stack old = shared.remove(id);
            if (old != null) old.remove();
            Map<UUID, Stack> mine = personal.computeIfAbsent(id, k -> new HashMap<>());
            // removeIf on the values view removes from the map. It drops viewers who went offline,
            // moved away or no longer pass the rule.
            mine.values().removeIf(stack -> {
                Player viewer = Bukkit.getPlayer(stack.viewer);
                boolean keep = viewer != null && near(viewer, at) && visibleTo(hologram, viewer);
                if (!keep) stack.remove();
                return !keep;
            });
            for (Player player : at.getWorld().getPlayers()) personalFor(hologram, at, player, due);
            return;
        }

        // The reverse switch: per-player stacks go when the hologram becomes shared.
        Map<UUID, Stack> mine = personal.remove(id);
        if (mine != null) for (Stack each : mine.values()) each.remove();
        Stack stack = shared.get(id);
        if (!anyoneNear(at)) {
            // despawn also clears nextUpdate, so the lines are due again as soon as someone comes
            // back.
            if (stack != null) despawn(id);
            return;
        }
        // Entities removed from outside, for example by a chunk unload, are rebuilt into the same
        // map entry.
        if (stack == null || !stack.alive()) {
            if (stack == null) shared.put(id, stack = new Stack(id, null));
            stack.build(hologram, at);
        } else if (due) {
            stack.update(hologram, at);
        }
    }

    /** Spawns, redraws or removes one viewer's entities of a per-player hologram. */
    private void personalFor(Hologram hologram, Location at, Player player, boolean due) {
        Map<UUID, Stack> mine = personal.computeIfAbsent(hologram.id(), k -> new HashMap<>());
        Stack stack = mine.get(player.getUniqueId());
        if (!near(player, at) || !visibleTo(hologram, player)) {
            // Removes the viewer's entry and then that stack's entities.
            if (stack != null) mine.remove(player.getUniqueId()).remove();
            return;
        }
        if (stack == null || !stack.alive()) {
            if (stack == null) mine.put(player.getUniqueId(), stack = new Stack(hologram.id(), player.getUniqueId()));
            stack.build(hologram, at);
        } else if (due) {
            stack.update(hologram, at);
        }
    }

    private boolean anyoneNear(Location at) {
        // A distance of 0 or less counts as "someone near" even when the world has no players.
        if (spawnDistance <= 0) return true;
        for (Player player : at.getWorld().getPlayers()) if (near(player, at)) return true;
        return false;
    }

    private boolean near(Player player, Location at) {
        if (!player.getWorld().equals(at.getWorld())) return false;
        // Squared distances avoid a square root. The cast to double keeps the product from
        // overflowing int; 32 gives 1024.
        return spawnDistance <= 0
                || player.getLocation().distanceSquared(at) <= (double) spawnDistance * spawnDistance;
    }

    private static boolean loaded(Location at) {
        // The shift turns block coordinates into chunk coordinates and rounds down for negative
        // values, so x = -1 is in chunk -1.
        return at.getWorld().isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4);
    }

    /** The update interval, shortened to the fastest animation on the hologram. */
    private long interval(Hologram hologram) {
        // Never below 50 ms, one tick.
        long every = Math.max(50, hologram.style().updateInterval().toMillis());
        for (String line : hologram.lines()) {
            if (!line.toLowerCase(Locale.ROOT).startsWith("animation:")) continue;
            // 10 is the length of "animation:".
            HologramStore.Animation animation = store.animation(line.substring(10).trim());
            if (animation != null) every = Math.min(every, animation.intervalMillis());
        }
        return every;
    }

    // --- lines -----------------------------------------------------------------

    /** The hologram's lines as one viewer (or everybody, for null) sees them right now. */
    private List<Row> rows(Hologram hologram, Player viewer) {
        List<Row> rows = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (String line : hologram.lines()) {
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.startsWith("animation:")) {
                HologramStore.Animation animation = store.animation(line.substring(10).trim());
                // An unknown animation shows the line as written, so the mistake is visible.
                String frame = animation == null ? line : animation.frames().get(
                        (int) ((now / animation.intervalMillis()) % animation.frames().size()));
                rows.add(new Row(text(hologram, frame, viewer), null));
            } else if (lower.startsWith("leaderboard:")) {
                // A leaderboard line can add no rows or many, so the row count may differ from the
                // line count. update rebuilds when it changes.
                board(line.substring(12).trim(), rows);
            } else if (lower.startsWith("item:")) {
                Material item = Material.matchMaterial(line.substring(5).trim());
                // An unknown material shows the line as text, as written.
                rows.add(item == null ? new Row(text(hologram, line, viewer), null) : new Row(null, item));
            } else {
                rows.add(new Row(text(hologram, line, viewer), null));
            }
        }
        return rows;
    }

    /** {@code <board>} gives every cached row; {@code <board>:<from>-<to>} gives those ranks. */
    private void board(String spec, List<Row> rows) {
        LeaderboardModule boards = core.serviceOrNull(LeaderboardModule.class);
        // For example, "kills:1-10" splits into "kills" and "1-10".
        String[] parts = spec.split(":");
        // Without the leaderboard service, or with no board name, the line adds no rows.
        if (boards == null || parts[0].isBlank()) return;
        String id = parts[0];
        if (parts.length < 2) {
            for (Records.TopEntry entry : boards.top(id)) rows.add(new Row(boards.format(id, entry), null));
            return;
        }
        String[] range = parts[1].split("-");
        int from;
        int to;
        try {
            from = Integer.parseInt(range[0].trim());
            // A single number such as "5" gives rank 5 alone. Non-numbers give no rows.
            to = range.length > 1 ? Integer.parseInt(range[1].trim()) : from;
        } catch (NumberFormatException e) {
            return;
        }
        // Ranks past the end of the board are left out.
        for (int rank = Math.max(1, from); rank <= to; rank++) {
            Records.TopEntry entry = boards.entry(id, rank);
            if (entry == null) break;
            rows.add(new Row(boards.format(id, entry), null));
        }
    }

    /** Server tokens, the viewer's name, then the placeholder service. */
    private String text(Hologram hologram, String line, Player viewer) {
        // Lines without '%' skip the placeholder service as well.
        if (line.indexOf('%') < 0) return line;
        String out = line
                .replace("%online%", String.valueOf(core.placeholders().resolve(null, "online")))
                .replace("%max_players%", String.valueOf(Bukkit.getMaxPlayers()))
                .replace("%tps%", String.valueOf(core.placeholders().resolve(null, "tps")))
                .replace("%world%", hologram.world())
                .replace("%date%", LocalDate.now().toString())
                .replace("%time%", LocalTime.now().format(TIME));
        // %player% is filled only when there is a viewer; shared stacks pass a null viewer to the
        // service.
        if (viewer != null) out = out.replace("%player%", viewer.getName());
        return core.placeholders().apply(viewer, out);
    }

    // --- entities --------------------------------------------------------------

    /** The entities of one hologram for everybody (viewer null) or for one viewer. */
    private final class Stack {

        final String id;
        final UUID viewer;
        final List<Display> lines = new ArrayList<>();
        /** What each line shows now, to skip unchanged redraws. */
        final List<Row> shown = new ArrayList<>();
        /**
         * Null unless the hologram is clickable.
         */
        Interaction hitbox;
        boolean spins;

        Stack(String id, UUID viewer) {
            this.id = id;
            this.viewer = viewer;
        }

        boolean alive() {
            // One removed entity marks the whole stack for a rebuild.
            for (Display line : lines) if (!line.isValid()) return false;
            return hitbox == null || hitbox.isValid();
        }

        void build(Hologram hologram, Location at) {
            // Old entities go first, so lines and shown start empty and stay in step with rows.
            remove();
            Player player = viewer == null ? null : Bukkit.getPlayer(viewer);
            List<Row> rows = rows(hologram, player);
            Hologram.Style style = hologram.style();
            // Per-player and show-if stacks spawn invisible and are shown only to chosen players.
            boolean hidden = viewer != null || hologram.showIf() != null;
            spins = style.itemSpin();
            double cursor = at.getY();
            for (Row row : rows) {
                double height = (row.item() == null ? style.lineSpacing() : ITEM_HEIGHT) * style.scale();
                // The stack hangs below the location: the first line ends one height under it.
                cursor -= height;
                Location spot = at.clone();
                // Text grows up from its position, an item model sits around its centre.
                spot.setY(row.item() == null ? cursor : cursor + height / 2);
                lines.add(row.item() == null
                        ? spawnText(spot, style, hidden, row, player)
                        : spawnItem(spot, style, hidden, row));
                shown.add(row);
            }
            if (hologram.clickable()) {
                Location feet = at.clone();
                feet.setY(cursor);
                // A click radius of 0 or less counts as 1. A radius of 1.5 gives a box 3 wide.
                float width = (float) (2 * (hologram.clickRadius() > 0 ? hologram.clickRadius() : 1.0));
                // At least 0.25 high, so a hologram with no rows still gets a box.
                float height = (float) Math.max(0.25, at.getY() - cursor);
                // The consumer runs before the entity enters the world, so it never shows with
                // default settings.
                hitbox = at.getWorld().spawn(feet, Interaction.class, entity -> {
                    entity.setInteractionWidth(width);
                    entity.setInteractionHeight(height);
                    tag(entity, hidden);
                });
                owners.put(hitbox.getUniqueId(), id);
            }
            if (player != null) {
                show(player, true);
            } else if (hidden) {
                // A shared show-if stack is shown to the players who pass at build time; later
                // players are handled by applyVisibility.
                for (Player each : at.getWorld().getPlayers()) if (visibleTo(hologram, each)) show(each, true);
            }
        }

        /** Redraws changed lines; rebuilds when lines were added, removed or changed kind. */
        void update(Hologram hologram, Location at) {
            Player player = viewer == null ? null : Bukkit.getPlayer(viewer);
            List<Row> rows = rows(hologram, player);
            // A text entity cannot show an item, or the reverse, so any change of kind at a
            // position forces a rebuild.
            boolean fits = rows.size() == shown.size();
            for (int i = 0; fits && i < rows.size(); i++) {
                fits = (rows.get(i).item() == null) == (shown.get(i).item() == null);
            }
            if (!fits || !alive()) {
                build(hologram, at);
                return;
            }
            for (int i = 0; i < rows.size(); i++) {
                Row row = rows.get(i);
                // Row equality compares both text and item, so unchanged lines cause no entity
                // update.
                if (row.equals(shown.get(i))) continue;
                if (lines.get(i) instanceof TextDisplay display) display.text(parse(row, player));
                else if (lines.get(i) instanceof ItemDisplay display) display.setItemStack(new ItemStack(row.item()));
                shown.set(i, row);
            }
        }

        void spin() {
            if (!spins) return;
            // Sets yaw only, with pitch held at 0.
            for (Display line : lines) if (line instanceof ItemDisplay && line.isValid()) line.setRotation(angle, 0f);
        }

        void show(Player player, boolean visible) {
            for (Display line : lines) toggle(player, line, visible);
            if (hitbox != null) toggle(player, hitbox, visible);
        }

        private void toggle(Player player, Entity entity, boolean visible) {
            if (!entity.isValid()) return;
            // Show and hide are scoped to this plugin.
            if (visible) player.showEntity(core.plugin(), entity);
            else player.hideEntity(core.plugin(), entity);
        }

        void remove() {
            for (Display line : lines) drop(line);
            if (hitbox != null) drop(hitbox);
            lines.clear();
            shown.clear();
            hitbox = null;
        }

        private void drop(Entity entity) {
            // The owner entry is dropped even when the entity is already gone.
            owners.remove(entity.getUniqueId());
            if (entity.isValid()) entity.remove();
        }

        private TextDisplay spawnText(Location spot, Hologram.Style style, boolean hidden, Row row, Player player) {
            TextDisplay display = spot.getWorld().spawn(spot, TextDisplay.class, entity -> {
                entity.text(parse(row, player));
                entity.setBillboard(style.billboard());
                entity.setAlignment(style.alignment());
                entity.setLineWidth(style.lineWidth());
                entity.setShadowed(style.textShadow());
                entity.setSeeThrough(style.seeThrough());
                entity.setDefaultBackground(style.defaultBackground());
                // No colour means a clear background.
                entity.setBackgroundColor(style.background() == null
                        ? Color.fromARGB(0, 0, 0, 0) : style.background());
                look(entity, style);
                tag(entity, hidden);
            });
            owners.put(display.getUniqueId(), id);
            return display;
        }

        private ItemDisplay spawnItem(Location spot, Hologram.Style style, boolean hidden, Row row) {
            ItemDisplay display = spot.getWorld().spawn(spot, ItemDisplay.class, entity -> {
                entity.setItemStack(new ItemStack(row.item()));
                // A spinning item must not face the camera, or the turn would not show.
                entity.setBillboard(style.itemSpin() ? Display.Billboard.FIXED : style.billboard());
                look(entity, style);
                tag(entity, hidden);
            });
            owners.put(display.getUniqueId(), id);
            return display;
        }

        private void look(Display entity, Hologram.Style style) {
            float scale = style.scale();
            entity.setTransformation(new Transformation(new Vector3f(), new AxisAngle4f(),
                    new Vector3f(scale, scale, scale), new AxisAngle4f()));
            // The style's view range is in blocks; the entity's is a multiple of 64 blocks.
            entity.setViewRange(style.viewRange() / 64f);
        }

        private void tag(Entity entity, boolean hidden) {
            // Non-persistent entities are not saved with the chunk, so they vanish when it unloads
            // and place respawns them. The key tag lets cleanupOrphans find any that are left.
            entity.setPersistent(false);
            entity.setGravity(false);
            entity.setVisibleByDefault(!hidden);
            entity.getPersistentDataContainer().set(key, PersistentDataType.STRING, id);
        }
    }

    private Component parse(Row row, Player player) {
        return player == null ? core.messages().parse(row.text())
                : core.messages().parse(row.text(), "player", player.getName());
    }
}
