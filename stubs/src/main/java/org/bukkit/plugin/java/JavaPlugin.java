// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Base of a plug-in's main class; the server calls init, then onEnable. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private ClassLoader loader;
    private Logger logger;
    private FileConfiguration config;

    public final void init(Server server, String name, File dataFolder, ClassLoader loader, Logger logger) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = logger;
        // The data folder is created as soon as the plug-in starts, while the server creates it
        // only when a file is first saved there.
        dataFolder.mkdirs();
    }

    public void onEnable() {}
    public void onDisable() {}

    @Override public String getName() { return name; }
    public File getDataFolder() { return dataFolder; }
    public Server getServer() { return server; }
    @Override public Logger getLogger() { return logger; }

    public PluginCommand getCommand(String name) {
        PluginCommand c = server.getCommand(name);
        return c != null && c.getPlugin() == this ? c : null;
    }

    public InputStream getResource(String file) { return loader.getResourceAsStream(file); }

    /** Copies the bundled config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            if (in != null) Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Unlike the server, this does not set the bundled config.yml as defaults, so a key missing
     * from the file reads as absent.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }
}
