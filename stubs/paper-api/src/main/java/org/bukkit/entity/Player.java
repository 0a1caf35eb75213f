// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.math.Position;

import java.net.InetSocketAddress;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer {

    Component displayName();

    void displayName(Component name);

    void playerListName(Component name);

    void sendPlayerListHeaderAndFooter(Component header, Component footer);

    InetSocketAddress getAddress();

    int getPing();

    void kick(Component message);

    boolean performCommand(String command);

    boolean isSneaking();

    boolean isFlying();

    void setFlying(boolean value);

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    void setFlySpeed(float value);

    void setWalkSpeed(float value);

    void setSleepingIgnored(boolean ignored);

    float getExp();

    void setExp(float exp);

    int getLevel();

    void setLevel(int level);

    void giveExp(int amount);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                       double offsetZ, double extra);

    void sendMultiBlockChange(Map<? extends Position, BlockData> blockChanges);

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);

    boolean canSee(Player player);

    void hideEntity(Plugin plugin, Entity entity);

    void showEntity(Plugin plugin, Entity entity);

    PlayerProfile getPlayerProfile();

    void setPlayerProfile(PlayerProfile profile);
}
