/*
 * Checks teams through the /pu team commands, chat and the team menu. Membership and settings are
 * read from teams.yml. Each team is mirrored on the main scoreboard as a team named "pu_" plus its
 * name, and scoreboard checks follow a "tick 1". Several paths are followed from command to
 * message: leadership passing on, leaving, disbanding, stale invites, colour and tag, team chat,
 * and the menu toggles.
 */
package us.dallavex.projectutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;

/** Teams: membership, leadership, colour and tag in chat and on the scoreboard, team chat, the menu. */
class TeamTest extends PluginTest {

    /**
     * Gives null once the team has been removed from the scoreboard.
     */
    private Team scoreboardTeam(String name) { return Bukkit.getScoreboardManager().getMainScoreboard().getTeam("pu_" + name); }

    @Test
    void membersJoinTakeOverAndTheOwnerLeavingDisbands() throws Exception {
        start();
        run("join Alice", "join Bob", "Alice /pu team create Dragons", "Alice /pu team invite Bob", "Bob /pu team accept", "tick 1");
        assertGot("Bob", "You have been invited to join Dragons.");
        assertGot("Bob", "You joined team Dragons.");
        assertTrue(scoreboardTeam("Dragons").hasEntry("Alice") && scoreboardTeam("Dragons").hasEntry("Bob"));
        // A member can neither found a second team nor accept again once the invite is used.
        run("Bob /pu team create Other", "Bob /pu team accept");
        assertGot("Bob", "You are already in a team.");
        assertGot("Bob", "No pending invites.");
        run("Alice /pu team transfer Bob");
        assertGot("Alice", "Leadership passed to Bob.");
        assertGot("Bob", "You now lead team Dragons.");
        // With leadership passed on, Alice's leaving keeps the team alive for Bob.
        run("Alice /pu team leave", "tick 1");
        assertGot("Alice", "You left the team.");
        assertFalse(scoreboardTeam("Dragons").hasEntry("Alice"));
        // Bob is now the leader and the only member, so his leaving disbands the team on the
        // scoreboard and in teams.yml.
        run("Bob /pu team leave", "tick 1");
        assertGot("Bob", "Team disbanded.");
        assertNull(scoreboardTeam("Dragons"));
        assertFalse(data("teams.yml").contains("teams.Dragons"));
    }

    @Test
    void anInviteTakenAfterJoiningAnotherTeamOrAfterTheDisbandJoinsNothing() throws Exception {
        start();
        run("join Alice", "join Bob", "join Carol", "Alice /pu team create Dragons", "Alice /pu team invite Bob",
                "Alice /pu team invite Carol", "Bob /pu team create Owls", "Bob /pu team accept");
        assertGot("Bob", "You are already in a team.");
        // Alice owns Dragons yet the list is empty, so members holds only invited players and Bob
        // was not added.
        assertTrue(data("teams.yml").getStringList("teams.Dragons.members").isEmpty());
        // Carol's invite outlives the disband, but accepting it reports the team gone and
        // recreates nothing.
        run("Alice /pu team leave", "tick 1", "Carol /pu team accept");
        assertGot("Carol", "Team Dragons no longer exists.");
        assertFalse(data("teams.yml").contains("teams.Dragons"));
    }

    @Test
    void colourAndTagShowInChatAndOnTheScoreboardTeam() throws Exception {
        start();
        run("join Alice", "join Bob", "Alice /pu team create Dragons", "Alice /pu team color RED", "Alice /pu team color plaid",
                "Alice /pu team tag TOOLONG", "Alice /pu team tag DRG", "tick 1", "Alice say hi");
        assertGot("Alice", "Invalid color.");
        assertGot("Alice", "Tag is too long! Max 5 characters.");
        Component line = p("Bob").messages().get(p("Bob").messages().size() - 1);
        assertEquals("[DRG] Alice: hi", plain(line));
        // The team colour sits on the first child of the chat line, which carries the tag and
        // name.
        assertEquals(NamedTextColor.RED, line.children().get(0).color());
        assertEquals(NamedTextColor.RED, scoreboardTeam("Dragons").color());
        // The scoreboard prefix is the tag in brackets with a trailing space.
        assertEquals("[DRG] ", plain(scoreboardTeam("Dragons").prefix()));
        run("Bob say plain");
        // A player with no team keeps the default "<name> message" chat format.
        assertEquals("<Bob> plain", p("Alice").received().get(p("Alice").received().size() - 1));
    }

    @Test
    void teamChatReachesOnlyTheTeam() throws Exception {
        start();
        run("join Alice", "join Bob", "join Carol", "Alice /pu team create Owls", "Alice /pu team invite Bob", "Bob /pu team accept",
                "Bob /pu team chat", "Bob say secret", "Carol /pu team chat");
        assertGot("Alice", "[Owls] Bob: secret");
        assertFalse(got("Carol", "secret"));
        assertGot("Carol", "You are not in a team.");
        // With text after it, the command sends that text once as a team message.
        run("Alice /pu team chat quick word");
        assertGot("Bob", "[Owls] Alice: quick word");
    }

    @Test
    void controlMenuLeavesTogglesTeamTpaAndSetsTheTagFromChat() throws Exception {
        start();
        run("join Alice", "join Bob", "Alice /pu team create Owls", "Alice /pu team invite Bob", "Bob /pu team accept",
                "Bob /pu team", "Bob click 13");
        assertGot("Bob", "You must be the team leader to change the tag.");
        run("Alice /pu team", "Alice click 15");
        // Slot 15 flips team-only TPA, saves it under settings, and redraws the slot as lime dye.
        assertTrue(data("teams.yml").getBoolean("teams.Owls.settings.team-only-tpa"));
        assertEquals("LIME_DYE", menu("Alice").getItem(15).getType().name());
        // The tag typed in chat is taken as the answer and not broadcast to the team.
        run("Alice click 13", "Alice say ABC", "tick 1");
        assertGot("Alice", "Team tag set to: ABC");
        assertFalse(got("Bob", "ABC"));
        run("Bob /pu team", "Bob click 11");
        assertGot("Bob", "You left the team.");
        run("Alice /pu team");
        // The setting outlasts a member leaving through slot 11.
        assertEquals("LIME_DYE", menu("Alice").getItem(15).getType().name());
    }
}
