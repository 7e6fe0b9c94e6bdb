/*
 * Tracks on/off flags for a fixed set of fifteen named features, persisted as booleans in
 * features.yml in the plugin's data folder. Construction reads that file into an in-memory map,
 * first creating it and seeding every flag as true when it is absent. Queries and toggles work
 * against the map, and the loaded YAML object is kept so a toggle can be written straight back to
 * disk. Players toggle and view flags through Adventure chat components, and other online holders
 * of pu.admin are told about each toggle.
 */
package us.dallavex.projectutils.features;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import us.dallavex.projectutils.system.ConfigManager;

public class FeatureManager {
    
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private File featuresFile;
    /**
     * Null until loadFeatures runs, and still null if creating the file fails.
     */
    private YamlConfiguration featuresConfig;
    
    /**
     * Keys are lowercase, and this key set is the only list of features that toggleFeature
     * accepts.
     */
    private final Map<String, Boolean> featureStates = new HashMap<>();
    
    public FeatureManager(JavaPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        loadFeatures();
    }
    
    /**
     * Runs at construction and on every reload, filling featureStates from disk.
     */
    private void loadFeatures() {
        featuresFile = new File(plugin.getDataFolder(), "features.yml");
        if (!featuresFile.exists()) {
            try {
                // A freshly created file is empty, so defaults are set before the states are read,
                // which makes the map mirror them before the file is saved; if creation throws,
                // the map keeps whatever it held, possibly nothing.
                featuresFile.createNewFile();
                featuresConfig = YamlConfiguration.loadConfiguration(featuresFile);
                setDefaultFeatures();
                loadFeatureStates();
                saveFeatures();
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to create features.yml: " + e.getMessage());
            }
        } else {
            // Keys missing from an existing file still come out as true through getBoolean's
            // default, but they are not written back until a toggle saves the file.
            featuresConfig = YamlConfiguration.loadConfiguration(featuresFile);
            loadFeatureStates();
        }
    }
    
    /**
     * Must cover the same keys as loadFeatureStates, since only keys put in the map can be
     * toggled.
     */
    private void setDefaultFeatures() {
        // Set all features to true by default
        featuresConfig.set("tpa", true);
        featuresConfig.set("homes", true);
        featuresConfig.set("warps", true);
        featuresConfig.set("prison", true);
        featuresConfig.set("teams", true);
        featuresConfig.set("bank", true);
        featuresConfig.set("auction", true);
        featuresConfig.set("shop", true);
        featuresConfig.set("gui", true);
        featuresConfig.set("announcements", true);
        featuresConfig.set("scoreboard", true);
        featuresConfig.set("traits", true);
        featuresConfig.set("relations", true);
        featuresConfig.set("scientist", true);
        featuresConfig.set("endersee", true);
    }
    
    /**
     * Each put overwrites the previous value, so a reload replaces states in place; a missing or
     * non-boolean entry reads as true.
     */
    private void loadFeatureStates() {
        featureStates.put("tpa", featuresConfig.getBoolean("tpa", true));
        featureStates.put("homes", featuresConfig.getBoolean("homes", true));
        featureStates.put("warps", featuresConfig.getBoolean("warps", true));
        featureStates.put("prison", featuresConfig.getBoolean("prison", true));
        featureStates.put("teams", featuresConfig.getBoolean("teams", true));
        featureStates.put("bank", featuresConfig.getBoolean("bank", true));
        featureStates.put("auction", featuresConfig.getBoolean("auction", true));
        featureStates.put("shop", featuresConfig.getBoolean("shop", true));
        featureStates.put("gui", featuresConfig.getBoolean("gui", true));
        featureStates.put("announcements", featuresConfig.getBoolean("announcements", true));
        featureStates.put("scoreboard", featuresConfig.getBoolean("scoreboard", true));
        featureStates.put("traits", featuresConfig.getBoolean("traits", true));
        featureStates.put("relations", featuresConfig.getBoolean("relations", true));
        featureStates.put("scientist", featuresConfig.getBoolean("scientist", true));
        featureStates.put("endersee", featuresConfig.getBoolean("endersee", true));
    }
    
    /**
     * Unknown names count as enabled, and a null name throws from toLowerCase.
     */
    public boolean isFeatureEnabled(String feature) {
        return featureStates.getOrDefault(feature.toLowerCase(), true);
    }
    
