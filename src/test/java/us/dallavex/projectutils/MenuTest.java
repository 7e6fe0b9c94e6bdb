/*
 * Checks the /pu hub, the trash can and tab completion for /pu. Menus are opened by commands and
 * driven by slot clicks. Hub clicks must open the icon's menu while leaving the icon in place. The
 * prison icon in slot 26 appears only with pu.prison.admin. Tab completion is expected to offer
 * only what the player's permissions allow.
 */
package us.dallavex.projectutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** The hub, the trash can and tab completion. */
class MenuTest extends PluginTest {

    @Test
    void hubIconsOpenTheirMenusAndPrisonOnlyForAdmins() throws Exception {
        start();
        run("join Alice", "Alice /pu");
        assertEquals("ProjectUtils Hub", title("Alice"));
        // Without prison rights the last hub slot stays empty.
        assertNull(menu("Alice").getItem(26));
        String[][] icons = {{"10", "Warps"}, {"12", "Homes"}, {"14", "Team Control"}, {"16", "Bank Select"}};
        for (String[] icon : icons) {
            // Shift-clicks are used so that a click which was not cancelled would move the icon
            // into the empty inventory.
            run("Alice /pu", "Alice click " + icon[0] + " shift");
            assertEquals(icon[1], title("Alice"));
        }
        // The clicks were cancelled, so no icon was taken out.
        assertTrue(p("Alice").getInventory().isEmpty());
        // An unknown subcommand falls back to opening the hub.
        run("Alice /pu nosuchthing");
        assertEquals("ProjectUtils Hub", title("Alice"));
        // Items in the player's own inventory below the hub open nothing.
        run("Alice give IRON_BARS", "Alice /pu", "Alice click 27");
        assertEquals("ProjectUtils Hub", title("Alice"));
        // Slot 27 is the first slot past the 27-slot hub, so the IRON_BARS clicked there belong to
        // the player.
        run("perm Alice pu.prison.admin", "Alice /pu", "Alice click 26");
        assertEquals("Prison Control", title("Alice"));
    }

    @Test
    void trashCanDestroysWhatIsPutIn() throws Exception {
        start();
        run("join Alice", "Alice give DIRT 5", "Alice /pu trash");
        assertEquals("Trash Can", title("Alice"));
        // Shift-clicking the 5 dirt in slot 27 moves the whole stack into trash slot 0.
        run("Alice click 27 shift");
        assertEquals(5, menu("Alice").getItem(0).getAmount());
        run("Alice close", "Alice /pu trash");
        // Reopening shows an empty can, and the inventory holds no dirt, so closing destroys the
        // contents.
        assertNull(menu("Alice").getItem(0));
        assertEquals(0, count("Alice", Material.DIRT));
    }

    @Test
    void tabCompletionFollowsPermissions() throws Exception {
        start();
        run("join Alice", "join Bob", "Alice /pu sethome base");
        List<String> first = host.server().tabComplete(p("Alice"), "pu ");
        assertEquals(List.of("back", "bank", "delhome", "home", "homes", "sethome", "team", "tpa", "tpaccept", "tpahere", "tpdeny", "trash", "warp", "warps"), first);
        // Without admin rights "prison" is not offered at the top level, yet its info branch still
        // completes.
        assertEquals(List.of("info"), host.server().tabComplete(p("Alice"), "pu prison "));
        // Arguments are filtered by prefix without regard to case: "b" finds the home base and the
        // player Bob, and "r" finds the colour RED.
        assertEquals(List.of("base"), host.server().tabComplete(p("Alice"), "pu home b"));
        assertEquals(List.of("Bob"), host.server().tabComplete(p("Alice"), "pu tpa b"));
        assertEquals(List.of("RED"), host.server().tabComplete(p("Alice"), "pu team color r"));
        run("op Bob");
        // After op, the only new top-level names are prison, setwarp and delwarp, listed in sorted
        // order.
        assertEquals(List.of("prison", "setwarp", "delwarp").stream().sorted().toList(),
                host.server().tabComplete(p("Bob"), "pu ").stream().filter(s -> !first.contains(s)).toList());
        assertEquals(List.of("10m", "1h", "30s", "forever"), host.server().tabComplete(p("Bob"), "pu prison jail Alice "));
    }
}
