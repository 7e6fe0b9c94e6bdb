// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, PLAYER, CRAFTING, ENDER_CHEST, MERCHANT, FURNACE;

    public enum SlotType { CONTAINER, FUEL }
}
