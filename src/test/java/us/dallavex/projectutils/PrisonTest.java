/*
 * Checks the prison through the /pu prison commands and the control menus, reading sentences from
 * the release-time entries in prison.yml. prisonReady first shows that jailing fails until a
 * location is set, then sets one. After that every test has Bob free at 5 64 5 with a sword and
 * the prison at 50 64 50. Jailing swaps Bob's inventory for a pickaxe and points his respawn at
 * the prison. Release restores his items and position and lifts the prison effects.
 */
package us.dallavex.projectutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** The prison: jailing, release, sentences, contraband and the control menus. */
class PrisonTest extends PluginTest {

    /** Alice, an admin, sets the prison at 50 64 50; Bob stands at 5 64 5 with a sword. */
    private void prisonReady() throws Exception {
        start();
        run("join Alice", "op Alice", "join Bob", "Bob move 5 64 5", "Bob give IRON_SWORD", "Alice /pu prison jail Bob");
        assertGot("Alice", "The prison location is not set.");
        run("Alice move 50 64 50", "Alice /pu prison setloc");
    }

    /**
     * The release time is read in milliseconds under the prisoner's UUID, as the sums against
     * System.currentTimeMillis below show.
     */
    private long releaseTime() { return data("prison.yml").getLong("prisoners." + p("Bob").getUniqueId() + ".release-time"); }

    @Test
    void jailKeepsTheInventoryAndReleaseGivesItBackWithOres() throws Exception {
        prisonReady();
        run("Alice /pu prison jail Bob");
        assertGot("Alice", "Bob has been sent to prison.");
        assertAt("Bob", 50, 64, 50);
        // The jailed inventory holds a diamond pickaxe in slot 0 and none of Bob's own items.
        assertEquals(Material.DIAMOND_PICKAXE, p("Bob").getInventory().getItem(0).getType());
        assertEquals(0, count("Bob", Material.IRON_SWORD));
        assertEquals(50, p("Bob").getRespawnLocation().getX());
        run("Alice /pu prison jail Bob");
        assertGot("Alice", "That player is already in prison.");
        restart();
        run("join Alice", "op Alice", "join Bob");
        // The prison effects are applied again when a prisoner rejoins after a restart.
        assertTrue(p("Bob").hasPotionEffect(PotionEffectType.RESISTANCE));
        assertTrue(p("Bob").hasPotionEffect(PotionEffectType.SATURATION));
        // Diamonds gained in prison are kept on release, while the dirt is taken.
        run("Bob give DIAMOND 3", "Bob give DIRT", "Alice /pu prison release Bob");
        assertAt("Bob", 5, 64, 5);
        assertEquals(1, count("Bob", Material.IRON_SWORD));
        assertEquals(3, count("Bob", Material.DIAMOND));
        assertEquals(0, count("Bob", Material.DIRT));
        assertFalse(p("Bob").hasPotionEffect(PotionEffectType.RESISTANCE));
        // Release clears the respawn point that jailing set.
        assertNull(p("Bob").getRespawnLocation());
        assertGot("Bob", "You have been released from prison.");
    }

    @Test
    void sentenceLengthsAndTimedRelease() throws Exception {
        prisonReady();
        long before = System.currentTimeMillis();
        run("Alice /pu prison jail Bob 10m");
        // 10m is 600,000 ms after the jail moment, and 5,000 ms of slack covers the time taken to
        // run the command.
        assertTrue(Math.abs(releaseTime() - before - 600_000) < 5_000);
        // The earlier release clears the 10m sentence, so the failed "10x" leaves Bob free.
        run("Alice /pu prison release Bob", "Alice /pu prison jail Bob 10x");
        assertGot("Alice", "Invalid time.");
        assertFalse(plugin().getPrisonManager().isImprisoned(p("Bob")));
        // Ticks run at once without wall-clock time passing, so after 21 ticks the 1s sentence
        // still holds Bob until real time is spent below.
        run("Alice /pu prison release Bob", "Alice /pu prison jail Bob 1s", "tick 21");
        assertAt("Bob", 50, 64, 50);
        Thread.sleep(1100);
        run("tick 21");
        assertAt("Bob", 5, 64, 5);
        assertGot("Bob", "You have been released from prison.");
    }

    @Test
    void contrabandIsTakenOtherTeleportsBlockedAndDeathRespawnsInPrison() throws Exception {
        prisonReady();
        // Twenty-five ticks let the contraband check run: the stone is taken and the coal kept.
        run("Alice /pu prison jail Bob", "Bob give STONE 5", "Bob give COAL 2", "tick 25");
        assertEquals(0, count("Bob", Material.STONE));
        assertEquals(2, count("Bob", Material.COAL));
        assertGot("Bob", "Contraband removed.");
        // Clearing the messages ensures the next assert matches only the refusal sent for this
        // teleport.
        p("Bob").messages().clear();
        // A command teleport is cancelled while jailed, so teleport returns false.
        assertFalse(p("Bob").teleport(p("Bob").getWorld().getSpawnLocation(), TeleportCause.COMMAND));
        assertGot("Bob", "You are in prison.");
        // Moving away and dying still puts Bob back in the prison on respawn.
        run("Bob move 60 64 60", "Bob die", "Bob respawn");
        assertAt("Bob", 50, 64, 50);
    }

    @Test
    void controlMenuReleasesAndItsDyesChangeTheSentence() throws Exception {
        prisonReady();
        // A right-click on the prisoner in slot 0 opens his Manage menu, and slot 15 refuses to
        // extend an indefinite sentence.
        run("Alice /pu prison jail Bob", "Alice /pu prison", "Alice click 0 right", "Alice click 15");
        assertGot("Alice", "Player has an indefinite sentence.");
        run("Alice /pu prison release Bob", "Alice /pu prison jail Bob 1h");
        long start = releaseTime();
        run("Alice /pu prison", "Alice click 0 right");
        assertEquals("Manage: Bob", title("Alice"));
        run("Alice click 15");
        // Slot 15 adds 600,000 ms, ten minutes, to the release time.
        assertEquals(start + 600_000, releaseTime());
        assertGot("Bob", "Your sentence has been extended.");
        run("Alice /pu prison", "Alice click 0 right", "Alice click 11", "Alice /pu prison info Bob");
        // Slot 11 takes off 3,600,000 ms: start + 600,000 − 3,600,000 = start − 3,000,000, about
        // ten minutes from now, which info rounds down to 9m.
        assertEquals(start - 3_000_000, releaseTime());
        assertGot("Alice", "Prisoner: Bob | Time: 9m remaining");
        run("Alice /pu prison", "Alice click 0 right", "Alice click 11");
        // A second hour off pushes the release time to now or earlier.
        assertTrue(releaseTime() <= System.currentTimeMillis());
        run("Bob /pu prison jail Alice", "Bob /pu prison info Alice");
        assertGot("Bob", "No permission.");
        assertGot("Bob", "Prisoner: Bob");
        // A left click on the prisoner releases him straight away.
        run("Alice /pu prison", "Alice click 0");
        assertGot("Alice", "Player released.");
        assertAt("Bob", 5, 64, 5);
    }
}
