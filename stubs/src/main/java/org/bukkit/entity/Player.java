// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    Component displayName();
    boolean isSneaking();
    boolean isSprinting();
    boolean isFlying();
    void setFlying(boolean flying);
    void setAllowFlight(boolean allow);
    Location getRespawnLocation();
    void setRespawnLocation(Location location, boolean force);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double extra, Object data);
    void giveExp(int amount);
    int getTotalExperience();
    void setTotalExperience(int exp);
    int getLevel();
    void setLevel(int level);
    float getExp();
    void setExp(float exp);
    void setScoreboard(Scoreboard scoreboard);
    void setMetadata(String key, MetadataValue value);
    boolean hasMetadata(String key);
}
