// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/** An entry is in at most one team of a board. */
public class Team {
    private final Scoreboard board;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private NamedTextColor color = NamedTextColor.WHITE;
    private Component prefix = Component.empty();

    Team(Scoreboard board, String name) { this.board = board; this.name = name; }

    public String getName() { return name; }
    public NamedTextColor color() { return color; }
    public void color(NamedTextColor color) { this.color = color; }
    public Component prefix() { return prefix; }
    public void prefix(Component prefix) { this.prefix = prefix; }
    /**
     * This flag and the one below are dropped here, while the server stores them on the team.
     */
    public void setAllowFriendlyFire(boolean allow) {}
    public void setCanSeeFriendlyInvisibles(boolean see) {}
    public boolean hasEntry(String entry) { return entries.contains(entry); }

    public void addEntry(String entry) {
        Team old = board.getEntryTeam(entry);
        if (old != null) old.removeEntry(entry);
        entries.add(entry);
    }

    public boolean removeEntry(String entry) { return entries.remove(entry); }
    public void unregister() { board.remove(this); }
}
