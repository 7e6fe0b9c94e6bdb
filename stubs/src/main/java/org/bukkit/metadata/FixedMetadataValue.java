// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public record FixedMetadataValue(Plugin plugin, Object value) implements MetadataValue {}
