// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit;

import org.bukkit.plugin.Plugin;

public record NamespacedKey(String namespace, String key) {
    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(), key.toLowerCase()); }

    @Override public String toString() { return namespace + ":" + key; }
}
