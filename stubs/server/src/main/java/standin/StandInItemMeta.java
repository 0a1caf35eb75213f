// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;

/** The meta of every item: one class holds what any item type may carry. An empty meta equals no meta. */
public final class StandInItemMeta implements Damageable, SkullMeta, LeatherArmorMeta, BlockStateMeta, BookMeta {

    private static final MiniMessage TEXT = MiniMessage.miniMessage();

    private Material type;
    private Component name;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Integer modelData;
    private boolean unbreakable;
    private Boolean glint;
    private int damage;
    private PlayerProfile profile;
    private Color color;
    private EntityType spawned;
    private List<String> pages = List.of();
    private StandInPdc pdc = new StandInPdc();

    /**
     * Every material gets this same class, so a check such as meta instanceof SkullMeta or
     * BookMeta succeeds for any item, whereas Bukkit picks the meta type by material and the meta
     * of stone is neither.
     */
    public StandInItemMeta(Material type) {
        this.type = type;
    }

    /** A copy for another item type. */
    StandInItemMeta copyFor(Material type) {
        StandInItemMeta copy = clone();
        copy.type = type;
        return copy;
    }

    boolean isEmpty() {
        return equals(new StandInItemMeta(type));
    }

    @Override
    public boolean hasDisplayName() {
        return name != null;
    }

    @Override
    public Component displayName() {
        return name;
    }

