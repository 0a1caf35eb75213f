package net.lorletix.essentials.module.player;

import net.lorletix.essentials.ShadowCore;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

final class NickListener implements Listener {

    private final ShadowCore core;
    private final NickService nicks;

    NickListener(ShadowCore core, NickService nicks) {
        this.core = core;
        this.nicks = nicks;
    }

    // Reapplied shortly after join so the stored nickname becomes the
    // display name again after a reconnect.
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // MONITOR runs last, and the 2-tick delay on the player's own scheduler lets other join
        // handlers set the display name first so this one wins.
        core.scheduler().entityLater(event.getPlayer(), () -> nicks.apply(event.getPlayer()), 2L);
    }
}
