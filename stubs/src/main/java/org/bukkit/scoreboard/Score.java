// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.scoreboard;

public class Score {
    private int score;

    public int getScore() { return score; }
    public void setScore(int score) { this.score = score; }
}
