/*
 * Checks teleport requests, the warm-up before a teleport, destination safety and /back, with time
 * driven by ticks at 20 a second. /pu tpa and tpahere send the target a message with clickable
 * accept and deny buttons. Accepting starts a three-second (60-tick) warm-up that moving to
 * another block cancels. pu.bypass skips the warm-up. Players start at 0.5 64 0.5, the spot
 * positions are checked against before a teleport.
 */
package us.dallavex.projectutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.junit.jupiter.api.Test;

/** Teleport requests and /back. */
class TeleportTest extends PluginTest {

    @Test
    void acceptedRequestTeleportsAfterTheWarmupAndBackReturns() throws Exception {
        start();
        run("join Alice", "join Bob", "Alice move 20 64 20", "Bob /pu tpa Alice");
        assertGot("Bob", "Teleport request sent to Alice.");
        // The request message itself runs accept when clicked, and its child 1 carries the deny
        // command.
        Component buttons = p("Alice").messages().stream().filter(m -> plain(m).contains("[ACCEPT]")).findFirst().orElseThrow();
        assertEquals("/pu tpdeny", buttons.children().get(1).clickEvent().value());
        // The click is run as if Alice typed the command it carries.
        run("Alice " + buttons.clickEvent().value());
        assertGot("Bob", "Teleporting in 3 seconds.");
        // After 59 ticks Bob has not moved, and the 60th tick ends the warm-up.
        run("tick 59");
        assertAt("Bob", 0.5, 64, 0.5);
        run("tick 1");
        assertAt("Bob", 20, 64, 20);
        // /back returns Bob to where he stood before the request teleport.
        run("Bob /pu back");
        assertAt("Bob", 0.5, 64, 0.5);
    }

    @Test
    void tpahereMovesTheAcceptorAndDenyTellsTheSender() throws Exception {
        start();
        run("join Alice", "join Bob", "Alice move 20 64 20", "Bob /pu tpahere Alice");
        assertGot("Alice", "Bob wants you to teleport to them.");
        // With tpahere the one accepting moves to the sender.
        run("Alice /pu tpaccept", "tick 60");
        assertAt("Alice", 0.5, 64, 0.5);
        run("Bob /pu tpa Alice", "Alice /pu tpdeny");
        assertGot("Bob", "Your teleport request was denied.");
        // Denying removes the request, so nothing is left to accept.
        run("Alice /pu tpaccept");
        assertGot("Alice", "You have no pending teleport requests.");
    }

    @Test
    void requestExpiresAfterAMinuteOnlyForItsOwnSender() throws Exception {
        start();
        // A request lasts 1200 ticks, one minute, and both players are told when it expires.
        run("join Alice", "join Bob", "join Carol", "Bob /pu tpa Alice", "tick 1199");
        assertFalse(got("Bob", "expired"));
        run("tick 1");
        assertGot("Bob", "The teleport request expired.");
        assertGot("Alice", "The teleport request expired.");
        // Bob's second request is 600 ticks old when Carol's arrives. Six hundred ticks later only
        // Bob's has expired, so each request expires on its own timer, and tpaccept then takes
        // Carol's.
        run("Bob /pu tpa Alice", "tick 600", "Carol /pu tpa Alice", "tick 600");
        assertFalse(got("Carol", "expired"));
        run("Alice /pu tpaccept");
        assertGot("Carol", "Your teleport request was accepted.");
    }

    @Test
    void warmupIsCancelledByAnotherBlockNotByAStepInsideOne() throws Exception {
        start();
        // Moving from 0.5 to 0.9 stays inside block 0, so the warm-up carries on.
        run("join Alice", "Alice move 20 64 20", "Alice /pu sethome h", "Alice move 0.5 64 0.5", "Alice /pu home h",
                "Alice move 0.9 64 0.9", "tick 60");
        assertAt("Alice", 20, 64, 20);
        // 0.5 to 1.5 crosses into block 1, which cancels the warm-up and leaves Alice where she
        // moved.
        run("Alice move 0.5 64 0.5", "Alice /pu home h", "Alice move 1.5 64 0.5", "tick 60");
        assertGot("Alice", "You moved, so the teleport was cancelled.");
        assertAt("Alice", 1.5, 64, 0.5);
        // With pu.bypass the teleport happens without any ticks passing.
        run("perm Alice pu.bypass", "Alice /pu home h");
        assertAt("Alice", 20, 64, 20);
    }

