/*
 * Exercises the diamond bank through the /pu bank commands and its menus, checking BankManager
 * balances against the diamonds left in the player's inventory. A deposit takes diamonds out of
 * the inventory and a withdrawal puts them back in stacks. The menus pick amounts by slot, or by a
 * number typed in chat. A restart checks that balances are reloaded from disk.
 */
package us.dallavex.projectutils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** The diamond bank: commands, the menus and the team vault. */
class BankTest extends PluginTest {

    private int balance(String name) { return plugin().getBankManager().getBalance(p(name)); }

    @Test
    void depositWithdrawAndTransferMoveDiamonds() throws Exception {
        start();
        run("join Alice", "join Bob", "Alice give DIAMOND 70", "Alice /pu bank deposit 70");
        assertEquals(70, balance("Alice"));
        assertEquals(0, count("Alice", Material.DIAMOND));
        run("Alice /pu bank withdraw 68");
        // Withdrawing 68 fills slot 0 with a full stack of 64 and puts the other 4 in slot 1.
        assertEquals(64, p("Alice").getInventory().getItem(0).getAmount());
        assertEquals(4, p("Alice").getInventory().getItem(1).getAmount());
        // The target is typed as "bob" yet reaches Bob, so the name lookup ignores case.
        run("Alice /pu bank transfer bob 2", "Alice /pu bank balance");
        assertEquals(2, balance("Bob"));
        assertGot("Bob", "Received 2 from Alice");
        assertGot("Alice", "Personal Balance: 0");
        // Each of these fails with its own message and moves nothing: 100 is more than the 68
        // diamonds held, 1 is more than the empty balance, 'ten' is no number and Nobody is no
        // player.
        run("Alice /pu bank deposit 100", "Alice /pu bank withdraw 1", "Alice /pu bank deposit ten", "Alice /pu bank transfer Nobody 1");
        assertGot("Alice", "You do not have enough DIAMONDs.");
        assertGot("Alice", "Insufficient funds.");
        assertGot("Alice", "Invalid number.");
        assertGot("Alice", "Player not found.");
        assertEquals(68, count("Alice", Material.DIAMOND));
        restart();
        run("join Bob", "Bob /pu bank balance");
        assertGot("Bob", "Personal Balance: 2");
    }

    @Test
    void menusDepositByStackSizeAndOnlyTheLeaderWithdrawsFromTheVault() throws Exception {
        start();
        run("join Alice", "join Bob", "Alice /pu team create Owls", "Alice /pu team invite Bob", "Bob /pu team accept",
                "Bob give DIAMOND 20", "Bob /pu bank", "Bob click 15", "Bob click 11");
        assertEquals("Amount: DEPOSIT_TEAM", title("Bob"));
        int[] sizes = {1, 2, 4, 8, 16, 32, 64};
        // The amount menu starts at slot 10, and slot 10+i holds 2^i, running 1, 2, 4 up to 64.
        for (int i = 0; i < sizes.length; i++) assertEquals(sizes[i], menu("Bob").getItem(10 + i).getAmount());
        // Slot 13 is 2^3 = 8, so 8 of Bob's 20 diamonds go to the vault and 12 stay with him.
        run("Bob click 13");
        assertEquals(8, plugin().getBankManager().getTeamBalance("Owls"));
        assertEquals(12, count("Bob", Material.DIAMOND));
        run("Bob /pu bank", "Bob click 15", "Bob click 15", "Bob click 10");
        assertGot("Bob", "Only the Team Leader can withdraw funds.");
        // The leader takes the same path, and slot 11 is 2^1 = 2, so the vault falls from 8 to 6.
        run("Alice /pu bank", "Alice click 15", "Alice click 15", "Alice click 11");
        assertEquals(2, count("Alice", Material.DIAMOND));
        assertEquals(6, plugin().getBankManager().getTeamBalance("Owls"));
    }

    @Test
    void customAmountIsTypedInChat() throws Exception {
        start();
        run("join Alice", "Alice give DIAMOND 5", "Alice /pu bank", "Alice click 11", "Alice click 11", "Alice click 22");
        assertGot("Alice", "Type the amount in chat");
        run("Alice say 3", "tick 1");
        assertEquals(3, balance("Alice"));
        // -2 is refused and ends the prompt, so the following "2" is plain chat that shows as
        // "<Alice> 2", and the balance stays at 3.
        run("Alice /pu bank", "Alice click 11", "Alice click 11", "Alice click 22", "Alice say -2", "Alice say 2", "tick 1");
        assertGot("Alice", "Invalid number. Cancelled.");
        assertEquals(3, balance("Alice"));
        assertGot("Alice", "<Alice> 2");
    }
}
