// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class PlayerFishEvent extends PlayerEvent {
    public enum State { CAUGHT_FISH }

    private final Entity caught;
    private final State state;

    public PlayerFishEvent(Player player, Entity caught, State state) { super(player); this.caught = caught; this.state = state; }

    public Entity getCaught() { return caught; }
    public State getState() { return state; }
}
