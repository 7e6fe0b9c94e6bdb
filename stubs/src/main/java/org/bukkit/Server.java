// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.util.StringUtil;
import standin.StandInEntity;

/**
 * The stand-in server: one flat world, the online players, the players it has seen (kept in
 * known-players.yml in its folder), one tick clock, the event bus and the one plug-in it runs.
 */
public class Server {
    private final File folder;
    private final PrintStream out;
    private final World world = new World("world");
    private final List<Player> online = new ArrayList<>();
    private final File knownFile;
    private final YamlConfiguration known;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final GlobalRegionScheduler globalScheduler = new GlobalRegionScheduler(scheduler);
    private final PluginManager pluginManager = new PluginManager();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private JavaPlugin plugin;

    /** Starts a server in the given folder; out receives console lines, or null to print nothing. */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.knownFile = new File(folder, "known-players.yml");
        this.known = YamlConfiguration.loadConfiguration(knownFile);
        Bukkit.setServer(this);
    }

    public PrintStream getOut() { return out; }
    public World getWorld() { return world; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public GlobalRegionScheduler getGlobalRegionScheduler() { return globalScheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ScoreboardManager getScoreboardManager() { return scoreboardManager; }
    public JavaPlugin getPlugin() { return plugin; }
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }

    /**
     * This matches only a full name, ignoring case. The real server's getPlayer(String) also
     * accepts a unique prefix, so a partial name finds nobody here.
     */
    public Player getPlayer(String name) {
        for (Player p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public Player getPlayer(UUID id) {
        for (Player p : online) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    /** Offline-mode identity: the UUID follows from the name alone. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public boolean hasPlayedBefore(UUID id) { return known.contains(id.toString()); }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : new KnownPlayer(id, known.getString(id.toString()));
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayer(name);
        if (p != null) return p;
        for (String key : known.getKeys(false)) {
            if (name.equalsIgnoreCase(known.getString(key))) return getOfflinePlayer(UUID.fromString(key));
        }
        return new KnownPlayer(offlineUuid(name), name);
    }

    public OfflinePlayer[] getOfflinePlayers() {
        return known.getKeys(false).stream().map(k -> getOfflinePlayer(UUID.fromString(k))).toArray(OfflinePlayer[]::new);
    }

    /** Called by the host when a player joins or quits. */
    public void setOnline(Player p, boolean isOnline) {
        if (!isOnline) { online.remove(p); return; }
        online.add(p);
        known.set(p.getUniqueId().toString(), p.getName());
        try { known.save(knownFile); } catch (IOException e) { throw new IllegalStateException(e); }
    }

    /** Reads plugin.yml from the loader, creates the main class and enables it. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws ReflectiveOperationException, IOException {
        YamlConfiguration desc;
        try (Reader r = new InputStreamReader(loader.getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8)) {
            desc = YamlConfiguration.loadConfiguration(r);
        }
        String name = desc.getString("name");
        plugin = (JavaPlugin) Class.forName(desc.getString("main"), true, loader).getDeclaredConstructor().newInstance();
        Logger logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        for (Handler h : logger.getHandlers()) logger.removeHandler(h);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { if (out != null) out.println("[log] " + r.getLevel() + " " + r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        plugin.init(this, name, new File(folder, "plugins/" + name), loader, logger);
        ConfigurationSection cmds = desc.getConfigurationSection("commands");
        if (cmds != null) {
            for (String cmd : cmds.getKeys(false)) {
                PluginCommand command = new PluginCommand(cmd, plugin);
                commands.put(cmd.toLowerCase(), command);
                for (String alias : desc.getStringList("commands." + cmd + ".aliases")) commands.put(alias.toLowerCase(), command);
            }
        }
        plugin.onEnable();
        return plugin;
    }

    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase()); }

    /** Runs a command line such as "/pu home base" for the sender. */
    public void dispatch(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^/", "").split(" ");
        PluginCommand cmd = getCommand(parts[0]);
        if (cmd == null || cmd.getExecutor() == null) { sender.sendMessage("Unknown command. Type \"/help\" for help."); return; }
        // The boolean from onCommand is ignored, so a false answer never sends the usage text from
        // plugin.yml, as the real server would.
        cmd.getExecutor().onCommand(sender, cmd, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Completions for a partly typed line; a null answer from the plug-in offers online names. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand cmd = getCommand(parts[0]);
        if (cmd == null || cmd.getTabCompleter() == null || parts.length < 2) return List.of();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        List<String> result = cmd.getTabCompleter().onTabComplete(sender, cmd, parts[0], args);
        if (result != null) return result;
        List<String> names = new ArrayList<>();
        StringUtil.copyPartialMatches(args[args.length - 1], online.stream().map(Player::getName).toList(), names);
        return names;
    }

    /** A typed chat line: the event may cancel it, else every online player gets it rendered. */
    public void chat(Player sender, String text) {
        AsyncChatEvent event = new AsyncChatEvent(sender, Component.text(text));
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        // Only online players receive the rendered line. The real chat event also counts the
        // console among its viewers.
        for (Player viewer : getOnlinePlayers()) {
            viewer.sendMessage(event.renderer().render(sender, sender.displayName(), event.message(), viewer));
        }
    }

    /** One game tick: world time, every task that is due, then each online player and live mob. */
    public void tick() {
        world.setTime(world.getTime() + 1);
        scheduler.tick();
        List<Entity> entities = new ArrayList<>(online);
        entities.addAll(world.getMobs());
        for (Entity e : entities) if (!e.isDead()) ((StandInEntity) e).tick();
    }

    public void stop() {
        if (plugin != null) plugin.onDisable();
        scheduler.cancelAll();
    }

    /** A player known by id alone. */
    private final class KnownPlayer implements OfflinePlayer {
        private final UUID id;
        private final String name;

        KnownPlayer(UUID id, String name) { this.id = id; this.name = name; }

        @Override public UUID getUniqueId() { return id; }
        @Override public String getName() { return name; }
        @Override public boolean isOnline() { return Server.this.getPlayer(id) != null; }
        @Override public Player getPlayer() { return Server.this.getPlayer(id); }
        @Override public boolean hasPlayedBefore() { return Server.this.hasPlayedBefore(id); }
    }
}
