/*
 * Runs a player auction house with two kinds of listing: sell offers, whose items are taken from
 * the seller's inventory when the listing is confirmed, and buy requests, whose full price is
 * deducted from the requester's bank balance at that point. Creating a listing takes several
 * steps. A start method puts an AuctionBuilder in creationCache. A sell offer waits for an
 * inventory click that reaches setItem, while a request asks for an item name in chat. onChat then
 * moves each player through the ITEM, AMOUNT and PRICE steps kept in awaitingInput, and opens the
 * confirm menu on the main thread, which leads to confirmAuction. Confirmed auctions live in an
 * in-memory map, and each method that changes one rewrites the whole map to auctions.yml. Goods
 * and refunds go straight into an online player's inventory, or are appended to a per-player
 * offline file.
 */
package us.dallavex.projectutils.features;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import us.dallavex.projectutils.ProjectUtils;
import us.dallavex.projectutils.system.ConfigManager;

/**
 * Registers itself as an event listener in its own constructor, so callers only need to construct
 * it.
 */
public class AuctionManager implements Listener {
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final BankManager bankManager;
    /**
     * Set by loadAuctions and reused by every saveAuctions call, so each save goes to the same
     * auctions.yml.
     */
    private File file;
    private YamlConfiguration auctionConfig;

    // Map: AuctionID -> Auction
    private final Map<UUID, Auction> auctions = new HashMap<>();

    // Caches for creation process, also read and changed by onChat on the async chat thread
    private final Map<UUID, AuctionBuilder> creationCache = new ConcurrentHashMap<>();
    /**
     * Holds the chat step a player is on: "ITEM", "AMOUNT" or "PRICE". A missing entry means chat
     * messages are left alone.
     */
    private final Map<UUID, String> awaitingInput = new ConcurrentHashMap<>();

    /**
     * Auctions are loaded before the listener is registered, so handlers that run later see the
     * stored listings.
     */
    public AuctionManager(JavaPlugin plugin, ConfigManager configManager, BankManager bankManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.bankManager = bankManager;
        loadAuctions();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Marks overdue auctions as expired rather than removing them, so owners can still renew or
     * cancel them and get their escrow back. It saves only when at least one auction changed. For
     * example, an auction with expiry 1000 checked at now 1500 is flagged, and its owner is told
     * if online.
     */
    public void checkExpiry() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        Iterator<Auction> it = auctions.values().iterator();
        while(it.hasNext()) {
            Auction a = it.next();
            // The comparison is strict, so an auction whose expiry equals the current millisecond
            // stays active until the next check.
            if(!a.expired && a.expiry < now) {
                a.expired = true;
                changed = true;

                // Notify owner if online
                Player p = Bukkit.getPlayer(a.owner);
                if(p != null) {
                    p.sendMessage(Component.text("Your auction for " + a.item.getType().name() + " has expired.", NamedTextColor.RED));
                }
            }
        }
        if(changed) saveAuctions();
    }

    // --- GETTERS ---
    public List<Auction> getActiveAuctions() {
        // Builds a fresh list each call, so sorting it never reorders the backing map.
        List<Auction> active = new ArrayList<>();
        for(Auction a : auctions.values()) {
            if(!a.expired) active.add(a);
        }
        // Latest expiry first, as a rough stand-in for newest.
        active.sort((a, b) -> Long.compare(b.expiry, a.expiry));
        return active;
    }

    /**
     * Unlike getActiveAuctions, this includes the player's expired auctions, which keeps them
     * reachable for renewing or cancelling.
     */
    public List<Auction> getPlayerAuctions(UUID player) {
        List<Auction> list = new ArrayList<>();
        for(Auction a : auctions.values()) {
            if(a.owner.equals(player)) list.add(a);
        }
        return list;
    }

    // --- CREATION LOGIC ---

    public void startCreationSell(Player p) {
        // Replaces any builder the player already had. No awaitingInput entry is added, which is
        // what makes isSelectingItem true until an item is clicked.
        AuctionBuilder builder = new AuctionBuilder();
        builder.owner = p.getUniqueId();
        builder.isRequest = false;
        creationCache.put(p.getUniqueId(), builder);

        p.sendMessage(Component.text("--- Auction Listing ---", NamedTextColor.GOLD));
        p.sendMessage(Component.text("Click an item in your inventory to put it up for sale!", NamedTextColor.AQUA));
    }

