// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit;

public record Color(int rgb) {
    public static final Color RED = new Color(0xFF0000);
}
