package net.lorletix.essentials.module.npc;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.api.skin.SkinService;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.module.skin.SkinProfiles;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.persistence.PersistentDataType;

/**
 * Spawns, remembers and animates the NPCs.
 *
 * <p>NPCs live in {@code npcs.yml}, not in the world save: the spawned
 * mannequins are not persistent and are spawned again whenever they are
 * missing. Spawned entities are tagged in their persistent-data container,
 * which is how an entity is recognised as an NPC and how stray copies are
 * swept.
 */
public final class NpcService {
    /**
     * Spawned NPC entities are recognised and swept by this key, so renaming it orphans tagged
     * mannequins from earlier runs.
     */
    private final ShadowCore core;
    private final NamespacedKey key;
    private final Map<String, Npc> npcs = new LinkedHashMap<>();
    /**
     * NPC id to the UUID of its one live mannequin. sweep() keeps only entities whose UUID appears
     * here.
     */
    private final Map<String, UUID> entities = new ConcurrentHashMap<>();

    private boolean enabled = true;
    private double lookRange = 6.0;

    public NpcService(ShadowCore core) {
        this.core = core;
        this.key = new NamespacedKey(core.plugin(), "npc_id");
    }

    void configure(ConfigFile config) {
        // A null config leaves the current values in place.
        if (config == null) return;
        enabled = config.getBool("enabled", true);
        lookRange = config.getDouble("look-range", 6.0);
    }

    public boolean enabled() {
        return enabled;
    }

    public double lookRange() {
        return lookRange;
    }

    public Map<String, Npc> all() {
        return npcs;
    }

    public Npc byId(String id) {
        // Lookups ignore case because every stored id is lower-case.
        return id == null ? null : npcs.get(id.toLowerCase(Locale.ROOT));
    }

    public Npc of(Entity entity) {
        String id = entity.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        // Untagged entities give null.
        return id == null ? null : byId(id);
    }

    /* ----- creation -------------------------------------------------- */

    public Npc create(String id, Location where, String displayName) {
        // Cloned so that later changes to the caller's Location do not move the NPC.
        Npc npc = new Npc(id.toLowerCase(Locale.ROOT), where.clone(), displayName);
        npcs.put(npc.id(), npc);
        spawn(npc);
        save();
        return npc;
    }

    public void remove(Npc npc) {
        despawn(npc);
        npcs.remove(npc.id());
        save();
    }

    /* ----- spawning -------------------------------------------------- */

    public void spawn(Npc npc) {
        Location where = npc.location();
        if (where == null || where.getWorld() == null) return;

        // A chunk that is not loaded cannot take an entity.
        if (!where.getWorld().isChunkLoaded(where.getBlockX() >> 4, where.getBlockZ() >> 4)) return;

        // Despawning first keeps one live mannequin per id even when spawn is called again for a
        // present NPC.
        despawn(npc);
        Mannequin mannequin = (Mannequin) where.getWorld().spawnEntity(where, EntityType.MANNEQUIN);
        // The tag goes on before anything else so the entity counts as this NPC for of() and
        // sweep().
        mannequin.getPersistentDataContainer().set(key, PersistentDataType.STRING, npc.id());
        apply(npc, mannequin);
        entities.put(npc.id(), mannequin.getUniqueId());
    }

    /** Bring a live entity into line with its definition. Safe to call repeatedly. */
    public void apply(Npc npc, Mannequin mannequin) {
        mannequin.customName(core.messages().parse(npc.displayName()));
        mannequin.setCustomNameVisible(true);
        mannequin.setImmovable(npc.immovable());
        mannequin.setInvulnerable(true);
        mannequin.setPersistent(false); // staff-controlled, never saved into a world
        mannequin.setSilent(true);

        if (!npc.description().isEmpty()) {
            Component description = null;
            for (String line : npc.description()) {
                Component part = core.messages().parse(line);
                description = description == null ? part : description.append(Component.newline()).append(part);
            }
            mannequin.setDescription(description);
        } else {
            // Clears a description left from an earlier apply when the list is now empty.
            mannequin.setDescription(Component.empty());
        }

        // A wrong pose keeps the NPC at its default rather than breaking the spawn.
        try {
            mannequin.setPose(Pose.valueOf(npc.pose().toUpperCase(Locale.ROOT)), true);
        } catch (IllegalArgumentException | UnsupportedOperationException ignored) {
        }

        if (npc.skin() != null && !npc.skin().isBlank()) {
            applySkin(npc, mannequin);
        }
    }