    /**
     * Goes straight to the chat ITEM step, because a request names an item instead of offering one
     * from the inventory.
     */
    public void startCreationRequest(Player p) {
        AuctionBuilder builder = new AuctionBuilder();
        builder.owner = p.getUniqueId();
        builder.isRequest = true;
        creationCache.put(p.getUniqueId(), builder);

        // The inventory is closed so the player can type the item name in chat.
        p.closeInventory();
        awaitingInput.put(p.getUniqueId(), "ITEM");
        p.sendMessage(Component.text("Enter the ITEM name or tag (e.g. 'diamond' or 'minecraft:oak_log'):", NamedTextColor.AQUA));
        p.sendMessage(Component.text("Type 'cancel' to abort.", NamedTextColor.GRAY));
    }

    /**
     * True only during a sell creation before an item is picked. A request is waiting at ITEM in
     * awaitingInput, and once setItem runs the item is no longer null.
     */
    public boolean isSelectingItem(Player p) {
        AuctionBuilder b = creationCache.get(p.getUniqueId());
        // If we are in builder state BUT missing item and NOT expecting input, we are selecting from inventory
        return b != null && b.item == null && !awaitingInput.containsKey(p.getUniqueId());
    }

    /**
     * Does nothing when the player has no builder, so stray clicks outside a creation are ignored.
     */
    public void setItem(Player p, ItemStack item) {
        AuctionBuilder builder = creationCache.get(p.getUniqueId());
        if(builder != null) {
            // Cloned so that later changes to the clicked stack in the inventory do not alter the
            // template.
            builder.item = item.clone();
            // Template item only; the listed amount is entered separately.
            builder.item.setAmount(1);

            p.closeInventory();
            // Hands the sell flow over to the same chat AMOUNT and PRICE steps that requests use.
            awaitingInput.put(p.getUniqueId(), "AMOUNT");
            p.sendMessage(Component.text("Item selected: " + item.getType().name(), NamedTextColor.GREEN));
            p.sendMessage(Component.text("Please type the AMOUNT of items:", NamedTextColor.AQUA));
        }
    }
    /**
     * Returns the live builder itself, so changes made by the caller affect the pending creation.
     */
    public AuctionBuilder getBuilder(Player p) { return creationCache.get(p.getUniqueId()); }

    /**
     * The builder is removed before any check. A failed funds or item check therefore ends the
     * creation, and the player must start again. Escrow happens here: a request of 10 items at 2.5
     * costs 25.0, taking a balance of 100 down to 75. A sell offer removes the items from the
     * seller's inventory.
     */
    public void confirmAuction(Player p) {
        AuctionBuilder builder = creationCache.remove(p.getUniqueId());
        if(builder != null) {
            if(builder.isRequest) {
                // Deduct Funds
                int balance = bankManager.getBalance(p);
                // The product is a double and is compared with an int balance. onChat has already
                // capped it at Integer.MAX_VALUE, so the int cast below stays in range.
                double totalCost = builder.pricePerItem * builder.amount;
                if(balance < totalCost) {
                    p.sendMessage(Component.text("Insufficient funds to post this request.", NamedTextColor.RED));
                    return;
                }
                // The int cast drops any fraction. A balance of 100 with a cost of 7.5 becomes
                // 92.5, which is stored as 92.
                bankManager.setBalance(p, (int)(balance - totalCost));
            } else {
                // Check if they still have the items
                if (!p.getInventory().containsAtLeast(builder.item, builder.amount)) {
                    p.sendMessage(Component.text("You do not have enough items.", NamedTextColor.RED));
                    return;
                }
                // The template has amount 1, so a copy is sized to the listed amount before
                // removal.
                ItemStack toRemove = builder.item.clone();
                toRemove.setAmount(builder.amount);
                p.getInventory().removeItem(toRemove);
            }

            // Gets a new random id and an expiry 86,400,000 ms (24 hours) from now.
            Auction auction = new Auction(
                    UUID.randomUUID(),
                    builder.owner,
                    builder.item,
                    builder.amount,
                    builder.pricePerItem,
                    System.currentTimeMillis() + (24 * 60 * 60 * 1000L), // 24 Hours
                    builder.isRequest
            );
            auctions.put(auction.id, auction);
            // Saved right away, so a listing survives a restart even though the escrow has already
            // been taken.
            saveAuctions();

            p.sendMessage(Component.text("Auction successfully listed!", NamedTextColor.GREEN));
        }
    }

