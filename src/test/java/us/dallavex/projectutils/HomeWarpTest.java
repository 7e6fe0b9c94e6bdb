/*
 * Checks homes and warps end to end. Each is set at the player's position and used after the
 * teleport warm-up, and names match regardless of case. Deletions, and entries read back from
 * homes.yml or warps.yml after a restart, are checked too. Setting or deleting a warp needs
 * pu.admin or op, and other players get the Warps menu instead.
 */
package us.dallavex.projectutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

/** Homes and warps, each kept in its own file. */
class HomeWarpTest extends PluginTest {

    @Test
    void homesAreSetUsedAndDeletedIgnoringCase() throws Exception {
        start();
        run("join Alice", "Alice move 10 64 10", "Alice /pu sethome Base");
        assertGot("Alice", "Home Base set.");
        // Sixty ticks let the three-second warm-up finish before the position is read.
        run("Alice move 0.5 64 0.5", "Alice /pu home BASE", "tick 60");
        assertAt("Alice", 10, 64, 10);
        run("Alice /pu delhome base");
        // The reply echoes the name as typed in the delete command, not as it was saved.
        assertGot("Alice", "Home base deleted.");
        run("Alice /pu home base");
        assertGot("Alice", "Home not found.");
    }

    @Test
    void homesSurviveARestartAndTheMenuTeleports() throws Exception {
        start();
        run("join Alice", "Alice move 10 64 10", "Alice /pu sethome base", "Alice /pu sethome other");
        restart();
        run("join Alice", "Alice /pu homes");
        assertEquals("Homes", title("Alice"));
        run("Alice click " + slotOf("Alice", "base"), "tick 60");
        assertEquals("Crafting", title("Alice"));
        assertAt("Alice", 10, 64, 10);
        // Homes are keyed by the player's UUID and then the home name.
        assertNotNull(data("homes.yml").getLocation("homes." + p("Alice").getUniqueId() + ".other"));
    }

    @Test
    void onlyAdminsSetAndDeleteWarpsOthersGetTheMenu() throws Exception {
        start();
        // Without rights, setwarp opens the Warps menu and writes nothing to warps.yml.
        run("join Alice", "join Bob", "Bob /pu setwarp x");
        assertEquals("Warps", title("Bob"));
        assertFalse(data("warps.yml").contains("warps.x"));
        run("perm Alice pu.admin", "Alice move 30 64 30", "Alice /pu setwarp Spawn", "Bob /pu warp SPAWN", "tick 60");
        assertGot("Alice", "Warp Spawn set.");
        assertAt("Bob", 30, 64, 30);
        run("Bob /pu delwarp spawn");
        assertEquals("Warps", title("Bob"));
        run("Alice /pu delwarp spawn", "Bob /pu warp spawn");
        assertGot("Alice", "Warp spawn deleted.");
        assertGot("Bob", "Warp not found.");
    }

    @Test
    void warpsSurviveARestartAndTheMenuTeleports() throws Exception {
        start();
        // Op is enough to set a warp, as pu.admin is.
        run("join Alice", "op Alice", "Alice move 30 64 30", "Alice /pu setwarp mine");
        restart();
        run("join Bob", "Bob /pu warps");
        run("Bob click " + slotOf("Bob", "mine"), "tick 60");
        assertAt("Bob", 30, 64, 30);
    }
}
