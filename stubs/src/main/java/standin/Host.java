// Stand-in for the game server (not the real server): starts it with one plug-in and runs console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/**
 * Runs the stand-in server in a folder with the plug-in found through a class loader. Console use:
 * {@code java -jar <stand-in jar> <plug-in jar>} reads lines from standard input; tests call
 * {@link #run(String)} with the same lines.
 */
public class Host {
    private final Server server;
    private final ClassLoader pluginLoader;
    /** Players who joined since the start; one who rejoins comes back as they left. */
    private final Map<String, StandInPlayer> known = new HashMap<>();

    public Host(File folder, PrintStream out, ClassLoader pluginLoader) {
        this.server = new Server(folder, out);
        this.pluginLoader = pluginLoader;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) { System.err.println("usage: java -jar <stand-in jar> <plug-in jar>"); System.exit(2); }
        ClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Host.class.getClassLoader());
        Host host = new Host(new File("."), System.out, loader);
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                host.run(line);
            } catch (RuntimeException e) {
                System.out.println("[host] cannot run \"" + line + "\": " + e);
            }
        }
        host.stop();
    }

    public Server server() { return server; }

    public void start() throws Exception { server.loadPlugin(pluginLoader); }

    public void stop() {
        for (var p : server.getOnlinePlayers()) run("quit " + p.getName());
        server.stop();
    }

    /** The online player of that name. */
    public StandInPlayer player(String name) {
        StandInPlayer p = (StandInPlayer) server.getPlayer(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    /** Runs one console line, such as "join Alice", "Alice /pu home base" or "tick 20". */
    public void run(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) return;
        switch (w[0]) {
            case "join" -> join(w[1]);
            case "quit" -> {
                StandInPlayer p = player(w[1]);
                p.setOnline(false);
                server.getPluginManager().callEvent(new PlayerQuitEvent(p));
            }
            case "op" -> player(w[1]).setOp(true);
            case "perm" -> player(w[1]).addPermission(w[2]);
            case "block" -> server.getWorld().setTypeAt(i(w[1]), i(w[2]), i(w[3]), Material.valueOf(w[4]));
            case "time" -> server.getWorld().setTime(Long.parseLong(w[1]));
            case "tick" -> { for (int n = w.length > 1 ? i(w[1]) : 1; n > 0; n--) server.tick(); }
            default -> act(player(w[0]), line.stripLeading().substring(w[0].length()).stripLeading(), w);
        }
    }

    private void join(String name) {
        StandInPlayer p = (StandInPlayer) server.getPlayer(name);
        if (p != null) return;
        // Names are matched without case, so "Alice" and "alice" are one player, and a rejoin
        // returns the same object with its old state, where the server builds a new player object
        // on each join.
        p = known.computeIfAbsent(name.toLowerCase(), n -> new StandInPlayer(server, name));
        p.setOnline(true);
        server.getPluginManager().callEvent(new PlayerJoinEvent(p));
    }

    private void act(StandInPlayer p, String rest, String[] w) {
        if (rest.startsWith("/")) { server.dispatch(p, rest); return; }
        switch (w[1]) {
            case "tab" -> {
                p.print("tab " + server.tabComplete(p, rest.substring(4)));
            }
            case "say" -> server.chat(p, rest.substring(4));
            case "click" -> p.click(i(w[2]), w.length < 4 ? ClickType.LEFT : w[3].equals("right") ? ClickType.RIGHT : ClickType.SHIFT_LEFT);
            case "close" -> p.closeInventory();
            case "give" -> p.getInventory().addItem(new ItemStack(Material.valueOf(w[2]), w.length > 3 ? i(w[3]) : 1));
            case "inv" -> {
                ItemStack[] items = p.getInventory().getContents();
                StringBuilder sb = new StringBuilder("inv");
                for (int n = 0; n < items.length; n++) if (items[n] != null) sb.append(' ').append(n).append('=').append(StandInPlayer.describe(items[n]));
                p.print(sb.toString());
            }
            case "info" -> p.print("info " + info(p));
            case "move" -> p.move(d(w[2]), d(w[3]), d(w[4]));
            case "die" -> p.die();
            case "respawn" -> p.respawn();
            case "sneak" -> p.toggleSneak();
            case "drop" -> p.dropHeld();
            case "break" -> p.breakBlock(i(w[2]), i(w[3]), i(w[4]));
            case "place" -> p.placeBlock(Material.valueOf(w[2]), i(w[3]), i(w[4]), i(w[5]));
            case "hurt" -> hurt(p, w[2], d(w[3]));
            case "kill" -> p.kill(EntityType.valueOf(w[2]));
            case "eat" -> p.eat(Material.valueOf(w[2]));
            case "fish" -> p.fish(w.length > 2 ? Material.valueOf(w[2]) : Material.COD);
            case "xp" -> p.pickUpXp(i(w[2]));
            default -> throw new IllegalArgumentException("unknown line");
        }
    }

    /** Damage of a cause (FALL, LAVA, ...) or, naming an entity type, a hit by a new mob of it. */
    private static void hurt(StandInPlayer p, String cause, double amount) {
        try {
            p.hurt(new EntityDamageEvent(p, EntityDamageEvent.DamageCause.valueOf(cause), amount));
        } catch (IllegalArgumentException notACause) {
            StandInEntity.Mob mob = StandInEntity.spawn(EntityType.valueOf(cause), p.getLocation());
            p.hurt(new EntityDamageByEntityEvent(mob, p, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount));
        }
    }

    /** Where the player is and the state that traits change. */
    public static String info(StandInPlayer p) {
        StringBuilder sb = new StringBuilder(String.format("at %.1f %.1f %.1f, %s, health %.1f/%.1f, speed %.2f, scale %.2f, effects",
                p.getLocation().getX(), p.getLocation().getY(), p.getLocation().getZ(), p.getGameMode(), p.getHealth(),
                p.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue(),
                p.getAttribute(org.bukkit.attribute.Attribute.MOVEMENT_SPEED).getValue(),
                p.getAttribute(org.bukkit.attribute.Attribute.SCALE).getValue()));
        for (PotionEffect e : p.getActivePotionEffects()) sb.append(' ').append(e.getType()).append(':').append(e.getAmplifier());
        return sb.toString();
    }

    private static int i(String s) { return Integer.parseInt(s); }
    private static double d(String s) { return Double.parseDouble(s); }
}
