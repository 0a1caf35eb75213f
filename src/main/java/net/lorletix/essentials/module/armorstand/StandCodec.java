/*
 * Turns a stand snapshot into YAML text and back, using Bukkit's YamlConfiguration as the
 * intermediate tree. write stores each part under a fixed key: kind, pose, flags.*, name,
 * name-visible, locked, scale, look.* and equipment.*. read starts from StandSnapshot.fresh(kind)
 * and applies each section through the snapshot's with* methods, skipping unknown keys and invalid
 * values. Equipment items are converted by functions the caller passes in. read returns null for
 * blank text, malformed YAML or an unknown kind.
 */
package net.lorletix.essentials.module.armorstand;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Serializes a {@link StandSnapshot} to YAML text and back.
 *
 * <p>Equipment items go through the injected item codec, so this stays generic
 * in the item type. An item with no string form is skipped on write, and one
 * that cannot be read back is dropped on read.
 */
public final class StandCodec {

    private StandCodec() {}

    /** Serializes the snapshot; {@code items} turns equipment into strings. */
    public static <I> String write(StandSnapshot<I> s, Function<I, String> items) {
        YamlConfiguration cfg = new YamlConfiguration();
        // The kind is stored by its enum name; read upper-cases it with Locale.ROOT, so a
        // hand-edited "armor_stand" still parses.
        cfg.set("kind", s.kind().name());
        if (s.pose() != null) PoseCodec.write(cfg.createSection("pose"), s.pose());

        // The dot makes each flag a child of a "flags" section, which read walks with
        // getKeys(false).
        for (Map.Entry<StandFlag, Boolean> f : s.flags().entrySet())
            cfg.set("flags." + f.getKey().key(), f.getValue());

        if (s.name() != null) cfg.set("name", s.name());
        cfg.set("name-visible", s.nameVisible());

        // The list is left out when empty; read treats a missing list as an empty set, so both
        // give the same result.
        if (!s.lockedSlots().isEmpty()) {
            List<String> keys = new ArrayList<>();
            for (EquipSlot e : s.lockedSlots()) keys.add(e.key());
            cfg.set("locked", keys);
        }
        if (s.scale() != null) cfg.set("scale", s.scale());

        StandSnapshot.MannequinLook look = s.look();
        if (look != null) {
            if (look.skin() != null) cfg.set("look.skin", look.skin());
            cfg.set("look.pose", look.entityPose());
            if (look.description() != null) cfg.set("look.description", look.description());
            cfg.set("look.parts", look.skinParts());
            cfg.set("look.left-handed", look.leftHanded());
        }

        // An entry whose encoder returns null is not written; if no entry is written, there is no
        // equipment section, and read takes the withoutEquipment branch.
        if (s.equipment() != null) {
            for (Map.Entry<EquipSlot, I> slot : s.equipment().entrySet()) {
                String encoded = items.apply(slot.getValue());
                if (encoded != null) cfg.set("equipment." + slot.getKey().key(), encoded);
            }
        }
        return cfg.saveToString();
    }

    /** Parses the YAML back into a snapshot; {@code items} turns strings into items. */
    public static <I> StandSnapshot<I> read(String yaml, Function<String, I> items) {
        if (yaml == null || yaml.isBlank()) return null;
        YamlConfiguration cfg = new YamlConfiguration();
        // Malformed YAML yields null rather than an exception, the same result as blank input.
        try { cfg.loadFromString(yaml); } catch (InvalidConfigurationException e) { return null; }

        StandKind kind;
        // A missing kind defaults to "", which valueOf rejects, so the whole read returns null.
        try { kind = StandKind.valueOf(cfg.getString("kind", "").toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) { return null; }

        StandSnapshot<I> out = StandSnapshot.fresh(kind);
        // The pose is only restored for armor stands; a pose section on any other kind is ignored.
        if (kind == StandKind.ARMOR_STAND) {
            Pose pose = PoseCodec.read(cfg.getConfigurationSection("pose"));
            if (pose != null) out = out.withPose(pose);
        }

        ConfigurationSection flags = cfg.getConfigurationSection("flags");
        if (flags != null) {
            for (String key : flags.getKeys(false)) {
                StandFlag flag = StandFlag.byKey(key);
                // A flag is kept only if its key is known, the kind supports it, and the value is
                // a real boolean; "arms: 'yes'" is a string and is skipped.
                if (flag != null && flag.supports(kind) && flags.isBoolean(key))
                    out = out.withFlag(flag, flags.getBoolean(key));
            }
        }

        out = out.withName(cfg.getString("name", null), cfg.getBoolean("name-visible", false));

        EnumSet<EquipSlot> locked = EnumSet.noneOf(EquipSlot.class);
        for (String k : cfg.getStringList("locked")) {
            EquipSlot e = EquipSlot.byKey(k);
            if (e != null) locked.add(e);
        }
        out = out.withLockedSlots(locked);

        // Both "scale: 2" (int) and "scale: 2.5" (double) are accepted; zero, negative, NaN or
        // infinite values are ignored, leaving the fresh snapshot's scale.
        if (cfg.isDouble("scale") || cfg.isInt("scale")) {
            double scale = cfg.getDouble("scale");
            if (Double.isFinite(scale) && scale > 0) out = out.withScale(scale);
        }

        if (kind == StandKind.MANNEQUIN) {
            ConfigurationSection look = cfg.getConfigurationSection("look");
            if (look != null) {
                String skin = look.getString("skin", null);
                // A skin must be 1 to 16 letters, digits or underscores; "a-b" or a 17-character
                // value becomes null.
                if (skin != null && !skin.matches("[A-Za-z0-9_]{1,16}")) skin = null;
                // A missing pose defaults to STANDING. Parts default to SkinPart.ALL, and the &
                // clears any bits outside ALL.
                out = out.withLook(new StandSnapshot.MannequinLook(skin, null,
                        look.getString("pose", "STANDING").toUpperCase(Locale.ROOT),
                        look.getString("description", null),
                        look.getInt("parts", SkinPart.ALL) & SkinPart.ALL,
                        look.getBoolean("left-handed", false)));
            }
        }

        ConfigurationSection equipment = cfg.getConfigurationSection("equipment");
        if (equipment != null) {
            Map<EquipSlot, I> worn = new EnumMap<>(EquipSlot.class);
            for (String key : equipment.getKeys(false)) {
                EquipSlot slot = EquipSlot.byKey(key);
                if (slot == null) continue;
                // A missing value reaches the decoder as ""; any slot it decodes to null is left
                // out of the map.
                I item = items.apply(equipment.getString(key, ""));
                if (item != null) worn.put(slot, item);
            }
            out = out.withEquipment(worn);
        } else {
            out = out.withoutEquipment();
        }
        return out;
    }
}
