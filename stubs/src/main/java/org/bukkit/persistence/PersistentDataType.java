// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.persistence;

/** A value type that item data can hold. */
public record PersistentDataType<T>(Class<T> type) {
    public static final PersistentDataType<String> STRING = new PersistentDataType<>(String.class);
}
