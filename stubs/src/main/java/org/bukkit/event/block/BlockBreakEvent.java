// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public class BlockBreakEvent extends CancellableEvent {
    private final Block block;
    private final Player player;
    private boolean dropItems = true;
    /**
     * Fixed at construction here, while Bukkit's event also has a setter to change the experience
     * dropped.
     */
    private final int expToDrop;

    public BlockBreakEvent(Block block, Player player, int expToDrop) { this.block = block; this.player = player; this.expToDrop = expToDrop; }

    public Block getBlock() { return block; }
    public Player getPlayer() { return player; }
    public boolean isDropItems() { return dropItems; }
    public void setDropItems(boolean dropItems) { this.dropItems = dropItems; }
    public int getExpToDrop() { return expToDrop; }
}