    /**
     * Give the mannequin the NPC's configured skin.
     *
     * <p>A value that {@link SkinProfiles} recognises as a source is resolved
     * through the {@link SkinService}; anything else is fetched as a Minecraft
     * username.
     *
     * <p>Either way the lookup runs off the main thread and the result is applied
     * on the global scheduler. Failures are logged in the console with the NPC's
     * id.
     */
    private void applySkin(Npc npc, Mannequin mannequin) {
        final String wanted = npc.skin();
        // The mannequin is captured by UUID and looked up again when the skin arrives. If it was
        // removed or respawned meanwhile, the result is dropped, and a new spawn starts its own
        // lookup.
        final UUID entityId = mannequin.getUniqueId();
        SkinService skins = core.serviceOrNull(SkinService.class);

        // Sources the skin service knows are resolved through it rather than fetched as a name.
        if (skins != null && SkinProfiles.isSource(wanted)) {
            skins.resolve(wanted).whenComplete((found, error) -> {
                if (error != null || found == null || found.isEmpty()) {
                    core.logger().warning("NPC " + npc.id() + ": could not get the skin '" + wanted + "'"
                            + (error == null ? ": no such account." : ": " + error.getMessage()));
                    return;
                }
                ResolvableProfile resolvable = SkinProfiles.resolvable(found.get());
                // The lookup finishes off the main thread, so the entity is only touched back on
                // the global scheduler.
                core.scheduler().global(() -> {
                    Entity live = Bukkit.getEntity(entityId);
                    if (live instanceof Mannequin mob && mob.isValid()) mob.setProfile(resolvable);
                });
            });
            return;
        }

        core.scheduler().async(() -> {
            PlayerProfile profile = Bukkit.createProfile(wanted);
            boolean completed;
            try {
                // Completing the profile may block on a network lookup, which is why this branch
                // runs async. Any exception counts as not found.
                completed = profile.complete(true);
            } catch (Exception e) {
                completed = false;
            }
            if (!completed || !profile.hasProperty("textures")) {
                core.logger().warning("NPC " + npc.id() + ": could not fetch the skin of '" + wanted
                        + "'. The name may be wrong, or Mojang may be unreachable.");
                return;
            }
            ResolvableProfile resolvable = ResolvableProfile.resolvableProfile(profile);
            core.scheduler().global(() -> {
                Entity live = Bukkit.getEntity(entityId);
                if (live instanceof Mannequin mob && mob.isValid()) {
                    mob.setProfile(resolvable);
                }
            });
        });
    }

    public void despawn(Npc npc) {
        UUID id = entities.remove(npc.id());
        if (id == null) return;
        Entity entity = Bukkit.getEntity(id);
        if (entity != null) entity.remove();
    }

    public void despawnAll() {
        for (Npc npc : npcs.values()) despawn(npc);
    }

    /** Called by the ticker: keeps every NPC present and facing its audience. */
    public void tick() {
        for (Npc npc : npcs.values()) {
            UUID id = entities.get(npc.id());
            Entity entity = id == null ? null : Bukkit.getEntity(id);
            if (entity == null || !entity.isValid()) {
                // spawn() returns early while the chunk is unloaded, so this retries on every tick
                // until the chunk loads.
                spawn(npc); // the entity is gone, e.g. its chunk was unloaded
                continue;
            }
            if (npc.lookAtPlayers() && entity instanceof Mannequin mannequin) {
                lookAtNearest(npc, mannequin);
            }
        }
    }

    private void lookAtNearest(Npc npc, Mannequin mannequin) {
        Player nearest = null;
        // Compared squared, so no square root is needed: range 6 gives 36, and a player exactly 6
        // blocks away is not picked.
        double best = lookRange * lookRange;
        for (Player player : mannequin.getWorld().getPlayers()) {
            double d = player.getLocation().distanceSquared(mannequin.getLocation());
            if (d < best) {
                best = d;
                nearest = player;
            }
        }
        if (nearest == null) return;

        Location at = mannequin.getLocation();
        Location eye = nearest.getEyeLocation();
        double dx = eye.getX() - at.getX();
        double dz = eye.getZ() - at.getZ();
        // Yaw from the horizontal offset only: a player due south (dz > 0, dx = 0) gives 0, and
        // one due east gives -90. Pitch stays level.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        mannequin.setRotation(yaw, 0f);
    }

