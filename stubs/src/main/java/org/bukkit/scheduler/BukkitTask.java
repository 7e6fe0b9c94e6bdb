// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
