// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.util;

public record Vector(double x, double y, double z) {
    public double getY() { return y; }
}
