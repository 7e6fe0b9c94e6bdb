/*
 * Listens for player deaths and passes the dead player's current location to the teleport manager,
 * which keeps it as the spot the back command returns to.
 */
package us.dallavex.projectutils.features;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public class DeathListener implements Listener {
    private final TpaManager tpaManager;

    public DeathListener(TpaManager tpaManager) { this.tpaManager = tpaManager; }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        tpaManager.setLastLocation(event.getEntity(), event.getEntity().getLocation());
    }
}
