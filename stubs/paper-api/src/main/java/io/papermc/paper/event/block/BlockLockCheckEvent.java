// Stand-in for the Paper API: only what ShadowEssentials calls.
package io.papermc.paper.event.block;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockEvent;

/** Asks whether a player may open a lockable block; DENY keeps it shut with the message and sound. */
public class BlockLockCheckEvent extends BlockEvent {

    private static final HandlerList handlers = new HandlerList();

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }

    private final Player player;
    private Component lockedMessage;
    private Sound lockedSound;
    private Result result = Result.DEFAULT;

    public BlockLockCheckEvent(Block block, Player player) {
        super(block);
        this.player = player;
    }

    public Player getPlayer() { return player; }

    public Result getResult() { return result; }

    public void setResult(Result result) { this.result = result; }

    public void denyWithMessageAndSound(Component message, Sound sound) {
        this.result = Result.DENY;
        this.lockedMessage = message;
        this.lockedSound = sound;
    }

    public Component getLockedMessage() { return lockedMessage; }

    public void setLockedMessage(Component message) { this.lockedMessage = message; }

    public Sound getLockedSound() { return lockedSound; }

    public void setLockedSound(Sound sound) { this.lockedSound = sound; }
}
