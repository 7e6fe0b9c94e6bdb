// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.scoreboard;

public class Score {
    public void setScore(int score) {}
}
