/*
 * Keeps an in-memory registry of named test players, each a display name plus a random UUID, and
 * lets a command sender drive them through bank, auction, team, TPA and info actions. Commands
 * enter through createTestPlayer, removeTestPlayer, listTestPlayers and controlTestPlayer. The
 * last of these looks the player up and dispatches on the action word to a private handler, which
 * in turn dispatches on its own first argument. Bank actions read and write balances through the
 * bank manager keyed by the test UUID, and listing reads auctions and team membership. The team,
 * TPA, auction create and auction buy paths only send messages describing what would happen.
 */
package us.dallavex.projectutils.features;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import us.dallavex.projectutils.ProjectUtils;
import us.dallavex.projectutils.system.ConfigManager;

/**
 * Test players live only in the map below, so they exist while this instance holds them and until
 * the map is cleared.
 */
public class TestPlayerManager {

    private final ProjectUtils plugin;
    private final ConfigManager configManager;
    private final AuctionManager auctionManager;
    private final BankManager bankManager;
    private final TeamManager teamManager;
    private final TpaManager tpaManager;

    /**
     * Keyed by the lowercased name so lookups ignore case, while the TestPlayer value keeps the
     * name as first typed; e.g. creating Alice stores key alice, and a later create of ALICE is
     * refused as a duplicate.
     */
    private final Map<String, TestPlayer> testPlayers = new HashMap<>();

    /**
     * Immutable pair of display name and UUID; the UUID is the only value passed on to the bank
     * and auction managers.
     */
    public static class TestPlayer {
        public final String name;
        public final UUID uuid;

        public TestPlayer(String name, UUID uuid) {
            this.name = name;
            this.uuid = uuid;
        }
    }

    /**
     * Only stores the collaborators; no test players exist until createTestPlayer is called.
     */
    public TestPlayerManager(ProjectUtils plugin, ConfigManager configManager, AuctionManager auctionManager,
                            BankManager bankManager, TeamManager teamManager, TpaManager tpaManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.auctionManager = auctionManager;
        this.bankManager = bankManager;
        this.teamManager = teamManager;
        this.tpaManager = tpaManager;
    }

    public void createTestPlayer(CommandSender sender, String name) {
        // The duplicate check uses the same lowercased key as the put below, so names differing
        // only in case collide.
        if (testPlayers.containsKey(name.toLowerCase())) {
            sender.sendMessage(Component.text("Test player '" + name + "' already exists!", NamedTextColor.RED));
            return;
        }

        // Create a fake UUID for test player
        UUID uuid = UUID.randomUUID();
        TestPlayer testPlayer = new TestPlayer(name, uuid);
        // The map key and the stored name differ when the name has capitals; every later lookup in
        // this class lowercases its input first.
        testPlayers.put(name.toLowerCase(), testPlayer);

        sender.sendMessage(Component.text("Created test player: " + name, NamedTextColor.GREEN));
        sender.sendMessage(Component.text("UUID: " + uuid, NamedTextColor.GRAY));
        // Echoes the name as typed; the control command matches it case-insensitively, so any
        // casing works there.
        sender.sendMessage(Component.text("Use '/pu testplayer control " + name + "' to simulate actions", NamedTextColor.YELLOW));
    }

    public void removeTestPlayer(CommandSender sender, String name) {
        if (!testPlayers.containsKey(name.toLowerCase())) {
            sender.sendMessage(Component.text("Test player '" + name + "' not found!", NamedTextColor.RED));
            return;
        }

        // Only the registry entry goes; nothing here writes to the bank manager, so any balance
        // stored under this UUID is left as it is.
        testPlayers.remove(name.toLowerCase());
        sender.sendMessage(Component.text("Removed test player: " + name, NamedTextColor.GREEN));
    }

    public void listTestPlayers(CommandSender sender) {
        if (testPlayers.isEmpty()) {
            sender.sendMessage(Component.text("No test players created.", NamedTextColor.YELLOW));
            return;
        }

        sender.sendMessage(Component.text("=== Test Players ===", NamedTextColor.GOLD));
        // Iteration follows HashMap order, so players are listed neither in creation nor in name
        // order.
        for (TestPlayer tp : testPlayers.values()) {
            sender.sendMessage(Component.text("- " + tp.name + " (" + tp.uuid + ")", NamedTextColor.AQUA));
            // Each row costs one bank lookup, one team lookup and one auction query; a player
            // without a team shows the text null here, because string concatenation renders a null
            // reference that way.
            sender.sendMessage(Component.text("  Bank: $" + getTestBankBalance(tp.uuid) +
                    " | Team: " + getTestTeam(tp.uuid) +
                    " | Auctions: " + getTestAuctionsCount(tp.uuid), NamedTextColor.GRAY));
        }
    }

