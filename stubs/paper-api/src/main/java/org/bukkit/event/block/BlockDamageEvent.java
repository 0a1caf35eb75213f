// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class BlockDamageEvent extends BlockEvent implements Cancellable {

    private static final HandlerList handlers = new HandlerList();

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }

    private final Player player;
    private final BlockFace blockFace;
    private final ItemStack itemInHand;
    private boolean instaBreak;
    private boolean cancel;

    public BlockDamageEvent(Player player, Block block, BlockFace blockFace, ItemStack itemInHand, boolean instaBreak) {
        super(block);
        this.player = player;
        this.blockFace = blockFace;
        this.itemInHand = itemInHand;
        this.instaBreak = instaBreak;
    }

    public Player getPlayer() { return player; }

    public boolean getInstaBreak() { return instaBreak; }

    public void setInstaBreak(boolean bool) { this.instaBreak = bool; }

    public ItemStack getItemInHand() { return itemInHand; }

    public BlockFace getBlockFace() { return blockFace; }

    @Override
    public boolean isCancelled() { return cancel; }

    @Override
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
