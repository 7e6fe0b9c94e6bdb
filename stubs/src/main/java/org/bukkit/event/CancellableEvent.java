// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.event;

/** Shared base of the stand-in's cancellable events. */
public abstract class CancellableEvent extends Event implements Cancellable {
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