    /**
     * The action word is matched case-insensitively; args holds whatever follows it and may be
     * empty, which each handler checks before indexing.
     */
    public void controlTestPlayer(CommandSender sender, String name, String action, String... args) {
        if (!testPlayers.containsKey(name.toLowerCase())) {
            sender.sendMessage(Component.text("Test player '" + name + "' not found!", NamedTextColor.RED));
            return;
        }

        TestPlayer testPlayer = testPlayers.get(name.toLowerCase());
        // Stays null when the command comes from the console or another non-player sender; only
        // the TPA handler receives it.
        Player realPlayer = null;

        // Try to find the real player if sender is a player
        if (sender instanceof Player) {
            realPlayer = (Player) sender;
        }

        switch (action.toLowerCase()) {
            case "bank":
                handleBankAction(sender, testPlayer, args);
                break;
            case "auction":
                handleAuctionAction(sender, testPlayer, args);
                break;
            case "team":
                handleTeamAction(sender, testPlayer, args);
                break;
            case "tpa":
                handleTpaAction(sender, testPlayer, realPlayer, args);
                break;
            case "info":
                showTestPlayerInfo(sender, testPlayer);
                break;
            default:
                sender.sendMessage(Component.text("Unknown action: " + action, NamedTextColor.RED));
                sender.sendMessage(Component.text("Available actions: bank, auction, team, tpa, info", NamedTextColor.YELLOW));
        }
    }

    private void handleBankAction(CommandSender sender, TestPlayer testPlayer, String[] args) {
        // Every bank sub-action needs at least its own name in args[0].
        if (args.length < 1) {
            sender.sendMessage(Component.text("Usage: /pu testplayer control <name> bank <deposit|withdraw|transfer|balance> [amount] [target]", NamedTextColor.RED));
            return;
        }

        String subAction = args[0].toLowerCase();

        switch (subAction) {
            case "balance":
                // Read-only; goes through the same bank manager path that the write actions use.
                int balance = getTestBankBalance(testPlayer.uuid);
                sender.sendMessage(Component.text(testPlayer.name + "'s balance: $" + balance, NamedTextColor.GREEN));
                break;

            case "deposit":
                if (args.length < 2) {
                    sender.sendMessage(Component.text("Usage: /pu testplayer control <name> bank deposit <amount>", NamedTextColor.RED));
                    return;
                }
                try {
                    // parseInt throws NumberFormatException for text that is not a whole number or
                    // lies outside the int range, and the zero or negative check reuses that
                    // exception so all bad amounts end in the single Invalid amount message.
                    int amount = Integer.parseInt(args[1]);
                    if (amount <= 0) throw new NumberFormatException();

                    // Worked example of the guard below: with a balance of 2,147,483,000 the
                    // headroom is 2,147,483,647 minus that, 647, so a deposit of 1000 is refused
                    // while 647 is accepted.
                    int currentBalance = getTestBankBalance(testPlayer.uuid);
                    // A deposit that would overflow the int balance is refused the same way.
                    if (amount > Integer.MAX_VALUE - currentBalance) throw new NumberFormatException();
                    setTestBankBalance(testPlayer.uuid, currentBalance + amount);
                    sender.sendMessage(Component.text("Deposited $" + amount + " to " + testPlayer.name, NamedTextColor.GREEN));
                    // Reports the sum computed here rather than re-reading the balance from the
                    // bank manager.
                    sender.sendMessage(Component.text("New balance: $" + (currentBalance + amount), NamedTextColor.GREEN));
                } catch (NumberFormatException e) {
                    sender.sendMessage(Component.text("Invalid amount!", NamedTextColor.RED));
                }
                break;

            case "withdraw":
                if (args.length < 2) {
                    sender.sendMessage(Component.text("Usage: /pu testplayer control <name> bank withdraw <amount>", NamedTextColor.RED));
                    return;
                }
                try {
                    int amount = Integer.parseInt(args[1]);
                    if (amount <= 0) throw new NumberFormatException();

                    int currentBalance = getTestBankBalance(testPlayer.uuid);
                    // An amount equal to the balance is allowed and leaves zero; e.g. with balance
                    // 50, withdraw 50 gives 0, while withdraw 51 is refused and the balance is
                    // shown.
                    if (currentBalance >= amount) {
                        setTestBankBalance(testPlayer.uuid, currentBalance - amount);
                        sender.sendMessage(Component.text("Withdrew $" + amount + " from " + testPlayer.name, NamedTextColor.GREEN));
                        sender.sendMessage(Component.text("New balance: $" + (currentBalance - amount), NamedTextColor.GREEN));
                    } else {
                        sender.sendMessage(Component.text("Insufficient funds! Balance: $" + currentBalance, NamedTextColor.RED));
                    }
                } catch (NumberFormatException e) {
                    sender.sendMessage(Component.text("Invalid amount!", NamedTextColor.RED));
                }
                break;

            case "transfer":
                // Needs sub-action, amount and target name, so three arguments in all.
                if (args.length < 3) {
                    sender.sendMessage(Component.text("Usage: /pu testplayer control <name> bank transfer <amount> <targetPlayer>", NamedTextColor.RED));
                    return;
                }
                try {
                    int amount = Integer.parseInt(args[1]);
                    if (amount <= 0) throw new NumberFormatException();

                    String targetName = args[2];
                    // The target must be another registered test player, found by lowercased name;
                    // real server players cannot be named here.
                    TestPlayer target = testPlayers.get(targetName.toLowerCase());
                    if (target == null) {
                        sender.sendMessage(Component.text("Target test player not found: " + targetName, NamedTextColor.RED));
                        return;
                    }

                    // Each write replaces the stored value instead of adding to it, so the target's
                    // balance is read after the sender's write (the two may be the same player).
                    int senderBalance = getTestBankBalance(testPlayer.uuid);
                    // The funds check happens once, before either write; when it fails neither
                    // balance changes.
                    if (senderBalance >= amount) {
                        setTestBankBalance(testPlayer.uuid, senderBalance - amount);
                        // Worked example when sender and target are the same player holding 100
                        // and the transfer is 30: the first write stores 70, this read returns 70,
                        // and the second write stores 100, so a self-transfer leaves the balance
                        // unchanged.
                        int targetBalance = getTestBankBalance(target.uuid);
                        setTestBankBalance(target.uuid, targetBalance + amount);
                        sender.sendMessage(Component.text("Transferred $" + amount + " from " + testPlayer.name + " to " + target.name, NamedTextColor.GREEN));
                    } else {
                        sender.sendMessage(Component.text("Insufficient funds! Balance: $" + senderBalance, NamedTextColor.RED));
                    }
                } catch (NumberFormatException e) {
                    sender.sendMessage(Component.text("Invalid amount!", NamedTextColor.RED));
                }
                break;

            default:
                sender.sendMessage(Component.text("Unknown bank action: " + subAction, NamedTextColor.RED));
        }
    }

