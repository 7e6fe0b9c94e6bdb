// Stand-in for the game server's API (not the real server), written from this project's calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

/** The Folia-style global scheduler, on the stand-in's one tick clock. */
public class GlobalRegionScheduler {
    private final BukkitScheduler clock;

    public GlobalRegionScheduler(BukkitScheduler clock) { this.clock = clock; }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return clock.schedule(task::accept, 1, 0, null, null); }
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period) { return clock.schedule(task::accept, initialDelay, period, null, null); }
}
