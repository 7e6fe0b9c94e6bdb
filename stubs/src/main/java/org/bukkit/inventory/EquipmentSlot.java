// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND }
