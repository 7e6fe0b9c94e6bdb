// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.scoreboard;

import java.util.HashMap;
import java.util.Map;
import net.kyori.adventure.text.Component;

public class Objective {
    private final String name;
    private final Component displayName;
    private final Map<String, Score> scores = new HashMap<>();
    private DisplaySlot slot;

    Objective(String name, Component displayName) { this.name = name; this.displayName = displayName; }

    public String getName() { return name; }
    public Component displayName() { return displayName; }
    public void setDisplaySlot(DisplaySlot slot) { this.slot = slot; }
    public Score getScore(String entry) { return scores.computeIfAbsent(entry, e -> new Score()); }
}
