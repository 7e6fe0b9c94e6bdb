/*
 * Stores named warp locations in warps.yml and sends players to them through the TpaManager
 * warmup. Every read and write lowercases the name, so "Spawn" and "spawn" are the same warp. Each
 * change is saved at once, and the player is told when the write fails.
 */
package us.dallavex.projectutils.features;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import us.dallavex.projectutils.system.ConfigManager;

public class WarpManager {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final TpaManager tpaManager;
    private File file;
    private YamlConfiguration warpConfig;

    public WarpManager(JavaPlugin plugin, ConfigManager configManager, TpaManager tpaManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.tpaManager = tpaManager;
        loadWarps();
    }

    /**
     * Replaces warpConfig with the file's contents, so a second call drops any in-memory change
     * that was not saved.
     */
    public void loadWarps() {
        file = new File(plugin.getDataFolder(), "warps.yml");
        if (!file.exists()) {
            try { file.createNewFile(); } catch (IOException e) { e.printStackTrace(); }
        }
        warpConfig = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Returns false when the file could not be written; the change then lives only until restart.
     */
    public boolean saveWarps() {
        try { warpConfig.save(file); return true; } catch (IOException e) { e.printStackTrace(); return false; }
    }

    public void setWarp(Player p, String name) {
        // An existing warp with the same lowercased name is overwritten without warning.
        warpConfig.set("warps." + name.toLowerCase(), p.getLocation());
        if (saveWarps()) configManager.sendMessage(p, "warp-set", "name", name);
        else p.sendMessage(Component.text("Could not save warps.yml; the change is lost on restart.", NamedTextColor.RED));
    }

    public void deleteWarp(Player p, String name) {
        // The name is lowercased before lookup, so deleting "SPAWN" removes the warp set as
        // "Spawn".
        if (warpConfig.contains("warps." + name.toLowerCase())) {
            warpConfig.set("warps." + name.toLowerCase(), null);
            if (saveWarps()) configManager.sendMessage(p, "warp-deleted", "name", name);
            else p.sendMessage(Component.text("Could not save warps.yml; the change is lost on restart.", NamedTextColor.RED));
        } else {
            configManager.sendMessage(p, "warp-not-found");
        }
    }

    public void teleportWarp(Player p, String name) {
        // Gives null when no warp has this name, which leads to the not-found message.
        Location loc = warpConfig.getLocation("warps." + name.toLowerCase());
        if (loc != null) {
            // Warps teleport with a warmup
            tpaManager.teleportWithWarmup(p, loc, "warp");
        } else {
            configManager.sendMessage(p, "warp-not-found");
        }
    }

    public Set<String> getWarpNames() {
        // Returns the stored keys, which are all lowercase, or an empty set before any warp has
        // been set.
        if (warpConfig.getConfigurationSection("warps") == null) return Collections.emptySet();
        return warpConfig.getConfigurationSection("warps").getKeys(false);
    }
}
