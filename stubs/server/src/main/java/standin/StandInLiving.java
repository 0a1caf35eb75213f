// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;

/** A living entity: health, attributes, equipment, effects. Health at 0 kills it. */
public class StandInLiving extends StandInEntity implements LivingEntity {

    /** What a mob drops when it dies, and the experience it gives when a player killed it. */
    private record Loot(Material drop, int exp) {
    }

    /**
     * Each listed mob drops exactly one of its item and gives a fixed amount of experience,
     * whereas vanilla rolls loot tables, for example 1 to 3 beef plus leather from a cow; unlisted
     * mobs drop only their equipment.
     */
    private static final Map<EntityType, Loot> LOOT = Map.of(EntityType.ZOMBIE, new Loot(Material.ROTTEN_FLESH, 5),
            EntityType.SKELETON, new Loot(Material.BONE, 5), EntityType.CREEPER, new Loot(Material.GUNPOWDER, 5),
            EntityType.SPIDER, new Loot(Material.STRING, 5), EntityType.PIG, new Loot(Material.PORKCHOP, 2),
            EntityType.COW, new Loot(Material.BEEF, 2), EntityType.SHEEP, new Loot(Material.MUTTON, 2));

    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private EntityEquipment equipment;
    double health = 20;
    Player killer;
    private int noDamageTicks;
    private boolean pickup, gliding, collidable = true, invisible;

    public StandInLiving(EntityType type, Location at) {
        super(type, at);
    }

    /** Vanilla base values of the attributes. */
    double baseOf(Attribute attribute) {
        return switch (attribute) {
            // Every type but the iron golem gets 20 max health here, whereas vanilla sets it per
            // mob, for example 10 for a cow or pig and 16 for a spider.
            case MAX_HEALTH -> type == EntityType.IRON_GOLEM ? 100 : 20;
            case SCALE, BLOCK_BREAK_SPEED, ATTACK_DAMAGE -> 1;
            case ENTITY_INTERACTION_RANGE -> 3;
            case MINING_EFFICIENCY -> 0;
            case ATTACK_SPEED -> 4;
        };
    }

    double eyeHeight() {
        return getHeight() * 0.85;
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, eyeHeight(), 0);
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        RayTraceResult hit = rayTraceBlocks(maxDistance, FluidCollisionMode.NEVER);
        return hit == null ? null : hit.getHitBlock();
    }

    @Override
    public RayTraceResult rayTraceBlocks(double maxDistance, FluidCollisionMode fluidCollisionMode) {
        Location eye = getEyeLocation();
        return getWorld().rayTraceBlocks(eye, eye.getDirection(), maxDistance, fluidCollisionMode, false);
    }

    @Override
    public void setNoDamageTicks(int ticks) {
        noDamageTicks = ticks;
    }

    public int getNoDamageTicks() {
        return noDamageTicks;
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }

    public void addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    @Override
    public EntityEquipment getEquipment() {
        if (equipment == null) equipment = new StandInEquipment();
        return equipment;
    }

    @Override
    public void setCanPickupItems(boolean pickup) {
        this.pickup = pickup;
    }

    public boolean getCanPickupItems() {
        return pickup;
    }

    @Override
    public boolean isGliding() {
        return gliding;
    }

    public void setGliding(boolean gliding) {
        this.gliding = gliding;
    }

    @Override
    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    public boolean isCollidable() {
        return collidable;
    }

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    @Override
    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    @Override
    public void setBodyYaw(float yaw) {
        location.setYaw(yaw);
    }

    @Override
    public double getHealth() {
        return health;
    }

    /** Between 0 and the max health, as a server checks; 0 kills. */
    @Override
    public void setHealth(double health) {
        double max = getAttribute(Attribute.MAX_HEALTH).getValue();
        if (health < 0 || health > max) {
            throw new IllegalArgumentException("Health value (" + health + ") must be between 0 and " + max);
        }
        this.health = health;
        if (health <= 0 && !dead) die();
    }

    /** Fires the death event with its loot; drops what it held and its loot unless cancelled, then goes. */
    void die() {
        List<ItemStack> drops = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack item = getEquipment().getItem(slot);
            if (item != null && !item.getType().isAir()) drops.add(item);
        }
        Loot loot = LOOT.get(type);
        if (loot != null) drops.add(new ItemStack(loot.drop()));
        int exp = loot == null || killer == null ? 0 : loot.exp();
        if (StandInServer.get().fire(new EntityDeathEvent(this, drops, exp)).isCancelled()) {
            health = getAttribute(Attribute.MAX_HEALTH).getValue();
            return;
        }
        for (ItemStack drop : drops) getWorld().dropItemNaturally(getLocation(), drop);
        remove();
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        synchronized (attributes) {
            return attributes.computeIfAbsent(attribute, a -> new StandInAttribute(a, baseOf(a)));
        }
    }
}
