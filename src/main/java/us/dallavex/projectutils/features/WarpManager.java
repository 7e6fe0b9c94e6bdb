package us.dallavex.projectutils.features;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import us.dallavex.projectutils.system.ConfigManager;

/**
 * Warps persist in warps.yml as Location values under warps.<lowercase name>.
 */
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

    public void loadWarps() {
        file = new File(plugin.getDataFolder(), "warps.yml");
        if (!file.exists()) {
            try { file.createNewFile(); } catch (IOException e) { e.printStackTrace(); }
        }
        warpConfig = YamlConfiguration.loadConfiguration(file);
    }

    public void saveWarps() {
        try { warpConfig.save(file); } catch (IOException e) { e.printStackTrace(); }
    }

    public void setWarp(Player p, String name) {
        // Names are lowercased, so warps are case-insensitive; an existing warp of the same name
        // is overwritten. The reply shows the name as typed.
        warpConfig.set("warps." + name.toLowerCase(), p.getLocation());
        saveWarps();
        configManager.sendMessage(p, "warp-set", "name", name);
    }

    public void deleteWarp(Player p, String name) {
        if (warpConfig.contains("warps." + name.toLowerCase())) {
            warpConfig.set("warps." + name.toLowerCase(), null);
            saveWarps();
            configManager.sendMessage(p, "warp-deleted", "name", name);
        } else {
            configManager.sendMessage(p, "warp-not-found");
        }
    }

    public void teleportWarp(Player p, String name) {
        // Null when the key is missing or does not hold a location.
        Location loc = warpConfig.getLocation("warps." + name.toLowerCase());
        if (loc != null) {
            // Warps teleport with a warmup
            tpaManager.teleportWithWarmup(p, loc, "warp");
        } else {
            configManager.sendMessage(p, "warp-not-found");
        }
    }

    public Set<String> getWarpNames() {
        // Returns an empty set when no warp has ever been set.
        if (warpConfig.getConfigurationSection("warps") == null) return Collections.emptySet();
        return warpConfig.getConfigurationSection("warps").getKeys(false);
    }
}
