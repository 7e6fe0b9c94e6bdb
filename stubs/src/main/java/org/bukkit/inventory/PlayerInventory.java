// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.inventory;

import java.util.Arrays;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

/** 36 storage slots (0-8 the hotbar), 4 armour slots, then 1 extra (off-hand) slot. */
public class PlayerInventory extends Inventory {
    private int heldSlot;

    public PlayerInventory(InventoryHolder holder) { super(holder, 41, Component.text("Inventory"), InventoryType.PLAYER); }

    @Override protected int storageSize() { return 36; }

    public ItemStack[] getStorageContents() { return Arrays.copyOfRange(getContents(), 0, 36); }
    public ItemStack[] getArmorContents() { return Arrays.copyOfRange(getContents(), 36, 40); }
    public ItemStack[] getExtraContents() { return Arrays.copyOfRange(getContents(), 40, 41); }
    public void setStorageContents(ItemStack[] items) { setRange(0, 36, items); }
    public void setArmorContents(ItemStack[] items) { setRange(36, 4, items); }
    public void setExtraContents(ItemStack[] items) { setRange(40, 1, items); }

    private void setRange(int from, int count, ItemStack[] items) {
        for (int i = 0; i < count; i++) setItem(from + i, items != null && i < items.length ? items[i] : null);
    }

    public int getHeldItemSlot() { return heldSlot; }
    public void setHeldItemSlot(int slot) { this.heldSlot = slot; }

    public ItemStack getItemInMainHand() {
        ItemStack s = getItem(heldSlot);
        return s != null ? s : new ItemStack(Material.AIR);
    }

    public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }

    /** The main hand is the held slot, the off hand the extra slot. */
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack s = getItem(slot == EquipmentSlot.HAND ? heldSlot : 40);
        return s != null ? s : new ItemStack(Material.AIR);
    }

    public void setItem(EquipmentSlot slot, ItemStack item) { setItem(slot == EquipmentSlot.HAND ? heldSlot : 40, item); }
}
