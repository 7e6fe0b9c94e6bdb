/*
 * Base for the plugin tests. Each test runs ProjectUtils on a Host rooted in a fresh temporary
 * folder and drives it with console lines such as "join Alice", "tick 60" or "Alice click 11".
 * Results are checked through messages, open menus, positions, inventories and the YAML files the
 * plugin saves. start must come first, as it sets host, and every helper reaches the plugin and
 * players through host.
 */
package us.dallavex.projectutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.StandInPlayer;

/**
 * Runs ProjectUtils on the stand-in server in a fresh folder, enabled from its plugin.yml and
 * config.yml, and drives it with console lines as a player would.
 */
abstract class PluginTest {
    /**
     * JUnit gives each test its own folder, so data never carries over between tests; restart
     * reuses it, which is how reloading is checked.
     */
    @TempDir
    Path dir;
    Host host;

    /** Starts with the origin menus off, as most jobs don't want them in the way. */
    void start() throws Exception { start(false); }

    /**
     * features.yml is written only when absent, so a restart or a file placed earlier with
     * writeData keeps its value; for example start(true) writes "traits: true".
     */
    void start(boolean traits) throws Exception {
        Path data = dir.resolve("plugins/ProjectUtils");
        Files.createDirectories(data);
        if (!Files.exists(data.resolve("features.yml"))) Files.writeString(data.resolve("features.yml"), "traits: " + traits + "\n");
        host = new Host(dir.toFile(), null, getClass().getClassLoader());
        host.start();
    }

    /**
     * The stopped host's players are gone, so callers join them again after restarting.
     */
    void restart() throws Exception {
        host.stop();
        start();
    }

    @AfterEach
    void stop() {
        // host is null if the test failed before start, so there is nothing to stop.
        if (host != null) host.stop();
    }

    void run(String... lines) {
        for (String line : lines) host.run(line);
    }

    StandInPlayer p(String name) { return host.player(name); }

    ProjectUtils plugin() { return (ProjectUtils) host.server().getPlugin(); }

    /** Whether the player was sent a message containing the text. */
    boolean got(String name, String text) {
        // Matches a substring of any message received so far, not only the latest one.
        return p(name).received().stream().anyMatch(m -> m.contains(text));
    }

    void assertGot(String name, String text) {
        assertTrue(got(name, text), name + " was not sent \"" + text + "\" but " + p(name).received());
    }

    void assertAt(String name, double x, double y, double z) {
        Location l = p(name).getLocation();
        // Comparing one joined string shows all three coordinates on failure, and int arguments
        // become doubles, so 10 matches a position of 10.0.
        assertEquals(x + " " + y + " " + z, l.getX() + " " + l.getY() + " " + l.getZ(), name + "'s position");
    }

    String title(String name) { return p(name).getOpenInventory().getTitle(); }

    Inventory menu(String name) { return p(name).getOpenInventory().getTopInventory(); }

    static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    /** The slot of the open menu whose item is named so. */
    int slotOf(String name, String itemName) {
        ItemStack[] items = menu(name).getContents();
        for (int i = 0; i < items.length; i++) {
            // Matches the exact plain text of the display name, and the first matching slot wins.
            if (items[i] != null && itemName.equals(plain(items[i].getItemMeta().displayName()))) return i;
        }
        throw new AssertionError("no " + itemName + " in " + title(name));
    }

    int count(String name, Material type) {
        int n = 0;
        // Adds up every stack of the type across the whole inventory.
        for (ItemStack s : p(name).getInventory().getContents()) if (s != null && s.getType() == type) n += s.getAmount();
        return n;
    }

    YamlConfiguration data(String file) {
        // Reloads from disk on each call, so it sees what the plugin last saved.
        return YamlConfiguration.loadConfiguration(new File(dir.toFile(), "plugins/ProjectUtils/" + file));
    }

    void writeData(String file, String yaml) throws Exception {
        // Creating the folder lets data files be seeded before start.
        Files.createDirectories(dir.resolve("plugins/ProjectUtils"));
        Files.writeString(dir.resolve("plugins/ProjectUtils/" + file), yaml);
    }
}
