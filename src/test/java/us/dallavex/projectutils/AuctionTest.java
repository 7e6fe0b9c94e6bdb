/*
 * Drives auctions through AuctionManager.startCreationRequest and the plugin's timer, then checks
 * the saved auctions.yml and the bank balance. In the first test, item, amount and price are typed
 * as chat lines, and one tick later a confirm menu opens. In that menu slot 11 lists the auction
 * and slot 15 cancels it. The second test writes auctions.yml before start, so the timer must find
 * one listing past expiry and one far ahead.
 */
package us.dallavex.projectutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;
import org.junit.jupiter.api.Test;

/** Auctions, which this version reaches only through AuctionManager's callers and its timer. */
class AuctionTest extends PluginTest {

    /**
     * Answers Alice's three prompts, then lets one tick pass so the confirm menu is open for the
     * caller's click.
     */
    private void request(String item, String amount, String price) {
        plugin().getAuctionManager().startCreationRequest(p("Alice"));
        run("Alice say " + item, "Alice say " + amount, "Alice say " + price, "tick 1");
    }

    @Test
    void requestIsTypedInChatThenConfirmedOrCancelledInTheMenu() throws Exception {
        start();
        run("join Alice", "join Bob");
        plugin().getAuctionManager().startCreationRequest(p("Alice"));
        // A bad answer is refused with a message and asked again without ending the request, so
        // 'dirtt' and 0 are skipped and diamond, 2 and 3.5 are kept.
        run("Alice say dirtt", "Alice say diamond", "Alice say 0", "Alice say 2", "Alice say 3.5", "tick 1");
        assertGot("Alice", "Invalid item name 'dirtt'.");
        assertGot("Alice", "Invalid number. Please enter a positive integer.");
        assertFalse(got("Bob", "diamond"));
        assertEquals("Confirm Auction", title("Alice"));
        assertTrue(plain(menu("Alice").getItem(13).getItemMeta().lore().get(2)).contains("Total: 7.0"));
        run("Alice click 11");
        assertGot("Alice", "Insufficient funds to post this request.");
        run("Alice give DIAMOND 20", "Alice /pu bank deposit 20");
        request("diamond", "2", "3.5");
        run("Alice click 11");
        assertGot("Alice", "Auction successfully listed!");
        // 20 deposited less the 7.0 total leaves 13, so a request is paid from the bank at the
        // moment it is listed.
        assertEquals(13, plugin().getBankManager().getBalance(p("Alice")));
        ConfigurationSection listings = data("auctions.yml").getConfigurationSection("auctions");
        assertEquals(1, listings.getKeys(false).size());
        String id = listings.getKeys(false).iterator().next();
        assertEquals("DIAMOND", listings.getItemStack(id + ".item").getType().name());
        assertTrue(listings.getBoolean(id + ".isRequest"));
        request("stone", "1", "1");
        run("Alice click 15");
        assertGot("Alice", "Auction creation cancelled.");
        assertEquals(1, data("auctions.yml").getConfigurationSection("auctions").getKeys(false).size());
        // Cancelling stores no listing and charges nothing.
        assertEquals(13, plugin().getBankManager().getBalance(p("Alice")));
    }

    @Test
    void listingsPastTheirExpiryAreMarkedOnTheTimer() throws Exception {
        UUID old = UUID.randomUUID();
        UUID fresh = UUID.randomUUID();
        String listing = "    owner: " + Server.offlineUuid("Alice") + "\n    item:\n      ==: org.bukkit.inventory.ItemStack\n      type: DIAMOND\n"
                + "      amount: 1\n    amount: 3\n    pricePerItem: 2.0\n    isRequest: false\n    expired: false\n";
        // Both entries share one body and differ only in expiry, 1000 being long past and
        // 9999999999999 far ahead.
        writeData("auctions.yml", "auctions:\n  " + old + ":\n" + listing + "    expiry: 1000\n  " + fresh + ":\n" + listing + "    expiry: 9999999999999\n");
        start();
        // No expiry notice arrives in the first 1199 ticks and the 1200th brings it, so the check
        // runs once a minute at 20 ticks a second.
        run("join Alice", "tick 1199");
        assertFalse(got("Alice", "expired"));
        run("tick 1");
        assertGot("Alice", "Your auction for DIAMOND has expired.");
        assertTrue(data("auctions.yml").getBoolean("auctions." + old + ".expired"));
        assertFalse(data("auctions.yml").getBoolean("auctions." + fresh + ".expired"));
    }
}