    // --- INTERACTION LOGIC ---

    public void fulfillAuction(Player p, UUID auctionId) {
        // Handles a player clicking someone's listing. Expired auctions are refused here, but
        // their owners can still cancel them.
        Auction auction = auctions.get(auctionId);
        if(auction == null || auction.expired) {
            p.sendMessage(Component.text("This auction is no longer available.", NamedTextColor.RED));
            return;
        }

        // An owner who tries to fulfil their own auction cancels it instead, which returns the
        // escrowed items or funds.
        if(auction.owner.equals(p.getUniqueId())) {
            cancelAuction(p, auctionId);
            return;
        }

        // The request's funds were already taken at confirmation, so the owner is not charged
        // again. The dealer gives the items and is paid out of that escrow.
        if(auction.isRequest) {
            // Dealer Fulfills Request
            // Check Dealer items
            if(!p.getInventory().containsAtLeast(auction.item, auction.amount)) {
                p.sendMessage(Component.text("You do not have the required items.", NamedTextColor.RED));
                return;
            }
            ItemStack toRemove = auction.item.clone();
            toRemove.setAmount(auction.amount);
            p.getInventory().removeItem(toRemove);

            // Pay Dealer
            double totalEarned = auction.pricePerItem * auction.amount;
            // The balance is read again here rather than cached, and any fraction of the earnings
            // is dropped by the int cast.
            bankManager.setBalance(p, (int)(bankManager.getBalance(p) + totalEarned));

            // Give Items to Owner (Offline support or add to inventory)
            giveOrDrop(auction.owner, toRemove);

            p.sendMessage(Component.text("Request fulfilled! Funds deposited.", NamedTextColor.GREEN));
        } else {
            // Buyer Buys Item
            int balance = bankManager.getBalance(p);
            double totalCost = auction.pricePerItem * auction.amount;
            // The buyer must be able to cover the full amount before anything changes, so a
            // failure leaves the auction and both balances untouched.
            if(balance < totalCost) {
                p.sendMessage(Component.text("Insufficient funds.", NamedTextColor.RED));
                return;
            }

            // Deduct Buyer
            bankManager.setBalance(p, (int)(balance - totalCost));

            // Give Item to Buyer
            ItemStack goods = auction.item.clone();
            goods.setAmount(auction.amount);
            giveOrDrop(p.getUniqueId(), goods);

            // Pay Seller (Owner)
            OfflinePlayer owner = Bukkit.getOfflinePlayer(auction.owner);
            // An OfflinePlayer is used so the seller is paid whether or not they are online.
            bankManager.setBalance(owner, (int)(bankManager.getBalance(owner) + totalCost));
            if(owner.isOnline()) owner.getPlayer().sendMessage(Component.text("Your item sold! Funds deposited.", NamedTextColor.GREEN));

            p.sendMessage(Component.text("Item purchased!", NamedTextColor.GREEN));
        }

        // Removal is reached only after a successful trade. Every early return leaves the auction
        // listed.
        auctions.remove(auctionId);
        saveAuctions();
    }

    /**
     * Unlike cancelAuction, there is no owner check, and expired auctions are accepted. The escrow
     * still goes back to the owner.
     */
    public void adminCancelAuction(Player admin, UUID auctionId) {
        Auction auction = auctions.get(auctionId);
        if(auction == null) {
            admin.sendMessage(Component.text("Auction not found.", NamedTextColor.RED));
            return;
        }

        // Return items/funds based on type constraints
        if(auction.isRequest) {
            // Refund Request funds to Owner
            OfflinePlayer owner = Bukkit.getOfflinePlayer(auction.owner);
            double totalRefund = auction.pricePerItem * auction.amount;
            // The refund goes to the owner's account through OfflinePlayer, so it works while they
            // are offline.
            bankManager.setBalance(owner, (int)(bankManager.getBalance(owner) + totalRefund));
        } else {
            // Return Sell Items to Owner
            ItemStack goods = auction.item.clone();
            goods.setAmount(auction.amount);
            giveOrDrop(auction.owner, goods);
        }

        auctions.remove(auctionId);
        saveAuctions();

        admin.sendMessage(Component.text("Auction forcefully removed.", NamedTextColor.RED));
        // The owner is looked up again only to notify them, and the message is skipped when they
        // are offline.
        OfflinePlayer owner = Bukkit.getOfflinePlayer(auction.owner);
        if(owner.isOnline()) owner.getPlayer().sendMessage(Component.text("Your auction was removed by an administrator.", NamedTextColor.RED));
    }