    private void handleAuctionAction(CommandSender sender, TestPlayer testPlayer, String[] args) {
        if (args.length < 1) {
            sender.sendMessage(Component.text("Usage: /pu testplayer control <name> auction <list|create|buy|cancel> [args...]", NamedTextColor.RED));
            return;
        }

        String subAction = args[0].toLowerCase();

        switch (subAction) {
            case "list":
                // The only auction sub-action that reads real data; it shows every auction the
                // manager returns for the test UUID, expired ones included.
                List<AuctionManager.Auction> playerAuctions = auctionManager.getPlayerAuctions(testPlayer.uuid);
                sender.sendMessage(Component.text(testPlayer.name + "'s Auctions:", NamedTextColor.GOLD));
                if (playerAuctions.isEmpty()) {
                    sender.sendMessage(Component.text("  No auctions", NamedTextColor.GRAY));
                } else {
                    for (AuctionManager.Auction auction : playerAuctions) {
                        // isRequest and expired each pick one of two labels shown together in
                        // brackets.
                        String type = auction.isRequest ? "REQUEST" : "SELL";
                        String status = auction.expired ? "EXPIRED" : "ACTIVE";
                        // The first eight characters of a UUID string are its first hex group,
                        // used as a short id; the buy command below still needs the full UUID.
                        sender.sendMessage(Component.text("  " + auction.id.toString().substring(0, 8) + " - " +
                                auction.item.getType().name() + " x" + auction.amount + " @ $" +
                                auction.pricePerItem + " [" + type + ", " + status + "]", NamedTextColor.AQUA));
                    }
                }
                break;

            case "create":
                if (args.length < 4) {
                    sender.sendMessage(Component.text("Usage: /pu testplayer control <name> auction create <sell|request> <item> <amount> <price>", NamedTextColor.RED));
                    return;
                }
                // Any word other than request, a misspelling included, is treated as a sell
                // auction.
                boolean isRequest = args[1].equalsIgnoreCase("request");
                String itemName = args[2];
                int amount;
                double price;
                try {
                    amount = Integer.parseInt(args[3]);
                    // The catch also covers a missing price argument, which ends in the same
                    // Invalid amount or price message.
                    price = Double.parseDouble(args[4]);
                    if (amount <= 0 || price <= 0) throw new NumberFormatException();
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    sender.sendMessage(Component.text("Invalid amount or price!", NamedTextColor.RED));
                    return;
                }

                // Only reports what would be created; no auction is actually made
                sender.sendMessage(Component.text("Would create " + (isRequest ? "request" : "sell") + " auction for " + testPlayer.name + ":", NamedTextColor.GREEN));
                sender.sendMessage(Component.text("  Item: " + itemName + " x" + amount, NamedTextColor.AQUA));
                sender.sendMessage(Component.text("  Price per item: $" + price, NamedTextColor.AQUA));
                // int times double is computed in double, so e.g. 3 items at 2.5 show a total of
                // 7.5.
                sender.sendMessage(Component.text("  Total: $" + (amount * price), NamedTextColor.AQUA));
                sender.sendMessage(Component.text("Note: Actual item creation would require inventory checks", NamedTextColor.GRAY));
                break;

            case "buy":
                if (args.length < 2) {
                    sender.sendMessage(Component.text("Usage: /pu testplayer control <name> auction buy <auctionId>", NamedTextColor.RED));
                    return;
                }
                try {
                    // UUID.fromString throws IllegalArgumentException on malformed text, which the
                    // catch turns into the format message; nothing is bought, and the balance is
                    // shown only for context.
                    UUID auctionId = UUID.fromString(args[1]);
                    sender.sendMessage(Component.text(testPlayer.name + " would attempt to buy auction: " + auctionId.toString().substring(0, 8), NamedTextColor.YELLOW));
                    sender.sendMessage(Component.text("(Bank balance: $" + getTestBankBalance(testPlayer.uuid) + ")", NamedTextColor.GRAY));
                } catch (IllegalArgumentException e) {
                    sender.sendMessage(Component.text("Invalid UUID format!", NamedTextColor.RED));
                }
                break;

            default:
                sender.sendMessage(Component.text("Unknown auction action: " + subAction, NamedTextColor.RED));
        }
    }