    public void toggleFeature(Player player, String feature) {
        String featureKey = feature.toLowerCase();
        
        // Matching is case-insensitive, so "Homes" finds "homes", while the messages echo the
        // caller's spelling.
        if (!featureStates.containsKey(featureKey)) {
            player.sendMessage(Component.text("Unknown feature: " + feature, NamedTextColor.RED)
                .append(Component.newline())
                .append(Component.text("Available features: ", NamedTextColor.YELLOW))
                .append(Component.text(String.join(", ", featureStates.keySet()), NamedTextColor.GOLD)));
            return;
        }
        
        // Toggle the feature
        boolean currentState = featureStates.get(featureKey);
        // For example, homes at true becomes false, and the same false is written under homes in
        // the YAML.
        boolean newState = !currentState;
        featureStates.put(featureKey, newState);
        
        // Save to file
        featuresConfig.set(featureKey, newState);
        // The whole file is rewritten; a save failure is only logged, and the in-memory flip stays
        // in effect.
        saveFeatures();
        
        // Notify player about toggle
        String status = newState ? "enabled" : "disabled";
        NamedTextColor statusColor = newState ? NamedTextColor.GREEN : NamedTextColor.RED;
        
        Component message = Component.text()
            .append(Component.text("Feature '", NamedTextColor.GREEN))
            .append(Component.text(feature, NamedTextColor.YELLOW, TextDecoration.BOLD))
            .append(Component.text("' has been ", NamedTextColor.GREEN))
            .append(Component.text(status, statusColor, TextDecoration.BOLD))
            .append(Component.text("!", NamedTextColor.GREEN))
            .build();
            
        player.sendMessage(message);
        
        // Notify other admins
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            for (Player online : plugin.getServer().getOnlinePlayers()) {
                // Skips the player who toggled, since that player already received the direct
                // confirmation.
                if (online.hasPermission("pu.admin") && !online.equals(player)) {
                    online.sendMessage(Component.text()
                        .append(Component.text("[", NamedTextColor.GRAY))
                        .append(Component.text("Feature Manager", NamedTextColor.AQUA))
                        .append(Component.text("] ", NamedTextColor.GRAY))
                        .append(Component.text(player.getName(), NamedTextColor.YELLOW))
                        .append(Component.text(" " + status + " ", NamedTextColor.WHITE))
                        .append(Component.text(feature, NamedTextColor.GOLD))
                        .build());
                }
            }
        });
    }
    
    public void showFeatureStatus(Player player) {
        Component header = Component.text()
            .append(Component.text("╔════════════════════════════╗", NamedTextColor.GOLD))
            .append(Component.newline())
            .append(Component.text("║      Feature Status        ║", NamedTextColor.GOLD))
            .append(Component.newline())
            .append(Component.text("╚════════════════════════════╝", NamedTextColor.GOLD))
            .build();
        player.sendMessage(header);
        
        // An empty component serves as a blank spacer line.
        player.sendMessage(Component.text());
        // HashMap iteration gives no fixed order, so the listing order can differ from the order
        // of the defaults.
        for (Map.Entry<String, Boolean> entry : featureStates.entrySet()) {
            String feature = entry.getKey();
            boolean enabled = entry.getValue();
            
            NamedTextColor color = enabled ? NamedTextColor.GREEN : NamedTextColor.RED;
            String status = enabled ? "✓" : "✗";
            
            Component line = Component.text()
                .append(Component.text(" • ", NamedTextColor.DARK_GRAY))
                .append(Component.text(feature, NamedTextColor.AQUA))
                .append(Component.text(": ", NamedTextColor.GRAY))
                .append(Component.text(status + " ", color))
                .append(Component.text(enabled ? "ENABLED" : "DISABLED", color))
                .build();
            player.sendMessage(line);
        }
        
        player.sendMessage(Component.text());
        player.sendMessage(Component.text("Use '/pu features toggle <feature>' to change", NamedTextColor.YELLOW));
    }
    
    /**
     * Reloading rereads the file into the existing map, so edits made to features.yml on disk take
     * effect.
     */
    public void reloadFeatures() {
        loadFeatures();
    }
    
    /**
     * Failures are logged, never thrown, so callers cannot tell whether the write succeeded.
     */
    private void saveFeatures() {
        try {
            featuresConfig.save(featuresFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save features.yml: " + e.getMessage());
        }
    }
    
    public Map<String, Boolean> getAllFeatureStates() {
        // Returns a copy, so changes by callers do not reach the stored flags.
        return new HashMap<>(featureStates);
    }
}
