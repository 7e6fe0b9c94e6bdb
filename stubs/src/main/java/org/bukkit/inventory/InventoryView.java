// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.entity.HumanEntity;

/** What a player has open: a top inventory above the player's own. */
public class InventoryView {
    private final HumanEntity player;
    private final Inventory top;

    public InventoryView(HumanEntity player, Inventory top) { this.player = player; this.top = top; }

    public HumanEntity getPlayer() { return player; }
    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return player.getInventory(); }
    public Component title() { return top.title(); }
    public String getTitle() { return PlainTextComponentSerializer.plainText().serialize(top.title()); }
}
