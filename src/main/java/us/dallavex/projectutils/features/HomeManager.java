/*
 * Stores named home locations per player in homes.yml, keyed by UUID and lower-cased name, loading
 * the file at construction and saving after each set or delete. Teleports go through
 * TpaManager.teleportWithWarmup instead of moving the player directly, and player messages come
 * from ConfigManager message keys.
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

public class HomeManager {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final TpaManager tpaManager;
    private File file;
    private YamlConfiguration homeConfig;

    public HomeManager(JavaPlugin plugin, ConfigManager configManager, TpaManager tpaManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.tpaManager = tpaManager;
        loadHomes();
    }

    public void loadHomes() {
        file = new File(plugin.getDataFolder(), "homes.yml");
        // A file that cannot be created is reported by a printed trace, and loading goes on with
        // an empty configuration.
        if (!file.exists()) { try { file.createNewFile(); } catch (IOException e) { e.printStackTrace(); } }
        homeConfig = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Returns false when the file could not be written; the change then lives only until restart.
     */
    public boolean saveHomes() {
        try { homeConfig.save(file); return true; } catch (IOException e) { e.printStackTrace(); return false; }
    }

    public void setHome(Player p, String name) {
        String uuid = p.getUniqueId().toString();
        // Lower-casing makes names case-insensitive: "Base" overwrites an existing "base". The
        // confirmation still shows the name as typed.
        homeConfig.set("homes." + uuid + "." + name.toLowerCase(), p.getLocation());
        if (saveHomes()) configManager.sendMessage(p, "home-set", "name", name);
        else p.sendMessage(Component.text("Could not save homes.yml; the change is lost on restart.", NamedTextColor.RED));
    }

    public void deleteHome(Player p, String name) {
        String path = "homes." + p.getUniqueId().toString() + "." + name.toLowerCase();
        if (homeConfig.contains(path)) {
            // Setting null removes the key from the configuration.
            homeConfig.set(path, null);
            if (saveHomes()) configManager.sendMessage(p, "home-deleted", "name", name);
            else p.sendMessage(Component.text("Could not save homes.yml; the change is lost on restart.", NamedTextColor.RED));
        } else {
            configManager.sendMessage(p, "home-not-found");
        }
    }

    public void teleportHome(Player p, String name) {
        // getLocation yields null when no such home exists, which leads to the home-not-found
        // message.
        Location loc = homeConfig.getLocation("homes." + p.getUniqueId().toString() + "." + name.toLowerCase());
        if (loc != null) {
            tpaManager.teleportWithWarmup(p, loc, "home");
        } else {
            configManager.sendMessage(p, "home-not-found");
        }
    }

    public Set<String> getHomeNames(Player p) {
        String uuid = p.getUniqueId().toString();
        // Returns the stored lower-cased names, only the direct children of the player's section,
        // and an empty set when the player has no section.
        if (homeConfig.getConfigurationSection("homes." + uuid) == null) return Collections.emptySet();
        return homeConfig.getConfigurationSection("homes." + uuid).getKeys(false);
    }
}
