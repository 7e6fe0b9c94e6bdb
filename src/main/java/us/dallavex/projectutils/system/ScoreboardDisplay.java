/*
 * Builds a per-player sidebar showing a team's name, tag and color, and can return a player to the
 * server's main scoreboard. updateTeamDisplay creates a new board on each call, fills six lines
 * ordered by descending score, shows the board to the player and records it by player UUID.
 * clearScoreboard restores the main board and drops that entry.
 */
package us.dallavex.projectutils.system;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Handles scoreboard displays for team information
 */
public class ScoreboardDisplay {
    
    /**
     * Holds the latest board given to each player, keyed by UUID; replaced on each update and
     * removed on clear.
     */
    private final Map<UUID, Scoreboard> playerScoreboards = new HashMap<>();
    
    /**
     * Update a player's scoreboard with team information
     * @param player The player to update
     * @param teamName The team name
     * @param tag The team tag
     * @param color The team color
     */
    public void updateTeamDisplay(Player player, String teamName, String tag, NamedTextColor color) {
        // A new board per call means entries from an earlier team never carry over; the player's
        // previous board is replaced.
        Scoreboard scoreboard = Bukkit.getScoreboardManager().getNewScoreboard();
        
        // Create objective
        Objective objective = scoreboard.registerNewObjective("team", "dummy", Component.text("Team Info", NamedTextColor.GOLD));
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        
        // Add team information
        Score teamLabel = objective.getScore("§6Team:");
        // The sidebar sorts by score, highest first, so scores 6 down to 1 give label then value
        // for team, tag and color in that order.
        teamLabel.setScore(6);
        
        // Entry text is the key, so if teamName matches another entry, such as "§6Tag:", both
        // share one score, the later setScore wins and only five lines show.
        Score teamNameScore = objective.getScore(teamName);
        teamNameScore.setScore(5);
        
        Score tagLabel = objective.getScore("§6Tag:");
        tagLabel.setScore(4);
        
        // The tag is wrapped in brackets, so "ABC" shows as "[ABC]".
        Score tagScore = objective.getScore("[" + tag + "]");
        tagScore.setScore(3);
        
        Score colorLabel = objective.getScore("§6Color:");
        colorLabel.setScore(2);
        
        // Convert NamedTextColor to readable string
        String colorName = getColorName(color);
        Score colorScore = objective.getScore(colorName);
        colorScore.setScore(1);
        
        // Set the scoreboard for the player
        player.setScoreboard(scoreboard);
        playerScoreboards.put(player.getUniqueId(), scoreboard);
    }
    
    private String getColorName(NamedTextColor color) {
        // Identity checks work because named colors are shared constants; BLACK, null or any other
        // value falls through to White.
        if (color == NamedTextColor.DARK_RED) return "§4Dark Red";
        if (color == NamedTextColor.RED) return "§cRed";
        if (color == NamedTextColor.GOLD) return "§6Gold";
        if (color == NamedTextColor.YELLOW) return "§eYellow";
        if (color == NamedTextColor.DARK_GREEN) return "§2Dark Green";
        if (color == NamedTextColor.GREEN) return "§aGreen";
        if (color == NamedTextColor.AQUA) return "§bAqua";
        if (color == NamedTextColor.DARK_AQUA) return "§3Dark Aqua";
        if (color == NamedTextColor.DARK_BLUE) return "§1Dark Blue";
        if (color == NamedTextColor.BLUE) return "§9Blue";
        if (color == NamedTextColor.LIGHT_PURPLE) return "§dLight Purple";
        if (color == NamedTextColor.DARK_PURPLE) return "§5Dark Purple";
        if (color == NamedTextColor.WHITE) return "§fWhite";
        if (color == NamedTextColor.GRAY) return "§7Gray";
        if (color == NamedTextColor.DARK_GRAY) return "§8Dark Gray";
        return "§fWhite";
    }
    
    /**
     * Clear a player's custom scoreboard
     */
    public void clearScoreboard(Player player) {
        // Switches the player back to the server-wide board before forgetting their own board.
        player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        playerScoreboards.remove(player.getUniqueId());
    }
}
