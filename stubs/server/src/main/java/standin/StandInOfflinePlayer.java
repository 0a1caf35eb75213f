// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** A player by id, online or not; op and played-before come from the server's records. */
public class StandInOfflinePlayer implements OfflinePlayer {

    private final UUID id;
    private final String name;

    public StandInOfflinePlayer(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getName() {
        Player online = getPlayer();
        return online != null ? online.getName() : name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public Player getPlayer() {
        return StandInServer.get().getPlayer(id);
    }

    @Override
    public boolean hasPlayedBefore() {
        return StandInServer.get().hasPlayedBefore(id);
    }

    @Override
    public boolean isOp() {
        return StandInServer.get().isOp(id);
    }

    @Override
    public void setOp(boolean value) {
        StandInServer.get().setOp(id, value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OfflinePlayer p && id.equals(p.getUniqueId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
