// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.inventory;

import java.util.HashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.event.inventory.InventoryType;

/**
 * Slots of item stacks. Stacks put in are copies; stacks read out are the stored ones, so changing
 * them changes the inventory, and a stack whose amount drops to 0 counts as empty.
 */
public class Inventory {
    private final ItemStack[] slots;
    private final InventoryHolder holder;
    private final Component title;
    private final InventoryType type;

    public Inventory(InventoryHolder holder, int size, Component title) { this(holder, size, title, InventoryType.CHEST); }

    public Inventory(InventoryHolder holder, int size, Component title, InventoryType type) {
        this.slots = new ItemStack[size];
        this.holder = holder;
        this.title = title;
        this.type = type;
    }

    public int getSize() { return slots.length; }
    public InventoryType getType() { return type; }
    public InventoryHolder getHolder() { return holder; }
    public Component title() { return title; }

    /** The slots that addItem may fill. */
    protected int storageSize() { return slots.length; }

    public ItemStack getItem(int slot) {
        ItemStack s = slots[slot];
        if (s != null && (s.getType().isAir() || s.getAmount() <= 0)) slots[slot] = s = null;
        return s;
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) out[i] = getItem(i);
        return out;
    }

    public void setContents(ItemStack[] items) {
        for (int i = 0; i < slots.length; i++) setItem(i, items != null && i < items.length ? items[i] : null);
    }

    public void clear() { setContents(null); }

    public boolean isEmpty() {
        for (int i = 0; i < slots.length; i++) if (getItem(i) != null) return false;
        return true;
    }

    /** Fills stacks of the same item first, then empty slots; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n];
            int amount = item.getAmount();
            int max = item.getMaxStackSize();
            for (int pass = 0; pass < 2 && amount > 0; pass++) {
                for (int i = 0; i < storageSize() && amount > 0; i++) {
                    ItemStack s = getItem(i);
                    if (pass == 0 && s != null && s.isSimilar(item) && s.getAmount() < max) {
                        int moved = Math.min(amount, max - s.getAmount());
                        s.setAmount(s.getAmount() + moved);
                        amount -= moved;
                    } else if (pass == 1 && s == null) {
                        ItemStack put = item.clone();
                        put.setAmount(Math.min(amount, max));
                        slots[i] = put;
                        amount -= put.getAmount();
                    }
                }
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(n, rest);
            }
        }
        return left;
    }

    /** Takes the given amounts of matching items; returns what could not be found by argument index. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            int amount = items[n].getAmount();
            for (int i = 0; i < slots.length && amount > 0; i++) {
                ItemStack s = getItem(i);
                if (s == null || !s.isSimilar(items[n])) continue;
                int taken = Math.min(amount, s.getAmount());
                s.setAmount(s.getAmount() - taken);
                amount -= taken;
                getItem(i);
            }
            if (amount > 0) {
                ItemStack rest = items[n].clone();
                rest.setAmount(amount);
                left.put(n, rest);
            }
        }
        return left;
    }

    /** Empties every slot holding a stack equal to item, amount included. */
    public void remove(ItemStack item) {
        for (int i = 0; i < slots.length; i++) if (item.equals(getItem(i))) slots[i] = null;
    }

    public boolean containsAtLeast(ItemStack item, int amount) {
        int count = 0;
        for (int i = 0; i < slots.length; i++) {
            ItemStack s = getItem(i);
            if (s != null && s.isSimilar(item)) count += s.getAmount();
        }
        return count >= amount;
    }
}