    private void handleTeamAction(CommandSender sender, TestPlayer testPlayer, String[] args) {
        if (args.length < 1) {
            sender.sendMessage(Component.text("Usage: /pu testplayer control <name> team <create|invite|accept|leave|info> [args...]", NamedTextColor.RED));
            return;
        }

        String subAction = args[0].toLowerCase();

        switch (subAction) {
            case "info":
                // Null means no online player with this UUID was found, or the team manager gave
                // no team for that player.
                String team = getTestTeam(testPlayer.uuid);
                if (team == null) {
                    sender.sendMessage(Component.text(testPlayer.name + " is not in a team", NamedTextColor.YELLOW));
                } else {
                    sender.sendMessage(Component.text(testPlayer.name + "'s Team:", NamedTextColor.GOLD));
                    sender.sendMessage(Component.text("  Name: " + team, NamedTextColor.AQUA));
                    // Tag and colour are both fetched from the team manager by the team name just
                    // read.
                    sender.sendMessage(Component.text("  Tag: " + teamManager.getTeamTag(team), NamedTextColor.AQUA));
                    sender.sendMessage(Component.text("  Color: " + teamManager.getTeamColor(team), NamedTextColor.AQUA));
                }
                break;

            // This and the remaining team branches only describe the action to the sender; the
            // team manager is not called.
            case "create":
                if (args.length < 2) {
                    sender.sendMessage(Component.text("Usage: /pu testplayer control <name> team create <teamName>", NamedTextColor.RED));
                    return;
                }
                String teamName = args[1];
                sender.sendMessage(Component.text(testPlayer.name + " would create team: " + teamName, NamedTextColor.YELLOW));
                break;

            case "invite":
                if (args.length < 2) {
                    sender.sendMessage(Component.text("Usage: /pu testplayer control <name> team invite <target>", NamedTextColor.RED));
                    return;
                }
                String targetName = args[1];
                sender.sendMessage(Component.text(testPlayer.name + " would invite " + targetName + " to their team", NamedTextColor.YELLOW));
                break;

            case "accept":
                sender.sendMessage(Component.text(testPlayer.name + " would accept pending team invite", NamedTextColor.YELLOW));
                break;

            case "leave":
                sender.sendMessage(Component.text(testPlayer.name + " would leave their team", NamedTextColor.YELLOW));
                break;

            default:
                sender.sendMessage(Component.text("Unknown team action: " + subAction, NamedTextColor.RED));
        }
    }

