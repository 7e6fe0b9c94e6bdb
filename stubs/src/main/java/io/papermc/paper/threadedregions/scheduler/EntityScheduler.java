// Stand-in for the game server's API (not the real server), written from this project's calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

/** The Folia-style scheduler of one entity: its tasks retire once the entity is gone. */
public class EntityScheduler {
    private final BukkitScheduler clock;
    private final Entity entity;

    public EntityScheduler(BukkitScheduler clock, Entity entity) { this.clock = clock; this.entity = entity; }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) { return clock.schedule(task::accept, 1, 0, entity, retired); }
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay) { return clock.schedule(task::accept, delay, 0, entity, retired); }
}
