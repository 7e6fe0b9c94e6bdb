// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit;

public record Chunk(World world, int x, int z) {}
