/*
 * Reads values from the plugin's config file under the settings, sounds and messages sections, and
 * sends MiniMessage-formatted chat messages. The constructor writes the default config if none
 * exists and then loads it. Every getter reads the cached FileConfiguration, so reload() must run
 * again after the file changes.
 */
package us.dallavex.projectutils.system;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigManager {

    private final JavaPlugin plugin;
    /**
     * Replaced by reload(), and read by every getter and by sendMessage, so it is set once the
     * constructor returns.
     */
    private FileConfiguration config;
    private final MiniMessage mm = MiniMessage.miniMessage();

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        plugin.saveDefaultConfig();
        reload();
    }

    public void reload() {
        plugin.reloadConfig();
        this.config = plugin.getConfig();
    }

    // --- GETTERS ---

    public int getInt(String path) {
        // Paths are relative to the settings section, so getInt("radius") reads settings.radius,
        // and a missing key gives 0.
        return config.getInt("settings." + path);
    }

    public String getString(String path) {
        return config.getString("settings." + path);
    }

    public String getSound(String key) {
        return config.getString("sounds." + key);
    }

    public Component getComponent(String key) {
        String msg = config.getString("messages." + key);
        // A missing or empty message becomes an empty component, not null, so callers can use the
        // result without a check.
        if (msg == null || msg.isEmpty()) return Component.empty();
        return mm.deserialize(msg);
    }

    // --- MESSAGING ---

    /**
     * Sends a translated message with optional MiniMessage placeholders.
     * Usage: sendMessage(player, "welcome", Placeholder.unparsed("name", player.getName()));
     */
    public void sendMessage(CommandSender sender, String key, TagResolver... placeholders) {
        if (sender == null) return;
        
        // Retrieve the explicit message key directly from config
        String msg = config.getString("messages." + key);
        // Whitespace-only messages are skipped too, so blanking a message in the config silences
        // it.
        if (msg == null || msg.trim().isEmpty()) return;
        
        // The prefix is joined as raw text before parsing, so an unclosed tag in the prefix
        // carries into the message; without a prefix key the message is sent bare.
        String prefix = config.getString("messages.prefix", "");
        
        var component = mm.deserialize(prefix + msg, placeholders);
        sender.sendMessage(component);
    }

    // --- SIMPLIFIED SINGLE PLACEHOLDER ---
    // Example: sendMessage(p, "welcome", "name", p.getName());
    public void sendMessage(CommandSender sender, String key, String placeholderKey, String value) {
        // Placeholder.parsed lets the value itself contain MiniMessage tags, unlike the
        // Placeholder.unparsed form shown in the javadoc above.
        sendMessage(sender, key, Placeholder.parsed(placeholderKey, value));
    }

    // --- NO PLACEHOLDERS ---
    // Sends nothing if the message key is missing or blank
    public void sendMessage(CommandSender sender, String key) {
        sendMessage(sender, key, new TagResolver[0]);
    }
}
