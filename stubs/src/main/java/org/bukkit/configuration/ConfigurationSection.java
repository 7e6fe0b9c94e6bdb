// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** Values under dotted paths; a nested section stands for each path segment. */
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    /** The keys directly under this section, in the order they were set. */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(map.keySet()); }

    /** The raw values directly under this section. */
    public Map<String, Object> getValues() { return map; }

    /**
     * Bukkit passes the root's registered default for this path in place of null, so a missing
     * path can still give a default; this stub has no defaults and gives null.
     */
    public Object get(String path) { return get(path, null); }

    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        Object v = map.get(dot < 0 ? path : path.substring(0, dot));
        if (dot < 0) return v != null ? v : def;
        return v instanceof ConfigurationSection s ? s.get(path.substring(dot + 1), def) : def;
    }

    /** A null value removes the path. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path); else map.put(path, value);
            return;
        }
        Object child = map.get(path.substring(0, dot));
        if (!(child instanceof ConfigurationSection)) {
            if (value == null) return;
            child = new ConfigurationSection();
            map.put(path.substring(0, dot), child);
        }
        ((ConfigurationSection) child).set(path.substring(dot + 1), value);
    }

    public boolean contains(String path) { return get(path) != null; }

    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection s ? s : null; }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path) { return getLong(path, 0); }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path) { return getDouble(path, 0); }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public List<?> getList(String path) { return get(path) instanceof List<?> l ? l : null; }
    public Location getLocation(String path) { return get(path) instanceof Location l ? l.clone() : null; }
    public ItemStack getItemStack(String path) { return get(path) instanceof ItemStack s ? s.clone() : null; }

    /** A new list each call; missing paths give an empty list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> l = getList(path);
        // Any non-null element is turned into text here, whereas Bukkit keeps only strings and
        // primitive wrappers and skips other elements.
        if (l != null) for (Object o : l) if (o != null) out.add(String.valueOf(o));
        return out;
    }
}
