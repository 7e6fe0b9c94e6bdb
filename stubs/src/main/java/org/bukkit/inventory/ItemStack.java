// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    /** A copy of the meta; changes count once handed back with setItemMeta. */
    public ItemMeta getItemMeta() { return meta == null ? new ItemMeta() : meta.clone(); }

    /**
     * This always reports success and keeps any meta, whereas the server returns false when the
     * meta cannot apply to the item's type.
     */
    public boolean setItemMeta(ItemMeta meta) { this.meta = meta == null ? null : meta.clone(); return true; }

    /** Same item, whatever the amount. */
    public boolean isSimilar(ItemStack o) { return o != null && o.type == type && getItemMeta().equals(o.getItemMeta()); }

    @Override public ItemStack clone() {
        ItemStack c = new ItemStack(type, amount);
        c.setItemMeta(meta);
        return c;
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount, getItemMeta()); }
    @Override public String toString() { return type + " x" + amount; }

    /** Saved in YAML as a typed map. */
    public Map<String, Object> serialize() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type.name());
        m.put("amount", amount);
        if (hasItemMeta()) m.put("meta", meta.serialize());
        return m;
    }

    public static ItemStack deserialize(Map<?, ?> m) {
        // A map without "amount" fails here with a NullPointerException, while the server reads a
        // missing amount as 1.
        ItemStack s = new ItemStack(Material.valueOf(String.valueOf(m.get("type"))), ((Number) m.get("amount")).intValue());
        if (m.get("meta") instanceof Map<?, ?> meta) s.setItemMeta(ItemMeta.deserialize(meta));
        return s;
    }
}
