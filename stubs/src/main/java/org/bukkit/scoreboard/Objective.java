// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.scoreboard;

import java.util.HashMap;
import java.util.Map;
import net.kyori.adventure.text.Component;

public class Objective {
    private final Map<String, Score> scores = new HashMap<>();

    Objective(String name, Component displayName) {}

    public void setDisplaySlot(DisplaySlot slot) {}
    public Score getScore(String entry) { return scores.computeIfAbsent(entry, e -> new Score()); }
}
