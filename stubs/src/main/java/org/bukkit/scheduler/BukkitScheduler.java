// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.scheduler;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.function.Consumer;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * The one tick clock. Every scheduler of the stand-in queues here; tick() runs what is due, in
 * order of due tick and then of scheduling. A delay below 1 means the next tick, and "async" tasks
 * run on the next tick of the same thread.
 */
public class BukkitScheduler {
    /** A queued task; one bound to an entity retires instead of running once the entity is gone. */
    public static final class Task implements BukkitTask, ScheduledTask {
        private final Consumer<Task> body;
        private final long period;
        private final Entity owner;
        private final Runnable retired;
        private long due;
        private long seq;
        private boolean cancelled;

        Task(Consumer<Task> body, long period, Entity owner, Runnable retired) {
            this.body = body; this.period = period; this.owner = owner; this.retired = retired;
        }

        @Override public void cancel() { cancelled = true; }
    }

    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.<Task>comparingLong(t -> t.due).thenComparingLong(t -> t.seq));
    private long now;
    private long seq;

    public Task schedule(Consumer<Task> body, long delay, long period, Entity owner, Runnable retired) {
        Task t = new Task(body, period, owner, retired);
        enqueue(t, delay);
        return t;
    }

    private void enqueue(Task t, long delay) {
        t.due = now + Math.max(1, delay);
        t.seq = seq++;
        queue.add(t);
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(t -> task.run(), 1, 0, null, null); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(t -> task.run(), delay, 0, null, null); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(t -> task.run(), delay, period, null, null); }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return runTask(plugin, task); }

    /** Advances the clock one tick and runs every task now due. */
    public void tick() {
        now++;
        while (!queue.isEmpty() && queue.peek().due <= now) {
            Task t = queue.poll();
            if (t.cancelled) continue;
            if (t.owner != null && !t.owner.isValid()) {
                if (t.retired != null) t.retired.run();
                continue;
            }
            try {
                t.body.accept(t);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            if (t.period > 0 && !t.cancelled) enqueue(t, t.period);
        }
    }

    public void cancelAll() { queue.clear(); }
}
