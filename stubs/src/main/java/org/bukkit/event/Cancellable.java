// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
}
