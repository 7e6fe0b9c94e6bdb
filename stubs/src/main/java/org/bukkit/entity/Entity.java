// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public interface Entity {
    EntityType getType();
    UUID getUniqueId();
    Location getLocation();
    World getWorld();
    boolean teleport(Location to);
    CompletableFuture<Boolean> teleportAsync(Location to);
    List<Entity> getNearbyEntities(double x, double y, double z);
    EntityScheduler getScheduler();
    Vector getVelocity();
    int getTicksLived();
    void setFireTicks(int ticks);
    boolean isDead();
    boolean isValid();
}
