// Stand-in for the game server's API (not the real server), written from this project's calls.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