    /**
     * Resets the 24-hour window and clears the expired flag, which brings an expired auction back.
     * Calls from anyone other than the owner, or for an unknown id, do nothing and send no
     * message.
     */
    public void renewAuction(Player p, UUID auctionId) {
        Auction a = auctions.get(auctionId);
        if(a != null && a.owner.equals(p.getUniqueId())) {
            a.expiry = System.currentTimeMillis() + (24 * 60 * 60 * 1000L);
            a.expired = false;
            saveAuctions();
            p.sendMessage(Component.text("Auction renewed for 24h.", NamedTextColor.GREEN));
        }
    }

    /**
     * Owner-only, and it works on expired auctions too. A request gives back its full escrowed
     * price, and a sell offer gives back its items.
     */
    public void cancelAuction(Player p, UUID auctionId) {
        Auction a = auctions.get(auctionId);
        if(a != null && a.owner.equals(p.getUniqueId())) {
            if(a.isRequest) {
                // Refund Request funds
                double totalRefund = a.pricePerItem * a.amount;
                bankManager.setBalance(p, (int)(bankManager.getBalance(p) + totalRefund));
            } else {
                // Return Sell Items
                ItemStack goods = a.item.clone();
                goods.setAmount(a.amount);
                giveOrDrop(p.getUniqueId(), goods);
            }
            auctions.remove(auctionId);
            saveAuctions();
            p.sendMessage(Component.text("Auction cancelled and refunded.", NamedTextColor.YELLOW));
        }
    }

    /**
     * Clears both caches, so the next chat message is no longer captured. No items or funds are
     * involved, because escrow happens only in confirmAuction.
     */
    public void cancelCreation(Player p) {
        creationCache.remove(p.getUniqueId());
        awaitingInput.remove(p.getUniqueId());
        p.sendMessage(Component.text("Auction creation cancelled.", NamedTextColor.YELLOW));
    }