    /* ----- persistence ----------------------------------------------- */

    public void load() {
        // Cleared first so definitions removed from the file do not survive a reload.
        npcs.clear();
        ConfigFile file = core.configs().get("npcs.yml");
        if (file == null) return;
        ConfigurationSection root = file.section("npcs");
        if (root == null) return;

        for (String id : root.getKeys(false)) {
            ConfigurationSection node = root.getConfigurationSection(id);
            if (node == null) continue;
            try {
                World world = Bukkit.getWorld(node.getString("world", ""));
                if (world == null) {
                    core.logger().warning("npcs.yml: the NPC '" + id
                            + "' is in a world that is not loaded; it will not appear.");
                    continue;
                }
                Location where = new Location(world,
                        node.getDouble("x"), node.getDouble("y"), node.getDouble("z"),
                        (float) node.getDouble("yaw"), (float) node.getDouble("pitch"));

                // Ids are stored lower-case, matching create() and byId(). The display name falls
                // back to the id.
                Npc npc = new Npc(id.toLowerCase(Locale.ROOT), where, node.getString("name", id));
                npc.skin(node.getString("skin", null));
                npc.lookAtPlayers(node.getBoolean("look-at-players", true));
                npc.immovable(node.getBoolean("immovable", true));
                npc.permission(node.getString("permission", null));
                npc.pose(node.getString("pose", "STANDING"));
                npc.description(node.getStringList("description"));
                npc.leftClick().addAll(node.getStringList("left-click"));
                npc.rightClick().addAll(node.getStringList("right-click"));
                npcs.put(npc.id(), npc);
            } catch (Exception e) {
                // One NPC that failed to read must not take the others with it.
                core.logger().warning("npcs.yml: the NPC '" + id + "' could not be read and was skipped: " + e.getMessage());
            }
        }
    }

    /** Write the current definitions back to disk. */
    public void save() {
        ConfigFile file = core.configs().get("npcs.yml");
        if (file == null) return;
        // Wiping the section first means an NPC removed from the map is gone from the file after
        // saving.
        file.set("npcs", null); // rewrite rather than merge, so deletions stick
        for (Npc npc : npcs.values()) {
            String path = "npcs." + npc.id();
            Location where = npc.location();
            // A location without a world is written as "world".
            file.set(path + ".world", where.getWorld() == null ? "world" : where.getWorld().getName());
            file.set(path + ".x", where.getX());
            file.set(path + ".y", where.getY());
            file.set(path + ".z", where.getZ());
            file.set(path + ".yaw", where.getYaw());
            file.set(path + ".pitch", where.getPitch());
            file.set(path + ".name", npc.displayName());
            file.set(path + ".skin", npc.skin());
            file.set(path + ".look-at-players", npc.lookAtPlayers());
            file.set(path + ".immovable", npc.immovable());
            file.set(path + ".permission", npc.permission());
            file.set(path + ".pose", npc.pose());
            file.set(path + ".description", npc.description());
            file.set(path + ".left-click", npc.leftClick());
            file.set(path + ".right-click", npc.rightClick());
        }
        file.save();
    }

    /**
     * Remove tagged mannequins in the world that no spawned NPC owns, such as
     * copies left behind by a reload or a crash. Returns how many were removed.
     */
    public int sweep(World world) {
        int removed = 0;
        for (Entity entity : world.getEntities()) {
            if (entity.getType() != EntityType.MANNEQUIN) continue;
            String id = entity.getPersistentDataContainer().get(key, PersistentDataType.STRING);
            if (id == null) continue;
            // Only membership in the live map matters. A tagged mannequin whose id still names an
            // NPC is removed too if it is not the tracked copy.
            if (entities.containsValue(entity.getUniqueId())) continue;
            entity.remove();
            removed++;
        }
        return removed;
    }

    public List<String> ids() {
        return new ArrayList<>(npcs.keySet());
    }
}
