package net.lorletix.essentials.module.elevator;

import java.util.UUID;

import net.lorletix.essentials.core.protect.BuildProbe;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Answers "may {@code player} build at {@code at}?" for the elevator by
 * asking the shared {@link BuildProbe}.
 */
final class ElevatorGuard {

    private final BuildProbe probe;

    ElevatorGuard(BuildProbe probe) {
        this.probe = probe;
    }

    /**
     * Every answer, and anything the probe keeps per player, comes from the shared probe; this
     * class adds no rule of its own.
     */
    boolean canBuild(Player player, Location at) {
        return probe.canBuild(player, at);
    }

    /**
     * Called when a player quits so the probe holds nothing further for them.
     */
    void forget(UUID player) {
        probe.forget(player);
    }

    void clear() {
        probe.clear();
    }
}
