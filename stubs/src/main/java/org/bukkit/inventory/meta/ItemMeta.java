// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataContainer;

/** Display name, lore, enchantments, unbreakable flag and persistent data of a stack. */
public class ItemMeta implements Cloneable {
    private static final MiniMessage MM = MiniMessage.miniMessage();
    private Component displayName;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private boolean unbreakable;
    private PersistentDataContainer data = new PersistentDataContainer();

    public Component displayName() { return displayName; }
    public void displayName(Component name) { this.displayName = name; }
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public void lore(List<Component> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    /**
     * ignoreLimit is ignored and any level is stored. The server rejects a level outside the
     * enchantment's range unless ignoreLimit is true. The result is true only when the stored
     * level changes.
     */
    public boolean addEnchant(Enchantment e, int level, boolean ignoreLimit) { return !Objects.equals(enchants.put(e, level), level); }
    public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public boolean isEmpty() { return displayName == null && lore == null && enchants.isEmpty() && !unbreakable && data.isEmpty(); }

    @Override public ItemMeta clone() {
        ItemMeta c = new ItemMeta();
        c.displayName = displayName;
        c.lore(lore);
        c.enchants = new LinkedHashMap<>(enchants);
        c.unbreakable = unbreakable;
        data.asMap().forEach((k, v) -> c.data.asMap().put(k, v));
        return c;
    }

    @Override public boolean equals(Object o) {
        return o instanceof ItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && enchants.equals(m.enchants) && unbreakable == m.unbreakable && data.equals(m.data);
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore, enchants, unbreakable, data); }

    /** Text is kept as MiniMessage. */
    public Map<String, Object> serialize() {
        Map<String, Object> m = new LinkedHashMap<>();
        // The server writes the display name and lore as JSON text, not MiniMessage, so files
        // saved here do not load as server item text.
        if (displayName != null) m.put("display-name", MM.serialize(displayName));
        if (lore != null) m.put("lore", lore.stream().map(MM::serialize).toList());
        if (!enchants.isEmpty()) {
            Map<String, Object> e = new LinkedHashMap<>();
            enchants.forEach((k, v) -> e.put(k.name(), v));
            m.put("enchants", e);
        }
        if (unbreakable) m.put("unbreakable", true);
        if (!data.isEmpty()) m.put("data", new LinkedHashMap<>(data.asMap()));
        return m;
    }

    public static ItemMeta deserialize(Map<?, ?> m) {
        ItemMeta meta = new ItemMeta();
        if (m.get("display-name") instanceof String s) meta.displayName = MM.deserialize(s);
        if (m.get("lore") instanceof List<?> l) meta.lore = l.stream().map(x -> MM.deserialize(String.valueOf(x))).toList();
        if (m.get("enchants") instanceof Map<?, ?> e) e.forEach((k, v) -> meta.enchants.put(Enchantment.valueOf(String.valueOf(k)), ((Number) v).intValue()));
        meta.unbreakable = Boolean.TRUE.equals(m.get("unbreakable"));
        if (m.get("data") instanceof Map<?, ?> d) d.forEach((k, v) -> meta.data.asMap().put(String.valueOf(k), v));
        return meta;
    }
}