    /**
     * Items for an online player go into their inventory, and anything that does not fit is
     * dropped at their feet. For an offline player who has joined before, the stack is appended to
     * offline_items/<uuid>.yml on a background task.
     */
    private void giveOrDrop(UUID uuid, ItemStack item) {
        OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
        if(op.isOnline()) {
            Player p = op.getPlayer();
            if (p != null) {
                // addItem returns the stacks that did not fit, keyed by their index in the
                // argument list.
                Map<Integer, ItemStack> leftover = p.getInventory().addItem(item);
                for(ItemStack drop : leftover.values()) {
                    p.getWorld().dropItem(p.getLocation(), drop);
                }
                p.sendMessage(Component.text("You received items from the Auction House.", NamedTextColor.GREEN));
            }
        } else {
            // OFFLINE ITEM STORAGE
            if (op.hasPlayedBefore()) {
                // The file work runs off the main thread, so it does not stall the server.
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    // Two deliveries to one owner may run at once; each reads, appends and rewrites
                    // the same file, so they take turns.
                    synchronized (this) {
                        File playerFile = new File(plugin.getDataFolder(), "offline_items/" + uuid + ".yml");
                        try {
                            if (!playerFile.exists()) {
                                playerFile.getParentFile().mkdirs();
                                playerFile.createNewFile();
                            }
                            // A newly created empty file loads as an empty configuration, so the
                            // items list starts empty.
                            YamlConfiguration playerConfig = YamlConfiguration.loadConfiguration(playerFile);
                            // Append the item to the stored list
                            List<ItemStack> items = new ArrayList<>();
                            if(playerConfig.contains("items")) {
                                List<?> rawList = playerConfig.getList("items");
                                if(rawList != null) {
                                    for(Object obj : rawList) {
                                        // Entries that are not ItemStacks are skipped, and are not
                                        // written back when the list is saved.
                                        if (obj instanceof ItemStack) items.add((ItemStack) obj);
                                    }
                                }
                            }
                            items.add(item);
                            // The whole list is rewritten, with the new item added at the end.
                            playerConfig.set("items", items);
                            playerConfig.save(playerFile);
                        } catch (IOException e) { plugin.getLogger().warning("Failed to save offline items for " + uuid); }
                    }
                });
            }
        }
    }

    // --- CHAT LISTENER ---
    @EventHandler
    public void onChat(AsyncChatEvent event) {
        // Runs on the async chat thread, which is why both caches are concurrent maps.
        Player p = event.getPlayer();
        // Read once: the main thread may remove the entry (e.g. on quit) at any moment.
        String type = awaitingInput.get(p.getUniqueId());
        if(type != null) {
            // Cancelling the event keeps the typed answer out of public chat.
            event.setCancelled(true);
            // The message is reduced to plain text, so formatting does not affect parsing.
            String msg = PlainTextComponentSerializer.plainText().serialize(event.message());

            // "cancel" works at any step and in any letter case, and it drops the whole creation.
            if(msg.equalsIgnoreCase("cancel")) {
                creationCache.remove(p.getUniqueId());
                awaitingInput.remove(p.getUniqueId());
                p.sendMessage(Component.text("Auction creation cancelled.", NamedTextColor.YELLOW));
                return;
            }

            if(type.equals("ITEM")) {
                // Parse Material
                Material mat = Material.matchMaterial(msg);
                if(mat == null) {
                    p.sendMessage(Component.text("Invalid item name '" + msg + "'. Please try again (e.g. 'minecraft:stone').", NamedTextColor.RED));
                    return;
                }
                AuctionBuilder b = creationCache.get(p.getUniqueId());
                if (b != null) {
                    // A new single-item stack acts as the template, just as setItem sets the
                    // amount to 1 for sell offers.
                    b.item = new ItemStack(mat);
                    awaitingInput.put(p.getUniqueId(), "AMOUNT");
                    p.sendMessage(Component.text("Selected: " + mat.name(), NamedTextColor.GREEN));
                    p.sendMessage(Component.text("Enter Amount:", NamedTextColor.AQUA));
                }
            } else if(type.equals("AMOUNT")) {
                try {
                    int val = Integer.parseInt(msg);
                    // Zero and negative amounts are sent to the same catch as text that is not a
                    // number.
                    if (val <= 0) throw new NumberFormatException();

                    AuctionBuilder b = creationCache.get(p.getUniqueId());
                    if (b != null) {
                        b.amount = val;
                        awaitingInput.put(p.getUniqueId(), "PRICE");
                        p.sendMessage(Component.text("Amount set to " + val + ".", NamedTextColor.GREEN));
                        p.sendMessage(Component.text("Now enter the PRICE PER ITEM (can be decimal):", NamedTextColor.AQUA));
                    }
                } catch(NumberFormatException e) {
                    p.sendMessage(Component.text("Invalid number. Please enter a positive integer.", NamedTextColor.RED));
                }
            } else if(type.equals("PRICE")) {
                try {
                    double val = Double.parseDouble(msg);
                    // Rejects NaN, infinity, zero and negative prices.
                    if (!Double.isFinite(val) || val <= 0) throw new NumberFormatException();

                    AuctionBuilder b = creationCache.get(p.getUniqueId());
                    if (b != null) {
                        // Caps the total price. For example, 1000 items at 3,000,000 come to 3e9,
                        // which is above 2,147,483,647 and is rejected. This keeps the later int
                        // casts in range.
                        if (val * b.amount > Integer.MAX_VALUE) throw new NumberFormatException();
                        b.pricePerItem = val;
                        // Chat capture stops here, but the builder stays in creationCache for
                        // confirmAuction.
                        awaitingInput.remove(p.getUniqueId());

                        // Sync open Confirm Menu (main thread)
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            // The menu opens on the main thread, and only when the plugin is the
                            // ProjectUtils main class that has the GUI manager.
                            if(plugin instanceof ProjectUtils) {
                                ((ProjectUtils)plugin).getGuiManager().openAuctionConfirm(p);
                            }
                        });
                    }
                } catch(NumberFormatException e) {
                    p.sendMessage(Component.text("Invalid price. Please enter a positive number (can be decimal).", NamedTextColor.RED));
                }
            }
        }
    }

    /**
     * Drops any unfinished creation when the player leaves. Nothing needs to be returned, because
     * items and funds are taken only at confirmation.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        creationCache.remove(e.getPlayer().getUniqueId());
        awaitingInput.remove(e.getPlayer().getUniqueId());
    }

    // --- DATA LOGIC ---
    private void loadAuctions() {
        // A missing auctions.yml is created empty, so the first load finds no auctions.
        file = new File(plugin.getDataFolder(), "auctions.yml");
        if(!file.exists()) {
            try { file.createNewFile(); } catch (IOException e) { e.printStackTrace(); }
        }
        auctionConfig = YamlConfiguration.loadConfiguration(file);

        if(auctionConfig.contains("auctions")) {
            // Each key under "auctions" is an auction id. An entry that fails to parse is logged
            // and skipped, and the remaining entries still load.
            for(String key : auctionConfig.getConfigurationSection("auctions").getKeys(false)) {
                try {
                    UUID id = UUID.fromString(key);
                    UUID owner = UUID.fromString(auctionConfig.getString("auctions." + key + ".owner"));
                    ItemStack item = auctionConfig.getItemStack("auctions." + key + ".item");
                    int amount = auctionConfig.getInt("auctions." + key + ".amount");
                    double pricePerItem = auctionConfig.getDouble("auctions." + key + ".pricePerItem");
                    long expiry = auctionConfig.getLong("auctions." + key + ".expiry");
                    boolean isRequest = auctionConfig.getBoolean("auctions." + key + ".isRequest");
                    // The expired flag is read back, so expired auctions stay expired across
                    // restarts.
                    boolean expired = auctionConfig.getBoolean("auctions." + key + ".expired");

                    Auction a = new Auction(id, owner, item, amount, pricePerItem, expiry, isRequest);
                    a.expired = expired;
                    auctions.put(id, a);
                } catch(Exception e) { plugin.getLogger().warning("Failed to load auction " + key); }
            }
        }
    }

    /**
     * Clears the whole section and writes out every auction, so removals are saved as well as
     * changes.
     */
    public void saveAuctions() {
        try {
            auctionConfig.set("auctions", null); // Clear old
            for (Auction a : auctions.values()) {
                String path = "auctions." + a.id.toString();
                auctionConfig.set(path + ".owner", a.owner.toString());
                auctionConfig.set(path + ".item", a.item);
                auctionConfig.set(path + ".amount", a.amount);
                auctionConfig.set(path + ".pricePerItem", a.pricePerItem);
                auctionConfig.set(path + ".expiry", a.expiry);
                auctionConfig.set(path + ".isRequest", a.isRequest);
                auctionConfig.set(path + ".expired", a.expired);
            }
            auctionConfig.save(file);
        } catch (IOException e) { e.printStackTrace(); }
    }

    // --- MODELS ---
    public static class Auction {
        /**
         * The id is also the map key and the section key in auctions.yml.
         */
        public UUID id;
        public UUID owner;
        /**
         * A single-item template. The quantity is kept in amount, and clones are resized to it
         * when items change hands.
         */
        public ItemStack item;
        public int amount;
        public double pricePerItem;
        public long expiry;
        public boolean isRequest;
        /**
         * Set by checkExpiry and cleared by renewAuction. Expired auctions are hidden from
         * getActiveAuctions and refused by fulfillAuction.
         */
        public boolean expired;

        /**
         * New auctions always start out unexpired. loadAuctions sets the stored flag after
         * construction.
         */
        public Auction(UUID id, UUID owner, ItemStack item, int amount, double pricePerItem, long expiry, boolean isRequest) {
            this.id = id; this.owner = owner; this.item = item; this.amount = amount; this.pricePerItem = pricePerItem;
            this.expiry = expiry; this.isRequest = isRequest; this.expired = false;
        }
    }

    /**
     * Filled in over several steps: owner and isRequest at start, item from a click or chat, then
     * amount and price from chat. Amount and price stay 0 until those steps finish.
     */
    public static class AuctionBuilder {
        public UUID owner;
        public ItemStack item;
        public int amount;
        public double pricePerItem;
        public boolean isRequest;
    }
}