    private void handleTpaAction(CommandSender sender, TestPlayer testPlayer, Player realPlayer, String[] args) {
        if (args.length < 1) {
            sender.sendMessage(Component.text("Usage: /pu testplayer control <name> tpa <send|accept|deny|back> [target]", NamedTextColor.RED));
            return;
        }

        String subAction = args[0].toLowerCase();

        switch (subAction) {
            // Every TPA branch only messages the sender; no request is sent, accepted or denied.
            case "send":
                if (args.length < 2) {
                    sender.sendMessage(Component.text("Usage: /pu testplayer control <name> tpa send <target>", NamedTextColor.RED));
                    return;
                }
                String targetName = args[1];
                sender.sendMessage(Component.text(testPlayer.name + " would send TPA request to " + targetName, NamedTextColor.YELLOW));
                break;

            case "accept":
                sender.sendMessage(Component.text(testPlayer.name + " would accept pending TPA request", NamedTextColor.YELLOW));
                break;

            case "deny":
                sender.sendMessage(Component.text(testPlayer.name + " would deny pending TPA request", NamedTextColor.YELLOW));
                break;

            case "back":
                sender.sendMessage(Component.text(testPlayer.name + " would use /back command", NamedTextColor.YELLOW));
                break;

            default:
                sender.sendMessage(Component.text("Unknown TPA action: " + subAction, NamedTextColor.RED));
        }
    }

    private void showTestPlayerInfo(CommandSender sender, TestPlayer testPlayer) {
        sender.sendMessage(Component.text("=== Test Player Info ===", NamedTextColor.GOLD));
        sender.sendMessage(Component.text("Name: " + testPlayer.name, NamedTextColor.AQUA));
        sender.sendMessage(Component.text("UUID: " + testPlayer.uuid, NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Bank Balance: $" + getTestBankBalance(testPlayer.uuid), NamedTextColor.GREEN));
        // getTestTeam runs twice, once for the null test and once for the text; None replaces a
        // missing team, unlike the list view.
        sender.sendMessage(Component.text("Team: " + (getTestTeam(testPlayer.uuid) != null ? getTestTeam(testPlayer.uuid) : "None"), NamedTextColor.YELLOW));
        List<AuctionManager.Auction> auctions = auctionManager.getPlayerAuctions(testPlayer.uuid);
        // Active means not flagged expired, and the total counts every auction returned, so total
        // minus active gives the expired ones.
        sender.sendMessage(Component.text("Active Auctions: " + auctions.stream().filter(a -> !a.expired).count(), NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("Total Auctions: " + auctions.size(), NamedTextColor.YELLOW));
    }

    /**
     * Bukkit.getOfflinePlayer(UUID) returns a player object for any UUID, including one never seen
     * on the server, so the bank manager is always handed an object even for a random test UUID.
     */
    private int getTestBankBalance(UUID uuid) {
        // Look up an offline player for the test UUID for bank operations
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
        return bankManager.getBalance(offlinePlayer);
    }

    /**
     * Writes the whole new balance; callers compute it from a prior read, so each read and its
     * write must stay paired in that order.
     */
    private void setTestBankBalance(UUID uuid, int amount) {
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
        bankManager.setBalance(offlinePlayer, amount);
    }

    private String getTestTeam(UUID uuid) {
        // Try to find a real player with this UUID, otherwise return null
        Player mockPlayer = Bukkit.getPlayer(uuid);
        if (mockPlayer == null) {
            // For testing purposes, we'll check if any online player has this UUID
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.getUniqueId().equals(uuid)) {
                    return teamManager.getTeam(online);
                }
            }
            return null;
        }
        return teamManager.getTeam(mockPlayer);
    }

    /**
     * Counts all auctions, expired ones included, matching what the list rows show.
     */
    private int getTestAuctionsCount(UUID uuid) {
        return auctionManager.getPlayerAuctions(uuid).size();
    }

    /**
     * Empties the registry only; nothing is written to the bank, auction or team managers.
     */
    public void cleanup() {
        testPlayers.clear();
    }
}
