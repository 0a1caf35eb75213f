// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** An id, a name and properties (a skin's "textures"). No look-ups leave the machine. */
public class StandInProfile implements PlayerProfile {

    private UUID id;
    private String name;
    private final Map<String, ProfileProperty> properties = new LinkedHashMap<>();

    public StandInProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    StandInProfile copy() {
        StandInProfile copy = new StandInProfile(id, name);
        copy.properties.putAll(properties);
        return copy;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Set<ProfileProperty> getProperties() {
        return new LinkedHashSet<>(properties.values());
    }

    @Override
    public boolean hasProperty(String property) {
        return properties.containsKey(property);
    }

    @Override
    public void setProperty(ProfileProperty property) {
        properties.put(property.getName(), property);
    }

    @Override
    public boolean removeProperty(String property) {
        return properties.remove(property) != null;
    }

    /** Fills id, name and properties from an online player of that id or name; false when none is found. */
    @Override
    public boolean complete(boolean textures) {
        // Only players online on this server are looked up; Paper's complete can also fetch a
        // missing id, name or textures from Mojang's profile service.
        Player player = id != null ? Bukkit.getPlayer(id) : name != null ? Bukkit.getPlayerExact(name) : null;
        if (player == null) return id != null && name != null;
        id = player.getUniqueId();
        name = player.getName();
        if (textures) for (ProfileProperty property : player.getPlayerProfile().getProperties()) properties.putIfAbsent(property.getName(), property);
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInProfile p && java.util.Objects.equals(id, p.id) && java.util.Objects.equals(name, p.name)
                && properties.equals(p.properties);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(id, name, properties);
    }
}
