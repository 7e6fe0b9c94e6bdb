// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) { values.put(key.toString(), value); }

    public <T> T get(NamespacedKey key, PersistentDataType<T> type) {
        Object v = values.get(key.toString());
        return type.type().isInstance(v) ? type.type().cast(v) : null;
    }

    public boolean isEmpty() { return values.isEmpty(); }

    /** The values by key, as kept in YAML. */
    public Map<String, Object> asMap() { return values; }

    @Override public boolean equals(Object o) { return o instanceof PersistentDataContainer c && c.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
}