    @Test
    void aSecondWarmupReplacesThePendingOneAndMovingCancelsIt() throws Exception {
        start();
        run("join Alice", "join Bob", "join Carol", "Alice move 20 64 20", "Carol move -20 64 -20", "Bob /pu tpa Alice",
                "Bob /pu tpa Carol", "Alice /pu tpaccept", "tick 20", "Carol /pu tpaccept", "tick 40");
        assertAt("Bob", 0.5, 64, 0.5);
        run("Bob move 0.5 64 5.5", "tick 20");
        assertGot("Bob", "You moved, so the teleport was cancelled.");
        assertAt("Bob", 0.5, 64, 5.5);
    }

    @Test
    void destinationsInLavaOrBelowTheWorldAreRefusedAndSolidOnesLifted() throws Exception {
        start();
        // Three homes are set: lava is placed on the first after saving, the second lies at y -70,
        // and the third at 7 62 7.
        run("join Alice", "Alice move 5 64 5", "Alice /pu sethome lava", "block 5 64 5 LAVA",
                "Alice move 0 -70 0", "Alice /pu sethome void", "Alice move 7 62 7", "Alice /pu sethome rock",
                "Alice move 0.5 64 0.5", "Alice /pu home lava", "tick 60");
        // The lava home is refused and Alice stays where she stood.
        assertGot("Alice", "Teleport cancelled: Destination is dangerous (Lava/Void).");
        assertAt("Alice", 0.5, 64, 0.5);
        p("Alice").messages().clear();
        run("Alice /pu home void", "tick 60");
        assertGot("Alice", "Destination is dangerous");
        run("Alice /pu home rock", "tick 60");
        // The rock home at 7 62 7 lands at 7.5 63 7.5: centred in its block and lifted one block.
        assertAt("Alice", 7.5, 63, 7.5);
        // The lava is cleared so the request starts, and fire placed during the warm-up is found
        // when the destination is checked again at the end.
        run("block 5 64 5 AIR", "Alice /pu home lava", "block 5 64 5 FIRE", "tick 60");
        assertGot("Alice", "Teleport cancelled: Destination became dangerous.");
        assertAt("Alice", 7.5, 63, 7.5);
    }

    @Test
    void teamOnlyTargetRefusesOutsidersButNotAlliesOrAdmins() throws Exception {
        start();
        // Slot 15 of Alice's team menu makes her accept TPA from team members only.
        run("join Alice", "join Bob", "join Carol", "Alice /pu team create Owls", "Alice /pu team", "Alice click 15");
        run("Bob /pu tpa Alice");
        assertGot("Bob", "This player only accepts TPA from team members.");
        // pu.admin gets past the team-only rule.
        run("perm Carol pu.admin", "Carol /pu tpa Alice");
        assertGot("Carol", "Teleport request sent to Alice.");
        run("Alice /pu team invite Bob", "Bob /pu team accept", "Bob /pu tpa Alice");
        assertGot("Bob", "Teleport request sent to Alice.");
    }

    @Test
    void unknownPlayersAndSelfAreRefused() throws Exception {
        start();
        // A name matching the sender is refused regardless of case, and no argument at all gives
        // the usage line.
        run("join Bob", "Bob /pu tpa Nobody", "Bob /pu tpa bob", "Bob /pu tpa");
        assertGot("Bob", "Player not found.");
        assertGot("Bob", "You cannot send a teleport request to yourself.");
        assertGot("Bob", "Usage: /pu tpa <player>");
    }

    @Test
    void backReturnsToTheDeathSpotAndBeforeCommandTeleports() throws Exception {
        start();
        run("join Alice", "Alice /pu back");
        assertGot("Alice", "No location to go back to.");
        // Dying stores the death spot for /back.
        run("Alice move 7 64 7", "Alice die", "Alice respawn", "Alice /pu back");
        assertAt("Alice", 7, 64, 7);
        // A command teleport made outside the plugin also records the spot it left, so /back
        // returns to 7 64 7 again.
        p("Alice").teleport(new Location(p("Alice").getWorld(), 30, 64, 30), TeleportCause.COMMAND);
        run("Alice /pu back");
        assertAt("Alice", 7, 64, 7);
    }
}
