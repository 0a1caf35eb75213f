// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import io.papermc.paper.math.Position;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MainHand;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

/**
 * A connected player. What it is shown prints as {@code [NAME] text}; ops and permissions are the server's
 * records by id.
 */
public class StandInPlayer extends StandInLiving implements Player, InventoryHolder {

    private final String name;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final Inventory enderChest;
    private final Inventory crafting;
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private final Set<UUID> shown = ConcurrentHashMap.newKeySet();
    private StandInProfile profile;
    private InventoryView open;
    private ItemStack cursor;
    private Component displayName, listName, header, footer;
    private InetSocketAddress address;
    private int ping, food = 20, level;
    private float saturation = 5, exp, flySpeed = 0.1F, walkSpeed = 0.2F;
    private boolean sneaking, flying, allowFlight, sleepingIgnored;
    private GameMode gameMode = GameMode.SURVIVAL;
    private Scoreboard scoreboard;

    public StandInPlayer(String name, UUID id, Location at) {
        super(EntityType.PLAYER, at);
        this.name = name;
        this.uuid = id;
        this.profile = new StandInProfile(id, name);
        // The address is a made-up loopback address whose port is 50000 plus id() mod 10000. A
        // server reports the client's own connection instead.
        this.address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 50000 + id() % 10000);
        this.enderChest = new StandInInventory(this, 27, Component.text("Ender Chest"), InventoryType.ENDER_CHEST);
        this.crafting = new StandInInventory(this, 5, Component.text("Crafting"), InventoryType.CRAFTING);
    }

    private void show(String text) {
        StandInServer.get().out("[" + name + "] " + text);
    }

    // -- what the player is shown --

    @Override
    public void sendMessage(Component message) {
        // A chat button's command follows the text as {/command}, so a console user can run it.
        StringBuilder clicks = new StringBuilder();
        clicks(message, clicks);
        show(StandInServer.plain(message) + clicks);
    }

    private static void clicks(Component part, StringBuilder out) {
        net.kyori.adventure.text.event.ClickEvent click = part.clickEvent();
        if (click != null && click.action() == net.kyori.adventure.text.event.ClickEvent.Action.RUN_COMMAND) {
            out.append(" {").append(click.value()).append('}');
        }
        for (Component child : part.children()) clicks(child, out);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        sendMessage(message);
    }

    @Override
    public void sendActionBar(Component message) {
        show(StandInServer.plain(message));
    }

    @Override
    public void showTitle(Title title) {
        String main = StandInServer.plain(title.title());
        String sub = StandInServer.plain(title.subtitle());
        if (!main.isEmpty()) show("title: " + main);
        if (!sub.isEmpty()) show("subtitle: " + sub);
    }

    @Override
    public void sendPlayerListHeaderAndFooter(Component header, Component footer) {
        this.header = header;
        this.footer = footer;
    }

    public Component playerListHeader() {
        return header;
    }

    public Component playerListFooter() {
        return footer;
    }

    @Override
    public void kick(Component message) {
        show("kicked: " + StandInServer.plain(message));
        if (isOnline()) StandInServer.get().console("quit " + name);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        show("sound: " + sound);
    }

    /**
     * Particles are dropped without any output, unlike Bukkit, which sends them to the client.
     */
    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
    }

    @Override
    public void sendMultiBlockChange(Map<? extends Position, BlockData> blockChanges) {
        show("block changes: " + blockChanges.size());
    }

    // -- menus --

    private static Component titleOf(Inventory inventory) {
        Component title = inventory instanceof StandInInventory own ? own.title() : null;
        if (title != null) return title;
        return Component.text(switch (inventory.getType()) {
            case ENDER_CHEST -> "Ender Chest";
            case CRAFTING -> "Crafting";
            case PLAYER -> inventory.getHolder() instanceof Player p ? p.getName() : "Inventory";
            default -> "Chest";
        });
    }

    /** Prints the open menu: its title, then each slot that holds something. */
    public void printMenu() {
        InventoryView view = getOpenInventory();
        show("menu: " + StandInServer.plain(view instanceof StandInView own ? own.title() : titleOf(view.getTopInventory())));
        Inventory top = view.getTopInventory();
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null || item.getType().isAir()) continue;
            var meta = item.hasItemMeta() ? item.getItemMeta() : null;
            String label = meta != null && meta.hasDisplayName() ? " \"" + StandInServer.plain(meta.displayName()) + "\"" : "";
            show("  slot " + slot + ": " + item.getType() + " x" + item.getAmount() + label);
        }
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public EntityEquipment getEquipment() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    /**
     * The main hand is always the right hand here. On a server it is the hand the client chose.
     */
    @Override
    public MainHand getMainHand() {
        return MainHand.RIGHT;
    }

    @Override
    public InventoryView getOpenInventory() {
        InventoryView view = open;
        return view != null ? view : new StandInView(crafting, inventory, this, Component.text("Crafting"));
    }

    /** Closes what is open, fires the open event, and shows the menu unless it was refused. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        StandInView view = new StandInView(inventory, this.inventory, this, titleOf(inventory));
        if (StandInServer.get().fire(new InventoryOpenEvent(view)).isCancelled()) return null;
        open = view;
        printMenu();
        return view;
    }

    /**
     * Location and force are ignored, and a ten-slot inventory of type CHEST titled Crafting is
     * opened. Bukkit opens a crafting table of type WORKBENCH and, without force, needs a crafting
     * table at the location.
     */
    @Override
    public InventoryView openWorkbench(Location location, boolean force) {
        return openInventory(new StandInInventory(null, 10, Component.text("Crafting"), InventoryType.CHEST));
    }

    @Override
    public void closeInventory() {
        InventoryView view = open;
        if (view == null) return;
        StandInServer.get().fire(new InventoryCloseEvent(view));
        if (open == view) open = null;
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor == null ? ItemStack.empty() : cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() ? null : item.clone();
    }

    /**
     * This is always false here, whatever the player holds. On a server it is true while a shield
     * is raised.
     */
    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    /** Creative and spectator may fly; the others may not, as on a server. */
    @Override
    public void setGameMode(GameMode mode) {
        // No PlayerGameModeChangeEvent is fired, unlike Bukkit, so a listener can neither see nor
        // cancel the change.
        gameMode = mode;
        boolean flies = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        allowFlight = flies;
        if (!flies) flying = false;
        if (mode == GameMode.SPECTATOR) flying = true;
    }

    public int getFoodLevel() {
        return food;
    }

    @Override
    public void setFoodLevel(int value) {
        food = value;
    }

    public float getSaturation() {
        return saturation;
    }

    @Override
    public void setSaturation(float value) {
        saturation = value;
    }

    // -- body and movement --

    @Override
    double eyeHeight() {
        return sneaking ? 1.27 : 1.62;
    }

    @Override
    public double getHeight() {
        return sneaking ? 1.5 : 1.8;
    }

    @Override
    public boolean teleport(Location location) {
        return teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location location, PlayerTeleportEvent.TeleportCause cause) {
        return CompletableFuture.completedFuture(teleport(location, cause));
    }

    /** Fires the teleport event, closes an open menu and moves; a world change fires its event. */
    public boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause) {
        if (location == null || location.getWorld() == null || !isOnline()) return false;
        Location from = getLocation();
        PlayerTeleportEvent event = StandInServer.get().fire(new PlayerTeleportEvent(this, from, location.clone(), cause));
        if (event.isCancelled()) return false;
        closeInventory();
        moveTo(event.getTo());
        if (from.getWorld() != location.getWorld()) StandInServer.get().fire(new PlayerChangedWorldEvent(this, from.getWorld()));
        return true;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        if (!flight) flying = false;
        allowFlight = flight;
    }

    private static float speed(float value) {
        if (value < -1 || value > 1) throw new IllegalArgumentException(value + " is too high");
        return value;
    }

    @Override
    public void setFlySpeed(float value) {
        flySpeed = speed(value);
    }

    public float getFlySpeed() {
        return flySpeed;
    }

    @Override
    public void setWalkSpeed(float value) {
        walkSpeed = speed(value);
    }

    public float getWalkSpeed() {
        return walkSpeed;
    }

    @Override
    public void setSleepingIgnored(boolean ignored) {
        sleepingIgnored = ignored;
    }

    public boolean isSleepingIgnored() {
        return sleepingIgnored;
    }

    // -- experience --

    private int toNextLevel() {
        return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    @Override
    public float getExp() {
        return exp;
    }

    @Override
    public void setExp(float exp) {
        this.exp = exp;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public void giveExp(int amount) {
        exp += (float) amount / toNextLevel();
        while (exp >= 1.0F) {
            exp = (exp - 1.0F) * toNextLevel();
            level++;
            exp /= toNextLevel();
        }
        while (exp < 0.0F && level > 0) {
            float points = exp * toNextLevel();
            level--;
            exp = 1.0F + points / toNextLevel();
        }
        if (exp < 0.0F) exp = 0.0F;
    }

    // -- death --

    /** Fires the death event, drops or keeps the items, prints the death message, and respawns at once. */
    @Override
    void die() {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : inventory.getContents()) if (item != null) drops.add(item);
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops, Math.min(level * 7, 100),
                Component.text(name + " died"));
        if (StandInServer.get().fire(event).isCancelled()) {
            health = getAttribute(Attribute.MAX_HEALTH).getValue();
            return;
        }
        if (!event.getKeepInventory()) {
            inventory.clear();
            level = 0;
            exp = 0;
            for (ItemStack drop : event.getDrops()) getWorld().dropItemNaturally(getLocation(), drop);
        }
        if (event.deathMessage() != null) {
            for (Player player : Bukkit.getOnlinePlayers()) player.sendMessage(event.deathMessage());
        }
        closeInventory();
        World from = getWorld();
        // Respawn happens at once and always at the first world's spawn, with no bed or anchor
        // checked. A server waits for the client to ask to respawn.
        Location spawn = Bukkit.getWorlds().get(0).getSpawnLocation();
        PlayerRespawnEvent respawn = StandInServer.get().fire(new PlayerRespawnEvent(this, spawn, false, false));
        moveTo(respawn.getRespawnLocation());
        health = getAttribute(Attribute.MAX_HEALTH).getValue();
        killer = null;
        food = 20;
        saturation = 5;
        effects.clear();
        setFireTicks(0);
        setFallDistance(0);
        if (from != getWorld()) StandInServer.get().fire(new PlayerChangedWorldEvent(this, from));
    }

    // -- who sees whom --

    @Override
    public boolean canSee(Player player) {
        return !hidden.contains(player.getUniqueId());
    }

    /**
     * The plugin argument is ignored, so one plugin's showEntity undoes another plugin's hide.
     * Bukkit keeps the entity hidden until every plugin that hid it shows it again.
     */
    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        if (entity != this) hidden.add(entity.getUniqueId());
        shown.remove(entity.getUniqueId());
    }

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        hidden.remove(entity.getUniqueId());
        shown.add(entity.getUniqueId());
    }

    /** Whether this player sees the entity: shown to them, or visible by default and not hidden. */
    boolean sees(Entity entity) {
        UUID id = entity.getUniqueId();
        return ((StandInEntity) entity).isVisibleByDefault() ? !hidden.contains(id) : shown.contains(id);
    }

    // -- identity --

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Component displayName() {
        return displayName != null ? displayName : Component.text(name);
    }

    @Override
    public void displayName(Component name) {
        displayName = name;
    }

    @Override
    public void playerListName(Component name) {
        listName = name;
    }

    public Component playerListName() {
        return listName != null ? listName : Component.text(name);
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    public void setAddress(InetSocketAddress address) {
        this.address = address;
    }

    @Override
    public int getPing() {
        return ping;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }

    @Override
    public boolean performCommand(String command) {
        return Bukkit.dispatchCommand(this, command);
    }

    @Override
    public Scoreboard getScoreboard() {
        if (scoreboard == null) scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        return scoreboard;
    }

    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return profile.copy();
    }

    @Override
    public void setPlayerProfile(PlayerProfile profile) {
        StandInProfile copy = new StandInProfile(uuid, name);
        for (ProfileProperty property : profile.getProperties()) copy.setProperty(property);
        this.profile = copy;
    }

    @Override
    public boolean isOnline() {
        return StandInServer.get().getPlayer(uuid) == this;
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return StandInServer.get().hasPlayedBefore(uuid);
    }

    @Override
    public boolean isValid() {
        return !dead && isOnline();
    }

    /**
     * This does nothing here, while Paper throws UnsupportedOperationException when remove is
     * called on a player.
     */
    @Override
    public void remove() {
    }

    @Override
    public boolean isOp() {
        return StandInServer.get().isOp(uuid);
    }

    @Override
    public void setOp(boolean value) {
        StandInServer.get().setOp(uuid, value);
    }

    @Override
    public boolean hasPermission(String node) {
        return StandInServer.get().hasPermission(uuid, node);
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> out = new LinkedHashSet<>();
        StandInServer.get().permissions(uuid).forEach((node, value) -> out.add(new PermissionAttachmentInfo(this, node, null, value)));
        return out;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Player p && uuid.equals(p.getUniqueId()) && (!(o instanceof StandInPlayer s) || s.id() == id());
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + name + "}";
    }
}