    @Override
    public void displayName(Component displayName) {
        name = displayName;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean hasCustomModelData() {
        return modelData != null;
    }

    @Override
    public int getCustomModelData() {
        // Without custom model data this gives 0, whereas Bukkit's getter throws an
        // IllegalStateException and expects hasCustomModelData to be checked first.
        return modelData == null ? 0 : modelData;
    }

    @Override
    public void setCustomModelData(Integer data) {
        modelData = data;
    }

    @Override
    public boolean hasEnchant(Enchantment ench) {
        return enchants.containsKey(ench);
    }

    @Override
    public int getEnchantLevel(Enchantment ench) {
        return enchants.getOrDefault(ench, 0);
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || ench instanceof StandInEnchantment e && level > e.getMaxLevel())) return false;
        Integer old = enchants.put(ench, level);
        return old == null || old != level;
    }

    @Override
    public boolean removeEnchant(Enchantment ench) {
        return enchants.remove(ench) != null;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(Arrays.asList(itemFlags));
    }

    @Override
    public boolean isUnbreakable() {
        return unbreakable;
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    @Override
    public boolean hasAttributeModifiers() {
        // Always false, since this meta keeps no attribute modifiers, whereas Bukkit's meta
        // reports true once modifiers have been added to it.
        return false;
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        glint = override;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return pdc;
    }

    @Override
    public int getDamage() {
        return damage;
    }

    @Override
    public void setDamage(int damage) {
        this.damage = damage;
    }

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        profile = owner == null ? null : owner instanceof Player player ? player.getPlayerProfile()
                : Bukkit.createProfile(owner.getUniqueId(), owner.getName());
        return true;
    }

    @Override
    public void setPlayerProfile(PlayerProfile profile) {
        this.profile = profile;
    }

    @Override
    public void setColor(Color color) {
        this.color = color;
    }

    /** A spawner item's state (the mob it spawns); null for other types. */
    @Override
    public BlockState getBlockState() {
        return type == Material.SPAWNER ? new SpawnerState(spawned) : null;
    }

    @Override
    public void setBlockState(BlockState blockState) {
        // Only a spawner state is read, and only its mob type; any other state, or null, is
        // ignored here, whereas Bukkit rejects a null or mismatched state with an
        // IllegalArgumentException.
        if (blockState instanceof CreatureSpawner spawner) spawned = spawner.getSpawnedType();
    }

    @Override
    public List<String> getPages() {
        return pages;
    }

    @Override
    public void setPage(int page, String data) {
        List<String> next = new ArrayList<>(pages);
        // Page 1 is index 0, and a page out of range throws IndexOutOfBoundsException here,
        // whereas Bukkit throws IllegalArgumentException for an invalid page number.
        next.set(page - 1, data);
        pages = List.copyOf(next);
    }

    @Override
    public void setPages(List<String> pages) {
        this.pages = List.copyOf(pages);
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.noneOf(ItemFlag.class);
            copy.flags.addAll(flags);
            copy.pdc = pdc.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    private List<Object> profileKey() {
        return profile == null ? null : Arrays.asList(profile.getId(), profile.getName(), profile.getProperties());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && Objects.equals(name, m.name) && Objects.equals(lore, m.lore)
                && enchants.equals(m.enchants) && flags.equals(m.flags) && Objects.equals(modelData, m.modelData)
                && unbreakable == m.unbreakable && Objects.equals(glint, m.glint) && damage == m.damage
                && Objects.equals(profileKey(), m.profileKey()) && Objects.equals(color, m.color)
                && spawned == m.spawned && pages.equals(m.pages) && pdc.equals(m.pdc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, lore, enchants, flags, modelData, unbreakable, glint, damage, profileKey(), color, spawned, pages, pdc);
    }

    @Override
    public String toString() {
        return "meta{name=" + (name == null ? null : TEXT.serialize(name)) + ", enchants=" + enchants.size()
                + ", damage=" + damage + ", data=" + pdc + "}";
    }

    // The byte form: texts as MiniMessage, the rest as plain values.

    void write(DataOutputStream out) throws IOException {
        writeText(out, name);
        out.writeInt(lore == null ? -1 : lore.size());
        if (lore != null) for (Component line : lore) writeText(out, line);
        out.writeInt(enchants.size());
        for (Map.Entry<Enchantment, Integer> e : enchants.entrySet()) {
            out.writeUTF(e.getKey().getKey().asString());
            out.writeInt(e.getValue());
        }
        out.writeInt(flags.size());
        for (ItemFlag flag : flags) out.writeUTF(flag.name());
        out.writeBoolean(modelData != null);
        if (modelData != null) out.writeInt(modelData);
        out.writeBoolean(unbreakable);
        out.writeByte(glint == null ? -1 : glint ? 1 : 0);
        out.writeInt(damage);
        out.writeBoolean(color != null);
        if (color != null) out.writeInt(color.asARGB());
        writeString(out, spawned == null ? null : spawned.name());
        out.writeBoolean(profile != null);
        if (profile != null) {
            writeString(out, profile.getId() == null ? null : profile.getId().toString());
            writeString(out, profile.getName());
            out.writeInt(profile.getProperties().size());
            for (ProfileProperty p : profile.getProperties()) {
                out.writeUTF(p.getName());
                out.writeUTF(p.getValue());
                writeString(out, p.getSignature());
            }
        }
        out.writeInt(pages.size());
        for (String page : pages) out.writeUTF(page);
        pdc.write(out);
    }

    static StandInItemMeta read(Material type, DataInputStream in) throws IOException {
        StandInItemMeta m = new StandInItemMeta(type);
        m.name = readText(in);
        int lines = in.readInt();
        if (lines >= 0) {
            m.lore = new ArrayList<>();
            for (int i = 0; i < lines; i++) m.lore.add(readText(in));
        }
        for (int n = in.readInt(); n > 0; n--) {
            Enchantment ench = Registry.ENCHANTMENT.get(NamespacedKey.fromString(in.readUTF()));
            int level = in.readInt();
            if (ench != null) m.enchants.put(ench, level);
        }
        for (int n = in.readInt(); n > 0; n--) m.flags.add(ItemFlag.valueOf(in.readUTF()));
        if (in.readBoolean()) m.modelData = in.readInt();
        m.unbreakable = in.readBoolean();
        byte glint = in.readByte();
        m.glint = glint < 0 ? null : glint == 1;
        m.damage = in.readInt();
        if (in.readBoolean()) m.color = Color.fromARGB(in.readInt());
        String spawned = readString(in);
        m.spawned = spawned == null ? null : EntityType.valueOf(spawned);
        if (in.readBoolean()) {
            String id = readString(in);
            m.profile = Bukkit.createProfile(id == null ? null : UUID.fromString(id), readString(in));
            for (int n = in.readInt(); n > 0; n--) {
                m.profile.setProperty(new ProfileProperty(in.readUTF(), in.readUTF(), readString(in)));
            }
        }
        List<String> pages = new ArrayList<>();
        for (int n = in.readInt(); n > 0; n--) pages.add(in.readUTF());
        m.pages = List.copyOf(pages);
        m.pdc = StandInPdc.read(in);
        return m;
    }

    private static void writeText(DataOutputStream out, Component text) throws IOException {
        writeString(out, text == null ? null : TEXT.serialize(text));
    }

    private static Component readText(DataInputStream in) throws IOException {
        String text = readString(in);
        return text == null ? null : TEXT.deserialize(text);
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) out.writeUTF(value);
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /** The block state a spawner item carries: only the mob type. */
    private static final class SpawnerState implements CreatureSpawner {

        private final StandInPdc data = new StandInPdc();
        private EntityType type;

        SpawnerState(EntityType type) {
            this.type = type;
        }

        @Override
        public EntityType getSpawnedType() {
            return type;
        }

        @Override
        public void setSpawnedType(EntityType type) {
            this.type = type;
        }

        @Override
        public PersistentDataContainer getPersistentDataContainer() {
            return data;
        }

        @Override
        public Block getBlock() {
            return null;
        }

        @Override
        public boolean update(boolean force, boolean applyPhysics) {
            return false;
        }
    }
}
