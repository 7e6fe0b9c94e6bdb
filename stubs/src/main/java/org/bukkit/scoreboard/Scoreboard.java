// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;
import net.kyori.adventure.text.Component;

public class Scoreboard {
    private final Map<String, Team> teams = new LinkedHashMap<>();
    private final Map<String, Objective> objectives = new LinkedHashMap<>();

    public Team getTeam(String name) { return teams.get(name); }

    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team " + name + " already exists");
        Team t = new Team(this, name);
        teams.put(name, t);
        return t;
    }

    public Team getEntryTeam(String entry) {
        for (Team t : teams.values()) if (t.hasEntry(entry)) return t;
        return null;
    }

    void remove(Team team) { teams.remove(team.getName()); }

    public Objective registerNewObjective(String name, String criteria, Component displayName) {
        Objective o = new Objective(name, displayName);
        // A second objective with the same name silently replaces the first, where the server
        // throws IllegalArgumentException.
        objectives.put(name, o);
        return o;
    }
}
