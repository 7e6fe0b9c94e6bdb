// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends CancellableEvent {
    private final Block block;
    private final Player player;
    private final ItemStack itemInHand;
    private final EquipmentSlot hand;

    public BlockPlaceEvent(Block block, Player player, ItemStack itemInHand, EquipmentSlot hand) { this.block = block; this.player = player; this.itemInHand = itemInHand; this.hand = hand; }

    public Block getBlock() { return block; }
    public Player getPlayer() { return player; }
    public ItemStack getItemInHand() { return itemInHand; }
    public EquipmentSlot getHand() { return hand; }
}
